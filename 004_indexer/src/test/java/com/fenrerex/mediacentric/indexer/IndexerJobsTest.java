/*
 * Runs the indexer's jobs as a user would. startProgram starts an in-memory MongoDB and a Jetty
 * Solr on a free port, using a temporary copy of the Solr home from the classpath. It rewrites
 * ../conf/osint.properties to point at them and boots the Launcher. Messages then go through a
 * separate local CamelContext to the endpoints the program consumes, and results are read back
 * from Solr and Mongo. Indexing is asynchronous, so checks that follow a send poll with await.
 * Tests share one index and keep apart by uid prefix and feed id.
 */
package com.fenrerex.mediacentric.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.indexer.clustering.ClusteringProcessor;
import com.fenrerex.mediacentric.indexer.clustering.ClusteringProperties;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The indexer's jobs as its users run them: the program booted by its Launcher with the settings of
 * conf/osint.properties, messages sent to its RabbitMQ destinations, a Solr 8 with 004's Solr home
 * and plug-ins and a MongoDB (mongo-java-server) started in this JVM; MariaDB and RabbitMQ as
 * services.
 */
class IndexerJobsTest {

    private static MongoServer mongo;
    private static JettySolrRunner solr;
    /**
     * Client on the mediacentric core, where the indexer writes documents.
     */
    private static HttpSolrClient index;
    /**
     * Client on the clusterings core, where clustering runs store their tags per document.
     */
    private static HttpSolrClient clusterings;
    /**
     * A client-only context used to send messages; it does not run the program's routes.
     */
    private static CamelContext camel;
    private static ProducerTemplate producer;

    @BeforeAll
    static void startProgram() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        InetSocketAddress mongoAddress = mongo.bind();

        Path home = Files.createTempDirectory("solr-home");
        // The Solr home is the classpath folder holding solr.xml. It is copied to a temporary
        // directory so that Solr writes its cores and logs there.
        Path shipped = Paths.get(IndexerJobsTest.class.getResource("/solr/solr.xml").toURI()).getParent();
        try (Stream<Path> files = Files.walk(shipped)) {
            // The cast to Iterable lets the walked stream feed a for-each loop. Each file is
            // copied to the same relative path, with its parent folders created first.
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!Files.isDirectory(file))
                    Files.copy(file, Files.createDirectories(home.resolve(shipped.relativize(file)).getParent())
                            .resolve(file.getFileName()));
            }
        }
        System.setProperty("solr.log.dir", home.resolve("logs").toString());
        // Port 0 lets Jetty pick a free port, which is read back with getLocalPort.
        solr = new JettySolrRunner(home.toString(), JettyConfig.builder().setPort(0).setContext("/solr").build());
        solr.start();
        String solrUrl = "http://localhost:" + solr.getLocalPort() + "/solr";
        index = new HttpSolrClient.Builder(solrUrl + "/mediacentric").build();
        clusterings = new HttpSolrClient.Builder(solrUrl + "/clusterings").build();

        // the program's settings, with the Solr and MongoDB of this test
        Path settings = home.resolve("osint.properties");
        // Only the solr.url and mongodb.uri lines are replaced; every other setting is kept as the
        // program ships it. The path is relative to the working directory.
        String text = Files.readAllLines(Paths.get("../conf/osint.properties")).stream()
                .map(line -> line.startsWith("solr.url=") ? "solr.url=" + solrUrl
                        : line.startsWith("mongodb.uri=") ? "mongodb.uri=mongodb://localhost:" + mongoAddress.getPort()
                        : line)
                .collect(Collectors.joining("\n"));
        Files.write(settings, text.getBytes(StandardCharsets.UTF_8));
        // The property must be set before the Launcher runs so that it reads these settings.
        System.setProperty("osint.properties.path", settings.toString());
        // Boots the program in this JVM.
        Launcher.main(new String[0]);

        // Endpoints are built from ApplicationProperties and CamelUtils, so messages reach the
        // same broker destinations the program consumes.
        camel = new DefaultCamelContext();
        camel.start();
        producer = camel.createProducerTemplate();
    }

    @AfterAll
    static void stop() throws Exception {
        camel.stop();
        index.close();
        clusterings.close();
        solr.stop();
        mongo.shutdownNow();
    }

    private static void send(String endpointUri, Object body, Map<String, Object> headers) {
        producer.sendBodyAndHeaders(endpointUri, body, headers);
    }

    private static String indexerUri() {
        // Read from the application properties, which come from the file set in
        // osint.properties.path.
        return ApplicationProperties.getInstance().INDEXER_URI;
    }

    private static String deletionUri() {
        return CamelUtils.prepareEndpoint(false, "core_document_deletion");
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds, then asserts once more so that a failure
     * names what was awaited.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean(), what);
    }

    private static SolrDocumentList query(HttpSolrClient client, String q, String fl) {
        try {
            // Rows are capped at 100, above the 30 documents of the largest test set. Checked
            // exceptions are rethrown unchecked so queries can run inside conditions.
            return client.query(new SolrQuery(q).setFields(fl).setRows(100)).getResults();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SolrDocument byUid(String uid, String fl) {
        SolrDocumentList docs = query(index, "uid:" + uid, fl);
        // Null when no document has the uid, which lets deletion checks wait on a null.
        return docs.isEmpty() ? null : docs.get(0);
    }

    /**
     * Headers come as alternating name and value pairs. A null uid leaves out mc_doc_uid, for
     * messages that name their targets another way.
     */
    private static Map<String, Object> doc(String uid, Object... headers) {
        Map<String, Object> map = new HashMap<>();
        if (uid != null)
            map.put("mc_doc_uid", uid);
        for (int i = 0; i < headers.length; i += 2)
            map.put((String) headers[i], headers[i + 1]);
        return map;
    }

    @Test
    void documentMessageIsIndexedAndFound() throws Exception {
        // The prefix is 16 characters and each of the 40 repeats is 16, giving 656 characters,
        // well above the cut that [brief] applies.
        String content = "Un long contenu " + "de mots répétés ".repeat(40);
        send(indexerUri(), "", doc("idx-1", "mc_doc_title", "Titre", "mc_doc_content", content,
                "mc_doc_feed_id", 41, "mc_doc_lang", "fre", "mc_doc_link", "http://www.example.org/a%20b",
                "mc_doc_broadcaster_category", "news", "mc_tech_user_id", "3"));
        await("document indexed", () -> byUid("idx-1", "*") != null);

        SolrDocument stored = byUid("idx-1", "*");
        assertEquals("Titre", stored.getFieldValue("title"));
        assertEquals(41, stored.getFieldValue("feed_id"));
        // The %20 of the link header is stored decoded as a space.
        assertEquals("http://www.example.org/a b", stored.getFieldValue("link"));
        assertEquals(List.of("example.org"), stored.getFieldValues("domain_name"));
        // mc_tech_user_id is a technical header and is not indexed.
        assertNull(stored.getFieldValue("user_id"));
        assertEquals(1, query(index, "content:répétés AND feed_id:41", "uid").size());

        SolrDocument brief = byUid("idx-1", "*,[brief]");
        assertNull(brief.getFieldValue("content"));
        String cut = (String) brief.getFieldValue("brief_content");
        // The brief content is cut and ends with "...", so its length must fall between 301 and
        // 333 characters.
        assertTrue(cut.endsWith("...") && cut.length() <= 330 + 3 && cut.length() > 300, cut);
    }

    @Test
    void updateChangesTheDocumentFields() throws Exception {
        send(indexerUri(), "", doc("upd-1", "mc_doc_title", "Avant", "mc_doc_country", "FRA"));
        await("document indexed", () -> byUid("upd-1", "uid") != null);

        // without a field list in the body, the headers are the fields to set
        send(indexerUri(), "", doc("upd-1", "mc_doc_title", "Après", "solr.update", true));
        await("title set", () -> "Après".equals(byUid("upd-1", "title").getFieldValue("title")));
        assertEquals("FRA", byUid("upd-1", "country").getFieldValue("country"));

        // The uid is in the JSON body, not in the headers. fieldsToSet replaces values (null
        // clears country), while fieldsToUpdate adds to meta_alert_id.
        send(indexerUri(), "{\"uid\":\"upd-1\",\"fieldsToSet\":{\"country\":null},"
                + "\"fieldsToUpdate\":{\"meta_alert_id\":\"7\"}}", doc(null, "solr.update", true));
        await("alert added", () -> byUid("upd-1", "meta_alert_id").getFieldValue("meta_alert_id") != null);
        SolrDocument updated = byUid("upd-1", "*");
        assertEquals(List.of("7"), updated.getFieldValues("meta_alert_id"));
        assertNull(updated.getFieldValue("country"));
        // Fields named in neither map keep their values.
        assertEquals("Après", updated.getFieldValue("title"));
    }

    @Test
    void deletionsRemoveWhatTheyNameAndOnlyThat() throws Exception {
        // Five documents go to feed 52, and only del-3 is English; del-other goes to feed 53.
        for (String uid : new String[] { "del-1", "del-2", "del-3", "del-4", "del-5" })
            send(indexerUri(), "", doc(uid, "mc_doc_feed_id", 52, "mc_doc_lang", uid.endsWith("3") ? "eng" : "fre"));
        send(indexerUri(), "", doc("del-other", "mc_doc_feed_id", 53, "mc_doc_lang", "eng"));
        await("documents indexed", () -> query(index, "feed_id:(52 OR 53)", "uid").size() == 6);

        // solr.commit asks for a commit so the deletion becomes visible to queries.
        send(deletionUri(), "", doc("del-1", "solr.commit", true));
        await("uid deleted", () -> byUid("del-1", "uid") == null);

        // a feed's documents narrowed by a filter: only the matching ones of that feed go
        send(deletionUri(), "", doc(null, "mc_doc_feed_id", 52, "solr.fq", "lang:eng", "solr.commit", true));
        await("feed subset deleted", () -> byUid("del-3", "uid") == null);
        assertNotNull(byUid("del-2", "uid"));
        assertNotNull(byUid("del-other", "uid"));

        // The body is a comma-separated uid list, with spaces around the commas. After del-1 and
        // del-3 are already gone, only del-2 remains in feed 52, hence size 1.
        send(deletionUri(), "del-4 , del-5", doc(null, "solr.commit", true));
        await("uid list deleted", () -> query(index, "feed_id:52", "uid").size() == 1);
        assertNotNull(byUid("del-2", "uid"));
    }

    @Test
    void clusteringRequestStoresClustersOfTheIndexedDocuments() throws Exception {
        String[] topics = { "football match goal stadium team players scored the winning goal",
                "stock market shares prices investors trading fell sharply on the exchange" };
        // Thirty documents alternate between two topics. They are added straight to Solr,
        // bypassing the indexer, so they are searchable after the commit.
        for (int i = 0; i < 30; i++) {
            SolrInputDocument d = new SolrInputDocument();
            d.addField("uid", "clu-" + i);
            d.addField("feed_id", 61);
            d.addField("lang", "eng");
            d.addField("content", topics[i % 2] + " report number " + i);
            index.add(d);
        }
        index.commit();

        // The query and clustering id come as headers, while the feed filter comes in the JSON
        // body and restricts hits to feed 61.
        Map<String, Object> request = new HashMap<>();
        request.put("mc_tech_user_id", "5");
        request.put("mc_tech_query", "*:*");
        request.put("mc_doc_clustering_id", "run-1");
        request.put("mc_doc_nb_docs", 30);
        send(CamelUtils.prepareEndpoint(false, "core_clustering"), "{\"mc_tech_filters\":{\"feed_id\":\"61\"}}", request);

        // Status is read from the Mongo clustering record keyed by the clustering id. clustering()
        // gives an empty object until that record exists.
        await("clustering ready", () -> "ready".equals(clustering("run-1").get("status")));
        DBObject stored = clustering("run-1");
        // With the shipped properties, 30 hits are clustered with lingo; the STC test lowers the
        // threshold to get stc.
        assertEquals("lingo", stored.get("algo"));
        List<?> results = (List<?>) stored.get("results");
        assertFalse(results.isEmpty());
        String label = (String) ((DBObject) results.get(0)).get("label");
        // Each document tagged by a run gets a field cluster_<run id> holding its cluster labels.
        assertTrue(query(clusterings, "cluster_run-1:\"" + label + "\"", "uid").size() > 0, label);
        assertTrue(query(clusterings, "uid:clu-*", "uid").stream()
                .allMatch(d -> d.getFieldValue("uid").toString().startsWith("clu-")));
    }

    private static DBObject clustering(String id) {
        DBObject found = MediacentricDaoFactory.getClusteringDao().findOne(new BasicDBObject("_id", id));
        return found == null ? new BasicDBObject() : found;
    }

    @Test
    void clusteringWithoutItsPropertiesEndsInError() throws Exception {
        // loadProperties is never called on properties naming an absent file, so the processor
        // runs without its parameters.
        ClusteringProcessor processor = new ClusteringProcessor(new ClusteringProperties("absent.properties"));
        DefaultExchange exchange = new DefaultExchange(camel);
        exchange.getIn().setHeader("mc_doc_clustering_id", "run-unloaded");
        exchange.getIn().setBody("{\"mc_tech_filters\":{}}");
        processor.process(exchange);
        // The failed run is still recorded in Mongo, with status error.
        assertEquals("error", clustering("run-unloaded").get("status"));
    }

    @Test
    void manyHitsAreClusteredWithStcAndEachRunKeepsItsTags() throws Exception {
        for (int i = 0; i < 12; i++) {
            SolrInputDocument d = new SolrInputDocument();
            d.addField("uid", "stc-" + i);
            d.addField("feed_id", 62);
            d.addField("lang", "eng");
            d.addField("content", (i % 2 == 0 ? "heavy rain and floods hit the coastal towns"
                    : "new vaccine trial shows strong immune response") + " bulletin " + i);
            index.add(d);
        }
        index.commit();
        // the shipped parameters, with fewer hits than these needed for STC
        Path file = Files.createTempFile("clustering", ".properties");
        try (Stream<String> lines = Files.lines(Paths.get(IndexerJobsTest.class.getResource("/clustering/clustering.properties").toURI()))) {
            // Only THRESHOLD_DOC_ALGO_STC changes. Set to 10, it makes the 12 hits of feed 62
            // enough for STC.
            Files.write(file, lines.map(l -> l.startsWith("THRESHOLD_DOC_ALGO_STC=") ? "THRESHOLD_DOC_ALGO_STC=10" : l)
                    .collect(Collectors.toList()));
        }
        ClusteringProperties properties = new ClusteringProperties(file.toString());
        // Unlike the failing case, the properties are loaded before the processor uses them.
        properties.loadProperties();
        ClusteringProcessor processor = new ClusteringProcessor(properties);
        for (String run : new String[] { "stc-a", "stc-b" }) {
            DefaultExchange exchange = new DefaultExchange(camel);
            exchange.getIn().setHeader("mc_tech_query", "feed_id:62");
            exchange.getIn().setHeader("mc_doc_clustering_id", run);
            // the second body holds no filters at all
            exchange.getIn().setBody("stc-a".equals(run) ? "{\"mc_tech_filters\":{}}" : "{}");
            processor.process(exchange);
            assertEquals("ready", clustering(run).get("status"));
            assertEquals("stc", clustering(run).get("algo"));
        }
        // Each run writes its own cluster_<id> field, so the second run leaves the tags of the
        // first in place.
        assertTrue(query(clusterings, "cluster_stc-a:*", "uid").size() > 0);
        assertTrue(query(clusterings, "cluster_stc-b:*", "uid").size() > 0);
    }

    @Test
    void solrPluginsFollowTheirRules() throws Exception {
        SolrInputDocument d = new SolrInputDocument();
        d.addField("uid", "plug-1");
        d.addField("lang", "ara");
        d.addField("title", "عنوان");
        d.addField("content", "مرحبا بالعالم");
        d.addField("email", "a@example.org b@example.org");
        d.addField("ip", "10.0.0.1");
        d.addField("latitude", 48.5);
        d.addField("longitude", 2.25);
        index.add(d);
        SolrInputDocument latin = new SolrInputDocument();
        latin.addField("uid", "plug-2");
        latin.addField("lang", "eng");
        latin.addField("content", "short text");
        index.add(latin);
        index.commit();

        // the update chain: arabic text copied to its language field, email split, lat_lon built
        assertEquals(1, query(index, "ara:بالعالم", "uid").size());
        assertEquals(0, query(index, "eng:short", "uid").size());
        // [shorten] returns the email values split apart, plus email_count and ip_count.
        SolrDocument shorten = byUid("plug-1", "*,[shorten]");
        assertEquals(List.of("a@example.org", "b@example.org"), shorten.getFieldValues("email"));
        assertEquals(2, shorten.getFieldValue("email_count"));
        assertEquals(1, shorten.getFieldValue("ip_count"));
        // lat_lon is built as latitude and longitude with six decimals each, joined by a comma.
        assertEquals("48.500000,2.250000", shorten.getFieldValue("lat_lon"));
        assertEquals("مرحبا بالعالم", shorten.getFieldValue("content"));
        // coordinates sent as 010 sends a VK post's (Float) or as text; a lang of no code copies nothing
        send(indexerUri(), "", doc("plug-3", "mc_doc_latitude", 48.5f, "mc_doc_longitude", "2.25", "mc_doc_lang", "",
                "mc_doc_content", "poste géolocalisé"));
        await("geolocated document indexed", () -> byUid("plug-3", "uid") != null);
        SolrDocument located = byUid("plug-3", "*");
        assertEquals("48.500000,2.250000", located.getFieldValue("lat_lon"));
        // An empty language must not create a field with an empty name.
        assertFalse(located.containsKey(""), located.toString());

        // [brief] (fields it adds are returned with * or brief_*/..._count in fl): a short first
        // text field is kept whole without marker, lists become counts
        SolrDocument brief = byUid("plug-1", "*,[brief]");
        // The content is 13 characters, short enough to be kept whole without the "..." marker.
        assertEquals("مرحبا بالعالم", brief.getFieldValue("brief_content"));
        assertEquals("عنوان", brief.getFieldValue("title"));
        // Under [brief], the email list is replaced by its count.
        assertNull(brief.getFieldValue("email"));
        assertEquals(2, brief.getFieldValue("email_count"));
        // With a narrowed field list, the brief fields are returned only because brief_* is
        // requested.
        SolrDocument titleOnly = byUid("plug-1", "uid,title,brief_*,[brief]");
        assertEquals("عنوان", titleOnly.getFieldValue("brief_title"));
    }
}
