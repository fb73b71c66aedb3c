/*
 * Tests document ids from MongoTools and the document and clustering DAOs against an in-JVM
 * MongoDB set up by TestSettings.load. Publication and clustering ids carry a random UUID, so runs
 * sharing the database do not meet each other's records. The tests show that fields given with the
 * mc_doc_ prefix are stored without it, e.g. feed_id and label.
 */
package com.fenrerex.mediacentric.coredb.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenrerex.mediacentric.coredb.TestSettings;
import com.fenrerex.mediacentric.coredb.mongodb.dao.internal.ClusteringDao;
import com.fenrerex.mediacentric.coredb.mongodb.dao.internal.DocumentDao;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

/** Document ids and DAOs against an in-JVM MongoDB (mongo-java-server). */
class MongoDaoTest {

    @BeforeAll
    static void settings() {
        TestSettings.load();
    }

    /**
     * The same publication id and feed id give back the same document id. Passing true creates a
     * second, distinct document, which findMostRecentDocument then returns. Deleting both leaves
     * no trace of the publication id.
     */
    @Test
    void documentIdsAreFoundOrCreatedFromHeaderFields() {
        String pub = "pub-" + UUID.randomUUID();
        String uid = MongoTools.getMongoID(new MongoDBObject("mc_doc_publication_unique_id", pub).append("mc_doc_feed_id", 4));
        assertEquals(uid, MongoTools.getMongoID(new MongoDBObject("mc_doc_publication_unique_id", pub).append("mc_doc_feed_id", 4)));
        String child = MongoTools.getMongoID(new MongoDBObject("mc_doc_publication_unique_id", pub).append("mc_doc_feed_id", 4), true);
        assertNotEquals(uid, child);

        DocumentDao documents = MediacentricDaoFactory.getDocumentDao();
        assertTrue(documents.publicationIdExists(pub));
        DBObject stored = documents.findDocumentObjectByPublicationUID(pub);
        // Written as mc_doc_feed_id, the field is stored as feed_id.
        assertEquals(4, stored.get("feed_id"));
        // findOne accepts the prefixed fields, in any order, and finds the first document.
        assertEquals(uid, documents.findOne(new MongoDBObject("mc_doc_feed_id", 4).append("mc_doc_publication_unique_id", pub)).get("_id"));
        assertEquals(child, documents.findMostRecentDocument(new MongoDBObject("mc_doc_publication_unique_id", pub)).get("_id"));

        MongoTools.deleteDocById(child);
        MongoTools.deleteDocById(uid);
        assertFalse(documents.publicationIdExists(pub));
        assertNull(documents.findMostRecentDocument(new MongoDBObject("mc_doc_publication_unique_id", pub)));
    }

    /**
     * An unknown UID gives an object with a null clustering id rather than null. After
     * addOrUpdateFieldsForUID, nested result documents also lose their prefix.
     */
    @Test
    void clusteringFieldsAreStoredWithoutHeaderPrefix() {
        ClusteringDao clusterings = MediacentricDaoFactory.getClusteringDao();
        String id = "clu-" + UUID.randomUUID();
        assertNull(clusterings.findClusteringByUID(id).getClusteringId());
        clusterings.createClusteringUID(id);
        assertEquals(id, clusterings.findClusteringByUID(id).getClusteringId());

        MongoDBObject cluster = new MongoDBObject("mc_doc_label", "ports").append("mc_doc_size_cluster", 3);
        MongoDBObject results = new MongoDBObject("mc_doc_status", "ready").append("mc_doc_results", List.of(cluster));
        // The first call sets status and results; the second sets nothing and passes status in the
        // second map, which removes it, as the null assertion below shows.
        clusterings.addOrUpdateFieldsForUID(results, null, id);
        clusterings.addOrUpdateFieldsForUID(new MongoDBObject(), new MongoDBObject("mc_doc_status", ""), id);

        DBObject stored = clusterings.findOne(new BasicDBObject("_id", id));
        assertNull(stored.get("status"));
        DBObject first = (DBObject) ((List<?>) stored.get("results")).get(0);
        assertEquals("ports", first.get("label"));
        assertEquals(3, first.get("size_cluster"));
    }
}
