/*
 * Tests the processing, geolocation-conversion and document queries against an in-JVM MongoDB set
 * up by TestSettings.load. Each test uses a random uid or feed id, and counts are compared with
 * their value before the test, so documents left by other runs do not change the results.
 * Documents are written with mc_doc_ fields through MongoTools and read back through the DAOs,
 * MongoTools and MongoService.
 */
package com.fenrerex.mediacentric.coredb.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.fenrerex.mediacentric.coredb.TestSettings;
import com.fenrerex.mediacentric.coredb.mongodb.dao.internal.DocumentDao;
import com.fenrerex.mediacentric.coredb.mongodb.dao.internal.GeoLocConversionDao;
import com.fenrerex.mediacentric.coredb.mongodb.dao.internal.ProcessingDao;

/** The Mongo queries 002, 005, 010 and 011 rest on, against an in-JVM MongoDB (mongo-java-server). */
class MongoQueriesTest {

    @BeforeAll
    static void settings() {
        TestSettings.load();
    }

    @Test
    void processingsAndGeolocConversionsAreKeptPerDocumentAndDay() {
        // A second upsert for the same uid and type reuses the record: it returns the same id and
        // replaces the async job id, so only the newer job id is found.
        ProcessingDao processings = MediacentricDaoFactory.getProcessingDao();
        String uid = "doc-" + UUID.randomUUID();
        long running = processings.getAsyncJobCount("audio");
        MongoProcessing asr = new MongoProcessing();
        asr.setUid(uid);
        asr.setProcessingType("audio");
        asr.setAsyncJobId("job-" + uid);
        String id = processings.upsert(asr);
        MongoProcessing again = new MongoProcessing();
        again.setUid(uid);
        again.setProcessingType("audio");
        again.setAsyncJobId("job2-" + uid);
        assertEquals(id, processings.upsert(again));
        assertEquals(uid, processings.findByAsyncJobId("audio", "job2-" + uid).getUid());
        assertNull(processings.findByAsyncJobId("audio", "job-" + uid));
        assertNull(processings.findByUidAndType(uid, "translation"));
        // The job count is compared with the count before the test, since other audio jobs may
        // already exist.
        assertEquals(running + 1, processings.getAsyncJobCount("audio"));
        processings.deleteById(processings.findByUidAndType(uid, "audio").getId());
        assertNull(processings.findByUidAndType(uid, "audio"));

        GeoLocConversionDao geoloc = MediacentricDaoFactory.getGeoLocConversionDao();
        String place = "Lyon " + uid;
        assertTrue(geoloc.findGeoLocConversion(place).isEmpty());
        geoloc.createGeolocConversionResult(place, 45.75, 4.85);
        assertEquals(4.85, geoloc.findGeoLocConversion(place).getLongitude());
        // The day given in epoch milliseconds lies far in the future, so no earlier run has marked
        // it. One hour later still counts as the marked day, while 24 hours later does not.
        Date day = new Date(4_000_000_000_000L);
        assertFalse(geoloc.isRateLimitedDayReached(day));
        geoloc.addRateLimitedDayReached(day);
        assertTrue(geoloc.isRateLimitedDayReached(new Date(day.getTime() + 3_600_000)));
        assertFalse(geoloc.isRateLimitedDayReached(new Date(day.getTime() + 86_400_000)));
    }

    @Test
    void documentsAreCountedDatedAndUpdatedByTheirFields() {
        DocumentDao documents = MediacentricDaoFactory.getDocumentDao();
        // A random feed id between 700000 and 799998 keeps these documents apart from other runs.
        int feed = 700000 + (int) (Math.random() * 99999);
        String tweet = "Twitter_" + UUID.randomUUID();
        String parent = MongoTools.insert(new MongoDBObject("mc_doc_feed_id", feed).append("mc_doc_publication_unique_id", tweet)
                .append("mc_doc_publication_date", "2021-03-04T05:06:07Z").append("mc_doc_collected_date", "2030-01-01T00:00:00Z"));
        MongoTools.insert(new MongoDBObject("mc_doc_feed_id", feed).append("mc_doc_media_type", "video")
                .append("mc_doc_collected_date", new Date(1_900_000_000_000L)));
        String retweet = MongoTools.insert(new MongoDBObject("mc_doc_feed_id", feed).append("mc_doc_retweeted_id", tweet)
                .append("mc_doc_publication_unique_id", tweet + "_rt").append("mc_doc_publication_date", "2021-03-05T00:00:00Z")
                .append("mc_doc_collected_date", "2010-01-01T00:00:00Z"));

        // The counts cover documents collected after the cutoff date: the tweet collected in 2030
        // as parent and the document collected at 1_900_000_000_000 ms as video. The retweet,
        // collected in 2010, is not counted.
        Map<String, Integer> counts = documents.countDocumentsByFeedIdAndType(List.of(feed), new Date(1_800_000_000_000L))
                .get(feed);
        assertEquals(Map.of("parent", 1, "video", 1), counts);
        assertEquals(parent, documents.findUIDByPublicationID(tweet));
        assertEquals(List.of(retweet), documents.findRetweetedBy(tweet));
        // 1_614_902_400_000 ms is 2021-03-05T00:00:00Z, the retweet's publication date and the
        // latest in the feed; a feed with no documents gives null.
        assertEquals(new Date(1_614_902_400_000L), documents.findLastPublicationDateByFeedId(feed));
        assertNull(documents.findLastPublicationDateByFeedId(-feed));

        // The first upsert sets the title and the tag list a, b. The second adds "a" again and
        // removes the title; the list stays a, b without a duplicate.
        MongoTools.upsert(parent, Map.of("mc_doc_title", "t"), Map.of("mc_doc_tags", List.of("a", "b")), null);
        MongoTools.upsert(parent, null, Map.of("mc_doc_tags", "a"), Map.of("mc_doc_title", ""));
        MongoDBObject stored = MongoTools.findDocumentByUID(parent);
        assertEquals(List.of("a", "b"), stored.get("mc_doc_tags"));
        assertFalse(stored.containsField("mc_doc_title"));
        assertTrue(stored.containsField("mc_doc_publication_unique_id"));
        // getMap with the prefix returns the fields carrying it.
        assertEquals(tweet, stored.getMap("mc_doc_").get("mc_doc_publication_unique_id"));
        assertTrue(MongoTools.findDocumentMapByUID("none-" + tweet).isEmpty());

        // MongoService queries use the unprefixed stored names. The retweet comes back with its
        // collected date as the string it was written as.
        List<MongoDocument> read = new MongoService().findByQuery(new Query(Criteria.where("feed_id").is(feed)
                .and("retweeted_id").is(tweet)), MongoDocument.class);
        assertEquals(retweet, read.get(0).getUid());
        assertEquals("2010-01-01T00:00:00Z", read.get(0).getCollected_date());
    }
}
