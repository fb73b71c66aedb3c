package com.fenrerex.mediacentric.coredb.mongodb.dao.internal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.fenrerex.mediacentric.coredb.mongodb.MongoGeoLocConversion;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

/**
 * DAO of the geoloc conversions collection (location text as _id, latitude, longitude) and of the
 * days on which the geocoding service refused more requests (rate limit collection, UTC day as _id).
 */
public class GeoLocConversionDao extends AbstractMongoDao {

    private final DBCollection rateLimits;

    public GeoLocConversionDao(DBCollection collection, DBCollection rateLimits) {
        super(collection);
        this.rateLimits = rateLimits;
    }

    private static String day(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** The stored conversion of the location (empty when there is none). */
    public MongoGeoLocConversion findGeoLocConversion(String location) {
        return new MongoGeoLocConversion(getCollection().findOne(new BasicDBObject("_id", location)));
    }

    public void createGeolocConversionResult(String location, Double latitude, Double longitude) {
        getCollection().update(new BasicDBObject("_id", location),
                new BasicDBObject("$set", new BasicDBObject("latitude", latitude).append("longitude", longitude)), true,
                false);
    }

    /** True when the daily limit was reached on the (UTC) day of the date. */
    public boolean isRateLimitedDayReached(Date date) {
        return rateLimits.findOne(new BasicDBObject("_id", day(date))) != null;
    }

    public void addRateLimitedDayReached(Date date) {
        rateLimits.update(new BasicDBObject("_id", day(date)), new BasicDBObject("$set",
                new BasicDBObject("reached_at", date)), true, false);
    }
}
