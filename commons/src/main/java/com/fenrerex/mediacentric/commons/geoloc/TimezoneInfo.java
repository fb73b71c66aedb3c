package com.fenrerex.mediacentric.commons.geoloc;

/**
 * A time zone and the position of its reference place.
 */
public class TimezoneInfo {

    private final String name;
    private final double lat;
    private final double lon;

    public TimezoneInfo(String name, double lat, double lon) {
        this.name = name;
        this.lat = lat;
        this.lon = lon;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
