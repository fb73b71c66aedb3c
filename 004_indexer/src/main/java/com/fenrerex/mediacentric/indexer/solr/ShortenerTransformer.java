/*
 * Adds count fields to search results without shortening or removing anything. For each of email,
 * ip and url whose value is a list, a "<field>_count" field with the list size is added, and the
 * original list stays in the response.
 */
package com.fenrerex.mediacentric.indexer.solr;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.response.transform.DocTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShortenerTransformer extends DocTransformer {

    private final static transient Logger LOGGER = LoggerFactory.getLogger(ShortenerTransformer.class);
    private final int contentMaxLength;

    static final String SUFFIX_KEY_TRANSLATED="_translated";
    static final String[] CONTENT_FIELDS = new String[]{"content", "speech", "pixel2text", "description", "title"};
    static final String[] ARRAY_FIELDS = new String[]{"email", "ip", "url"};

    public ShortenerTransformer(int maxLength) {
        this.contentMaxLength = maxLength;
        LOGGER.info("New ShortenerTransformer with maxlength = " + contentMaxLength);
    }

    @Override
    public String getName() {
        return "[shorten]";
    }

    @Override
    public void transform(SolrDocument doc, int docid, float score) throws IOException {
        // Only the array fields are handled, so content fields pass through at full length.
        for (String key : ARRAY_FIELDS) {
            if (!doc.containsKey(key))
                continue;
            addArrayCount(doc, key );
        }
    }

    @Override
    public void transform(SolrDocument doc, int docid) throws IOException {
        // The score is unused, so the two-argument call passes a placeholder of 1.
        transform(doc, docid, 1f);
    }

    private void addArrayCount(SolrDocument doc, String key ) {
        Object content = doc.getFieldValue(key);
        if (content == null)
            return;
        // Only ArrayList values are counted: a url list of three entries gives url_count 3,
        // whereas a single String value gets no count field.
        if (content instanceof ArrayList) {
            doc.addField(key + "_count", ((ArrayList) content).size());
        }
    }
}
