package com.fenrerex.mediacentric.coredb.mongodb;

import org.bson.types.ObjectId;

import com.fenrerex.mediacentric.coredb.mongodb.dao.internal.AbstractMongoDao;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

/**
 * Document ids of the documents collection (String uids).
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

    public static void deleteDocById(String uid) {
        MediacentricDaoFactory.getDocumentDao().getCollection().remove(new BasicDBObject("_id", uid));
    }
}
