package com.fenrerex.mediacentric.coredb.solr;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fenrerex.mediacentric.commons.exception.MediaCentricException;

/**
 * A Solr query read page by page (uid is the unique key of the documents). A failed request throws
 * MediaCentricException.
 */
public class SolrRequester {

    private static final Logger LOGGER = LoggerFactory.getLogger(SolrRequester.class);

    private final String instanceName;

    private final SolrQuery query = new SolrQuery();

    private int pageSize = 10;

    private long start;

    private long total = -1;

    private Map<String, Map<String, List<String>>> highlighting = Collections.emptyMap();

    public SolrRequester() {
        this(null, null);
    }

    public SolrRequester(String query) {
        this(null, query);
    }

    /** A query (all documents when blank or "*") on the named collection (default one when null). */
    public SolrRequester(String instanceName, String query) {
        this.instanceName = instanceName;
        this.query.setQuery(query == null || query.isBlank() || "*".equals(query) ? "*:*" : query);
    }

    public void setQuery(String query) {
        this.query.setQuery(query == null || query.isBlank() || "*".equals(query) ? "*:*" : query);
    }

    /** Highlighting of the matched terms in the default fields of the collection. */
    public void setHighlight(boolean highlight) {
        query.setHighlight(highlight);
    }

    public void setSortField(String field, boolean ascending) {
        query.setSort(field, ascending ? SolrQuery.ORDER.asc : SolrQuery.ORDER.desc);
    }

    /** Restarts the paging at that document. */
    public void setPaging(int start) {
        this.start = start;
    }

    /** The request as a URL (collection and query parameters), for the logs. */
    public String getUrl() {
        return SolrUtils.getServer(instanceName).getUrl() + "/select?" + query.toQueryString().replaceFirst("^\\?", "");
    }

    @Override
    public String toString() {
        return getUrl();
    }

    public void addFilterQuery(String field, String value) {
        query.addFilterQuery(field + ":" + value);
    }

    public void setResultField(String field) {
        query.setFields(field);
    }

    public void setResultFields(String[] fields) {
        query.setFields(fields);
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Highlighting that returns original text: the fields, the number of snippets and their size,
     * whether contiguous snippets are merged, the fields whose whole value stands in when no snippet
     * matches, and the mark put around the matched terms ("" for none).
     */
    public void setHighlightOriginal(String[] fields, int snippets, int fragSize, boolean mergeContiguous,
            String[] alternateFields, String mark) {
        query.setHighlight(true);
        for (String field : fields) {
            query.addHighlightField(field);
        }
        query.setHighlightSnippets(snippets);
        query.setHighlightFragsize(fragSize);
        query.set("hl.mergeContiguous", mergeContiguous);
        for (String field : alternateFields) {
            query.set("f." + field + ".hl.alternateField", field);
        }
        query.setHighlightSimplePre(mark);
        query.setHighlightSimplePost(mark);
    }

    private QueryResponse run(long first, int rows) throws MediaCentricException {
        query.setStart((int) first);
        query.setRows(rows);
        QueryResponse response;
        try {
            response = SolrUtils.getServer(instanceName).query(query);
        } catch (SolrServerException | RuntimeException ex) {
            throw new MediaCentricException("Solr request " + query + " failed: " + ex.getMessage(), ex);
        }
        total = response.getResults().getNumFound();
        highlighting = response.getHighlighting() == null ? Collections.emptyMap() : response.getHighlighting();
        return response;
    }

    /** The number of documents matching the query. */
    public long getTotalNumberOfDocs() throws MediaCentricException {
        if (total < 0) {
            run(0, 0);
        }
        return total;
    }

    /** True until every page has been read. */
    public boolean hasNext() {
        return total < 0 || start < total;
    }

    /** The next page of documents. */
    public SolrDocumentList requestNext() throws MediaCentricException {
        SolrDocumentList page = run(start, pageSize).getResults();
        start += pageSize;
        return page;
    }

    /** The next page of documents, or null when the request fails (the failure logged when asked). */
    public SolrDocumentList requestNext(boolean logFailure) {
        try {
            return requestNext();
        } catch (MediaCentricException ex) {
            if (logFailure) {
                LOGGER.error(ex.getMessage());
            }
            return null;
        }
    }

    /** The document of that uid, or null when there is none or the request fails. */
    public SolrDocument findByUid(String uid) {
        SolrRequester byUid = new SolrRequester(instanceName, "uid:\"" + uid.replace("\"", "\\\"") + "\"");
        try {
            return byUid.requestOne();
        } catch (MediaCentricException ex) {
            LOGGER.error(ex.getMessage());
            return null;
        }
    }

    /** The first matching document, or null. */
    public SolrDocument requestOne() throws MediaCentricException {
        SolrDocumentList results = run(0, 1).getResults();
        return results.isEmpty() ? null : results.get(0);
    }

    /** The highlighted text per field of the document uid in the last page read. */
    public Map<String, String> getHighlightsMap(String uid) {
        Map<String, String> result = new HashMap<>();
        highlighting.getOrDefault(uid, Collections.emptyMap())
                .forEach((field, snippets) -> result.put(field, String.join(" ", snippets)));
        return result;
    }

    /** The highlighted snippets of the document uid in the last page read, joined ("" when none). */
    public String getHighlightsString(String uid) {
        return String.join(" ", getHighlightsMap(uid).values());
    }
}
