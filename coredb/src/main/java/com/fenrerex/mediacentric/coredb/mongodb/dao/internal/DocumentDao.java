package com.fenrerex.mediacentric.coredb.mongodb.dao.internal;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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

    private static final String PUBLICATION_DATE = "publication_date";

    private static final String COLLECTED_DATE = "collected_date";

    private static final String FEED_ID = "feed_id";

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

    public DBCursor find(DBObject query, DBObject fields) {
        return getCollection().find(cleanKeys(query), fields == null ? null : cleanKeys(fields));
    }

    /** The document of that uid, or null. */
    public DBObject findById(String uid) {
        return getCollection().findOne(new BasicDBObject("_id", uid));
    }

    /** The uid of the document with that publication unique id, or null. */
    public String findUIDByPublicationID(String publicationUniqueId) {
        DBObject found = getCollection().findOne(new BasicDBObject(PUBLICATION_UNIQUE_ID, publicationUniqueId),
                new BasicDBObject("_id", 1));
        return found == null ? null : found.get("_id").toString();
    }

    /** The uids of the retweets of the publication (documents whose retweeted_id is its unique id). */
    public List<String> findRetweetedBy(String publicationUniqueId) {
        List<String> uids = new ArrayList<>();
        try (DBCursor cursor = getCollection().find(new BasicDBObject("retweeted_id", publicationUniqueId),
                new BasicDBObject("_id", 1))) {
            cursor.forEach(doc -> uids.add(doc.get("_id").toString()));
        }
        return uids;
    }

    /** The documents of a content provider (domain). */
    public DBCursor findDocumentObjectsByContentProvider(String contentProvider) {
        return getCollection().find(new BasicDBObject("content_provider", contentProvider));
    }

    /** The newest publication date of the feed's documents, or null when it has none. */
    public Date findLastPublicationDateByFeedId(Integer feedId) {
        try (DBCursor cursor = getCollection().find(new BasicDBObject(FEED_ID, feedId).append(PUBLICATION_DATE,
                new BasicDBObject("$exists", true)), new BasicDBObject(PUBLICATION_DATE, 1))
                .sort(new BasicDBObject(PUBLICATION_DATE, -1)).limit(1)) {
            return cursor.hasNext() ? toDate(cursor.next().get(PUBLICATION_DATE)) : null;
        }
    }

    /**
     * Per feed, the number of its documents collected since the date, by kind: a document with a
     * media type (a video or web-page tweet, a video or web page downloaded from a publication)
     * counts under its media type, any other (a plain tweet) as "parent".
     */
    public Map<Integer, Map<String, Integer>> countDocumentsByFeedIdAndType(List<Integer> feedIds, Date since) {
        Map<Integer, Map<String, Integer>> counts = new HashMap<>();
        DBObject query = new BasicDBObject(FEED_ID, new BasicDBObject("$in", feedIds)).append("$or",
                Arrays.asList(new BasicDBObject(COLLECTED_DATE, new BasicDBObject("$gte", since)),
                        new BasicDBObject(COLLECTED_DATE, new BasicDBObject("$gte", since.toInstant().toString()))));
        DBObject fields = new BasicDBObject(FEED_ID, 1).append(PUBLICATION_UNIQUE_ID, 1).append("media_type", 1);
        try (DBCursor cursor = getCollection().find(query, fields)) {
            for (DBObject doc : cursor) {
                String kind = doc.get("media_type") != null ? doc.get("media_type").toString() : "parent";
                counts.computeIfAbsent(((Number) doc.get(FEED_ID)).intValue(), k -> new HashMap<>()).merge(kind, 1,
                        Integer::sum);
            }
        }
        return counts;
    }

    /** A stored date: a Date, or an ISO-8601 UTC text such as 2020-01-31T10:00:00Z; null otherwise. */
    static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        try {
            return value == null ? null : Date.from(Instant.parse(value.toString()));
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    /** A new document id. */
    public ObjectId getNewMongoId() {
        return new ObjectId();
    }
}
