/*
 * Holds a mutable latitude and longitude pair in degrees and gives the great-circle distance from
 * it to another point. The distance method uses the haversine formula on these two fields and does
 * no range checking, so out-of-range degrees are used as given.
 */
package com.fenrerex.mediacentric.commons.geoloc;

/**
 * A point on Earth (degrees).
 */
public class GeoLocation {

    private double latitude;
    private double longitude;

    public GeoLocation() {
    }

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** Great-circle distance in kilometres to the point (haversine, mean Earth radius 6371 km). */
    public double distance(double otherLatitude, double otherLongitude) {
        double dLat = Math.toRadians(otherLatitude - latitude);
        double dLon = Math.toRadians(otherLongitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(otherLatitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The variable a is the haversine of the central angle. Equal points give a = 0 and 0 km.
        // Antipodal points give a = 1, so atan2(1, 0) = π/2 and the distance is 6371 × π ≈ 20015
        // km.
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
