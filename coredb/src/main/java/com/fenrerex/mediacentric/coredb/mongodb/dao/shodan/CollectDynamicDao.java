package com.fenrerex.mediacentric.coredb.mongodb.dao.shodan;

import java.util.List;

import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteConcern;

/**
 * DAO of one Shodan collect: a collection named after the collect run, holding the hosts found.
 */
public class CollectDynamicDao {

    private final DBCollection collection;

    public CollectDynamicDao(DBCollection collection) {
        this.collection = collection;
    }

    /** The hosts matching the query (all of them for a null query). */
    public DBCursor find(DBObject query) {
        return collection.find(query);
    }

    public DBObject findOne(DBObject query) {
        return collection.findOne(query);
    }

    public void insert(DBObject host, WriteConcern concern) {
        collection.insert(host, concern);
    }

    public void insert(List<DBObject> hosts, WriteConcern concern) {
        if (!hosts.isEmpty()) {
            collection.insert(hosts, concern);
        }
    }
}
