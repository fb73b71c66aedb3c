package com.fenrerex.mediacentric.coredb.mongodb.dao.internal;

import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

/**
 * DAO of the alerts collection: one document per (alert, matched document), with the alert id
 * ("alert_id") and the IOC values found in the document.
 */
public class AlertDao extends AbstractMongoDao {

    public AlertDao(DBCollection collection) {
        super(collection);
    }

    public DBCursor find(DBObject query) {
        return getCollection().find(cleanKeys(query));
    }

    /** The matching alerts with only the given fields. */
    public DBCursor find(DBObject query, DBObject fields) {
        return getCollection().find(cleanKeys(query), fields);
    }
}
