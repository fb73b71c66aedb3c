/*
 * Boots the filtering program through its Launcher against servers this class starts or reaches,
 * then drives it as a client would: rows written over JDBC, documents added to Solr, and messages
 * sent on its Camel endpoints. Each test checks the outcome where the program leaves it: the
 * indexer queue, GreenMail, the SMS gateway object, MongoDB, or the database. All static fields
 * are set once in startProgram, in order: servers, rewritten properties file, cleared tables, Solr
 * ready, context tracker, Launcher, then a separate Camel context for the test's own producer and
 * consumer. The indexed buffer and the mail server's inbox are shared across tests, so lookups
 * select by uid or subject rather than by count of everything seen.
 */
package com.fenrerex.mediacentric.filtering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.apache.camel.CamelContext;
import org.apache.camel.ConsumerTemplate;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.apache.camel.spi.CamelContextTracker;
import org.apache.camel.spring.SpringCamelContext;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.SolrInputDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fenrerex.mediacentric.filtering.percolation.PercolationService;
import com.fenrerex.mediacentric.filtering.tagger.TaggerService;
import com.fenrerex.mediacentric.filtering.utils.HtmlBuilder;
import com.fenrerex.mediacentric.stubs.sms.SmsGatewayStandIn;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The filtering program's jobs as its users run them: booted by its Launcher on the settings of
 * conf/osint.properties pointed at the servers of this test (MongoDB by mongo-java-server, GreenMail
 * SMTP, the SMS gateway stand-in, in this JVM; Solr 8 with 004's cores in its own JVM, since this
 * program runs on Lucene 6; MariaDB test database and RabbitMQ as services).
 */
class FilteringJobsTest {

    /**
     * Database reused across runs; startProgram deletes the rows earlier runs left, and every JDBC
     * helper opens its own connection to it.
     */
    private static final String DB_URL = "jdbc:mariadb://localhost:3306/mediacentric_test";

    private static MongoServer mongo;
    private static Process solrProcess;
    private static HttpSolrClient index;
    private static GreenMail mail;
    private static SmsGatewayStandIn sms;
    private static Path repository;
    private static SpringCamelContext program;
    private static CamelContext camel;
    private static ProducerTemplate producer;
    private static ConsumerTemplate consumer;
    /**
     * Messages pulled from the indexer queue that no nextIndexed call has claimed yet; a message
     * read while looking for another uid waits here for a later call or a later test.
     */
    private static final List<Map<String, Object>> indexed = new ArrayList<>();

    @BeforeAll
    static void startProgram() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        // Binds to a port the server chooses; that port goes into mongodb.uri below.
        InetSocketAddress mongoAddress = mongo.bind();
        int solrPort = freePort();
        repository = Files.createTempDirectory("filtering");
        // Solr runs in its own JVM on the classpath written to solr-host/target/solr.classpath,
        // with its home and its solr.log under the temporary repository so each run starts empty.
        solrProcess = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                Files.readString(Paths.get("solr-host/target/solr.classpath")).trim(), "-Dsolr.port=" + solrPort,
                "-Dsolr.home.dir=" + repository.resolve("solr"), "com.fenrerex.mediacentric.stubs.solr.SolrStarter")
                .redirectErrorStream(true).redirectOutput(repository.resolve("solr.log").toFile()).start();
        mail = new GreenMail(new ServerSetup(freePort(), "localhost", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        mail.setUser("alerts@localhost", "alerts", "alerts");
        // The reports account's credentials are the ones put into dailyreport.smtp.uri below.
        mail.setUser("reports@localhost", "reports", "reports");
        sms = new SmsGatewayStandIn(0, -1);

        String solrUrl = "http://localhost:" + solrPort + "/solr";
        // Values that replace the matching keys of conf/osint.properties; the cron expression has
        // a seconds field, so "0/2 * * * * ?" fires every two seconds and the daily report arrives
        // within the test's wait.
        Map<String, String> settings = new HashMap<>();
        settings.put("solr.url", solrUrl);
        settings.put("mongodb.uri", "mongodb://localhost:" + mongoAddress.getPort());
        settings.put("coredb.jdbc.url", DB_URL);
        settings.put("local.base.repository", repository + "/");
        settings.put("modules.conf", repository.resolve("conf").toString());
        settings.put("notification.mail.host", "localhost:" + mail.getSmtp().getPort());
        settings.put("sms.service.uri", "http://localhost:" + sms.getPort() + "/sms?to={0}&text={1}");
        settings.put("dailyreport.smtp.uri", "smtp://localhost:" + mail.getSmtp().getPort() + "?username=reports&password=reports");
        settings.put("dailyreport.mailing", "report@localhost");
        settings.put("dailyreport.cron", "0/2 * * * * ?");
        settings.put("alerter.period", "1000");
        List<String> lines = Files.readAllLines(Paths.get("../conf/osint.properties")).stream().map(line -> {
            int eq = line.indexOf('=');
            return eq > 0 && settings.containsKey(line.substring(0, eq)) ? line.substring(0, eq + 1) + settings.get(line.substring(0, eq)) : line;
        }).collect(Collectors.toList());
        Path file = repository.resolve("osint.properties");
        Files.write(file, lines);
        // Must be set before Launcher.main so the program reads this rewritten copy.
        System.setProperty("osint.properties.path", file.toString());

        // the rows earlier runs left in the test database
        for (String sql : new String[] { "DELETE FROM user_alert", "DELETE FROM feed WHERE name = 'filtering test'", "DELETE FROM alias_term" }) {
            // Each statement is tried on its own, so one missing table does not stop the other
            // deletes.
            try {
                execute(sql);
            } catch (java.sql.SQLException absentBeforeTheFirstStart) {
                // the program creates the tables
            }
        }
        // Polls for up to 120 s (600 rounds of 200 ms); the ping fails while the Solr JVM is still
        // starting.
        await("Solr started", 120, () -> ping(solrUrl + "/mediacentric/admin/ping"));
        index = new HttpSolrClient.Builder(solrUrl + "/mediacentric").build();

        // Opened before Launcher.main so the SpringCamelContext that main creates is captured;
        // tests look up the program's beans through it. If more than one is created, the last one
        // is kept.
        new CamelContextTracker() {
            @Override
            public void contextCreated(CamelContext context) {
                if (context instanceof SpringCamelContext) {
                    program = (SpringCamelContext) context;
                }
            }
        }.open();
        Launcher.main(new String[0]);

        // A context of the test's own, so sending and receiving do not go through the program's
        // routes.
        camel = new DefaultCamelContext();
        camel.start();
        producer = camel.createProducerTemplate();
        consumer = camel.createConsumerTemplate();
        // Drains the indexer queue until a receive waits 1 s with nothing, so nextIndexed only
        // sees messages from this run.
        while (consumer.receive(ApplicationProperties.getInstance().INDEXER_URI, 1000) != null) {
            // messages earlier runs left for the indexer
        }
    }

    @AfterAll
    static void stop() throws Exception {
        camel.stop();
        index.close();
        solrProcess.destroy();
        mail.stop();
        sms.stop();
        mongo.shutdownNow();
    }

    // ---------------------------------------------------------------- the document pipeline

    @Test
    void documentsNotMatchingTheirFeedFilterAreDroppedTheOthersTaggedAndIndexed() throws Exception {
        // With the aliases below, "_CITY AND attack" is expanded to ("paris" OR "saint denis") AND
        // attack. The "Saint-Denis" title of keep-1 is split by the ICU tokenizer into saint and
        // denis and lowercased by folding, so the phrase matches; the alias tag "place" is
        // expected as the header mc_doc_place with value CITY.
        int feed = feed("ransomware, _CITY AND attack");
        alias("CITY", "paris", "place");
        alias("CITY", "saint denis", "place");
        // GANG has no tag, so no mc_doc_null header must appear for it.
        alias("GANG", "lockbit", null);
        // A refresh with no feed id reloads every feed's filter; the await waits until the new
        // feed is known.
        refresh(null);
        await("filters loaded", 20, () -> percolation().isFilteredFeed(feed));

        Path dir = Files.createDirectories(repository.resolve("docs/drop-1"));
        // drop-1 has a MongoDB record and a local directory; dropping it is expected to remove
        // both.
        MediacentricDaoFactory.getDocumentDao().getCollection().insert(new BasicDBObject("_id", "drop-1"));
        send(doc("drop-1", feed, "mc_doc_content", "Football results of the weekend", "mc_doc_directory_local_path", dir.toString()));
        send(doc("drop-2", feed, "mc_doc_title", "Tennis results of the weekend"));
        send(doc("keep-1", feed, "mc_doc_title", "Attack reported in Saint-Denis", "mc_doc_description", "Police on site, lockbit suspected"));

        Map<String, Object> out = nextIndexed("keep-1");
        assertEquals("CITY", out.get("mc_doc_place"));
        assertFalse(out.containsKey("mc_doc_null"));
        // Checks only the messages the buffer holds at this point.
        assertFalse(indexed.stream().anyMatch(m -> "drop-1".equals(m.get("mc_doc_uid")) || "drop-2".equals(m.get("mc_doc_uid"))));
        assertNull(MongoTools.findDocumentByUID("drop-1"));
        assertFalse(Files.exists(dir));
    }

    @Test
    void refreshOfOneFeedLoadsItsNewFilterAndAnInvalidFilterIsRefused() throws Exception {
        int feed = feed("phishing");
        // The unbalanced parenthesis makes the filter unparsable; such a feed must not count as
        // filtered.
        int broken = feed("ransomware AND (");
        refresh(null);
        await("filters loaded", 20, () -> percolation().isFilteredFeed(feed));
        assertFalse(percolation().isFilteredFeed(broken));
        assertTrue(percolation().matches(feed, "a phishing campaign"));

        execute("UPDATE feed_settings SET s_value = 'botnet' WHERE feed_id = ?", feed);
        refresh(feed);
        // Uses the matches wrapper because the check may throw while the single-feed reload is
        // still under way.
        await("feed filter reloaded", 20, () -> matches(feed, "a botnet takedown"));
        assertFalse(percolation().matches(feed, "a phishing campaign"));
    }

    @Test
    void aFeedRefreshedToAnInvalidFilterLetsItsDocumentsThrough() throws Exception {
        int feed = feed("phishing");
        refresh(null);
        await("filters loaded", 20, () -> percolation().isFilteredFeed(feed));
        execute("UPDATE feed_settings SET s_value = 'ransomware AND (' WHERE feed_id = ?", feed);
        refresh(feed);
        // Once the refreshed filter fails to parse, the feed is no longer filtered, so inv-1
        // reaches the indexer even though it holds no filter word.
        await("invalid filter dropped", 20, () -> !percolation().isFilteredFeed(feed));
        send(doc("inv-1", feed, "mc_doc_title", "Football results of the weekend"));
        assertNotNull(nextIndexed("inv-1"));
    }

    @Test
    void publicCallsMatchBatchesAndAddFiltersForTheirCallers() throws Exception {
        PercolationService percolation = percolation();
        // Document c is expected to match because ICU folding maps both Élysée and ELYSEE to
        // elysee.
        percolation.addFilter(99001, "malware; Élysée");
        Map<String, String> docs = new HashMap<>();
        docs.put("a", "New MALWARE sample");
        docs.put("b", "Nothing to see");
        docs.put("c", "Conseil ce matin à ELYSEE");
        Map<String, Boolean> result = percolation.matchingDocuments(99001, docs);
        assertEquals(Map.of("a", true, "b", false, "c", true), result);

        TaggerService tagger = program.getApplicationContext().getBean("taggerService", TaggerService.class);
        tagger.addFilter("threat:apt", "apt28 OR apt29");
        // Expects the tag "threat:apt" as key threat with value apt, and APT28 to match apt28
        // after folding.
        assertEquals(Map.of("threat", Set.of("apt")), tagger.getTags("An APT28 campaign"));

        MediacentricDaoFactory.getDocumentDao().getCollection().insert(new BasicDBObject("_id", "mail-1")
                .append("title", "Bulletin du jour").append("content", "Texte du bulletin"));
        String page = new HtmlBuilder().generateMailDoc("fr", "mail-1");
        assertTrue(page.contains("<h2>Bulletin du jour</h2>") && page.contains("Texte du bulletin"), page);
    }

    // ---------------------------------------------------------------- alerts

    @Test
    void activeAlertMailsSmsAndTagsItsNewDocumentsOnly() throws Exception {
        // Feed id used only by the Solr documents of this test, so the alerts see nothing else.
        int feed = 99100;
        Date now = new Date();
        // addDoc backdates each timestamp by 30 s, so al-2, given now plus 1000 ms, is collected
        // after al-1 with the same IOC; the test expects it left out of the mail.
        addDoc("al-1", feed, now, "title", "Ransomware hits a hospital", "content", "A ransomware attack in Paris",
                "lang", "eng", "ioc", "ip", "ip", "10.0.0.9");
        addDoc("al-2", feed, new Date(now.getTime() + 1000), "title", "Same IOC again", "content", "ransomware again", "ioc", "ip", "ip", "10.0.0.9");
        addDoc("al-3", feed, now, "title", "Audio only", "content", "an audio file", "speech", "ransomware talk");
        addDoc("al-4", feed, now, "title", "Rançongiciel", "content", "un rançongiciel", "target_lang", "eng",
                "content_translated", "a ransomware");
        // 10 days in milliseconds (864,000,000); with MAX_AGE set to 2 below, al-5 is expected to
        // be too old to send.
        addDoc("al-5", feed, now, "title", "Old ransomware", "content", "ransomware", "publication_date",
                new Date(now.getTime() - 10L * 24 * 3600 * 1000));
        index.commit();
        // Active CRITICAL alert with two recipients plus the owner (alert() always sets
        // send_to_owner), hence the three messages awaited below.
        int alert = alert("Hospitals", "ransomware", feed, "CRITICAL", "soc@localhost analyst@localhost", "+33600000001", true);
        execute("INSERT INTO user_alert_settings (alert_id, s_key, s_value) VALUES (?, 'EXACT_MATCHING', 'true'), (?, 'MAX_AGE', '2')", alert, alert);
        // a normal alert checked a minute ago waits for its period
        int waiting = alert("Waiting", "ransomware", feed, "NORMAL", "soc@localhost", null, false);
        // Marked as checked a minute ago; the test expects no mail and the same last_check_date
        // afterwards, read here before any check can run.
        execute("UPDATE user_alert SET last_check_date = NOW() - INTERVAL 1 MINUTE, activated = TRUE WHERE user_alert_id = ?", waiting);
        String checked = query("SELECT last_check_date FROM user_alert WHERE user_alert_id = " + waiting);
        alert("Owner only", "ransomware", feed, "NORMAL", null, null, true);

        // GreenMail's inbox is shared across tests; messages are selected by the alert name in
        // their subject.
        await("alert mails", 30, () -> mails("Hospitals").size() == 3);
        MimeMessage message = mails("Hospitals").get(0);
        assertEquals("[MediaCentric] Alerte CRITICAL : Hospitals", message.getSubject());
        String body = text(message);
        assertTrue(body.contains("Ransomware hits a hospital") && body.contains("Rançongiciel"), body);
        // Matched words are expected inside <em> tags, including in the translated content of
        // al-4.
        assertTrue(body.contains("A <em>ransomware</em> attack in Paris") && body.contains("a <em>ransomware</em>"), body);
        assertFalse(body.contains("Same IOC again") || body.contains("Audio only") || body.contains("Old ransomware"), body);
        assertTrue(body.contains("anglais"), body);
        assertTrue(body.matches("(?s).*collecté le \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"), body);

        await("mail to the owner only", 10, () -> mails("Owner only").size() == 1);
        assertTrue(mails("Waiting").isEmpty());
        assertEquals(checked, query("SELECT last_check_date FROM user_alert WHERE user_alert_id = " + waiting));
        await("SMS sent", 10, () -> sms.sent().size() == 1);
        assertEquals("+33600000001", sms.sent().get(0)[0]);
        assertTrue(sms.sent().get(0)[1].contains(String.valueOf(alert)));

        List<String> stored = MediacentricDaoFactory.getAlertDao().find(new BasicDBObject("alert_id", alert)).toArray()
                .stream().map(o -> (String) o.get("uid")).sorted().collect(Collectors.toList());
        // Only al-1 and al-4 are expected in the alert store: al-2 repeats an IOC, al-3 holds the
        // word only in speech, al-5 is older than MAX_AGE.
        assertEquals(List.of("al-1", "al-4"), stored);
        await("document tagged", 10, () -> MongoTools.findDocumentByUID("al-1") != null);
        assertEquals(List.of(String.valueOf(alert)), MongoTools.findDocumentByUID("al-1").get("meta_alert_id"));
        // The varargs argument selects an update message, whose fieldsToSet were merged into the
        // map by nextIndexed.
        assertEquals(List.of(String.valueOf(alert)), nextIndexed("al-1", "solr.update").get("meta_alert_id"));
    }

    @Test
    void alertWithAnInvalidFilterIsDisabled() throws Exception {
        // Feed id -1 and an unbalanced parenthesis; the await compares the column's text with "1",
        // so any other value or state counts as disabled.
        int alert = alert("Broken", "ransomware AND (", -1, "NORMAL", "soc@localhost", null, true);
        await("alert disabled", 20, () -> !query("SELECT activated FROM user_alert WHERE user_alert_id = " + alert).equals("1"));
    }

    @Test
    void alertTagRequestsTagAndUntagIndexedDocuments() throws Exception {
        addDoc("tag-1", 99200, new Date(), "title", "To tag");
        index.commit();
        // Inactive alert with a filter that matches no document here, so tags appear only through
        // the explicit requests below.
        int alert = alert("Tagging", "nomatchword", 99200, "NORMAL", "", null, false);

        // a tag request naming a document without an alert is refused, the next one is done
        Exchange noAlert = new DefaultExchange(camel);
        // A mutable copy, since Map.of is immutable and the processor gets this map as its
        // headers.
        noAlert.getIn().setHeaders(new HashMap<>(Map.of("mc_tech_action", "tag", "mc_doc_uid", "tag-1")));
        program.getApplicationContext().getBean("alertTagger", Processor.class).process(noAlert);
        producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "core_alert_tagging"), "",
                Map.of("mc_tech_action", "tag", "mc_doc_uid", "tag-1", "mc_tech_alert_id", alert));
        // The first update found for tag-1 must carry the alert id, so the request without an
        // alert id produced no update of this kind.
        Map<String, Object> update = nextIndexed("tag-1", "solr.update");
        assertEquals(List.of(String.valueOf(alert)), update.get("meta_alert_id"));
        assertEquals(List.of("Tagging"), update.get("meta_alert_name"));
        assertEquals(List.of("Tagging"), MongoTools.findDocumentByUID("tag-1").get("meta_alert_name"));

        // renaming and deleting an alert rewrite the tags of the documents that carry it
        addDoc("tag-2", 99200, new Date(), "meta_alert_id", List.of("99999", String.valueOf(alert)), "meta_alert_name", List.of("Other", "Tagging"));
        addDoc("tag-3", 99200, new Date(), "meta_alert_id", String.valueOf(alert), "meta_alert_name", "Tagging");
        index.commit();
        producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "core_alert_tagging"), "",
                Map.of("mc_tech_action", "update", "mc_tech_alert_id", alert, "mc_tech_alert_name", "Renamed"));
        assertEquals(List.of("Other", "Renamed"), nextIndexed("tag-2", "solr.update").get("meta_alert_name"));
        assertEquals(List.of("Renamed"), nextIndexed("tag-3", "solr.update").get("meta_alert_name"));
        producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "core_alert_tagging"), "",
                Map.of("mc_tech_action", "delete", "mc_tech_alert_id", alert));
        // After the delete, only the other alert's id is left on tag-2.
        assertEquals(List.of("99999"), nextIndexed("tag-2", "solr.update").get("meta_alert_id"));
        Map<String, Object> untagged = nextIndexed("tag-3", "solr.update");
        // For tag-3 the field is expected as present with a null value, which clears it rather
        // than leaving it unchanged.
        assertTrue(untagged.containsKey("meta_alert_id") && untagged.get("meta_alert_id") == null, untagged.toString());
    }

    @Test
    void dailyReportIsBuiltAndMailed() throws Exception {
        Date now = new Date();
        addDoc("tw-1", 99300, now, "broadcaster", "Twitter", "feed_name", "cyberdefense", "media_type", "text");
        addDoc("tw-2", 99300, now, "broadcaster", "Twitter", "feed_name", "cyberdefense", "media_type", "image");
        index.commit();
        // The report fires every two seconds, and reports built before these documents were
        // indexed lack "cyberdefense (2)", so the first report that holds it is chosen.
        await("daily report", 30, () -> mails("Synthèse").stream().anyMatch(m -> text(m).contains("cyberdefense (2)")));
        MimeMessage report = mails("Synthèse").stream().filter(m -> text(m).contains("cyberdefense (2)")).findFirst().get();
        assertEquals("report@localhost", report.getAllRecipients()[0].toString());
        String body = text(report);
        assertTrue(body.contains("image (1)") && body.contains("text (1)") && body.contains("Synthèse de la veille"), body);
        // None of these strings may survive into the mailed text.
        assertFalse(body.contains("{START_PERIOD}") || body.contains("&sort") || body.contains("???"), body);
    }

    // ---------------------------------------------------------------- helpers

    private static PercolationService percolation() {
        // Looked up on each call from the program's own context, so tests use the instance its
        // routes use.
        return program.getApplicationContext().getBean("percolationService", PercolationService.class);
    }

    /**
     * For use inside await: an exception while a filter is reloading counts as "not yet".
     */
    private static boolean matches(int feed, String text) {
        try {
            return percolation().matches(feed, text);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends an empty body; the document travels in the headers only.
     */
    private static void send(Map<String, Object> headers) {
        producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "core_filtering"), "", headers);
    }

    /**
     * Without a feed id the refresh covers every feed; with one, only that feed.
     */
    private static void refresh(Integer feed) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("mc_tech_refresh", true);
        if (feed != null) {
            headers.put("mc_doc_feed_id", feed);
        }
        send(headers);
    }

    /**
     * Key and value pairs follow uid and feed; doc("x", 5, "mc_doc_title", "T") gives
     * mc_doc_uid=x, mc_doc_feed_id=5, mc_doc_title=T. An odd count throws
     * ArrayIndexOutOfBoundsException, and a later pair can overwrite uid or feed.
     */
    private static Map<String, Object> doc(String uid, int feed, Object... headers) {
        Map<String, Object> map = new HashMap<>();
        map.put("mc_doc_uid", uid);
        map.put("mc_doc_feed_id", feed);
        for (int i = 0; i < headers.length; i += 2) {
            map.put((String) headers[i], headers[i + 1]);
        }
        return map;
    }

    /** The headers (or, for an update, the fields set) of the next message of that uid sent to the indexer. */
    private static synchronized Map<String, Object> nextIndexed(String uid, String... update) throws Exception {
        for (int i = 0; i < 60; i++) {
            for (Map<String, Object> m : indexed) {
                if (uid.equals(m.get("mc_doc_uid")) && (update.length == 0) == (m.get("solr.update") == null)) {
                    indexed.remove(m);
                    return m;
                }
            }
            Exchange e = consumer.receive(ApplicationProperties.getInstance().INDEXER_URI, 500);
            if (e != null) {
                Map<String, Object> m = new HashMap<>(e.getIn().getHeaders());
                String body = e.getIn().getBody(String.class);
                // An update carries its changes as JSON in the body; its fieldsToSet are merged
                // into the map and its uid is copied to mc_doc_uid so the uid test above can find
                // it.
                if (m.get("solr.update") != null && body != null && !body.isEmpty()) {
                    Map<String, Object> json = new com.fasterxml.jackson.databind.ObjectMapper().readValue(body, Map.class);
                    m.putAll((Map<String, Object>) json.get("fieldsToSet"));
                    m.put("mc_doc_uid", json.get("uid"));
                }
                indexed.add(m);
            }
        }
        throw new AssertionError("nothing indexed for " + uid);
    }

    /**
     * Any failure, including a non-String content, is rethrown as IllegalStateException and fails
     * the caller.
     */
    private static String text(MimeMessage message) {
        try {
            return (String) message.getContent();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Substring match on the subject over everything received since the server started; a message
     * whose subject cannot be read is skipped.
     */
    private static List<MimeMessage> mails(String subject) {
        return Arrays.stream(mail.getReceivedMessages()).filter(m -> {
            try {
                return m.getSubject().contains(subject);
            } catch (Exception e) {
                return false;
            }
        }).collect(Collectors.toList());
    }

    /**
     * Fields come as name and value pairs; the timestamp is stored 30 s before the given time. The
     * document is only added, so callers commit before the program can see it.
     */
    private static void addDoc(String uid, int feed, Date timestamp, Object... fields) throws Exception {
        SolrInputDocument d = new SolrInputDocument();
        d.addField("uid", uid);
        d.addField("feed_id", feed);
        d.addField("timestamp", new Date(timestamp.getTime() - 30000));
        for (int i = 0; i < fields.length; i += 2) {
            d.addField((String) fields[i], fields[i + 1]);
        }
        index.add(d);
    }

    /**
     * Named 'filtering test' so startProgram's cleanup removes it on the next run; the filter is
     * stored as the feed's PROC_PERCOLATE setting.
     */
    private static int feed(String filter) throws Exception {
        int id = insert("INSERT INTO feed (name, status, creation_date) VALUES ('filtering test', 1, NOW())");
        execute("INSERT INTO feed_settings (feed_id, s_key, s_value) VALUES (?, 'PROC_PERCOLATE', ?)", id, filter);
        return id;
    }

    /**
     * Deletes before inserting so a rerun does not leave the same alias and term twice.
     */
    private static void alias(String alias, String term, String tag) throws Exception {
        execute("DELETE FROM alias_term WHERE alias = ? AND term = ?", alias, term);
        execute("INSERT INTO alias_term (alias, term, tag) VALUES (?, ?, ?)", alias, term, tag);
    }

    /**
     * Copies the user id of the admin login, so that user must exist; otherwise no row is inserted
     * and reading the generated key fails. The start date is 10 minutes back (600000 ms), before
     * every addDoc timestamp.
     */
    private static int alert(String name, String filter, int feed, String criticity, String recipients, String smsTo, boolean active) throws Exception {
        return insert("INSERT INTO user_alert (user_id, feed_id, filter_name, filter_string, filter_start_date, alert_criticity,"
                + " recipients, send_to_owner, sms_recipients, visibility, activated)"
                + " SELECT user_id, ?, ?, ?, ?, ?, ?, TRUE, ?, 'private', ? FROM users WHERE login = 'admin'",
                feed, name, filter, new Timestamp(System.currentTimeMillis() - 600000), criticity, recipients, smsTo, active);
    }

    /**
     * Returns the first generated key, the new row's id.
     */
    private static int insert(String sql, Object... params) throws Exception {
        try (Connection c = DriverManager.getConnection(DB_URL, "mediacentric", "mediacentric");
             PreparedStatement s = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) {
                s.setObject(i + 1, params[i]);
            }
            s.executeUpdate();
            try (ResultSet keys = s.getGeneratedKeys()) {
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    private static void execute(String sql, Object... params) throws Exception {
        try (Connection c = DriverManager.getConnection(DB_URL, "mediacentric", "mediacentric");
             PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                s.setObject(i + 1, params[i]);
            }
            s.executeUpdate();
        }
    }

    /**
     * First column of the first row as text, or null when there is no row; callers build the SQL
     * with int ids.
     */
    private static String query(String sql) {
        try (Connection c = DriverManager.getConnection(DB_URL, "mediacentric", "mediacentric");
             ResultSet r = c.createStatement().executeQuery(sql)) {
            return r.next() ? r.getString(1) : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True only for HTTP 200; a refused connection or any other error gives false so await keeps
     * polling.
     */
    private static boolean ping(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The socket is closed on return, so the port is only known to be free at that moment.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls every 200 ms for seconds times 5 rounds (20 s gives 100 rounds), then checks once more
     * and fails with the given message.
     */
    private static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < seconds * 5 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        assertTrue(condition.getAsBoolean(), what);
    }
}
