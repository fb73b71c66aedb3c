package com.fenrerex.mediacentric.coredb.mongodb.dao.internal;

import java.util.Date;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

/**
 * DAO of the alert statistics collection: per alert id, the number of documents the alert matched
 * ("count") and the date it was last counted ("last_update").
 */
public class AlertStatisticsDao extends AbstractMongoDao {

    public AlertStatisticsDao(DBCollection collection) {
        super(collection);
    }

    /** Adds the number of new matches to the alert's counter (created at 0 if needed). */
    public void incrementAlertCounter(Integer alertId, int count) {
        getCollection().update(new BasicDBObject("_id", alertId),
                new BasicDBObject("$inc", new BasicDBObject("count", count)).append("$set",
                        new BasicDBObject("last_update", new Date())),
                true, false);
    }
}
