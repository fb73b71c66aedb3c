package com.fenrerex.mediacentric.coredb.mongodb.dao.internal;

import java.util.Map;

import org.bson.types.ObjectId;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

/**
 * DAO of the documents collection (one document per collected item, String uid as _id).
 */
public class DocumentDao extends AbstractMongoDao {

    private static final String PUBLICATION_UNIQUE_ID = "publication_unique_id";

    public DocumentDao(DBCollection collection) {
        super(collection);
    }

    /** The document with that publication unique id, or null. */
    public DBObject findDocumentObjectByPublicationUID(String publicationUniqueId) {
        return getCollection().findOne(new BasicDBObject(PUBLICATION_UNIQUE_ID, publicationUniqueId));
    }

    public boolean publicationIdExists(String publicationUniqueId) {
        return getCollection().count(new BasicDBObject(PUBLICATION_UNIQUE_ID, publicationUniqueId)) > 0;
    }

    /** The newest document matching the query (uids grow with time), as a map; null when none. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> findMostRecentDocument(DBObject query) {
        try (DBCursor cursor = getCollection().find(cleanKeys(query)).sort(new BasicDBObject("_id", -1)).limit(1)) {
            return cursor.hasNext() ? cursor.next().toMap() : null;
        }
    }

    /** A new document id. */
    public ObjectId getNewMongoId() {
        return new ObjectId();
    }
}
