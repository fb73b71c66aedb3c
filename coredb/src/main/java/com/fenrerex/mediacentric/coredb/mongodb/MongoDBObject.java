package com.fenrerex.mediacentric.coredb.mongodb;

import com.mongodb.BasicDBObject;

/**
 * A MongoDB document or query of the platform. Keys may carry the "mc_doc_" header prefix: the DAOs
 * store and match them without it.
 */
public class MongoDBObject extends BasicDBObject {

    private static final long serialVersionUID = 1L;

    public MongoDBObject() {
        super();
    }

    public MongoDBObject(String key, Object value) {
        super(key, value);
    }

    @Override
    public MongoDBObject append(String key, Object value) {
        super.append(key, value);
        return this;
    }
}
