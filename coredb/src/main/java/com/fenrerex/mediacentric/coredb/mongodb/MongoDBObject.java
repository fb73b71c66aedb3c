package com.fenrerex.mediacentric.coredb.mongodb;

import org.bson.types.ObjectId;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

/**
 * A MongoDB document or query of the platform. Keys may carry the "mc_doc_" header prefix: the DAOs
 * store and match them without it.
 */
public class MongoDBObject extends BasicDBObject {

    private static final long serialVersionUID = 1L;

    private static final String DOC_PREFIX = "mc_doc_";

    public MongoDBObject() {
        super();
    }

    public MongoDBObject(String key, Object value) {
        super(key, value);
    }

    public MongoDBObject(Map<String, Object> map) {
        super(map);
    }

    /** A copy of the fields of the object. */
    public MongoDBObject(DBObject object) {
        super();
        putAll(object);
    }

    /** The object as a MongoDBObject (itself when it is one), or null. */
    public static MongoDBObject getFrom(DBObject object) {
        return object == null || object instanceof MongoDBObject ? (MongoDBObject) object : new MongoDBObject(object);
    }

    /** The value of the key; a "mc_doc_" header name also finds the field stored without the prefix. */
    @Override
    public Object get(String key) {
        Object value = super.get(key);
        return value == null && key.startsWith(DOC_PREFIX) ? super.get(key.substring(DOC_PREFIX.length())) : value;
    }

    @Override
    public boolean containsField(String field) {
        return super.containsField(field)
                || field.startsWith(DOC_PREFIX) && super.containsField(field.substring(DOC_PREFIX.length()));
    }

    /** The document id (uid), or null. */
    public String getId() {
        Object id = get("_id");
        return id == null ? null : id.toString();
    }

    /** The fields, their names given the prefix (e.g. "mc_doc_" to make message headers); the id is left out. */
    public Map<String, Object> getMap(String prefix) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : keySet()) {
            if (!"_id".equals(key)) {
                map.put(key.startsWith(prefix) ? key : prefix + key, get(key));
            }
        }
        return map;
    }

    @Override
    public MongoDBObject append(String key, Object value) {
        super.append(key, value);
        return this;
    }

    /** The ObjectId under the key, also when it is stored in its hexadecimal form (document uids). */
    @Override
    public ObjectId getObjectId(String key) {
        Object value = get(key);
        return value instanceof String && ObjectId.isValid((String) value) ? new ObjectId((String) value) : super.getObjectId(key);
    }
}
