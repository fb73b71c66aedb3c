/*
 * End-to-end tests that start the web crawler's Spring contexts against a local MariaDB test
 * database, a RabbitMQ broker, an in-JVM MongoDB server and a stubs HTTP server, then drive each
 * job the way its users do and read what the program sends on. start() writes a settings file and
 * sets system properties before the contexts are built at its very end, so that everything they
 * may read is already in place; stop() closes what start() opened. Each output exchange gets a
 * private copy queue, and next() polls these copies, keeping messages not yet asked for in a
 * per-queue list shared by all tests so that one wait never throws away a message another test
 * needs. Feeds are made through the feed-creator exchanges and then found in the database by name.
 * Every test feed is named wc-…, so removeFeeds() can drop them before and after the run. With one
 * instance for the whole class (PER_CLASS), the channel, the kept messages and the served site
 * folder carry over from test to test.
 */
package com.fenrerex.mediacentric.webcrawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.stubs.webcrawler.WebCrawlerStandIns;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The web crawler's jobs as its users run them: feed requests with mc_* headers on the named
 * RabbitMQ queues, URLs sent over HTTP, crawlers on their timers; through the program's Spring
 * contexts on the local MariaDB test database, RabbitMQ, an in-JVM MongoDB and the web stand-ins
 * of stubs/webcrawler (port 8098, its sample data set).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WebCrawlerTest {

    static final String STUBS = "http://127.0.0.1:8098";

    /**
     * Exchanges the program publishes to. start() declares a copy queue for each one, and next()
     * can only read an endpoint listed here.
     */
    private static final String[] OUTPUTS = { "media_text_processing", "media_generic_processing", "core_scheduler",
            "web_syndication_crawler", "generic_storage", "core_children_uids_update", "core_notifications" };

    /**
     * Suffix of each copy queue. For the exchange core_scheduler, the test reads
     * core_scheduler_webcrawler_test, which keeps it apart from any other queue bound to that
     * exchange.
     */
    private static final String TEST_QUEUE = "_webcrawler_test";

    /**
     * Fresh temporary root for each run. The settings file, repository, image and keystore
     * folders, the conf copy and the served site all live under it; stop() does not delete it.
     */
    private Path root;
    /**
     * Built last in start(), once every file and property exists; closed first in stop().
     */
    private ClassPathXmlApplicationContext context;
    /**
     * Taken from the context; used to look feeds up by name and to save the Shodan feed's status
     * change.
     */
    private DataManager dataManager;
    /**
     * Shut down in stop() through a lambda calling stop(0), which does not wait for exchanges in
     * progress.
     */
    private HttpServer stubs;
    /**
     * In-memory MongoDB. The Cryptome and Shodan tests read its stored documents back through the
     * program's DAO factories.
     */
    private MongoServer mongo;
    /**
     * Opened with the ConnectionFactory defaults, so a broker must be reachable on the local host
     * with the client's default port and credentials.
     */
    private Connection broker;
    /**
     * One channel for all tests: it publishes the requests and polls the copy queues with
     * auto-acknowledge.
     */
    private Channel channel;

    /**
     * Steps run in an order where each file, property, queue and database row exists before the
     * Spring contexts are built at the end. A failure part way leaves later fields null, which
     * stop() tolerates.
     */
    @BeforeAll
    void start() throws Exception {
        // The prefix plus a generated suffix gives each run its own directory, so files of earlier
        // runs never collide.
        root = Files.createTempDirectory("webcrawler");
        // MemoryBackend keeps all data on the heap, so each run starts with empty collections.
        mongo = new MongoServer(new MemoryBackend());
        // The address returned carries the port actually bound, which is written into mongodb.uri
        // below instead of a fixed one.
        InetSocketAddress mongoAddress = mongo.bind();
        // The settings file sits in the temporary root; only its path reaches the program, through
        // the osint.properties.path property.
        Path settings = root.resolve("osint.properties");
        // The path is relative to the working directory, which must therefore be the module
        // folder: the shared conf file and the stubs folder are one level up.
        String conf = Files.readString(Path.of("../conf/osint.properties"));
        // Keeps everything from the "# 011" header line to the end of the file. The leading
        // newline in the search string matches only a header standing on its own line. A file
        // without it makes indexOf return -1, and substring then throws.
        String block = conf.substring(conf.indexOf("\n# 011\n"));
        // Fixed lines for the database, MongoDB, repository folders and scheduler endpoint come
        // first. The module's block follows: it starts with a newline, so its header lands on a
        // line of its own. In the block, /tmp/mediacentric becomes the temporary root, paths
        // written from the repository root lose their module prefix or gain ../, and the conf path
        // points at root/conf. The appended lines set the timer delay, the poll periods and the
        // local proxy.
        Files.writeString(settings, String.join("\n",
                "coredb.jdbc.url=jdbc:mariadb://localhost:3306/mediacentric_test",
                "coredb.jdbc.user=mediacentric", "coredb.jdbc.password=mediacentric",
                "mongodb.uri=mongodb://localhost:" + mongoAddress.getPort(), "mongodb.database=webcrawler",
                "local.base.repository=" + root + "/", "local.path.repository=" + root + "/repository",
                "img.repository=" + root + "/img/", "repository=repository/", "path.keystore.ssl=" + root + "/keystore/",
                "disk.usage.uri=log:diskUsage?level=DEBUG",
                "scheduler.uri=" + CamelUtils.prepareEndpoint(false, "core_scheduler"))
                + block.replace("/tmp/mediacentric", root.toString())
                        .replace("webcrawler.blacklist.file=011_webcrawler/", "webcrawler.blacklist.file=")
                        .replace("conf=011_webcrawler/src/main/resources/webcrawler/", "conf=" + root + "/")
                        .replace("app.base=stubs/webcrawler", "app.base=../stubs/webcrawler")
                        .replace("metasearch.cmd=stubs/", "metasearch.cmd=../stubs/")
                + "\nwebcrawler.timers.delay=3000\nhornet.activate.period=4000\nsourcebox.period=4000\n"
                + "proxy.host=127.0.0.1\nproxy.port=8098\nproxy.nonProxyHosts=localhost|127.0.0.1\n"
                // YouTube's own proxy setting, none: its videos take the central pool's proxies, none while it is switched off
                + "proxy.youtube.host=\n");
        // Set here, before the contexts exist at the end of start(), so the path is in place
        // whenever they look for it.
        System.setProperty("osint.properties.path", settings.toString());
        // the installation's Pastebin page template
        byte[] image = Files.readAllBytes(Path.of("../stubs/webcrawler/data/site/img/city.jpg"));
        // A one-element loop over the template files to create. Their bytes are those of the
        // sample image, so what is set up is the file's presence under the repository's templates
        // folder.
        for (String name : new String[] { "repository/templates/pastebin/PastebinTemplate.html" }) {
            // createDirectories returns the parent folder it made. Resolving the file name against
            // it gives the same path as root.resolve(name), so the write cannot fail on a missing
            // folder.
            Files.write(Files.createDirectories(root.resolve(name).getParent()).resolve(root.resolve(name).getFileName()), image);
        }
        // API keys: Shodan's file is read from the working directory, the others from the settings
        Files.writeString(Path.of("shodan-access"), "shodan.api.key=mediacentric\n");
        // the installation's conf folder, whose youtube-dl extractors include the stand-ins' host
        org.apache.commons.io.FileUtils.copyDirectory(new java.io.File("src/main/resources/webcrawler/conf"), root.resolve("conf").toFile());
        // Written after the conf folder is copied, so it replaces any extractor list copied to the
        // same path; swapping these two steps would bring the copied list back.
        Files.writeString(Files.createDirectories(root.resolve("conf/module/webtracker")).resolve("youtube-dl-extractors.list"),
                "127.0.0.1 youtube dailymotion");
        // The key files go into root/conf, the folder the rewritten "conf=" setting now points at.
        Files.writeString(root.resolve("conf/youtube-access"), "youtube.key=mediacentric\n");
        Files.writeString(root.resolve("conf/dailymotion-access"),
                "client_id=mediacentric\nclient_secret=mediacentric\nusername=mc\npassword=mc\n");
        // Port of the API key check service that apiKeyCheckReportsEachService queries.
        System.setProperty("apicheck.rest.port", "9082");
        // Relative to the module folder, like every other ../stubs path here.
        System.setProperty("webcrawler.stubs.data", "../stubs/webcrawler/data/sample.json");
        // the stand-ins' site, with pages of the tests' own (other jobs dedupe the shared ones)
        Path site = root.resolve("site");
        // Walks the repository's sample site. The stream holds open directory handles, so
        // try-with-resources closes it.
        try (java.util.stream.Stream<Path> files = Files.walk(Path.of("../stubs/webcrawler/data/site"))) {
            // The stream is adapted to an Iterable so the loop body may throw the checked
            // IOException of Files.copy, which a lambda given to forEach could not.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // relativize gives the path below the sample site, so img/city.jpg, for example,
                // is copied to root/site/img/city.jpg.
                Path copy = site.resolve(Path.of("../stubs/webcrawler/data/site").relativize(file).toString());
                // The walk is filtered to regular files, so each file's parent folders are created
                // before it is copied.
                Files.createDirectories(copy.getParent());
                // Files.copy fails when the target exists; since root is new, each file is copied
                // exactly once.
                Files.copy(file, copy);
            }
        }
        // Folder for pages that only these tests use; several tests add more files to it while the
        // server runs.
        Files.createDirectories(site.resolve("intake"));
        // The page is encoded in ISO-8859-1 and says so in its meta tag.
        // urlSentOverHttpBecomesOneTextDocument checks that its text and title come through.
        Files.writeString(site.resolve("intake/page.html"), "<html><head><title>Harbour works</title>"
                + "<meta charset=\"iso-8859-1\"></head><body><article><h1>Harbour works</h1><p>The harbour of the"
                + " city closes its north quay for works until spring, the ferries leave from the south quay.</p>"
                + "<p>Traffic on the quay road is diverted during the night.</p></article></body></html>",
                StandardCharsets.ISO_8859_1);
        // The index page links to page.html and is where the Hornet crawl test starts.
        Files.writeString(site.resolve("intake/index.html"), "<html><head><title>Quays</title></head><body>"
                + "<p>News of the quays of the city and of the harbour works.</p><a href=\"page.html\">works</a></body></html>");
        // The copy's path, not the repository's, is passed as a property before the stubs server
        // starts below, so files written into root/site later in the run are the ones it can
        // serve.
        System.setProperty("webcrawler.stubs.site", site.toString());
        System.setProperty("webcrawler.stubs.https.port", "8443");
        // Endpoints built with CamelUtils.prepareEndpoint, the same helper that gives
        // scheduler.uri in the settings.
        System.setProperty("hornet.queue.uri", CamelUtils.prepareEndpoint(false, "web_hornet_input"));
        System.setProperty("cryptome.queue.uri", CamelUtils.prepareEndpoint(false, "web_cryptome_input"));
        // Port 8098 matches STUBS and proxy.port. start returns the HttpServer that stop() shuts
        // down.
        stubs = WebCrawlerStandIns.start(8098);

        broker = new ConnectionFactory().newConnection();
        channel = broker.createChannel();
        // the test's own copy of what the next programs receive (they may be running too)
        for (String name : OUTPUTS) {
            // A durable direct exchange. Redeclaring an existing exchange with the same type and
            // durability is accepted, but a mismatch would make the broker close the channel.
            channel.exchangeDeclare(name, "direct", true);
            // Not durable, exclusive and auto-delete: the queue belongs to this connection and
            // disappears when it closes, so no copy outlives the run.
            channel.queueDeclare(name + TEST_QUEUE, false, true, true, null);
            // Bound with the routing key name_key, the same key request() publishes with, so the
            // copy receives every message sent under it.
            channel.queueBind(name + TEST_QUEUE, name, name + "_key");
        }
        // Clears wc- feeds left by an interrupted run before the program starts and could see
        // them.
        removeFeeds();
        // SourceBox's API key, a system setting its document poller reads when it is built
        try (java.sql.Connection db = DriverManager.getConnection("jdbc:mariadb://localhost:3306/mediacentric_test",
                "mediacentric", "mediacentric"); Statement statement = db.createStatement()) {
            // Created if absent, so a new database can take the row before the program creates its
            // own tables.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS system_settings (s_key VARCHAR(191) PRIMARY KEY, content TEXT)");
            // REPLACE deletes and reinserts by the s_key primary key, so repeated runs keep a
            // single row.
            statement.executeUpdate("REPLACE INTO system_settings VALUES ('sourcebox.apikey', 'mediacentric')");
        }
        // The classpath* prefix gathers files of that name from every classpath root, while the
        // last location, without it, loads one file. The constructor refreshes the context, so its
        // singleton beans are created here.
        context = new ClassPathXmlApplicationContext("classpath*:spring/commons-context.xml",
                "classpath*:spring/coredb-context.xml", "classpath*:spring/apicheck-context.xml",
                "spring/webcrawler-context.xml");
        // Looked up by type, so the contexts must hold exactly one DataManager bean, or getBean
        // throws.
        dataManager = context.getBean(DataManager.class);
    }

    /**
     * Releases what start() opened, then removes the test feeds and the Shodan key file; the
     * temporary root stays on disk.
     */
    @AfterAll
    void stop() throws Exception {
        // The context is closed first, so the program stops before the channel, broker connection
        // and servers it talks to go away. The stubs server and MongoDB are wrapped in lambdas
        // because their shutdown methods are not close().
        for (AutoCloseable server : new AutoCloseable[] { context, channel, broker, () -> stubs.stop(0),
                () -> mongo.shutdown() }) {
            // Only a NullPointerException from a field still null is swallowed. Any other
            // exception leaves the loop and skips the remaining closes and the cleanup below.
            try {
                server.close();
            } catch (NullPointerException notStarted) {
                // start failed before it
            }
        }
        // Deletes through its own JDBC connection, so it works after the context is closed.
        removeFeeds();
        // The key file was written to the working directory, outside root, so it is removed on its
        // own.
        Files.deleteIfExists(Path.of("shodan-access"));
    }

    /** Removes the feeds the tests make (named wc-...) from the test database. */
    private static void removeFeeds() throws Exception {
        // Subquery shared by the three deletes. LIKE 'wc-%' matches every name starting with wc-,
        // such as wc-direct or wc-youtube-quay.
        String feeds = "SELECT f.feed_id FROM feed f WHERE f.name LIKE 'wc-%'";
        // Uses the same URL and account the settings give the program.
        try (java.sql.Connection db = DriverManager.getConnection(
                "jdbc:mariadb://localhost:3306/mediacentric_test", "mediacentric", "mediacentric");
                Statement statement = db.createStatement()) {
            // Settings and queries are deleted before the feeds, because the subquery finds test
            // feeds through the feed table; deleting the feeds first would leave these rows
            // unmatched.
            statement.executeUpdate("DELETE FROM feed_settings WHERE feed_id IN (" + feeds + ")");
            statement.executeUpdate("DELETE FROM feed_query WHERE feed_id IN (" + feeds + ")");
            // The extra derived table ids is there because MariaDB refuses a DELETE whose subquery
            // reads the target table directly; the derived table is materialized first.
            statement.executeUpdate("DELETE FROM feed WHERE feed_id IN (SELECT feed_id FROM (" + feeds + ") ids)");
        } catch (SQLSyntaxErrorException noTablesYet) {
            // a new database: the program creates its tables
        }
    }

    // ---- helpers: the user interface's requests and the next programs' queues

    void request(String name, Map<String, Object> headers, String body) throws Exception {
        // Publishes to the exchange of that name with routing key name_key. The map becomes the
        // AMQP headers, and the body goes out as UTF-8, so an empty string sends an empty body.
        channel.basicPublish(name, name + "_key", new AMQP.BasicProperties.Builder().headers(headers).build(),
                body.getBytes(StandardCharsets.UTF_8));
    }

    /** Messages read from a queue and not yet asked for (the timers' crawlers send at any time). */
    private final Map<String, java.util.List<GetResponse>> unclaimed = new HashMap<>();

    /** The first message of the named endpoint's queue that the predicate wants, waiting for it up to the timeout. */
    GetResponse next(String name, long timeoutMs, Predicate<GetResponse> wanted) throws Exception {
        // Messages fetched earlier but rejected by other predicates wait in this per-queue list,
        // so none is lost between calls.
        java.util.List<GetResponse> kept = unclaimed.computeIfAbsent(name, n -> new java.util.ArrayList<>());
        // A wall-clock deadline; with a timeout of 4000, for example, polling goes on for about
        // four seconds.
        long end = System.currentTimeMillis() + timeoutMs;
        // A do-while, so even a zero timeout gets one pass over the kept messages and one fetch.
        do {
            // Kept messages are tested first, in arrival order, so the oldest match wins.
            for (GetResponse message : kept) {
                if (wanted.test(message)) {
                    // The method returns right after removing, so the iterator never advances past
                    // the change.
                    kept.remove(message);
                    return message;
                }
            }
            // basicGet with autoAck true: the broker forgets the message at once, and the list
            // below holds the only copy.
            GetResponse response = channel.basicGet(name + TEST_QUEUE, true);
            // An empty queue waits 100 ms before the next try, instead of spinning.
            if (response == null) {
                Thread.sleep(100);
            } else {
                // A fetched message is not tested here; the next pass tests it along with the
                // other kept ones, so a match costs one more round.
                kept.add(response);
            }
        } while (System.currentTimeMillis() < end);
        // null means nothing matched before the deadline. Several tests assert null to show that a
        // document was not sent.
        return null;
    }

    /**
     * Matches when the header's text contains the value. A missing header becomes the string
     * "null", so a value such as "null" would match messages lacking the header.
     */
    static Predicate<GetResponse> has(String header, String value) {
        return message -> String.valueOf(header(message, header)).contains(value);
    }

    /**
     * Gives the header's toString, or null when the message has no headers or lacks that name.
     * RabbitMQ delivers string headers as LongString, whose toString yields the text.
     */
    static String header(GetResponse message, String name) {
        Object value = message.getProps().getHeaders() == null ? null : message.getProps().getHeaders().get(name);
        return value == null ? null : value.toString();
    }

    /**
     * Decoded as UTF-8, the charset request() encodes with.
     */
    static String body(GetResponse message) {
        return new String(message.getBody(), StandardCharsets.UTF_8);
    }

    /** The user interface's request for a new feed named after the label; the feed made. */
    Feed newFeed(String creator, String label, String body, Object... headers) throws Exception {
        // The extra headers come as name/value pairs. The label is put in afterwards, so it
        // overrides any mc_tech_label among them.
        Map<String, Object> request = headers(headers);
        request.put("mc_tech_label", label);
        // The creator names the exchange, for example web_downloader_feedcreator.
        request(creator, request, body);
        // Waits for the feed named after the label, up to about ten seconds.
        return feedNamed(label);
    }

    /** The first document of the feed sent on to the named endpoint. */
    GetResponse documentOf(String name, Feed feed) throws Exception {
        // Waits up to 40 s for the first message whose mc_doc_feed_id contains the feed's id.
        // Since this is a substring test, feed 12 would also match a document of feed 123.
        return next(name, 40000, has("mc_doc_feed_id", String.valueOf(feed.getFeedId())));
    }

    /**
     * Polls the database 100 times, 100 ms apart, for about ten seconds, then throws
     * AssertionError. A feed renamed by an edit request is found under its new name.
     */
    Feed feedNamed(String name) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // ?1 is the positional parameter bound to name; a null result means no such feed yet.
            Feed feed = dataManager.single("SELECT f FROM Feed f WHERE f.name = ?1", Feed.class, name);
            if (feed != null) {
                return feed;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no feed " + name);
    }

    /**
     * Reads the arguments two at a time. An odd count throws ArrayIndexOutOfBoundsException on the
     * last name, and a name that is not a String fails the cast; values keep their own type.
     */
    static Map<String, Object> headers(Object... pairs) {
        Map<String, Object> headers = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            headers.put((String) pairs[i], pairs[i + 1]);
        }
        return headers;
    }

    /**
     * A new HttpClient with default settings for each call, which follows no redirects; the body
     * is read as a String.
     */
    static HttpResponse<String> get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Sends JSON; the tests use it to add records to the stubs server's /data/... collections.
     */
    static HttpResponse<String> post(String url, String json) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    // ---- jobs

    @Test
    void programBootsWithItsMandatoryBeans() {
        // Building the contexts in start() is the main check; getBean throws if either name is
        // absent, and the asserts guard against null.
        assertNotNull(context.getBean("languageIdentificationProcessor"));
        assertNotNull(context.getBean("authenticationKeysHolder"));
    }

    /**
     * Sends one page over the HTTP intake on port 9083, then checks, in turn, dedup by link, dedup
     * by text hash, the feed check and the domain blacklist.
     */
    @Test
    void urlSentOverHttpBecomesOneTextDocument() throws Exception {
        Feed feed = newFeed("web_downloader_feedcreator", "wc-direct", "");
        String url = STUBS + "/site/intake/page.html";
        // The target URL is appended raw after mc_tech_url=, so an appended &callback=answer
        // becomes its own parameter, while ?from=results stays inside the target's value.
        String intake = "http://127.0.0.1:9083/webcrawler/url?mc_doc_feed_id=" + feed.getFeedId() + "&mc_tech_url=";
        assertEquals(200, get(intake + url).statusCode());
        // Matching by link leaves documents that timers send in the meantime in the kept list.
        GetResponse page = next("media_text_processing", 20000, has("mc_doc_link", url));
        assertNotNull(page, "page sent on as a document");
        assertEquals(String.valueOf(feed.getFeedId()), header(page, "mc_doc_feed_id"));
        // String.valueOf turns a missing header into "null" instead of an NPE, so the assertion
        // fails with its message.
        assertTrue(String.valueOf(header(page, "mc_doc_content")).contains("closes its north quay"), "text of a Latin-1 page");
        assertEquals("Harbour works", header(page, "mc_doc_title"));

        // With callback=answer, the 200 answer is JSONP: the callback name wrapping an empty
        // payload, "answer()".
        HttpResponse<String> again = get(intake + url + "&callback=answer");
        assertEquals(200, again.statusCode());
        assertEquals("answer()", again.body(), "JSONP answer");
        // A four-second window with no match is what shows that the page was not taken a second
        // time.
        assertNull(next("media_text_processing", 4000, has("mc_doc_link", url)), "the same page is not taken twice");
        // the same text under another address of the page (a search result's link): its stored hash
        get(intake + url + "?from=results");
        // The link differs only by ?from=results, so the stored hash of the identical text is what
        // stops it.
        assertNull(next("media_text_processing", 4000, has("mc_doc_link", "?from=results")), "the same text is not taken twice");
        // Without mc_doc_feed_id the intake answers 400.
        assertEquals(400, get("http://127.0.0.1:9083/webcrawler/url?mc_tech_url=" + url).statusCode(), "no feed");
        // A blacklisted URL still gets 200; the refusal shows only in that no document follows.
        assertEquals(200, get(intake + "http://ads.doubleclick.net/banner.html").statusCode());
        assertNull(next("media_text_processing", 3000, has("mc_doc_link", "doubleclick")), "blacklisted domain");
    }

    /**
     * Pages and data files are written into the served site while the server runs, then sent
     * through the intake.
     */
    @Test
    void longPagesAndDataFilesSentInKeepTheirText() throws Exception {
        Feed feed = newFeed("web_downloader_feedcreator", "wc-text", "");
        String intake = "http://127.0.0.1:9083/webcrawler/url?mc_doc_feed_id=" + feed.getFeedId() + "&mc_tech_url=" + STUBS + "/site/intake/";
        StringBuilder log = new StringBuilder("<html><head><title>Harbour log</title></head><body><article>");
        // 2000 paragraphs of about 72 characters of text each, roughly 145 000 characters, which
        // is above the 131072 bytes the content file must exceed.
        for (int i = 0; i < 2000; i++) {
            log.append("<p>Entry ").append(i).append(": the ferry of the south quay left on time with its passengers.</p>");
        }
        // Written into the site copy, so the stubs server can answer for it.
        Files.writeString(root.resolve("site/intake/log.html"), log.append("</article></body></html>"));
        Files.writeString(root.resolve("site/intake/tides.xml"), "<?xml version=\"1.0\"?><tides><tide>High tide at the north quay</tide></tides>");
        Files.writeString(root.resolve("site/intake/ferries.csv"), "quay,departure\nsouth quay,07:30\nnorth quay,closed for works\n");
        get(intake + "log.html");
        GetResponse page = next("media_text_processing", 20000, has("mc_doc_link", "/intake/log.html"));
        assertNotNull(page, "page of more text than a broker header holds sent on");
        assertTrue(header(page, "mc_doc_content").contains("the ferry of the south quay"));
        // The header holds text that may be cut short, while the file named by mc_doc_content_uri
        // is checked by size, which only the whole text reaches.
        assertTrue(Files.size(Path.of(header(page, "mc_doc_content_uri"))) > 131072, "its whole text");
        get(intake + "tides.xml");
        get(intake + "ferries.csv");
        // Both files are requested before either is awaited; next() keeps whichever arrives first,
        // so their order of arrival does not matter.
        GetResponse xml = next("media_text_processing", 20000, has("mc_doc_link", "/intake/tides.xml"));
        GetResponse csv = next("media_text_processing", 20000, has("mc_doc_link", "/intake/ferries.csv"));
        assertTrue(String.valueOf(header(xml, "mc_doc_content")).contains("High tide at the north quay"), "text of an XML file");
        assertTrue(String.valueOf(header(csv, "mc_doc_content")).contains("closed for works"), "text of a CSV file");
    }

    @Test
    void localFileSentAsUrlBecomesADocument() throws Exception {
        // The URL sent is a file: URI of a file under the temporary root.
        Feed feed = newFeed("web_downloader_feedcreator", "wc-local", "");
        String text = "The keeper's log of the lighthouse on the north quay.";
        Path local = Files.writeString(root.resolve("local.txt"), text);
        get("http://127.0.0.1:9083/webcrawler/url?mc_doc_feed_id=" + feed.getFeedId() + "&mc_tech_url=" + local.toUri());
        // Matched by feed id alone, because the link is a file: URI.
        GetResponse doc = next("media_text_processing", 20000, has("mc_doc_feed_id", String.valueOf(feed.getFeedId())));
        assertNotNull(doc, "local file sent on");
        assertTrue(String.valueOf(header(doc, "mc_doc_content")).contains("keeper's log"));
        // Each resend carries mc_tech_user_id=1 and must bring a notification naming the first
        // document's uid; the text is rewritten each time, so the same file is there to send.
        for (int i = 0; i < 2; i++) { // the same file sent again (the download took it away) keeps its record: skipped
            Files.writeString(local, text);
            get("http://127.0.0.1:9083/webcrawler/url?mc_tech_user_id=1&mc_doc_feed_id=" + feed.getFeedId() + "&mc_tech_url=" + local.toUri());
            // The expected notification text is built from the first document's uid and matched as
            // a substring of the body.
            String skipped = "Document uid " + header(doc, "mc_doc_uid") + " already exists";
            assertNotNull(next("core_notifications", 20000, m -> body(m).contains(skipped)), "resend " + i);
        }
    }

    @Test
    void pageKeywordsOfEachKeyStayApart() throws Exception {
        // The page carries two keyword sources: an article:tag meta property and a keywords meta
        // name.
        Feed feed = newFeed("web_downloader_feedcreator", "wc-keywords", "");
        Files.writeString(root.resolve("site/intake/lighthouse.html"), "<html><head><title>Lighthouse</title>"
                + "<meta property=\"article:tag\" content=\"lighthouse\"><meta name=\"keywords\" content=\"v011b, restoration\">"
                + "</head><body><p>The lighthouse of the north quay is restored this winter.</p></body></html>");
        get("http://127.0.0.1:9083/webcrawler/url?mc_doc_feed_id=" + feed.getFeedId() + "&mc_tech_url=" + STUBS + "/site/intake/lighthouse.html");
        GetResponse page = next("media_text_processing", 20000, has("mc_doc_link", "/intake/lighthouse.html"));
        assertNotNull(page, "page sent on");
        // Expected: the article:tag value, a newline, then the keywords meta content unchanged,
        // comma included.
        assertEquals("lighthouse\nv011b, restoration", header(page, "mc_doc_keywords"));
    }

    /**
     * A search feed with keyword, query type and result limit. Its scheduler message comes first,
     * then a snapshot document built from the stubs server's archive.is data.
     */
    @Test
    void archiveIsSearchFeedCollectsTheSnapshotsFound() throws Exception {
        Feed feed = newFeed("web_archiveis_feedcreator", "wc-archiveis", "", "mc_tech_keywords", "election",
                "mc_tech_query_type", "mc_tech_search", "mc_tech_max_results", "10");
        // The feed's message reaches the core_scheduler copy within ten seconds.
        assertNotNull(next("core_scheduler", 10000, has("mc_doc_feed_id", String.valueOf(feed.getFeedId()))));
        GetResponse page = documentOf("media_text_processing", feed);
        assertNotNull(page, "snapshot sent on");
        assertEquals(STUBS + "/archive.is/Ab12C", header(page, "mc_doc_link"));
        assertTrue(String.valueOf(header(page, "mc_doc_content")).contains("turnout of sixty percent"));
        // The image path and the keywords come from the snapshot page's metadata.
        assertTrue(String.valueOf(header(page, "mc_doc_main_image_path")).endsWith("city.jpg"), "its og:image (Tika)");
        assertTrue(String.valueOf(header(page, "mc_doc_keywords")).contains("council"), "its meta keywords (Tika)");
    }

    @Test
    void archiveOrgFeedDownloadsTheOriginalFilesOfItsItems() throws Exception {
        // The search keyword selects an item in the stubs server's archive.org data.
        Feed feed = newFeed("web_archiveorg_feedcreator", "wc-archiveorg", "", "mc_tech_keywords", "privacy");
        GetResponse file = documentOf("media_generic_processing", feed);
        assertNotNull(file, "item file sent on");
        String local = header(file, "mc_doc_media_local_path");
        // The path itself is the failure message, so a wrong file name shows in the report.
        assertTrue(local.endsWith("talk.mp4"), local);
        assertEquals("video", header(file, "mc_doc_media_type"), "the file's own type, not the feed's");
        // An equal size to the repository's original file shows that the whole file was
        // downloaded.
        assertEquals(Files.size(Path.of("../stubs/webcrawler/data/site/archive.org/download/privacy-talk-2026/talk.mp4")),
                Files.size(Path.of(local)));
        // No file whose local path contains _meta.xml may follow within three seconds.
        assertNull(next("media_generic_processing", 3000, has("mc_doc_media_local_path", "_meta.xml")), "metadata files left");
    }

    /**
     * No feed is made: the crawlers run on their timers, and the test waits up to 30 s for each of
     * their documents.
     */
    @Test
    void pastebinCrawlersTakeInTheNewPastes() throws Exception {
        // View count 42 is a substring match on the header's text.
        GetResponse scraped = next("media_text_processing", 30000, has("mc_doc_meta_view_count", "42"));
        assertNotNull(scraped, "paste page of the archive scraped");
        GetResponse paste = next("media_text_processing", 30000, has("mc_doc_link", "/pastebin/Xy12Ab34"));
        assertNotNull(paste, "paste sent on");
        assertTrue(String.valueOf(header(paste, "mc_doc_content")).contains("db_password=changeme"));
        assertNotNull(next("media_text_processing", 30000, has("mc_doc_link", "/pastebin/Qw98Er76")));
        // The scraped archive row carries the id of the paste it points to.
        assertEquals("Xy12Ab34", header(scraped, "mc_doc_publication_id"), "the paste's id");

        // a new paste, the newest, is taken once, not again at each poll of the "since" API
        post(STUBS + "/data/pastes", "{\"key\": \"wc27Nw01\", \"title\": \"shifts\", \"date\": \"" + java.time.Instant.now()
                .truncatedTo(java.time.temporal.ChronoUnit.SECONDS) + "\", \"content\": \"night shift at the north quay\"}");
        // Runs the crawler bean directly with an empty exchange instead of waiting for its timer.
        // Timer runs may still happen in between, which is why the second check is for no further
        // document.
        org.apache.camel.Processor crawler = context.getBean("pastebinClientCrawler", org.apache.camel.Processor.class);
        crawler.process(new org.apache.camel.impl.DefaultExchange(context.getBean(org.apache.camel.CamelContext.class)));
        assertNotNull(next("media_text_processing", 30000, has("mc_doc_link", "/pastebin/wc27Nw01")), "new paste sent on");
        crawler.process(new org.apache.camel.impl.DefaultExchange(context.getBean(org.apache.camel.CamelContext.class)));
        // A five-second window without a document for the same link shows that the newest paste is
        // not taken again.
        assertNull(next("media_text_processing", 5000, has("mc_doc_link", "/pastebin/wc27Nw01")), "paste taken once");
    }

    /**
     * A pure pattern check with no services involved: SEEK_PASTE must find a row whose age is
     * given in minutes.
     */
    @Test
    void pastebinArchiveRowOfSomeMinutesAgoIsFound() {
        // The markup, including the double space between attributes, is kept as the pattern must
        // accept it.
        String row = "<td><img src=\"/i/t.gif\"  class=\"i_p0\" alt=\"\" border=\"0\" /><a href=\"/mczMtkM5\">notes</a></td>\n"
                + "<td>2 mins ago</td>\n<td align=\"right\"><a href=\"/archive/text\">Text</a></td>";
        assertTrue(com.fenrerex.mediacentric.webcrawler.pastebin.PastebinCrawler.SEEK_PASTE.matcher(row).find());
    }

    @Test
    void zoneHCrawlerTakesInTheDefacements() throws Exception {
        // The defacement entry comes from the timer's run, found by its mirror link.
        GetResponse attack = next("media_text_processing", 30000, has("mc_doc_link", "/site/zoneh/mirror/id/1001"));
        assertNotNull(attack, "defacement sent on");
        assertTrue(header(attack, "mc_doc_profile_link").endsWith("notifier=h4x"));
        assertNotNull(header(attack, "mc_doc_uid"), "its uid (the indexer's key)");
        // the next poll, whose answer starts at the same entry, sends it no more
        context.getBean("zonehClientCrawler", org.apache.camel.Processor.class)
                .process(new org.apache.camel.impl.DefaultExchange(context.getBean(org.apache.camel.CamelContext.class)));
        // The direct run of the crawler bean above must not send the same entry again within five
        // seconds.
        assertNull(next("media_text_processing", 5000, has("mc_doc_link", "/site/zoneh/mirror/id/1001")), "entry taken once");
    }

    @Test
    void cryptomeSensorEntriesBecomeDocuments() throws Exception {
        // The entry comes from the sensor's timer run.
        GetResponse entry = next("media_text_processing", 30000, has("mc_doc_link", "/site/cryptome/doc1.html"));
        assertNotNull(entry, "Cryptome entry sent on");
        assertTrue(String.valueOf(header(entry, "mc_doc_description")).contains("surveillance programs"));
        // an entry of the sensor's next run is a document of its own, not one already stored
        java.util.Set<Object> stored = new java.util.HashSet<>();
        // Collects the _id of every document stored in MongoDB before the next run, so the new
        // document's uid can be checked against them.
        com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory.getDocumentDao().getCollection().find()
                .forEach(document -> stored.add(document.get("_id")));
        Files.writeString(root.resolve("site/cryptome/doc2.html"), "<html><head><title>Radar</title></head><body><p>A second"
                + " released document on the harbour radar network, its sites and its operators.</p></body></html>");
        // The entry text is fixed width: the file name padded to 22 characters, the description to
        // 49, then the date text.
        post(STUBS + "/data/cryptome_entries", "{\"link\": \"" + STUBS + "/site/cryptome/doc2.html\", \"text\": \""
                + String.format("%-22s%-49s%s", "doc2.html", "Released document on the harbour radar", "December 17, 2026") + "\"}");
        // Runs the sensor bean directly rather than waiting for its period.
        context.getBean("cryptomeSensorInit", org.apache.camel.Processor.class)
                .process(new org.apache.camel.impl.DefaultExchange(context.getBean(org.apache.camel.CamelContext.class)));
        GetResponse later = next("media_text_processing", 30000, has("mc_doc_link", "/site/cryptome/doc2.html"));
        assertNotNull(later, "entry of the next run sent on");
        // The new document's uid must not be one of the ids stored before this run.
        assertTrue(!stored.contains(header(later, "mc_doc_uid")), "a new document");
    }

    @Test
    void metaSearchFeedRunsTheSearchAndTakesInItsResults() throws Exception {
        // The metasearch module runs the command given by metasearch.cmd, which the settings point
        // at ../stubs.
        Feed feed = newFeed("web_metasearch_feedcreator", "wc-meta", "", "mc_tech_keywords", "weather",
                "mc_tech_module", "metasearch", "mc_tech_max_results", "5");
        GetResponse page = next("media_text_processing", 30000, has("mc_doc_link", "/site/news/weather.html"));
        assertNotNull(page, "result page sent on");
        // The result document is assigned to the feed that asked for the search.
        assertEquals(String.valueOf(feed.getFeedId()), header(page, "mc_doc_feed_id"));
    }

    @Test
    void hornetFeedCrawlsItsSiteAndTakesInThePages() throws Exception {
        // The crawl starts at the intake index page, which links to page.html.
        Feed feed = newFeed("web_hornet_feedcreator", "wc-hornet", "", "mc_tech_source",
                STUBS + "/site/intake/index.html");
        GetResponse page = documentOf("media_text_processing", feed);
        assertNotNull(page, "crawled page sent on");
        // Any page under /site/intake/ will do, since the crawl may send them in either order.
        assertTrue(header(page, "mc_doc_link").contains("/site/intake/"));
        // an edit request renames the same feed
        assertEquals(feed.getFeedId(), newFeed("web_hornet_feedcreator", "wc-hornet-renamed", "", "mc_doc_feed_id",
                feed.getFeedId()).getFeedId());
    }

    @Test
    void syndicationFeedIsHandedToTheSyndicationCrawler() throws Exception {
        // The source arrives in the JSON body and the broadcaster in a header; the feed's document
        // is handed to the web_syndication_crawler exchange, not to text processing.
        Feed feed = newFeed("web_syndication_feedcreator", "wc-rss",
                "{\"mc_tech_source\": \"" + STUBS + "/site/news/feed.rss\"}", "mc_doc_broadcaster", "wc-news");
        assertNotNull(documentOf("web_syndication_crawler", feed));
    }

    @Test
    void darkWebSearchFeedTakesInTheDocumentsFound() throws Exception {
        // The dark-web metasearch feed needs only keywords.
        Feed feed = newFeed("web_metasearchdark_feedcreator", "wc-dark", "", "mc_tech_keywords", "market");
        GetResponse doc = documentOf("media_text_processing", feed);
        assertNotNull(doc, "dark-web document sent on");
        // The link must be an .onion address from the stubs server's results.
        assertTrue(header(doc, "mc_doc_link").contains(".onion"));
    }

    @Test
    void youtubeFeedFetchesDescribesAndDownloadsItsVideosAndComments() throws Exception {
        // Comment fetching is switched on for this feed, which the last request of the test
        // switches off again.
        Feed feed = newFeed("web_youtube_feedcreator", "wc-youtube", "", "mc_tech_keywords", "election",
                "mc_tech_query_type", "other", "mc_tech_fetch_comments", "true");
        // The fetch request carries only the feed id; the video download may take up to 60 s.
        request("web_youtube_fetch", headers("mc_doc_feed_id", feed.getFeedId()), "");
        GetResponse video = next("media_generic_processing", 60000, has("mc_doc_feed_id", String.valueOf(feed.getFeedId())));
        assertNotNull(video, "video sent on");
        assertEquals("News Channel", header(video, "mc_doc_user_name"));
        // The expected title is the downloaded file's name, debate.
        assertEquals("debate", header(video, "mc_doc_title"), "youtube-dl's title (the file's name here) after the API's");
        assertTrue(header(video, "mc_doc_media_local_path").endsWith(".mp4"));
        assertTrue(Files.size(Path.of(header(video, "mc_doc_media_local_path"))) > 0);
        // The API's keywords are joined by newlines.
        assertEquals("election\nparis", header(video, "mc_doc_keywords"), "the API's keywords");
        // The thumbnail is stored in the document's directory as the video id plus _thumb.jpg.
        assertTrue(Files.isRegularFile(Path.of(header(video, "mc_doc_directory_local_path"), "vid0001_thumb.jpg")),
                "its thumbnail");

        // a video of youtu.be (reached through the proxy setting) published yesterday; the comments
        // trigger of all feeds asks the sensor for its comments (its id in its link), which it publishes
        Files.copy(Path.of("../stubs/webcrawler/data/site/videos/debate.mp4"),
                Files.createDirectories(root.resolve("site/youtu.be/wc")).resolve("quay.mp4"));
        // Now truncated to whole seconds, minus 86400 s, in the ISO-8601 form Instant.toString
        // gives.
        String yesterday = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).minusSeconds(86400).toString();
        // The video's v=wcquay1 is the id that the comments below refer to by video_id.
        post(STUBS + "/data/osint_videos", "{\"platform\": \"youtube\", \"url\": \"http://youtu.be/wc/quay.mp4?v=wcquay1\","
                + " \"title\": \"Quay debate\", \"published_at\": \"" + yesterday + "\"}");
        // Two comments: the first has letters and a date; the second, "!!", has no letters and no
        // date and must be dropped.
        post(STUBS + "/data/osint_comments", "[{\"broadcaster\": \"youtube\", \"video_id\": \"wcquay1\", \"cid\": \"c1\","
                + " \"content\": \"A clear debate on the quay\", \"published_at\": \"" + yesterday + "\"},"
                + " {\"broadcaster\": \"youtube\", \"video_id\": \"wcquay1\", \"cid\": \"c2\", \"content\": \"!!\"}]");
        Feed quay = newFeed("web_youtube_feedcreator", "wc-youtube-quay", "", "mc_tech_keywords", "quay",
                "mc_tech_query_type", "other", "mc_tech_fetch_comments", "true");
        // A second feed, for keyword quay, fetches the youtu.be video.
        request("web_youtube_fetch", headers("mc_doc_feed_id", quay.getFeedId()), "");
        GetResponse quayVideo = next("media_generic_processing", 60000, has("mc_doc_feed_id", String.valueOf(quay.getFeedId())));
        assertNotNull(quayVideo, "video sent on");
        // The comments fetch is sent with no headers, so it covers all feeds.
        request("web_youtube_comments_fetch", headers(), "");
        // A comment is tied to its video through mc_doc_base_uid, which must equal the video's
        // uid.
        GetResponse comment = next("media_text_processing", 30000, has("mc_doc_base_uid", header(quayVideo, "mc_doc_uid")));
        assertNotNull(comment, "comment sent on");
        assertTrue(String.valueOf(header(comment, "mc_doc_content")).contains("A clear debate"));
        // Three seconds without a "!!" document show that the comment without letters was dropped.
        assertNull(next("media_text_processing", 3000, has("mc_doc_content", "!!")), "comment without letters dropped");

        // A REST call switching off comment fetching for the first feed.
        assertEquals(200, post("http://127.0.0.1:9083/webcrawler/comments",
                "{\"feedId\": " + feed.getFeedId() + ", \"activation\": false}").statusCode());
        // The feed is reread from the database; its FETCH_COMMENTS setting must now be "false".
        assertEquals("false", feedNamed("wc-youtube").get(com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum.FETCH_COMMENTS));
    }

    /** The video of the stand-in sensor that a new YouTube feed of the keyword takes in, with its thumbnail's link. */
    GetResponse youtubeVideo(String keyword, String thumbnail) throws Exception {
        // Copies the sample video under the keyword's name; Files.copy fails if the file exists,
        // so each keyword can be used once per run.
        Files.copy(Path.of("../stubs/webcrawler/data/site/videos/debate.mp4"), root.resolve("site/videos/" + keyword + ".mp4"));
        // Registers a video whose id, title and v parameter are the keyword, published one day
        // ago, with the given thumbnail link.
        post(STUBS + "/data/osint_videos", "{\"platform\": \"youtube\", \"id\": \"" + keyword + "\", \"url\": \"" + STUBS
                + "/site/videos/" + keyword + ".mp4?v=" + keyword + "\", \"title\": \"" + keyword + "\", \"thumbnail_url\": \""
                + thumbnail + "\", \"published_at\": \"" + java.time.Instant.now().minusSeconds(86400) + "\"}");
        // The feed is named wc- plus the keyword, and comment fetching is not asked for.
        Feed feed = newFeed("web_youtube_feedcreator", "wc-" + keyword, "", "mc_tech_keywords", keyword, "mc_tech_query_type", "other");
        request("web_youtube_fetch", headers("mc_doc_feed_id", feed.getFeedId()), "");
        // Returns null if no video of the feed arrives within 60 s.
        return next("media_generic_processing", 60000, has("mc_doc_feed_id", String.valueOf(feed.getFeedId())));
    }

    @Test
    void videoWhoseThumbnailIsMissingIsSentOn() throws Exception {
        // The thumbnail link names a file that is not in the served site; the video must still
        // arrive.
        assertNotNull(youtubeVideo("wcnothumb", STUBS + "/site/img/missing.jpg"), "video sent on without its thumbnail");
    }

    @Test
    void switchedOffProxyPoolHandsOutNoProxy() throws Exception {
        // a thumbnail of another server, which the pool's proxy (the stand-ins) does not serve
        HttpServer thumbs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The sample image bytes, served for every request below /thumbs/.
        byte[] image = Files.readAllBytes(Path.of("../stubs/webcrawler/data/site/img/city.jpg"));
        // The handler sends 200 with the image's exact length, writes it and closes the exchange.
        thumbs.createContext("/thumbs/", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        // Listening on port 0, so the system picks a free port, read back through getAddress().
        thumbs.start();
        try {
            // The thumbnail link points at this server, which the proxy settings do not cover.
            GetResponse video = youtubeVideo("wcpooloff", "http://127.0.0.1:" + thumbs.getAddress().getPort() + "/thumbs/quay.jpg");
            assertNotNull(video, "video sent on");
            assertTrue(Files.isRegularFile(Path.of(header(video, "mc_doc_directory_local_path"), "wcpooloff_thumb.jpg")),
                    "its thumbnail, fetched with no proxy (centralproxy.enable=false)");
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            thumbs.stop(0);
        }
    }

    @Test
    void tumblrPostsBecomeTextAndImageDocuments() throws Exception {
        // Tumblr post links sent through the intake reach the stubs server through the proxy
        // setting.
        Feed feed = newFeed("web_downloader_feedcreator", "wc-tumblr", "");
        String intake = "http://127.0.0.1:9083/webcrawler/url?mc_doc_feed_id=" + feed.getFeedId() + "&mc_tech_url=";
        get(intake + "http://artist.tumblr.com/post/123457/notes");
        // The text post document is matched by its post path.
        GetResponse text = next("media_text_processing", 20000, has("mc_doc_link", "/post/123457"));
        assertNotNull(text, "text post sent on");
        assertEquals("Artist blog", header(text, "mc_doc_title"));
        assertTrue(String.valueOf(header(text, "mc_doc_content")).contains("Notes on colour"), "its title and body");
        get(intake + "http://artist.tumblr.com/post/123456/sketch");
        // The photo post yields an image document whose link is the image itself.
        assertNotNull(next("media_generic_processing", 20000, has("mc_doc_link", "/site/img/city.jpg")), "photo sent on");
        // a text post reached as another document's child (which breeds no children) still gives its text
        post(STUBS + "/data/tumblr_posts", "{\"blog\": \"artist.tumblr.com\", \"id\": \"123459\", \"type\": \"text\","
                + " \"date\": \"2026-12-04 10:00:00 GMT\", \"title\": \"Palette\", \"body\": \"<p>Ochre and umber</p>\"}");
        // Sent straight to web_url_processing with a father uid, the way a child document of
        // another document arrives.
        request("web_url_processing", headers("mc_doc_feed_id", feed.getFeedId(), "mc_doc_link",
                "http://artist.tumblr.com/post/123459/palette", "mc_doc_father_uid", "wctumblrfather"), "");
        GetResponse child = next("media_text_processing", 20000, has("mc_doc_link", "/post/123459"));
        // The child's content must still carry the post's body text.
        assertTrue(String.valueOf(header(child, "mc_doc_content")).contains("Ochre and umber"), "its title and body");
    }

    @Test
    void tumblrLinkPostNamesTheChildItSends() throws Exception {
        Feed feed = newFeed("web_downloader_feedcreator", "wc-tumblr-link", "");
        // Registers a link post pointing at the intake index page.
        post(STUBS + "/data/tumblr_posts", "{\"blog\": \"artist.tumblr.com\", \"id\": \"123458\", \"type\": \"link\","
                + " \"date\": \"2026-12-03 10:00:00 GMT\", \"url\": \"" + STUBS + "/site/intake/index.html\"}");
        get("http://127.0.0.1:9083/webcrawler/url?mc_doc_feed_id=" + feed.getFeedId() + "&mc_tech_url=http://artist.tumblr.com/post/123458/link");
        GetResponse link = next("media_text_processing", 20000, has("mc_doc_link", "/post/123458"));
        assertNotNull(link, "link post sent on");
        // The link post names the page it links to in mc_doc_children_uid.
        assertNotNull(header(link, "mc_doc_children_uid"), "with the uid of the page it links to");
    }

    @Test
    void shodanFeedIsCollectedComparedAndReported() throws Exception {
        // A Shodan search by IP with a cron expression, so its Quartz job collects again after the
        // first collect.
        Feed feed = newFeed("web_shodan_feedcreator", "wc-shodan", "", "mc_tech_keywords", "192.0.2.10",
                "mc_tech_query_type", "search_by_ip", "mc_tech_cron", "0 * * ? * * *");
        // its Quartz job collects again at the next minute (collections are named by the minute), and
        // the second collect is compared with the first
        Path exports = root.resolve("exposed/shodan");
        // Stays null until an export file can be read.
        com.fasterxml.jackson.databind.JsonNode report = null;
        // Up to 750 rounds of 100 ms, about 75 s, which leaves room for the next minute's collect;
        // the loop ends early once the report holds a non-empty "merged" array.
        for (int i = 0; i < 750 && (report == null || report.path("merged").size() == 0); i++) {
            Thread.sleep(100);
            // The export folder may not exist yet; an empty stream then means another round.
            try (java.util.stream.Stream<Path> files = Files.isDirectory(exports) ? Files.list(exports) : java.util.stream.Stream.empty()) {
                // Keeps the feed's export files and takes the greatest name: for feed 7, names
                // starting with 7_export qualify, and 71_export does not.
                Path export = files.filter(p -> p.getFileName().toString().startsWith(feed.getFeedId() + "_export"))
                        .max(java.util.Comparator.naturalOrder()).orElse(null);
                // Parsed with Jackson; an absent file leaves the report null.
                report = export == null ? null : new com.fasterxml.jackson.databind.ObjectMapper().readTree(export.toFile());
            } catch (java.io.IOException beingWritten) {
                // A file still being written may fail to parse; it is treated as not ready yet.
                report = null;
            }
        }
        assertNotNull(report, "report written");
        // Hosts found in both collects are listed under "merged".
        assertTrue(report.path("merged").size() > 0, "the host found in both collects");
        // Identical collects add and remove nothing.
        assertEquals(0, report.path("added").size() + report.path("removed").size());

        // scheduled again by the start-up route, then deleted by the feed switch
        com.fenrerex.mediacentric.webcrawler.shodan.schedule.ShodanScheduler scheduler =
                context.getBean(com.fenrerex.mediacentric.webcrawler.shodan.schedule.ShodanScheduler.class);
        // The job is deleted first, so that the start-up route's rescheduling can be observed.
        scheduler.deleteJob(feed.getFeedId());
        org.apache.camel.CamelContext camel = context.getBean(org.apache.camel.CamelContext.class);
        // Restarting the route runs its start-up work again.
        camel.stopRoute("shodanStart");
        camel.startRoute("shodanStart");
        // Waits up to 15 s for the job to return.
        for (int i = 0; i < 150 && !scheduler.isScheduledJob(feed.getFeedId()); i++) {
            Thread.sleep(100);
        }
        assertTrue(scheduler.isScheduledJob(feed.getFeedId()), "active feed scheduled at start-up");
        // The status is changed in the database first, then the switch message makes the program
        // act on it.
        Feed stopped = feedNamed("wc-shodan");
        stopped.setStatus(0);
        dataManager.merge(stopped);
        request("web_shodan_feedswitch", headers("mc_doc_feed_id", feed.getFeedId()), "");
        // Waits up to 10 s for the job to go.
        for (int i = 0; i < 100 && scheduler.isScheduledJob(feed.getFeedId()); i++) {
            Thread.sleep(100);
        }
        assertTrue(!scheduler.isScheduledJob(feed.getFeedId()), "switched-off feed unscheduled");
        // Query for the collects stored under this feed's id.
        com.mongodb.BasicDBObject collects = new com.mongodb.BasicDBObject("feed", feed.getFeedId());
        // Switching a feed off leaves its collects in place.
        assertNotNull(com.fenrerex.mediacentric.coredb.mongodb.ShodanDaoFactory.getCollectsDao().findOne(collects));
        // The delete action on the same switch exchange is what drops the collects.
        request("web_shodan_feedswitch", headers("mc_doc_feed_id", feed.getFeedId(), "mc_tech_feed_route_action", "delete"), "");
        // Polls up to 10 s until no collect of the feed is found.
        for (int i = 0; i < 100 && com.fenrerex.mediacentric.coredb.mongodb.ShodanDaoFactory.getCollectsDao().findOne(collects) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(com.fenrerex.mediacentric.coredb.mongodb.ShodanDaoFactory.getCollectsDao().findOne(collects), "collects of a deleted feed dropped");
    }

    @Test
    void shodanHostKeepsItsLocationFromOneCollectToTheNext() {
        // Only the location fields are set on the host.
        com.restshodan.client.type.api.host.ip.HostIpResponse host = new com.restshodan.client.type.api.host.ip.HostIpResponse();
        host.setCity("Paris");
        host.setAreaCode(75);
        host.setLatitude(48.85);
        com.fenrerex.mediacentric.webcrawler.shodan.mapper.HostIpResponseMapper mapper =
                new com.fenrerex.mediacentric.webcrawler.shodan.mapper.HostIpResponseMapper();
        // A round trip through the database form and back.
        com.restshodan.client.type.api.host.ip.HostIpResponse stored = mapper.fromDbObject(mapper.toDbObject(host));
        assertEquals("Paris", stored.getCity());
        assertEquals(75, stored.getAreaCode());
        // Exact double equality: the stored value must come back unchanged.
        assertEquals(48.85, stored.getLatitude());
    }

    @Test
    void imageSentInIsDownloadedAsAnImage() throws Exception {
        Feed feed = newFeed("web_downloader_feedcreator", "wc-image", "");
        // A copy of the sample image under a new name, so no earlier document shares its link.
        Path quay = root.resolve("site/img/quay.jpg");
        Files.copy(Path.of("../stubs/webcrawler/data/site/img/city.jpg"), quay);
        get("http://127.0.0.1:9083/webcrawler/url?mc_doc_feed_id=" + feed.getFeedId() + "&mc_tech_url=" + STUBS + "/site/img/quay.jpg");
        // Matched by feed id, since the image document's link is not known beforehand.
        GetResponse image = next("media_generic_processing", 20000, has("mc_doc_feed_id", String.valueOf(feed.getFeedId())));
        assertNotNull(image, "image sent on");
        // An equal size to the served file shows a complete download.
        assertEquals(Files.size(quay), Files.size(Path.of(header(image, "mc_doc_media_local_path"))));
        // The content type itself is the failure message.
        assertTrue(header(image, "mc_doc_content_type").startsWith("image/"), header(image, "mc_doc_content_type"));
    }

    @Test
    void twitterPhotoPageBecomesItsLargeImage() throws Exception {
        Feed feed = newFeed("web_downloader_feedcreator", "wc-twitter", "");
        // The feed id as text, reused by both waits below.
        String id = String.valueOf(feed.getFeedId());
        // twitter.com reached through the proxy setting: the stand-ins serve their site's twitter.com folder
        Path gone = Files.createDirectories(root.resolve("site/twitter.com/newsdesk/status/43/photo/1"));
        // The page for status 43 names an og:image, gone.jpg, that the site does not hold.
        Files.writeString(gone.resolve("index.html"), "<meta  property=\"og:image\" content=\"" + STUBS + "/site/img/gone.jpg\">");
        // Status pages are requested as twitter.com links, which the proxy setting sends to the
        // stubs server.
        String intake = "http://127.0.0.1:9083/webcrawler/url?mc_doc_feed_id=" + id + "&mc_tech_url=http://twitter.com/newsdesk/status/";
        get(intake + "42/photo/1");
        GetResponse image = next("media_generic_processing", 20000, has("mc_doc_feed_id", id));
        assertNotNull(image, "photo sent on");
        // The photo page for status 42 leads to the site's city.jpg, which is sent on as the
        // document.
        assertEquals(STUBS + "/site/img/city.jpg", header(image, "mc_doc_link"));
        // The large variant is saved as city_large.jpg.
        assertTrue(header(image, "mc_doc_media_local_path").endsWith("city_large.jpg"));
        get(intake + "43/photo/1");
        // Five seconds without a document for the feed: a photo whose image cannot be downloaded
        // is not sent on.
        assertNull(next("media_generic_processing", 5000, has("mc_doc_feed_id", id)), "an image not downloaded is not valid");
    }

    @Test
    void apiKeyCheckReportsEachService() throws Exception {
        // The service listens on the port set through apicheck.rest.port in start().
        HttpResponse<String> status = get("http://127.0.0.1:9082/apicheck");
        assertEquals(200, status.statusCode());
        // Each service name must appear in the body; the body itself is the failure message.
        for (String service : new String[] { "shodan", "dailymotion", "youtube" }) {
            assertTrue(status.body().contains(service), status.body());
        }
    }

    @Test
    void clientCrawlerStopsWhenItsServerIsDown() {
        // A client aimed at port 9 on the local host, where the tests serve nothing.
        com.fenrerex.mediacentric.webcrawler.pastebin.PastebinClientCrawler crawler =
                new com.fenrerex.mediacentric.webcrawler.pastebin.PastebinClientCrawler("token", "http://127.0.0.1:9/api/since");
        org.apache.camel.CamelContext camel = context.getBean(org.apache.camel.CamelContext.class);
        // assertTimeoutPreemptively runs process on another thread and fails the test after 20 s;
        // an exception from process fails it too.
        org.junit.jupiter.api.Assertions.assertTimeoutPreemptively(java.time.Duration.ofSeconds(20),
                () -> crawler.process(new org.apache.camel.impl.DefaultExchange(camel)));
    }

    @Test
    void pagesOfJustPasteItAndInstagramBecomeDocuments() throws Exception {
        Feed feed = newFeed("web_downloader_feedcreator", "wc-pages", "");
        // The intake prefix ends at the stubs address, and each page path is appended to it.
        String intake = "http://127.0.0.1:9083/webcrawler/url?mc_doc_feed_id=" + feed.getFeedId() + "&mc_tech_url=" + STUBS;
        get(intake + "/site/justpaste.it/sample/");
        // A sample page from the served site.
        assertNotNull(next("media_text_processing", 20000, has("mc_doc_link", "justpaste.it/sample")), "JustPaste.it page");
        // a page with no image after one with an image has no child
        Files.writeString(Files.createDirectories(root.resolve("site/justpaste.it/plain")).resolve("index.html"),
                "<html><body><div id=\"articleContent\"><div><p>A note pasted with no picture.</p></div></div></body></html>");
        get(intake + "/site/justpaste.it/plain/");
        // A page written into the site copy, whose article holds no image.
        GetResponse plain = next("media_text_processing", 20000, has("mc_doc_link", "justpaste.it/plain"));
        assertNotNull(plain, "JustPaste.it page without image");
        // A missing header becomes "null" through String.valueOf, and replace turns both that and
        // an empty value into an empty string; any child uid leaves text and fails.
        assertTrue(String.valueOf(header(plain, "mc_doc_children_uid")).replace("null", "").isEmpty(), header(plain, "mc_doc_children_uid"));
        get(intake + "/site/www.instagram.com/p/Bsample1/");
        GetResponse post = next("media_generic_processing", 20000, has("mc_doc_link", "instagram.com/p/Bsample1"));
        assertNotNull(post, "Instagram post");
        // The post's owner comes from the sample Instagram page.
        assertEquals("photographer", header(post, "mc_doc_user_account"), "the post's owner");
        assertTrue(String.valueOf(header(post, "mc_doc_hashtag")).contains("#Paris"), "its hashtags");
        // a post whose og:video is the video downloaded (instagram.com reached through the proxy setting)
        Files.writeString(Files.createDirectories(root.resolve("site/www.instagram.com/p/Bvideo1")).resolve("index.html"),
                "<html><head><meta property=\"og:video\" content=\"" + STUBS + "/site/videos/debate.mp4\"></head></html>");
        get("http://127.0.0.1:9083/webcrawler/url?mc_doc_feed_id=" + feed.getFeedId() + "&mc_tech_url=http://www.instagram.com/p/Bvideo1/");
        // Both predicates must hold, so an image document of the same feed is skipped while
        // waiting for the video.
        GetResponse video = next("media_generic_processing", 60000,
                has("mc_doc_feed_id", String.valueOf(feed.getFeedId())).and(has("mc_doc_media_type", "video")));
        assertNotNull(video, "Instagram video post");
        // The downloaded og:video is saved as an .mp4 file.
        assertTrue(header(video, "mc_doc_media_local_path").endsWith(".mp4"), header(video, "mc_doc_media_local_path"));
    }

    @Test
    void videoPostKeepsTheMainImageItNames() throws Exception {
        Feed feed = newFeed("web_downloader_feedcreator", "wc-main-image", "");
        // A post naming both an og:video and an og:image.
        Files.writeString(Files.createDirectories(root.resolve("site/www.instagram.com/p/Bvideo2")).resolve("index.html"),
                "<html><head><meta property=\"og:video\" content=\"" + STUBS + "/site/videos/debate.mp4\">"
                + "<meta property=\"og:image\" content=\"" + STUBS + "/site/img/city.jpg\"></head></html>");
        get("http://127.0.0.1:9083/webcrawler/url?mc_doc_feed_id=" + feed.getFeedId() + "&mc_tech_url=http://www.instagram.com/p/Bvideo2/");
        // Up to 60 s for the video download.
        GetResponse video = next("media_generic_processing", 60000, has("mc_doc_feed_id", String.valueOf(feed.getFeedId())));
        assertNotNull(video, "video post sent on");
        // PathUtils turns the header into a local file, which must exist.
        assertTrue(com.fenrerex.mediacentric.commons.io.PathUtils.getLocalPath(header(video, "mc_doc_main_image_path")).isFile(),
                header(video, "mc_doc_main_image_path"));
    }

    @Test
    void sourceBoxFeedTakesInTheEntriesOfItsSource() throws Exception {
        // The SourceBox pages are written into the site copy before the feed is made.
        Path site = Files.createDirectories(root.resolve("site/sourcebox"));
        Files.writeString(site.resolve("ferry.html"), "<html><head><title>Ferries</title></head><body><p>Winter ferries"
                + " leave the south quay every hour from Monday, the north quay stays closed for works.</p></body></html>");
        Files.writeString(site.resolve("lights.html"), "<html><head><title>Quay lights</title></head><body><p>The lights"
                + " of the south quay are renewed this week, the quay road stays open to traffic.</p></body></html>");
        // An RSS file with two items, each linking to one of the pages above.
        Files.writeString(site.resolve("feed.rss"), "<rss><channel><item><title>Ferries</title><link>" + STUBS
                + "/site/sourcebox/ferry.html</link></item><item><title>Quay lights</title><link>" + STUBS
                + "/site/sourcebox/lights.html</link></item></channel></rss>");
        // The sourcebox_rss module takes the RSS link as its source.
        Feed feed = newFeed("web_sourcebox_feedcreator", "wc-sourcebox", "", "mc_tech_source", STUBS + "/site/sourcebox/feed.rss",
                "mc_tech_module", "sourcebox_rss");
        // The feed stores the source key returned when the source was made, which starts with src.
        assertTrue(feed.get(com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum.SOURCE_KEY).startsWith("src"), "source made");
        GetResponse ferry = next("media_text_processing", 20000, has("mc_doc_link", "/sourcebox/ferry.html"));
        GetResponse lights = next("media_text_processing", 20000, has("mc_doc_link", "/sourcebox/lights.html"));
        assertNotNull(ferry, "entry sent on");
        assertNotNull(lights, "entry sent on");
        assertEquals(String.valueOf(feed.getFeedId()), header(ferry, "mc_doc_feed_id"));
        // Two entries must give two documents with different uids.
        assertTrue(!header(ferry, "mc_doc_uid").equals(header(lights, "mc_doc_uid")), "a document each");
    }

    @Test
    void sourceBoxFeedUpdatedKeepsItsSourceAndChangesIt() throws Exception {
        // The page the feed will point at after the edit.
        Files.writeString(Files.createDirectories(root.resolve("site/sourcebox2")).resolve("tides.html"), "<html><body>"
                + "<p>Tide tables of the harbour for the winter.</p></body></html>");
        // The first source is none.html, which the site does not hold.
        Feed feed = newFeed("web_sourcebox_feedcreator", "wc-sourcebox-old", "", "mc_tech_source", STUBS + "/site/sourcebox2/none.html",
                "mc_tech_module", "sourcebox_link");
        // The key made for the old source, which the edit must keep.
        String key = feed.get(com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum.SOURCE_KEY);
        // An edit request: the same feed id with a new label, source and module.
        request("web_sourcebox_feedcreator", headers("mc_doc_feed_id", feed.getFeedId(), "mc_tech_label", "wc-sourcebox-new",
                "mc_tech_source", STUBS + "/site/sourcebox2/tides.html", "mc_tech_module", "sourcebox_link"), "");
        // Found by its new label, which shows the edit was applied.
        Feed updated = feedNamed("wc-sourcebox-new");
        assertEquals(feed.getFeedId(), updated.getFeedId(), "the same feed");
        assertEquals(key, updated.get(com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum.SOURCE_KEY));
        // The feed's queries must be exactly the new link, so the old one was replaced rather than
        // added to.
        assertEquals(java.util.List.of(STUBS + "/site/sourcebox2/tides.html"), updated.getQueries().stream()
                .map(com.fenrerex.mediacentric.coredb.db.FeedQuery::getQuery).collect(java.util.stream.Collectors.toList()), "its query replaced");
        // Asks the stubs server's SourceBox API for the source's documents, with the same API key
        // the database row holds.
        HttpResponse<String> documents = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(STUBS
                + "/sourcebox/sources/" + key + "/documents")).header("X-Api-Key", "mediacentric").build(),
                HttpResponse.BodyHandlers.ofString());
        // The failure message includes the answer body.
        assertTrue(documents.body().contains("sourcebox2/tides.html"), "its source takes the new link: " + documents.body());
    }

    @Test
    void privateBinPasteBecomesATextDocument() throws Exception {
        Feed feed = newFeed("web_downloader_feedcreator", "wc-privatebin", "");
        // The link is never fetched: the paste text comes in the request body.
        String link = "https://privatebin.example.net/?4f2a9c";
        // Sent straight to web_pastebin_processing with its own root directory under
        // root/websites.
        request("web_pastebin_processing", headers("mc_doc_feed_id", feed.getFeedId(), "mc_doc_link", link,
                "mc_tech_feed_root_dir", root.resolve("websites/privatebin").toString(), "mc_doc_publication_id", "4f2a9c"),
                "meeting moved to the north quay");
        GetResponse paste = next("media_text_processing", 20000, has("mc_doc_link", link));
        assertNotNull(paste, "paste sent on");
        // The content must equal the body exactly.
        assertEquals("meeting moved to the north quay", header(paste, "mc_doc_content"));
    }

    @Test
    void archiveOrgItemLinkSentInBecomesItsFiles() throws Exception {
        // The file is put where the item's download path will look for it.
        Files.copy(Path.of("../stubs/webcrawler/data/site/img/city.jpg"),
                Files.createDirectories(root.resolve("site/archive.org/download/wc-harbour")).resolve("harbour.jpg"));
        // An item with a single original JPEG file.
        post(STUBS + "/data/archiveorg_items", "{\"identifier\": \"wc-harbour\", \"metadata\": {\"title\": [\"Harbour\"]},"
                + " \"files\": {\"/harbour.jpg\": {\"source\": \"original\", \"format\": \"JPEG\"}}}");
        Feed feed = newFeed("web_downloader_feedcreator", "wc-archiveorg-link", "");
        get("http://127.0.0.1:9083/webcrawler/url?mc_doc_feed_id=" + feed.getFeedId() + "&mc_tech_url=" + STUBS
                + "/archive.org/details/wc-harbour");
        // The item's file arrives as a document of the feed.
        GetResponse file = documentOf("media_generic_processing", feed);
        assertNotNull(file, "item file sent on");
        // An equal size shows that the whole file was downloaded.
        assertEquals(Files.size(root.resolve("site/archive.org/download/wc-harbour/harbour.jpg")),
                Files.size(Path.of(header(file, "mc_doc_media_local_path"))));
        // The media type comes from the file, an image.
        assertEquals("image", header(file, "mc_doc_media_type"));
    }

    @Test
    void pastebinSearchFeedTakesInThePastesHoldingEveryWord() throws Exception {
        // Two keywords; the pastes found must hold both.
        Feed feed = newFeed("web_metasearch_feedcreator", "wc-pastesearch", "", "mc_tech_keywords", "election paris",
                "mc_tech_module", "pastebinsearch");
        GetResponse paste = documentOf("media_text_processing", feed);
        assertNotNull(paste, "paste found sent on");
        // Exactly one known paste is expected as the feed's first document.
        assertEquals(STUBS + "/pastebin/Qw98Er76", header(paste, "mc_doc_link"));
    }

    @Test
    void darkWebDocumentOfNoKnownFeedIsDropped() throws Exception {
        // An exchange with only a link: no mc_doc_feed_id header.
        org.apache.camel.Exchange exchange = new org.apache.camel.impl.DefaultExchange(context.getBean(org.apache.camel.CamelContext.class));
        exchange.getIn().setHeader("mc_doc_link", "http://market4x.onion/offer");
        // Runs the processor bean directly.
        context.getBean("darkSearchDocProcessor", org.apache.camel.Processor.class).process(exchange);
        // Reads the abort flag from the out message if the processor set one, otherwise from the
        // in message.
        assertEquals(true, (exchange.hasOut() ? exchange.getOut() : exchange.getIn()).getHeader("mc_tech_abort_processing"));
    }

    @Test
    void pastebinSearchAsksForEachPageInTurn() throws Exception {
        // The feed only supplies the id the crawler is given.
        Feed feed = newFeed("web_metasearch_feedcreator", "wc-pastesearch-pages", "", "mc_tech_keywords", "harbour",
                "mc_tech_module", "pastebinsearch");
        // The handler runs on the server's own threads while the test reads the list, hence a
        // thread-safe list.
        java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Port 0, so a free port is chosen and read back below.
        HttpServer search = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        search.createContext("/", call -> {
            // Records the query string of each request.
            asked.add(call.getRequestURI().getQuery());
            // Each answer reports numFound 3 and carries one document named after the count of
            // requests so far: wc1 on the first call, wc2 on the second.
            byte[] answer = ("{\"response\": {\"numFound\": 3, \"docs\": [{\"publication_unique_id\": \"wc_" + asked.size()
                    + "\", \"publication_id\": \"wc" + asked.size() + "\", \"link\": \"" + STUBS + "/pastebin/wc" + asked.size() + "\", \"content\": \"harbour\"}]}}").getBytes();
            call.sendResponseHeaders(200, answer.length);
            call.getResponseBody().write(answer);
            call.close();
        });
        search.start();
        try {
            // the crawler as built with a client certificate (none here)
            com.fenrerex.mediacentric.webcrawler.pastebin.PastebinArchiveSearch crawler = new com.fenrerex.mediacentric.webcrawler.pastebin
                    .PastebinArchiveSearch(dataManager, "http://127.0.0.1:" + search.getAddress().getPort() + "/search", "", "");
            // A fresh exchange with only the feed id set.
            org.apache.camel.Exchange exchange = new org.apache.camel.impl.DefaultExchange(context.getBean(org.apache.camel.CamelContext.class));
            exchange.getIn().setHeader("mc_doc_feed_id", feed.getFeedId());
            // Twenty seconds at most, so a crawler that keeps asking fails the test instead of
            // hanging it.
            org.junit.jupiter.api.Assertions.assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> crawler.process(exchange));
        } finally {
            // Stopped in finally, so the port is released even if the crawler fails.
            search.stop(0);
        }
        // With three results and one per answer, three different query strings show that each page
        // was asked for once in turn; a repeated request for the same page would not raise the
        // distinct count.
        assertEquals(3, asked.stream().distinct().count(), asked.toString());
    }

    @Test
    void osintErrorIsNotifiedToTheUser() throws Exception {
        // The error text travels in the message header, and the backtrace in the JSON body.
        request("web_osint_errors", headers("message", "quota exceeded for wc-osint"), "{\"backtrace\": [\"search.rb:12\"]}");
        // The notification body must repeat the error text.
        assertNotNull(next("core_notifications", 10000, m -> body(m).contains("quota exceeded for wc-osint")));
    }
}
