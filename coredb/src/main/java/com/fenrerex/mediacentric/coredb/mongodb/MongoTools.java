package com.fenrerex.mediacentric.coredb.mongodb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

import com.fenrerex.mediacentric.coredb.mongodb.dao.internal.AbstractMongoDao;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

/**
 * Documents of the documents collection by uid (String ids): look-up, insertion, update, removal.
 */
public final class MongoTools {

    private MongoTools() {
    }

    /** The uid of the document matching the fields, inserting a document with them when none does. */
    public static String getMongoID(DBObject fields) {
        return getMongoID(fields, false);
    }

    /**
     * The uid of the document matching the fields; with {@code alwaysNew} (or when none matches) a
     * new document holding the fields is inserted and its uid returned.
     */
    public static String getMongoID(DBObject fields, boolean alwaysNew) {
        DBCollection documents = MediacentricDaoFactory.getDocumentDao().getCollection();
        DBObject cleaned = AbstractMongoDao.cleanKeys(fields);
        if (!alwaysNew) {
            DBObject existing = documents.findOne(cleaned, new BasicDBObject("_id", 1));
            if (existing != null) {
                return existing.get("_id").toString();
            }
        }
        String uid = new ObjectId().toHexString();
        cleaned.put("_id", uid);
        documents.insert(cleaned);
        return uid;
    }

    /** Inserts the document under a new uid (its keys cleaned of the "mc_doc_" prefix) and returns the uid. */
    public static String insert(MongoDBObject document) {
        return getMongoID(document, true);
    }

    /** The document of that uid, or null. */
    public static MongoDBObject findDocumentByUID(String uid) {
        return MongoDBObject.getFrom(MediacentricDaoFactory.getDocumentDao().findById(uid));
    }

    /** The fields of the document of that uid; empty when there is none. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> findDocumentMapByUID(String uid) {
        DBObject document = MediacentricDaoFactory.getDocumentDao().findById(uid);
        return document == null ? new HashMap<>() : document.toMap();
    }

    /**
     * Updates the document of that uid (created if needed): sets the fields of {@code set}, adds the
     * values of {@code push} to its list fields (a list value adds each item) and removes the fields
     * of {@code unset}. Each map may be null.
     */
    public static void upsert(String uid, Map<String, Object> set, Map<String, Object> push, Map<String, Object> unset) {
        BasicDBObject update = new BasicDBObject();
        if (set != null && !set.isEmpty()) {
            update.put("$set", AbstractMongoDao.cleanKeys(new BasicDBObject(set)));
        }
        if (push != null && !push.isEmpty()) {
            BasicDBObject each = new BasicDBObject();
            for (Map.Entry<String, Object> entry : push.entrySet()) {
                Object value = entry.getValue() instanceof List ? entry.getValue() : List.of(entry.getValue());
                each.put(entry.getKey(), new BasicDBObject("$each", value));
            }
            update.put("$addToSet", AbstractMongoDao.cleanKeys(each));
        }
        if (unset != null && !unset.isEmpty()) {
            update.put("$unset", AbstractMongoDao.cleanKeys(new BasicDBObject(unset)));
        }
        if (!update.isEmpty()) {
            MediacentricDaoFactory.getDocumentDao().getCollection().update(new BasicDBObject("_id", uid), update, true,
                    false);
        }
    }

    public static void deleteDocById(String uid) {
        MediacentricDaoFactory.getDocumentDao().getCollection().remove(new BasicDBObject("_id", uid));
    }
}
