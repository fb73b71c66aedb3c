/*
 * Wraps one MongoDB collection and forwards each call unchanged to it. It adds no checks, retries
 * or error handling, and whoever constructs it decides which collection is read and written.
 */
package com.fenrerex.mediacentric.coredb.mongodb.dao.shodan;

import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.WriteConcern;

/**
 * DAO of the Shodan collects collection: per feed, the names of its collect collections.
 */
public class CollectsDao {

    private final DBCollection collection;

    public CollectsDao(DBCollection collection) {
        this.collection = collection;
    }

    public DBObject findOne(DBObject query) {
        return collection.findOne(query);
    }

    public void insert(DBObject collect, WriteConcern concern) {
        collection.insert(collect, concern);
    }

    /**
     * With upsert, a query matching nothing inserts a document; with multi, every match is updated
     * rather than only the first.
     */
    public void update(DBObject query, DBObject update, boolean upsert, boolean multi) {
        collection.update(query, update, upsert, multi);
    }

    public void remove(DBObject query) {
        collection.remove(query);
    }
}
