/*
 * Maps a document processing job between Java fields and a MongoDB document with snake_case keys.
 * fromDBObject builds the object from a stored document, and toDBObject writes every field back
 * except the id. The id is filled only by fromDBObject or setId, so a new processing has no id
 * until a DAO stores it. The view headers live in one final map that callers fill and read in
 * place through getViewHeaders.
 */
package com.fenrerex.mediacentric.coredb.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A processing job of a document (ASR, translation, download...) in the processings collection:
 * the document uid, the processing type, its state and, for an asynchronous job, the id the
 * remote service gave it, and the media file, language, media type and the document's headers its
 * media views are built from (title, description, their translations, image) the job was asked for.
 */
public class MongoProcessing {

    /**
     * The stored _id as text; toDBObject leaves it out, so whoever inserts the document adds it.
     */
    private String id;

    private String uid;

    private Integer feedId;

    private String processingType;

    private String processingState;

    private String asyncJobId;

    private String userId;

    /**
     * Primitive, so a stored document without manual_proc reads as false.
     */
    private boolean manualProc;

    private String mediaLocalPath;

    private String lang;

    private String mediaType;

    /**
     * Final and handed out by getViewHeaders, so callers edit this very map; toDBObject stores it
     * as a nested document.
     */
    private final Map<String, Object> viewHeaders = new HashMap<>();

    public MongoProcessing() {
    }

    public MongoProcessing(String uid, Integer feedId, String processingType, String processingState,
            String asyncJobId, String userId) {
        this.uid = uid;
        this.feedId = feedId;
        this.processingType = processingType;
        this.processingState = processingState;
        this.asyncJobId = asyncJobId;
        this.userId = userId;
    }

    /** The processing stored as that document. */
    public static MongoProcessing fromDBObject(DBObject object) {
        // The casts require the stored types to match: for example, a feed_id stored as a 64-bit
        // long makes the Integer cast throw ClassCastException.
        MongoProcessing processing = new MongoProcessing((String) object.get("uid"), (Integer) object.get("feed_id"),
                (String) object.get("processing_type"), (String) object.get("processing_state"),
                (String) object.get("async_job_id"), (String) object.get("user_id"));
        // Every stored document needs an _id, or this line throws NullPointerException; an
        // ObjectId or a String id both become their text form.
        processing.id = object.get("_id").toString();
        // A missing or null manual_proc gives false rather than a NullPointerException from
        // unboxing.
        processing.manualProc = Boolean.TRUE.equals(object.get("manual_proc"));
        processing.mediaLocalPath = (String) object.get("media_local_path");
        processing.lang = (String) object.get("lang");
        processing.mediaType = (String) object.get("media_type");
        // A missing or non-map view_headers leaves the map empty; a nested BasicDBObject passes
        // because it is a Map.
        if (object.get("view_headers") instanceof Map) {
            processing.viewHeaders.putAll((Map<String, Object>) object.get("view_headers"));
        }
        return processing;
    }

    /** The document of the processing (without its id). */
    public DBObject toDBObject() {
        // Null fields are written as null values rather than left out, so a $set of this document
        // clears those stored fields.
        return new BasicDBObject("uid", uid).append("feed_id", feedId).append("processing_type", processingType)
                .append("processing_state", processingState).append("async_job_id", asyncJobId)
                .append("user_id", userId).append("manual_proc", manualProc)
                .append("media_local_path", mediaLocalPath).append("lang", lang).append("media_type", mediaType)
                .append("view_headers", new BasicDBObject(viewHeaders));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getProcessingType() {
        return processingType;
    }

    public void setProcessingType(String processingType) {
        this.processingType = processingType;
    }

    public void setProcessingState(String processingState) {
        this.processingState = processingState;
    }

    public String getAsyncJobId() {
        return asyncJobId;
    }

    public void setAsyncJobId(String asyncJobId) {
        this.asyncJobId = asyncJobId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isManualProc() {
        return manualProc;
    }

    public void setManualProc(boolean manualProc) {
        this.manualProc = manualProc;
    }

    public String getMediaLocalPath() {
        return mediaLocalPath;
    }

    public void setMediaLocalPath(String mediaLocalPath) {
        this.mediaLocalPath = mediaLocalPath;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public Map<String, Object> getViewHeaders() {
        return viewHeaders;
    }
}
