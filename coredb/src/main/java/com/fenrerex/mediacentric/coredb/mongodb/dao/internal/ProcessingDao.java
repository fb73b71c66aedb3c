package com.fenrerex.mediacentric.coredb.mongodb.dao.internal;

import org.bson.types.ObjectId;

import com.fenrerex.mediacentric.coredb.mongodb.MongoProcessing;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

/**
 * DAO of the processings collection: at most one processing of a type per document.
 */
public class ProcessingDao extends AbstractMongoDao {

    public ProcessingDao(DBCollection collection) {
        super(collection);
    }

    private MongoProcessing findOne(BasicDBObject query) {
        DBObject found = getCollection().findOne(query);
        return found == null ? null : MongoProcessing.fromDBObject(found);
    }

    /** The processing of that type of the document, or null. */
    public MongoProcessing findByUidAndType(String uid, String type) {
        return findOne(new BasicDBObject("uid", uid).append("processing_type", type));
    }

    /** The processing of that type the remote service knows by that job id, or null. */
    public MongoProcessing findByAsyncJobId(String type, String asyncJobId) {
        return findOne(new BasicDBObject("async_job_id", asyncJobId).append("processing_type", type));
    }

    /** The number of asynchronous jobs of that type in progress (processings holding a job id). */
    public long getAsyncJobCount(String type) {
        return getCollection().count(new BasicDBObject("processing_type", type).append("async_job_id",
                new BasicDBObject("$nin", java.util.Arrays.asList(null, ""))));
    }

    /** Stores a new processing and returns its id. */
    public String insert(MongoProcessing processing) {
        String id = new ObjectId().toHexString();
        DBObject document = processing.toDBObject();
        document.put("_id", id);
        getCollection().insert(document);
        processing.setId(id);
        return id;
    }

    /**
     * Stores the processing: replaces the stored one with its id, else the one of the same document
     * and type, else inserts it; returns its id.
     */
    public String upsert(MongoProcessing processing) {
        if (processing.getId() == null) {
            MongoProcessing stored = findByUidAndType(processing.getUid(), processing.getProcessingType());
            if (stored == null) {
                return insert(processing);
            }
            processing.setId(stored.getId());
        }
        getCollection().update(new BasicDBObject("_id", processing.getId()),
                new BasicDBObject("$set", processing.toDBObject()), true, false);
        return processing.getId();
    }

    public void deleteById(String id) {
        getCollection().remove(new BasicDBObject("_id", id));
    }
}
