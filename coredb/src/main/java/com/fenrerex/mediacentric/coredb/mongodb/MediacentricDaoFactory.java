/*
 * Lazily creates one MongoClient and one DB handle for the whole process, then wraps a named
 * collection in a new DAO on each getter call. Both handles are built on first demand under the
 * class lock, from the settings read at that moment, so later changes to the settings do not reach
 * them. Every DAO returned shares the same client and database handle.
 */
package com.fenrerex.mediacentric.coredb.mongodb;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.coredb.mongodb.dao.internal.AlertDao;
import com.fenrerex.mediacentric.coredb.mongodb.dao.internal.AlertStatisticsDao;
import com.fenrerex.mediacentric.coredb.mongodb.dao.internal.ClusteringDao;
import com.fenrerex.mediacentric.coredb.mongodb.dao.internal.DocumentDao;
import com.fenrerex.mediacentric.coredb.mongodb.dao.internal.GeoLocConversionDao;
import com.fenrerex.mediacentric.coredb.mongodb.dao.internal.ProcessingDao;
import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

/**
 * The MongoDB DAOs of the platform, on the database named by the settings mongodb.uri
 * (mongodb://localhost:27017) and mongodb.database (mediacentric); connected on first use.
 */
public final class MediacentricDaoFactory {

    /**
     * Null until the first client() call; the synchronized accessor keeps it to a single instance
     * across threads.
     */
    private static MongoClient client;

    private static DB database;

    private MediacentricDaoFactory() {
    }

    /** The client of the platform's MongoDB server. */
    static synchronized MongoClient client() {
        if (client == null) {
            client = new MongoClient(new MongoClientURI(
                    ApplicationProperties.getInstance().getProperty("mongodb.uri", "mongodb://localhost:27017")));
        }
        return client;
    }

    static String databaseName() {
        return ApplicationProperties.getInstance().getProperty("mongodb.database", "mediacentric");
    }

    /**
     * getDB belongs to the legacy driver API, whose DBCollection the DAO constructors take, so its
     * deprecation warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    static synchronized DB database() {
        if (database == null) {
            // client() is synchronized on the same class object, so calling it while holding this
            // lock simply re-enters the lock.
            database = client().getDB(databaseName());
        }
        return database;
    }

    /** The documents collection. */
    public static DocumentDao getDocumentDao() {
        return new DocumentDao(database().getCollection("documents"));
    }

    /** The alerts collection. */
    public static AlertDao getAlertDao() {
        return new AlertDao(database().getCollection("alerts"));
    }

    /** The alert statistics collection. */
    public static AlertStatisticsDao getAlertStatisticsDao() {
        return new AlertStatisticsDao(database().getCollection("alert_statistics"));
    }

    /** The processings collection. */
    public static ProcessingDao getProcessingDao() {
        return new ProcessingDao(database().getCollection("processings"));
    }

    /** The geoloc conversions collection. */
    public static GeoLocConversionDao getGeoLocConversionDao() {
        // This DAO needs two collections, conversions and rate limits; each database() call
        // returns the same cached handle.
        return new GeoLocConversionDao(database().getCollection("geoloc_conversions"),
                database().getCollection("geoloc_rate_limits"));
    }

    /** The clusterings collection. */
    public static ClusteringDao getClusteringDao() {
        return new ClusteringDao(database().getCollection("clusterings"));
    }
}
