/*
 * Tests what the Solr indexer builds: the input document that SolrMapper makes from message
 * headers, and the update that SolrDocUpdate reads from JSON.
 */
package com.fenrerex.mediacentric.coredb.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.solr.common.SolrInputDocument;
import org.junit.jupiter.api.Test;

import com.fenrerex.mediacentric.coredb.solr.utils.SolrDocUpdate;

/** What the indexer sends to Solr from a document message. */
class SolrMapperTest {

    /**
     * mc_doc_ headers lose their prefix; domain_name has no prefix and is kept. The technical,
     * Camel and null-valued headers are dropped. The Path value arrives as its string, and the
     * one-element set as its only element.
     */
    @Test
    void documentHeadersBecomeFieldsWithoutPrefixAndTechnicalHeadersStayOut() {
        Map<String, Object> headers = new HashMap<>();
        headers.put("mc_doc_uid", "u1");
        headers.put("mc_doc_directory_local_path", Paths.get("/data/u1"));
        headers.put("domain_name", Set.of("example.org"));
        headers.put("mc_tech_user_id", "7");
        headers.put("CamelFileName", "a.txt");
        headers.put("mc_doc_title", null);

        SolrInputDocument doc = new SolrMapper().mapToSolrDoc(headers);

        assertEquals(Set.of("uid", "directory_local_path", "domain_name"), doc.getFieldNames());
        assertEquals("/data/u1", doc.getFieldValue("directory_local_path"));
        assertEquals("example.org", doc.getFieldValue("domain_name"));
    }

    @Test
    void updateMessageIsReadFromItsJson() {
        SolrDocUpdate update = SolrDocUpdate.fromJson(
                "{\"uid\":\"u1\",\"fieldsToSet\":{\"tags\":[\"a\"],\"score\":3},\"fieldsToUpdate\":{\"alert_id\":5}}");
        assertEquals("u1", update.getUid());
        assertEquals(3, update.getFieldsToSet().get("score"));
        assertEquals(5, update.getFieldsToUpdate().get("alert_id"));
        // Text that is not JSON yields null rather than an exception.
        assertNull(SolrDocUpdate.fromJson("not json"));
    }
}
