package com.fenrerex.mediacentric.coredb.mongodb;

import com.mongodb.DBObject;

/**
 * The stored coordinates of a location text (geoloc conversions collection, the text as _id).
 */
public class MongoGeoLocConversion {

    private final Double latitude;

    private final Double longitude;

    /** The conversion of the stored document; a null document gives an empty conversion. */
    public MongoGeoLocConversion(DBObject document) {
        latitude = document == null ? null : (Double) document.get("latitude");
        longitude = document == null ? null : (Double) document.get("longitude");
    }

    /** True when the location has no stored coordinates. */
    public boolean isEmpty() {
        return latitude == null || longitude == null;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return isEmpty() ? "(none)" : "(" + latitude + ", " + longitude + ")";
    }
}
