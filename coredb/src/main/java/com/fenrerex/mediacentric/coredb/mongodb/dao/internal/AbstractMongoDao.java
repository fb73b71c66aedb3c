package com.fenrerex.mediacentric.coredb.mongodb.dao.internal;

import java.util.ArrayList;
import java.util.List;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

/**
 * Base of the DAOs on one collection of String-id documents. Field names given with the "mc_doc_"
 * header prefix are stored and matched without it.
 */
public abstract class AbstractMongoDao {

    private final DBCollection collection;

    protected AbstractMongoDao(DBCollection collection) {
        this.collection = collection;
    }

    public DBCollection getCollection() {
        return collection;
    }

    public DBObject findOne(DBObject query) {
        return collection.findOne(cleanKeys(query));
    }

    /** The first match with only the given fields. */
    public DBObject findOne(DBObject query, DBObject fields) {
        return collection.findOne(cleanKeys(query), fields == null ? null : cleanKeys(fields));
    }

    /** Sets the fields of {@code set} and removes those of {@code unset} (may be null) on the document uid, creating it if needed. */
    public void addOrUpdateFieldsForUID(DBObject set, DBObject unset, String uid) {
        BasicDBObject update = new BasicDBObject();
        if (set != null && !set.keySet().isEmpty()) {
            update.put("$set", cleanKeys(set));
        }
        if (unset != null && !unset.keySet().isEmpty()) {
            update.put("$unset", cleanKeys(unset));
        }
        if (!update.isEmpty()) {
            collection.update(new BasicDBObject("_id", uid), update, true, false);
        }
    }

    /** A copy of the object whose keys (also in nested objects and lists) lose the "mc_doc_" prefix. */
    public static DBObject cleanKeys(DBObject object) {
        BasicDBObject cleaned = new BasicDBObject();
        for (String key : object.keySet()) {
            cleaned.put(CamelUtils.cleanKeyPrefix(key, true, false), cleanValue(object.get(key)));
        }
        return cleaned;
    }

    private static Object cleanValue(Object value) {
        if (value instanceof DBObject && !(value instanceof List)) {
            return cleanKeys((DBObject) value);
        }
        if (value instanceof List) {
            List<Object> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(cleanValue(item));
            }
            return items;
        }
        return value;
    }
}
