package com.fenrerex.mediacentric.socialmediatracker.utils;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.geoloc.GeoLocation;
import com.fenrerex.mediacentric.coredb.db.Feed;

/**
 * Geographic search location built from a feed. The radius is kept in degrees, while setRadius
 * takes kilometres.
 */
public class GeoFeed extends GeoLocation {
    protected Feed feed;
    
    /**
     * Radius in degree.
     */
    private double radius = 0.1;
    
    /**
     * Parse query input ("lat:lng[:radius]") and initialize this location.
     * @param feed
     * @throws NumberFormatException if query parsing fails
     */
    public GeoFeed(Feed feed) throws NumberFormatException{
        this.feed = feed;
        // Needs at least two colon-separated parts. Exactly three sets the radius from the query;
        // any other count uses the configured default.
        final String[] coord = feed.getQuery().split(":");
        // Spaces and degree signs are stripped first, so "48.85 °" parses as 48.85.
        setLatitude(Double.parseDouble(coord[0].replaceAll("[ °]", "")));
        setLongitude(Double.parseDouble(coord[1].replaceAll("[ °]", "")));
        
        if(coord.length==3){
            // Letters are also stripped, so a radius written "5km" parses as 5 (kilometres).
            setRadius(Double.parseDouble(coord[2].replaceAll("[ °a-zA-Z]", "")));
        } else {
            // The configured value is in kilometres, because it goes through setRadius like a
            // query radius.
            final String defaultRadius = ApplicationProperties.getInstance().getProperty("twitter.geolocQuery.radius");
            setRadius(Double.parseDouble(defaultRadius));
        }
    }

    public GeoFeed(Feed feed, double lat, double lng) {
        super (lat, lng);
        this.feed = feed;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    /**
     * @return the radius in degrees
     */
    public double getRadius() {
        return radius;
    }

    /**
     * Store a radius for location.
     * The radius is converted from kilometers to degrees.
     * 
     * @param locationRangeKM Radius in kilometers
     */
    public final void setRadius(double locationRangeKM) {
        // Divides by the equator length (40076 km) per 360 degrees. Example: 10 km gives
        // 360*10/40076 ≈ 0.0898 degrees.
        this.radius = (360 * locationRangeKM) / 40076 ;
    }
}
