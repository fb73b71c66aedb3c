package com.fenrerex.mediacentric.coredb.solr;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;

/**
 * Access to the Solr index: settings solr.url (http://localhost:8983/solr), solr.default.collection
 * (mediacentric) and solr.configset (_default, for collections created at run time).
 */
public final class SolrUtils {

    private static final Map<String, IndexServer> SERVERS = new ConcurrentHashMap<>();

    private SolrUtils() {
    }

    static String baseUrl() {
        return ApplicationProperties.getInstance().getProperty("solr.url", "http://localhost:8983/solr");
    }

    /** The default collection. */
    public static IndexServer getServer() {
        return getServer(null);
    }

    /** The named collection (the default one when the name is null or empty). */
    public static IndexServer getServer(String instanceName) {
        String name = instanceName == null || instanceName.isEmpty()
                ? ApplicationProperties.getInstance().getProperty("solr.default.collection", "mediacentric")
                : instanceName;
        return SERVERS.computeIfAbsent(name, IndexServer::new);
    }

    /** Creates the core from the configset when the server has no core of that name. */
    public static void ensureCollectionCreation(String name) throws MediaCentricException {
        try (SolrClient admin = new HttpSolrClient.Builder(baseUrl()).build()) {
            if (CoreAdminRequest.getStatus(name, admin).getCoreStatus(name).size() == 0) {
                CoreAdminRequest.Create create = new CoreAdminRequest.Create();
                create.setCoreName(name);
                create.setInstanceDir(name);
                create.setConfigSet(ApplicationProperties.getInstance().getProperty("solr.configset", "_default"));
                create.process(admin);
            }
        } catch (SolrServerException | IOException | RuntimeException ex) {
            throw new MediaCentricException("Cannot create the Solr core " + name + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Atomic update of the document uid: each field of {@code set} but uid itself is set (a null value removes the
     * field, or is skipped when {@code allowNull} is false), each field of {@code add} gets the values
     * added. Null when the server cannot be reached.
     */
    public static UpdateResponse updateDocument(String instanceName, Map<String, Object> set, Map<String, Object> add,
            String uid, Boolean allowNull) {
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("uid", uid);
        if (set != null) {
            set.forEach((field, value) -> {
                if (!"uid".equals(field) && (value != null || Boolean.TRUE.equals(allowNull))) {
                    doc.addField(field, Collections.singletonMap("set", value));
                }
            });
        }
        if (add != null) {
            add.forEach((field, value) -> doc.addField(field, Collections.singletonMap("add", value)));
        }
        return getServer(instanceName).add(doc);
    }
}
