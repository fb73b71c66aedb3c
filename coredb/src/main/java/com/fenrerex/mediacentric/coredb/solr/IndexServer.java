/*
 * Holds one SolrJ HTTP client for one collection, built once from the base URL and the collection
 * name. Every write goes through update, which logs any SolrServerException, IOException or
 * runtime failure and returns null instead. Queries rethrow instead, with an IOException wrapped
 * as SolrServerException so callers catch a single type. SolrUtils.getServer caches instances per
 * name, so the client's URL is fixed when it is built, while getUrl reads the setting again on
 * each call.
 */
package com.fenrerex.mediacentric.coredb.solr;

import java.io.IOException;
import java.util.List;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fenrerex.mediacentric.commons.ApplicationProperties;

/**
 * One Solr collection (core) of the index, at the base URL of the setting solr.url. Updates answer
 * null when the server cannot be reached.
 */
public class IndexServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(IndexServer.class);

    private final String collection;

    private final SolrClient client;

    public IndexServer(String collection) {
        this.collection = collection;
        this.client = new HttpSolrClient.Builder(SolrUtils.baseUrl() + "/" + collection).build();
    }

    /**
     * Lets each write be passed as a lambda that may throw the two checked SolrJ exceptions.
     */
    private interface Update {
        UpdateResponse run() throws SolrServerException, IOException;
    }

    /**
     * The label only names the operation in the log line; callers must treat a null result as a
     * failed write.
     */
    private UpdateResponse update(String what, Update update) {
        try {
            return update.run();
        } catch (SolrServerException | IOException | RuntimeException ex) {
            LOGGER.error("Solr {}: {} failed: {}", collection, what, ex.getMessage());
            return null;
        }
    }

    /** The base URL of the collection. */
    public String getUrl() {
        return SolrUtils.baseUrl() + "/" + collection;
    }

    public UpdateResponse add(SolrInputDocument document) {
        return update("add", () -> client.add(document));
    }

    public UpdateResponse deleteById(String id) {
        return update("delete " + id, () -> client.deleteById(id));
    }

    public UpdateResponse deleteById(List<String> ids) {
        return update("delete " + ids, () -> client.deleteById(ids));
    }

    public UpdateResponse deleteByQuery(String query) {
        return update("delete " + query, () -> client.deleteByQuery(query));
    }

    public UpdateResponse commit() {
        // Adds and deletes become visible to searches only after a commit, and this class never
        // commits on its own.
        return update("commit", client::commit);
    }

    public QueryResponse query(SolrQuery query) throws SolrServerException {
        try {
            return client.query(query);
        } catch (IOException ex) {
            throw new SolrServerException(ex);
        }
    }

    /**
     * The time-to-live of the collection's documents (setting solr.&lt;collection&gt;.ttl, e.g.
     * "+30DAYS"), or null when its documents do not expire.
     */
    public String getTTLSpec() {
        // Null when the setting is absent, since no default is given.
        return ApplicationProperties.getInstance().getProperty("solr." + collection + ".ttl");
    }
}
