package com.fenrerex.mediacentric.coredb.solr;

import java.nio.file.Path;
import java.util.Map;

import org.apache.solr.common.SolrInputDocument;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;

/**
 * Maps the headers of a document message to a Solr document: each "mc_doc_" header becomes the
 * field named without the prefix; plain lower-case headers (e.g. domain_name) are kept as they are;
 * technical headers (mc_tech_..., Camel...) are left out.
 */
public class SolrMapper {

    public SolrInputDocument mapToSolrDoc(Map<String, Object> headers) {
        SolrInputDocument doc = new SolrInputDocument();
        headers.forEach((key, value) -> {
            boolean plain = key.matches("[a-z][a-z0-9_]*") && !key.startsWith(CamelUtils.MC_PREFIX);
            if (value != null && (key.startsWith(CamelUtils.DOC_PREFIX) || plain)) {
                doc.addField(CamelUtils.cleanKeyPrefix(key, true, false),
                        value instanceof Path ? value.toString() : value);
            }
        });
        return doc;
    }
}
