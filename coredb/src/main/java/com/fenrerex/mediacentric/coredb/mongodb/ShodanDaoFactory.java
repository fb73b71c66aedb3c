package com.fenrerex.mediacentric.coredb.mongodb;

import com.fenrerex.mediacentric.coredb.mongodb.dao.shodan.CollectDynamicDao;
import com.fenrerex.mediacentric.coredb.mongodb.dao.shodan.CollectsDao;

/**
 * The DAOs of the Shodan collects, in the platform's MongoDB database: the "shodan_collects"
 * collection and one collection per collect run.
 */
public final class ShodanDaoFactory {

    private ShodanDaoFactory() {
    }

    public static CollectsDao getCollectsDao() {
        return new CollectsDao(MediacentricDaoFactory.database().getCollection("shodan_collects"));
    }

    public static CollectDynamicDao getCollectDynamicDao(String collectName) {
        return new CollectDynamicDao(MediacentricDaoFactory.database().getCollection(collectName));
    }

    /** Removes the collection of a collect run. */
    public static void dropCollectDynamicDao(String collectName) {
        MediacentricDaoFactory.database().getCollection(collectName).drop();
    }
}
