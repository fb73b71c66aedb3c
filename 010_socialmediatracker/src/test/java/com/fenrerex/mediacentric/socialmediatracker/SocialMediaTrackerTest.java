/*
 * Boots the social-media tracker once with every outside service on local ports, then checks each
 * job end to end through the messages it consumes and emits. The setup in boot chooses free ports,
 * starts the local servers, writes credential files and a merged properties file, and publishes
 * messages that must already be waiting when the program starts; only then does it boot the
 * launcher and wait for all Camel routes. Each test publishes to a direct exchange with the
 * routing key name_key, then polls for the effect in the database, the UI callback recorder, the
 * Docker engine or its own queues. The shared channel and the KEPT buffer carry state between
 * helpers and tests, and the RUN suffix keeps the records of one run apart from earlier ones.
 */
package com.fenrerex.mediacentric.socialmediatracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.camel.CamelContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenrerex.mediacentric.commons.AbstractLauncher;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.socialmediatracker.nntp.NNTPManager;
import com.fenrerex.mediacentric.stubs.socialmedia.DockerEngineStandIn;
import com.fenrerex.mediacentric.stubs.socialmedia.TwitterScraperStandIn;
import com.fenrerex.mediacentric.stubs.socialmedia.TwitterStandIn;
import com.fenrerex.mediacentric.stubs.socialmedia.TwitterStore;
import com.fenrerex.mediacentric.stubs.socialmedia.VkStandIn;
import com.fenrerex.mediacentric.stubs.ui.UiCallbackRecorder;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The social-media tracker booted as its Launcher boots it (commons, coredb, apicheck and its own
 * context), on conf/osint.properties with the outside services moved to this test: the MariaDB test
 * database, RabbitMQ and the Debian news server (inn2, group local.test) on localhost, an in-JVM
 * MongoDB and the stand-ins of stubs/socialmedia and stubs/ui. Jobs are started by the messages
 * their users send to the named queues; what the program sends on is read from queues of the test.
 */
class SocialMediaTrackerTest {

    /**
     * Six hex characters of a random UUID, appended to labels, titles, accounts and queue names so
     * that feeds, articles and messages left in the shared database and news server by earlier
     * runs never match this run's predicates.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 6);
    /** A VK account id of this run (feeds are told apart by their query). */
    private static final int VK_OWNER = 100000 + new java.util.Random().nextInt(800000);
    /**
     * The one AMQP channel used by boot, listen, send and await to declare, publish and poll.
     */
    private static Channel channel;
    private static DataManager data;
    private static NNTPManager nntp;
    private static TwitterStore twitter;
    private static int twitterPort;
    private static UiCallbackRecorder ui;
    private static DockerEngineStandIn docker;
    private static int dockerPort;
    private static int apiCheckPort;
    private static int mongoPort;
    private static VkStandIn vkStandIn;
    /** The port of the VK owner's photo (served by the VK account feed test). */
    private static int photoPort;
    /**
     * Queues bound in boot before the launcher starts; itemsWaitingAtStartAreHandled reads what
     * the program did with the messages that were already waiting there.
     */
    private static String waitingUpdates;
    private static String waitingCommands;
    /**
     * Every message that await has pulled from a queue, kept per queue name in arrival order.
     * Messages are acknowledged as they are fetched, so this list is their only record, and tests
     * use it to look back at earlier messages or to check their order.
     */
    private static final Map<String, List<Map<String, Object>>> KEPT = new HashMap<>();

    /**
     * The order matters: ports are chosen and servers started before the properties are written,
     * because the properties carry those ports, and the waiting messages are published before the
     * launcher boots so the program finds them at start.
     */
    @BeforeAll
    static void boot() throws Exception {
        twitter = new TwitterStore();
        twitterPort = port();
        new TwitterStandIn(twitter, twitterPort).start();
        int scraper = port();
        new TwitterScraperStandIn(twitter, scraper).start();
        int vk = port();
        vkStandIn = new VkStandIn(vk).start();
        photoPort = port();
        // Two users, the account owner and one group. The owner's photo_max points at photoPort,
        // where nothing listens until the VK account test binds its own server there. The friends
        // map makes user 502 the owner's only friend.
        vkStandIn.load(new com.fasterxml.jackson.databind.ObjectMapper().readTree("{\"users\":[{\"id\":501,"
                + "\"first_name\":\"Ivan\",\"last_name\":\"Petrov\",\"screen_name\":\"ivanp\",\"sex\":2},{\"id\":502,\"first_name\":\"Olga\","
                + "\"last_name\":\"Smirnova\",\"screen_name\":\"olgas\",\"sex\":1},{\"id\":" + VK_OWNER + ",\"first_name\":\"Oleg\","
                + "\"last_name\":\"Owner\",\"screen_name\":\"olego\",\"sex\":2,\"photo_max\":\"http://127.0.0.1:" + photoPort + "/olego.jpg\"}],\"friends\":{\"" + VK_OWNER + "\":[502]},\"groups\":[{\"id\":77,"
                + "\"name\":\"Petrov fans\",\"screen_name\":\"petrovfans\",\"type\":\"group\"}]}"));
        dockerPort = port();
        docker = new DockerEngineStandIn(dockerPort);
        docker.start();
        ui = new UiCallbackRecorder(port()).start();
        MongoServer mongo = new MongoServer(new MemoryBackend());
        // Port 0 lets the in-memory MongoDB pick a free port, which then goes into mongodb.uri
        // below.
        mongoPort = mongo.bind().getPort();
        // a processed retweet waiting in 010's queue at its start, its original stored
        try (com.mongodb.MongoClient client = new com.mongodb.MongoClient("127.0.0.1", mongoPort)) {
            // The base document with target_lang eng. The waiting update below names it as
            // mc_doc_base_uid, and itemsWaitingAtStartAreHandled expects "eng" in what the program
            // sends on for that update.
            client.getDB("socialtest").getCollection("documents").insert(new com.mongodb.BasicDBObject(Map.of("_id", "base" + RUN, "target_lang", "eng")));
        }
        // The factory's defaults connect to a broker on localhost.
        channel = new ConnectionFactory().newConnection().createChannel();
        // The test queue is bound before the send, so it receives the program's later output and
        // also a copy of this message; its body is only "{}", so the predicate at the
        // waiting-items check cannot match it.
        waitingUpdates = listen("core_indexer", "core_indexer_key");
        // A durable, non-exclusive queue with the name the program consumes is declared and bound
        // now, so the message below stays on the broker until the program starts.
        channel.queueBind(channel.queueDeclare("social_twitter_processed_queue", true, false, false, null).getQueue(), "core_indexer", "core_indexer_key");
        send("core_indexer", new HashMap<>(Map.of("mc_doc_broadcaster", "Twitter", "mc_doc_uid", "waiting" + RUN, "mc_doc_base_uid", "base" + RUN,
                "mc_doc_publication_unique_id", "waiting" + RUN)), "{}");
        // and a command for a bot waiting in its queue
        channel.exchangeDeclare("social_irc_client", "direct", true);
        // A durable queue named as the program names a bot's client queue (target waiting plus
        // RUN), bound before start so the command sent at start has a queue to land in.
        waitingCommands = channel.queueDeclare("social_irc_client_waiting" + RUN + "_queue", true, false, false, null).getQueue();
        channel.queueBind(waitingCommands, "social_irc_client", "waiting" + RUN + "_key");
        channel.exchangeDeclare("social_irc_command", "direct", true);
        channel.queueBind(channel.queueDeclare("social_irc_command_queue", true, false, false, null).getQueue(), "social_irc_command", "social_irc_command_key");
        // The target names the bot whose client queue was declared above; the command is read back
        // by itemsWaitingAtStartAreHandled.
        send("social_irc_command", new HashMap<>(), "{\"target\":\"waiting" + RUN + "\",\"command\":\"part #osint\"}");

        // The working directory. The shared settings are read two levels above it, so the test
        // must run from a directory with conf two levels up.
        Path dir = Path.of("").toAbsolutePath();
        // Credential files in the working directory; only the VK one is pointed to explicitly, by
        // vk.access.file below.
        Files.writeString(dir.resolve("twitter-access"), "oauth.consumerKey=ck\noauth.consumerSecret=cs\n"
                + "oauth.accessToken=at\noauth.accessTokenSecret=as\n");
        Files.writeString(dir.resolve("multi-twitter-access"), "1.oauth.consumerKey=ck\n1.oauth.consumerSecret=cs\n"
                + "1.oauth.accessToken=at\n1.oauth.accessTokenSecret=as\n");
        Files.writeString(dir.resolve("vk-access"), "vk.access.token=vktoken\n");
        // The shipped settings are loaded first, and the entries in moved then replace the keys
        // that name outside services and timings.
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(dir.resolve("../../conf/osint.properties").toFile())) {
            settings.load(in);
        }
        // Split over several Map.of calls because Map.of accepts at most ten pairs.
        Map<String, String> moved = new HashMap<>(Map.of("coredb.jdbc.url", "jdbc:mariadb://localhost:3306/mediacentric_test",
                "mongodb.uri", "mongodb://localhost:" + mongoPort, "mongodb.database", "socialtest",
                "twitter.restBaseURL", "http://127.0.0.1:" + twitterPort + "/1.1/",
                "twitter.streamBaseURL", "http://127.0.0.1:" + twitterPort + "/stream/1.1/",
                "twitter.scraper.url", "http://127.0.0.1:" + scraper, "vk.api.root", "http://127.0.0.1:" + vk + "/method/",
                "vk.access.file", dir.resolve("vk-access").toString(), "local.base.repository", dir + "/repo/"));
        // The Docker parameter joins three parts with "|": irc, the URI of the DockerEngineStandIn
        // and the image irc-bot, which the restart request of the IRC test also names. The short
        // crawl, listener and saturation periods let timers fire several times within the 30 s
        // waits.
        moved.putAll(Map.of("ui.callback.url", "http://127.0.0.1:" + ui.getPort(), "ui.callbackUrl", "http://127.0.0.1:" + ui.getPort(),
                "docker.enable", "true", "docker.socialmediatracker.default.params", "irc|http://127.0.0.1:" + dockerPort + "|irc-bot",
                "img.repository", dir + "/img/", "nntp.crawl.period", "2000",
                "twitter.listener.minDelay", "1", "twitter.listener.period", "1000", "local.path.repository", dir + "/repo/repository"));
        // a GeoIP country database (GeoIP.dat) whose root node puts every address in country 77, GB
        byte[] geo = new byte[64];
        for (int i = 0; i < 6; i++) {
            geo[i] = (byte) ((16776960 + 77) >> (8 * (i % 3)));
        }
        Files.write(dir.resolve("GeoIP.dat"), geo);
        moved.putAll(Map.of("twitter.saturation.period", "2000", "geoip.database.path", dir.resolve("GeoIP.dat").toString()));
        // Properties.putAll overwrites existing keys, so these values win over the shipped ones.
        settings.putAll(moved);
        Path file = dir.resolve("test-osint.properties");
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            settings.store(out, null);
        }
        // The launcher reads the settings from this system property in
        // getPropertiesApplicationContext below.
        System.setProperty("osint.properties.path", file.toString());
        // Deleted so the program has to put it back at start; the profile image test later checks
        // that this default, 48 px wide, is served when a download fails.
        Files.deleteIfExists(dir.resolve("img/default/default_profile.png")); // put back at start
        apiCheckPort = port();
        // Set before the contexts are created so the apicheck REST endpoint listens on the port
        // the apicheck test calls.
        System.setProperty("apicheck.rest.port", Integer.toString(apiCheckPort));
        AbstractLauncher launcher = new Launcher();
        // The module's own context is loaded from the classpath directly; the three shared ones
        // use classpath* so they are found in any jar.
        launcher.setApplicationContext(new String[] {"classpath*:spring/commons-context.xml", "classpath*:spring/coredb-context.xml",
            "classpath*:spring/apicheck-context.xml", "spring/socialmediatracker-context.xml"},
                launcher.getPropertiesApplicationContext("osint.properties.path"));
        launcher.boot();
        launcher.test(new String[] {"nntpManager", "twitterFeedCreator", "twitterStreamingCrawler"});
        data = launcher.getApplicationContext().getBean(DataManager.class);
        // the start-up of the stored NNTP feeds (first timer run) is over
        nntp = (NNTPManager) launcher.getApplicationContext().getBean("nntpManager");
        // With a Boolean supplier, eventually returns as soon as the condition is true.
        eventually(() -> nntp.getCamelContext() != null);
        CamelContext camel = launcher.getApplicationContext().getBean("socialMediaTracker", CamelContext.class);
        // Tests start only once every route of the tracker's Camel context is started, so no
        // message they send arrives before its consumer exists.
        eventually(() -> camel.getRoutes().stream().allMatch(r -> camel.getRouteStatus(r.getId()).isStarted()));
    }

    /**
     * Binding port 0 makes the system pick a free port; the socket is closed at once and the
     * number is handed to a server started afterwards.
     */
    private static int port() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A queue of the test receiving what is sent to the logical endpoint name (routing key) from now on. */
    private static String listen(String name, String key) throws Exception {
        // Declared durable and direct; declaring an exchange that already exists with the same
        // settings has no effect.
        channel.exchangeDeclare(name, "direct", true);
        // The no-argument declare gives a server-named, exclusive, auto-deleted queue, which
        // exists only from now on; anything routed before the bind is lost, so tests call listen
        // before the send that causes the output.
        String queue = channel.queueDeclare().getQueue();
        channel.queueBind(queue, name, key);
        return queue;
    }

    private static void send(String name, Map<String, Object> headers, String body) throws Exception {
        // The routing key is the endpoint name plus "_key", the same key listen binds with.
        channel.basicPublish(name, name + "_key", new AMQP.BasicProperties.Builder().headers(headers).build(),
                body.getBytes(StandardCharsets.UTF_8));
    }

    /** The first message of the queue (received now or kept from an earlier call) whose headers (plus "body") match. */
    private static Map<String, Object> await(String queue, Predicate<Map<String, Object>> match) throws Exception {
        // The default wait is 30 s, matching eventually.
        return await(queue, match, 30000);
    }

    /**
     * Every 100 ms it drains the queue into KEPT and returns the first kept message, old or new,
     * that matches; a match is never removed, so two calls with the same predicate return the same
     * message. With millis 2000 there are about 20 rounds before the AssertionError, which lists
     * all kept messages.
     */
    private static Map<String, Object> await(String queue, Predicate<Map<String, Object>> match, long millis) throws Exception {
        List<Map<String, Object>> kept = KEPT.computeIfAbsent(queue, q -> new ArrayList<>());
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100)) {
            // Auto-acknowledged fetches, repeated until basicGet returns null because the queue is
            // empty.
            for (GetResponse got; (got = channel.basicGet(queue, true)) != null;) {
                Map<String, Object> message = new HashMap<>(Map.of("body", new String(got.getBody(), StandardCharsets.UTF_8)));
                // Header values become strings, which is why tests compare them with
                // String.valueOf of a feed id. A header named body would replace the body entry
                // put first.
                got.getProps().getHeaders().forEach((k, v) -> message.put(k, String.valueOf(v)));
                kept.add(message);
            }
            Map<String, Object> found = kept.stream().filter(match).findFirst().orElse(null);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no matching message on " + queue + " in " + kept);
    }

    /**
     * Up to 300 tries 100 ms apart, so about 30 s plus the supplier's own time. Null and
     * Boolean.FALSE mean not yet; any other value is returned, so it both waits and fetches, e.g.
     * a Feed. An exception from the supplier is not caught and ends the wait.
     */
    private static <T> T eventually(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            T found = value.get();
            if (found != null && !Boolean.FALSE.equals(found)) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not reached in 30 s");
    }

    /** Posts an article to the news server's group (NNTP POST). */
    private static void post(String group, String subject, String body) throws Exception {
        // Plain NNTP on port 119. The greeting and the MODE READER reply are read without being
        // checked, then POST must answer 340 and the article 240.
        try (Socket socket = new Socket("127.0.0.1", 119); java.io.BufferedReader in = new java.io.BufferedReader(
                new java.io.InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            in.readLine();
            out.print("MODE READER\r\n");
            out.flush();
            in.readLine();
            out.print("POST\r\n");
            out.flush();
            assertTrue(in.readLine().startsWith("340"));
            // The subject is written raw, so text after a CRLF in it becomes more header lines, as
            // the Content-Type cases below use. The body is not dot-stuffed, so a body line
            // starting with "." would be read wrongly. The encoded From name is what
            // mc_doc_user_name must equal.
            out.print("Newsgroups: " + group + "\r\nFrom: =?UTF-8?Q?Ren=C3=A9_V010?= <rene@example.org>\r\nSubject: " + subject + "\r\n\r\n" + body + "\r\n.\r\n");
            out.flush();
            assertTrue(in.readLine().startsWith("240"));
        }
    }

    private static List<String> ui(String path) {
        // Bodies that UiCallbackRecorder received on that REST path.
        return ui.received("/mediacentric/rest/" + path);
    }

    @Test
    void nntpServerAddedGivesLabelledGroupFeedsThatAreCrawledIntoDocuments() throws Exception {
        // Bound before the articles are posted, so the documents crawled from them reach this
        // queue.
        String documents = listen("media_text_processing", "media_text_processing_key");
        post("local.test", "before " + RUN, "first article");
        post("local.test", "after " + RUN, "second article");
        // Subject, then a CRLF and a Content-Type header naming UTF-8.
        post("local.test", "caf\u00e9 " + RUN + "\r\nContent-Type: text/plain; charset=utf-8", "cr\u00e8me");
        post("local.test", "unknown " + RUN + "\r\nContent-Type: text/plain; charset=x-unknown", "kept as sent");
        // Two groups separated by ":"; local.new plus RUN is new to the database, and its feed
        // must get the requested language fre.
        send("social_nntp_server", new HashMap<>(Map.of("mc_doc_server_host", "127.0.0.1", "mc_tech_server_port", "119",
                "mc_tech_nntp_groups", "local.test:local.new" + RUN, "mc_tech_label", "News", "mc_tech_session_user_id", "7",
                "mc_tech_server_auth_user", "", "mc_tech_server_auth_pass", "", "mc_tech_user_id", "1", "mc_tech_language", "fre")), "");
        // the groups of the server are handed to the UI, and the labelled group feed is made (once per database)
        eventually(() -> ui("nntp/handle").stream().anyMatch(body -> body.contains("local.test")));
        // The regex allows anything after "News", since the local.test feed may carry an older
        // label, e.g. "News <earlier RUN> - local.test" from the rename at the end of an earlier
        // run.
        Feed feed = eventually(() -> data.getNNTPFeeds().stream().filter(f -> f.getName().matches("News.* - local.test"))
                .findFirst().orElse(null));
        // Options are joined by "|": host, port, group, then a further value not checked here.
        assertTrue(feed.get(FeedSettingsEnum.CAMEL_OPTIONS).startsWith("127.0.0.1|119|local.test|"));
        // registered and crawled: the articles become documents
        Map<String, Object> doc = await(documents, m -> ("after " + RUN).equals(String.valueOf(m.get("mc_doc_title")).trim()));
        assertEquals("local.test", doc.get("mc_tech_nntp_group"));
        assertEquals("Ren\u00e9 V010", doc.get("mc_doc_user_name"));
        assertTrue(String.valueOf(doc.get("mc_doc_content")).contains("second article"));
        // The feed id header arrives as a string after await's conversion.
        assertEquals(String.valueOf(feed.getFeedId()), doc.get("mc_doc_feed_id"));
        assertTrue(String.valueOf(doc.get("mc_doc_publication_unique_id")).startsWith("nntp_"));
        // each article is its own document
        Map<String, Object> before = await(documents, m -> ("before " + RUN).equals(String.valueOf(m.get("mc_doc_title")).trim()));
        // Two articles of the same group must give two distinct document uids.
        assertFalse(before.get("mc_doc_uid").equals(doc.get("mc_doc_uid")));
        // UTF-8 subject and body (read as they are sent); a new group feed has the language asked for
        String utf8 = await(documents, m -> ("caf\u00e9 " + RUN).equals(String.valueOf(m.get("mc_doc_title")).trim())).get("mc_doc_content").toString();
        assertTrue(utf8.contains("cr\u00e8me"), utf8);
        // a charset this platform lacks leaves the body as read
        assertTrue(await(documents, m -> ("unknown " + RUN).equals(String.valueOf(m.get("mc_doc_title")).trim())).get("mc_doc_content").toString().contains("kept as sent"));
        assertEquals("fre", eventually(() -> data.getNNTPFeeds().stream().filter(f -> f.getName().endsWith("local.new" + RUN))
                .findFirst().orElse(null)).getLanguage().getAlpha2bCode());
        // the server added again while a crawl runs (it holds the manager): it waits for the crawl, whose saved positions
        // its group feeds take, and its stored group feed is still crawled
        Object server = nntp.getServer("127.0.0.1");
        // Holding the manager's monitor makes the second server request block once it reaches the
        // manager.
        synchronized (nntp) {
            send("social_nntp_server", new HashMap<>(Map.of("mc_doc_server_host", "127.0.0.1", "mc_tech_server_port", "119",
                    "mc_tech_nntp_groups", "local.test", "mc_tech_session_user_id", "7", "mc_tech_user_id", "1")), "");
            // The test thread's id, used to find threads that wait on a lock owned by this thread.
            long crawling = Thread.currentThread().getId();
            // the request has reached the manager and waits for it
            eventually(() -> Arrays.stream(java.lang.management.ManagementFactory.getThreadMXBean().dumpAllThreads(false, false))
                    .anyMatch(t -> t.getLockOwnerId() == crawling
                            && Arrays.stream(t.getStackTrace()).anyMatch(m -> m.getMethodName().equals("addServer"))));
            // While the request waits, the manager still holds the same server object.
            assertSame(server, nntp.getServer("127.0.0.1"));
        }
        // More than one handle body means the blocked request finished after the monitor was
        // released.
        eventually(() -> ui("nntp/handle").stream().filter(body -> body.contains("local.test")).count() > 1);
        // A new article posted after the re-add must still be crawled through the stored feed.
        post("local.test", "later " + RUN, "third article");
        await(documents, m -> ("later " + RUN).equals(String.valueOf(m.get("mc_doc_title")).trim()));
        // edited: the new label names the group (not the host)
        send("social_nntp_server", new HashMap<>(Map.of("mc_doc_feed_id", feed.getFeedId(), "mc_tech_label", "News " + RUN,
                "mc_tech_language", "eng", "mc_doc_country", "FRA")), "");
        eventually(() -> ("News " + RUN + " - local.test").equals(data.getFeed(feed.getFeedId()).getName()));
    }

    @Test
    void nntpServerWithoutLoginGivesItsGroupFeed() throws Exception {
        // No label and no login fields in this request.
        send("social_nntp_server", new HashMap<>(Map.of("mc_doc_server_host", "127.0.0.1", "mc_tech_server_port", "119",
                "mc_tech_nntp_groups", "local.open" + RUN, "mc_tech_user_id", "1")), "");
        Feed feed = eventually(() -> data.getNNTPFeeds().stream().filter(f -> f.getName().equals("local.open" + RUN)).findFirst().orElse(null));
        // Unlike the prefix check in the labelled case, the whole options value is compared here,
        // ending with -1.
        assertEquals("127.0.0.1|119|local.open" + RUN + "|-1", feed.get(FeedSettingsEnum.CAMEL_OPTIONS));
    }

    @Test
    void vkSearchSendsTheFoundUsersToTheUserInterface() throws Exception {
        // The session id s plus RUN picks out this request's UI callback among those of other
        // tests.
        send("social_vk_search", new HashMap<>(Map.of("mc_tech_query_type", "user", "mc_tech_user_id", "1",
                "mc_tech_session_user_id", "s" + RUN)), "{\"mc_tech_keywords\":\"Petrov\"}");
        String found = eventually(() -> ui("vk/handle").stream().filter(b -> b.contains("s" + RUN)).findFirst().orElse(null));
        // User 501 of the data loaded in boot has the searched last name.
        assertTrue(found.contains("Ivan Petrov") && found.contains("501"), found);
    }

    @Test
    void vkErrorOfASearchReachesTheUserAsAPopup() throws Exception {
        // A group id the VK data loaded in boot lacks; the session id e plus RUN marks this
        // request.
        send("social_vk_search", new HashMap<>(Map.of("mc_tech_query_type", "group_id", "mc_tech_user_id", "1",
                "mc_tech_session_user_id", "e" + RUN)), "{\"mc_tech_keywords\":\"999999999\"}");
        eventually(() -> ui("vk/error").stream().anyMatch(b -> b.contains("e" + RUN)));
        // An error must go only to the error callback, with nothing sent to the handle path.
        assertTrue(ui("vk/handle").stream().noneMatch(b -> b.contains("e" + RUN)));
    }

    @Test
    void ircFeedRequestStartsItsBotContainerAndReachesItsQueue() throws Exception {
        String host = "irc" + RUN + ".example.org";
        // The container name is "irc-" plus the host with dots turned into dashes, e.g. host
        // "ircx.y" gives "irc-ircx-y".
        String container = "irc-" + host.replace('.', '-');
        send("social_irc_feed", new HashMap<>(Map.of("mc_doc_server_host", host, "mc_tech_user_id", "1")), "join #osint");
        String queue = "social_irc_routing_" + container + "_queue";
        // A passive declare fails when the queue is absent, and a failed declare closes the
        // channel it ran on, so each probe uses its own channel and the shared one stays open.
        eventually(() -> {
            try (Channel probe = channel.getConnection().createChannel()) {
                return probe.queueDeclarePassive(queue) != null;
            } catch (Exception absent) {
                return false;
            }
        });
        // The first message of the bot's routing queue, whatever it holds.
        Map<String, Object> routed = await(queue, m -> true);
        assertEquals("join #osint", routed.get("body"));
        DockerEngineStandIn.Container bot = docker.container(container);
        assertTrue(bot.running);
        // One of the commands run in the container must contain the container's name.
        assertTrue(bot.commands.stream().anyMatch(c -> String.join(" ", c).contains(container)), bot.commands.toString());
        // a command for the bot reaches its own queue
        send("social_irc_command", new HashMap<>(), "{\"target\":\"" + container + "\",\"command\":\"part #osint\"}");
        // A command addressed to the container by target is routed to the client queue named after
        // it.
        assertTrue(await("social_irc_client_" + container + "_queue", m -> true).get("body").toString().contains("part #osint"));
        // restart request: a stopped bot is started again
        Map<String, Object> restart = Map.of("mc_tech_feed_route_action", "1", "mc_tech_container_id", container,
                "mc_tech_docker_uri", "http://127.0.0.1:" + dockerPort, "mc_tech_docker_image", "irc-bot");
        // Marks the container stopped in DockerEngineStandIn, so the restart request has something
        // to start.
        bot.running = false;
        // Action "1" is the restart request; it names the container, the engine URI and the image.
        send("social_irc_container", new HashMap<>(restart), "");
        eventually(() -> docker.container(container).running);
        // deletion request: the container goes
        send("social_irc_container", new HashMap<>(Map.of("mc_tech_feed_route_action", "delete", "mc_tech_container_id", container,
                "mc_tech_docker_uri", "http://127.0.0.1:" + dockerPort)), "");
        // A null container means the engine no longer has it.
        eventually(() -> docker.container(container) == null);
        // restart request for a container that is gone: it is made again and its bot launched
        send("social_irc_container", new HashMap<>(restart), "");
        // The same restart request now has to create the container again and launch the bot's
        // start script in it.
        eventually(() -> docker.container(container) != null && docker.container(container).commands.stream()
                .anyMatch(c -> String.join(" ", c).contains("/opt/ircbot/start.sh")));
    }

    @Test
    void twitterSearchFeedCreatedByMessageGetsTheStreamedTweetsThatMatchIt() throws Exception {
        // Bound before the feed exists, so every document of the feed reaches this queue.
        String documents = listen("media_text_processing", "media_text_processing_key");
        String word = "kw" + RUN;
        send("social_twitter_feedcreator", new HashMap<>(Map.of("mc_tech_query_type", "search", "mc_tech_label", "Search " + RUN,
                "mc_tech_user_id", "1", "mc_tech_language", "eng", "mc_doc_country", "FRA")), "{\"mc_tech_keywords\":\"" + word + "\"}");
        // The feed made by the message is found by its query, the keyword.
        Feed feed = eventually(() -> data.getTwitterFeeds().stream().filter(f -> word.equals(f.getQuery())).findFirst().orElse(null));
        // the stream is restarted with the new feed's track keyword (the feed is then active); a matching tweet arrives
        // (other jobs' restarts may reconnect the stream meanwhile: the tweet is sent again a few times)
        eventually(() -> data.getFeed(feed.getFeedId()).getStatus() == 1);
        // The match is by feed id, so a tweet from another feed's stream cannot satisfy it.
        Map<String, Object> tweet = streamUntil("{\"text\":\"news " + word + " today\",\"user\":{\"id\":9001,\"screen_name\":\"reporter" + RUN
                + "\",\"name\":\"Reporter\"}}", documents, m -> String.valueOf(feed.getFeedId()).equals(m.get("mc_doc_feed_id")));
        assertEquals("reporter" + RUN, tweet.get("mc_doc_user_account"));
        // its deletion on Twitter marks the stored document deleted in the index
        String index = listen("core_indexer", "core_indexer_key");
        // Keeps only the digits of the unique id, e.g. "twitter_123" gives 123, the tweet id the
        // delete call needs.
        String streamed = String.valueOf(tweet.get("mc_doc_publication_unique_id")).replaceAll("\\D", "");
        // The admin delete call on the Twitter server of the test, for the streamed tweet's id.
        java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:"
                + twitterPort + "/admin/delete")).POST(java.net.http.HttpRequest.BodyPublishers.ofString("{\"id\":" + streamed + "}"))
                .build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        // The deletion reaches the indexer as a message with the header solr.update "true" and
        // "deletion" in its body.
        assertTrue(await(index, m -> "true".equals(m.get("solr.update"))).get("body").toString().contains("deletion"));
        // one tweet fetched by its URL for the feed (REST)
        long id = twitter.load(new com.fasterxml.jackson.databind.ObjectMapper().readTree("{\"tweets\":[{\"text\":\"older " + RUN
                + "\",\"user\":{\"id\":9001}}]}")).get(0).get("id").asLong();
        // The tweet is asked for by its status URL for an existing feed.
        send("social_twitter_tweet_fetch", new HashMap<>(Map.of("mc_doc_link", "https://twitter.com/reporter" + RUN + "/status/" + id,
                "mc_doc_feed_id", feed.getFeedId())), "");
        await(documents, m -> String.valueOf(m.get("mc_doc_publication_unique_id")).contains(String.valueOf(id)));
        // edited by a message: the same feed follows the new keyword only, and its retweets are deleted from the index
        String deletions = listen("core_document_deletion", "core_document_deletion_key");
        send("social_twitter_feedcreator", new HashMap<>(Map.of("mc_doc_feed_id", feed.getFeedId(), "mc_tech_query_type", "search",
                "mc_tech_label", "Search " + RUN, "mc_tech_user_id", "1", "mc_tech_delete_previous_retweet", "true")),
                "{\"mc_tech_keywords\":\"" + word + "x\"}");
        // The edit keeps the feed id and replaces its query with the new keyword.
        eventually(() -> (word + "x").equals(data.getFeed(feed.getFeedId()).getQuery()));
        // One query after the edit means the old keyword was dropped, not kept beside the new one.
        assertEquals(1, data.getFeed(feed.getFeedId()).getQueries().size());
        // The deletion request for the feed's retweets carries the filter "retweeted_id:*" in
        // solr.fq.
        assertEquals("retweeted_id:*", await(deletions, m -> String.valueOf(feed.getFeedId()).equals(m.get("mc_doc_feed_id"))).get("solr.fq"));
    }

    @Test
    void twitterSearchFeedOnACashtagGetsItsTweets() throws Exception {
        String documents = listen("media_text_processing", "media_text_processing_key");
        // A keyword starting with "$".
        String tag = "$cash" + RUN;
        send("social_twitter_feedcreator", new HashMap<>(Map.of("mc_tech_query_type", "search", "mc_tech_label", "Cashtag " + RUN,
                "mc_tech_user_id", "1")), "{\"mc_tech_keywords\":\"" + tag + "\"}");
        // Found by its label rather than by its query.
        Feed feed = eventually(() -> data.getTwitterFeeds().stream().filter(f -> ("Cashtag " + RUN).equals(f.getName())).findFirst().orElse(null));
        eventually(() -> data.getFeed(feed.getFeedId()).getStatus() == 1);
        streamUntil("{\"text\":\"buy " + tag + " now\",\"user\":{\"id\":9006,\"screen_name\":\"trader" + RUN + "\",\"name\":\"Trader\"}}",
                documents, m -> String.valueOf(feed.getFeedId()).equals(m.get("mc_doc_feed_id")));
    }

    /**
     * Sends the tweets to the stand-in's stream again every 2 s (until the stream is restarted with the new feed, and as other jobs'
     * restarts may reconnect it meanwhile) until the queue has the matching message.
     */
    private static Map<String, Object> streamUntil(String tweets, String queue, Predicate<Map<String, Object>> match) throws Exception {
        // Up to 30 rounds: each posts the tweets again and waits 2 s, about 60 s in all, then one
        // last 30 s wait. Duplicates of a tweet sent several times stay in KEPT and are harmless,
        // since await returns the first match.
        for (int i = 0; i < 30; i++) {
            java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:"
                    + twitterPort + "/admin/data")).POST(java.net.http.HttpRequest.BodyPublishers.ofString("{\"tweets\":[" + tweets + "]}"))
                    .build(), java.net.http.HttpResponse.BodyHandlers.ofString());
            try {
                return await(queue, match, 2000);
            } catch (AssertionError notYet) {
                // sent again
            }
        }
        return await(queue, match);
    }

    @Test
    void twitterLocationFeedGetsTheTweetsWithinItsRadius() throws Exception {
        String documents = listen("media_text_processing", "media_text_processing_key");
        // A whole-degree latitude from 10 to 69, so the query differs between runs; e.g. 42 gives
        // the query "42.0:2.35:20", since the double prints with ".0".
        double lat = 10 + new java.util.Random().nextInt(60);
        send("social_twitter_feedcreator", new HashMap<>(Map.of("mc_tech_query_type", "location", "mc_tech_label", "Place " + RUN,
                "mc_tech_user_id", "1", "mc_doc_latitude", String.valueOf(lat), "mc_doc_longitude", "2.35", "mc_doc_radius", "20")), "");
        // The feed query joins latitude, longitude and radius with ":".
        Feed feed = eventually(() -> data.getTwitterFeeds().stream().filter(f -> (lat + ":2.35:20").equals(f.getQuery())).findFirst().orElse(null));
        eventually(() -> data.getFeed(feed.getFeedId()).getStatus() == 1);
        // 5 km north of the centre of the 20 km feed
        streamUntil("{\"text\":\"near " + RUN + "\",\"coordinates\":{\"type\":\"Point\",\"coordinates\":[2.35," + (lat + 0.045)
                + "]},\"user\":{\"id\":9004,\"screen_name\":\"walker" + RUN + "\",\"name\":\"Walker\",\"lang\":\"en\"}}",
                documents, m -> String.valueOf(feed.getFeedId()).equals(m.get("mc_doc_feed_id")));
    }

    @Test
    void vkAccountFeedCreatedByMessageSendsItsOwnerAndFriendsProfiles() throws Exception {
        // the owner's photo is held until the link to its friends is sent
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        // Binds the port reserved in boot for the owner's photo, the port named in the owner's
        // photo_max.
        com.sun.net.httpserver.HttpServer photo = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", photoPort), 0);
        photo.createContext("/", ex -> {
            try {
                // Each photo request waits until the latch is released or 30 s pass and then
                // answers 404, so the friend link can only be sent before the photo is done.
                held.await(30, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        photo.start();
        // Both queues are bound before the feed request, so the first profiles and affiliation
        // requests are caught.
        String requests = listen("affiliations_requests", "affiliations_requests_key");
        String profiles = listen("social_user_profile", "social_user_profile_key");
        // mc_tech_queries is a JSON array of strings that are themselves JSON objects with a uid,
        // hence the escaped quotes.
        send("social_vk_feedcreator", new HashMap<>(Map.of("mc_tech_query_type", "user_id", "mc_tech_label", "VK " + RUN,
                "mc_tech_user_id", "1", "mc_tech_fetch_relations", "true")), "{\"mc_tech_queries\":[\"{\\\"uid\\\":\\\"" + VK_OWNER + "\\\"}\"]}");
        Feed feed = eventually(() -> data.getFeedByNameAndModule("VK " + RUN, "VK"));
        assertEquals(String.valueOf(VK_OWNER), feed.getQuery());
        // The document cron expression of the new feed must start with "0 0 15".
        assertTrue(feed.get(FeedSettingsEnum.CRON_EXP_DOCUMENT).startsWith("0 0 15"));
        // the owner's profile (with the feed's id), then the friend's
        assertTrue(await(profiles, m -> String.valueOf(feed.getFeedId()).equals(m.get("mc_doc_feed_id")) && m.get("body").toString()
                .contains("olego")).get("body").toString().contains("http://127.0.0.1:" + photoPort + "/olego.jpg"));
        // The friend's profile, matched by its account name in the body.
        await(profiles, m -> m.get("body").toString().contains("\"user_account\":\"olgas\""));
        // the owner is created in the graph before it is linked to its friend
        Map<String, Object> link = await(requests, m -> "addneighbors".equals(m.get("mc_tech_affiliation_action"))
                && m.get("body").toString().contains("olgas"));
        held.countDown();
        photo.stop(0);
        // KEPT holds the affiliation requests in arrival order; indexOf finds the link by object
        // identity, since await returns the kept map itself.
        List<Map<String, Object>> sent = KEPT.get(requests);
        assertTrue(sent.subList(0, sent.indexOf(link)).stream().anyMatch(m -> "create".equals(m.get("mc_tech_affiliation_action"))
                && m.get("body").toString().contains("\"user_account\":\"olego\"")), sent.toString());
        // its posts, crawled on request, become documents
        String documents = listen("media_text_processing", "media_text_processing_key");
        // A post by the owner on the owner's wall, dated one hour before now.
        vkStandIn.load(new com.fasterxml.jackson.databind.ObjectMapper().readTree("{\"posts\":[{\"owner_id\":" + VK_OWNER + ",\"from_id\":"
                + VK_OWNER + ",\"id\":77,\"date\":" + (System.currentTimeMillis() / 1000 - 3600) + ",\"text\":\"post " + RUN + "\"}]}"));
        send("social_vk_crawl", new HashMap<>(Map.of("mc_doc_feed_id", feed.getFeedId())), "");
        await(documents, m -> String.valueOf(m.get("mc_doc_content")).contains("post " + RUN));
        // a group feed with comments: its forum topics and their comments become documents
        vkStandIn.load(new com.fasterxml.jackson.databind.ObjectMapper().readTree("{\"groups\":[{\"id\":" + (VK_OWNER + 1) + ",\"name\":\"Forum\","
                + "\"screen_name\":\"forum" + RUN + "\",\"type\":\"group\"}],\"topics\":[{\"group_id\":" + (VK_OWNER + 1) + ",\"id\":1,\"title\":"
                + "\"Topic " + RUN + "\"}],\"board_comments\":[{\"group_id\":" + (VK_OWNER + 1) + ",\"topic_id\":1,\"id\":11,\"from_id\":501,"
                + "\"date\":1700000000,\"text\":\"reply " + RUN + "\"}]}"));
        // mc_tech_fetch_comments makes the feed also collect board topics and their comments.
        send("social_vk_feedcreator", new HashMap<>(Map.of("mc_tech_query_type", "group_id", "mc_tech_label", "Forum " + RUN,
                "mc_tech_user_id", "1", "mc_tech_fetch_comments", "true")), "{\"mc_tech_queries\":[\"{\\\"uid\\\":\\\"" + (VK_OWNER + 1) + "\\\"}\"]}");
        Map<String, Object> topic = await(documents, m -> ("Topic " + RUN).equals(m.get("mc_doc_content")));
        assertEquals("topic", topic.get("mc_tech_type"));
        Map<String, Object> comment = await(documents, m -> ("reply " + RUN).equals(m.get("mc_doc_content")));
        // A comment's base uid is the uid of its topic's document.
        assertEquals(topic.get("mc_doc_uid"), comment.get("mc_doc_base_uid"));
        assertEquals("501", comment.get("mc_doc_user_id"));
        // a member's post on the group wall: its comments are collected too
        vkStandIn.load(new com.fasterxml.jackson.databind.ObjectMapper().readTree("{\"posts\":[{\"owner_id\":-" + (VK_OWNER + 1) + ",\"from_id\":501,"
                + "\"id\":78,\"date\":" + (System.currentTimeMillis() / 1000 - 3600) + ",\"text\":\"wall " + RUN + "\"}],\"comments\":[{\"owner_id\":-"
                + (VK_OWNER + 1) + ",\"post_id\":78,\"id\":12,\"from_id\":502,\"date\":1700000000,\"text\":\"answer " + RUN + "\"}]}"));
        // The forum feed exists by now, since its topic document has arrived.
        Feed forum = data.getFeedByNameAndModule("Forum " + RUN, "VK");
        send("social_vk_crawl", new HashMap<>(Map.of("mc_doc_feed_id", forum.getFeedId())), "");
        assertEquals("502", await(documents, m -> ("answer " + RUN).equals(m.get("mc_doc_content"))).get("mc_doc_user_id"));
    }

    @Test
    void twitterFeedHistoryIsFetchedByTheScraperAndIngested() throws Exception {
        String documents = listen("media_text_processing", "media_text_processing_key");
        String word = "hist" + RUN;
        // The format of Twitter's created_at field, ten days back, inside the 30-day
        // mc_tech_max_age of the feed.
        String tenDaysAgo = new java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", java.util.Locale.ENGLISH)
                .format(new java.util.Date(System.currentTimeMillis() - 10 * 86400000L));
        // An archived tweet of user 9002; its stored id is what the ingested document must carry.
        long old = twitter.load(new com.fasterxml.jackson.databind.ObjectMapper().readTree("{\"users\":[{\"id\":9002,\"id_str\":\"9002\","
                + "\"screen_name\":\"archivist" + RUN + "\",\"name\":\"Archivist\"}],\"tweets\":[{\"text\":\"archive " + word
                + "\",\"created_at\":\"" + tenDaysAgo + "\",\"user\":{\"id\":9002}}]}")).get(0).get("id").asLong();
        // mc_tech_fetch_history makes the feed ask the scraper for past tweets when it is created.
        send("social_twitter_feedcreator", new HashMap<>(Map.of("mc_tech_query_type", "search", "mc_tech_label", "History " + RUN,
                "mc_tech_user_id", "1", "mc_tech_fetch_history", "true", "mc_tech_max_age", "30")), "{\"mc_tech_keywords\":\"" + word + "\"}");
        Feed feed = eventually(() -> data.getTwitterFeeds().stream().filter(f -> word.equals(f.getQuery())).findFirst().orElse(null));
        // The first document of the new feed has to be the archived tweet.
        Map<String, Object> doc = await(documents, m -> String.valueOf(feed.getFeedId()).equals(m.get("mc_doc_feed_id")));
        assertTrue(String.valueOf(doc.get("mc_doc_publication_unique_id")).contains(String.valueOf(old)), doc.toString());
        // a batch of the scraper with a share post that has no id of its own: both posts become documents
        String author = "{\"broadcaster\":\"Twitter\",\"user_account\":\"%s" + RUN + "\",\"user_id\":\"%s\"}";
        String post = "{\"author\":" + author + ",%s\"publication_date\":\"2026-12-01T10:00:00Z\",\"text_content\":\"%s\"}";
        // The shared original has its own post_id, which changes with VK_OWNER from run to run.
        String shared = String.format(post, "origin", "9402", "\"post_id\":\"" + (5000000000L + VK_OWNER) + "\",", "shared " + RUN);
        // Here the feed id is in the header feed_id, with message_type post. The sharer's post has
        // is_share, the original under shared_from, no post_id and empty text.
        send("social_twitter_json_import", new HashMap<>(Map.of("message_type", "post", "feed_id", feed.getFeedId())), "["
                + String.format(post, "sharer", "9401", "\"is_share\":true,\"shared_from\":" + shared + ",", "") + ","
                + String.format(post, "plain", "9403", "\"post_id\":\"" + (6000000000L + VK_OWNER) + "\",", "plain " + RUN) + "]");
        await(documents, m -> ("sharer" + RUN).equals(m.get("mc_doc_user_account")));
        await(documents, m -> ("plain" + RUN).equals(m.get("mc_doc_user_account")));
    }

    @Test
    void itemsWaitingAtStartAreHandled() throws Exception {
        // The body must carry the waiting uid and "eng", the target_lang of the base record stored
        // in MongoDB in boot.
        await(waitingUpdates, m -> m.get("body").toString().contains("waiting" + RUN) && m.get("body").toString().contains("\"eng\""));
        // The command published before start reaches the bot's client queue.
        assertTrue(await(waitingCommands, m -> true).get("body").toString().contains("part #osint"));
    }

    @Test
    void broadcasterCountryOfATweetIsFoundByGeoIp() throws Exception {
        String documents = listen("media_text_processing", "media_text_processing_key");
        // The broadcaster country is looked up from the host of mc_doc_link.
        send("social_twitter_processing", new HashMap<>(Map.of("mc_doc_link", "http://127.0.0.1/geo" + RUN + "/status/1",
                "mc_doc_uid", "geo" + RUN)), "{}");
        Map<String, Object> doc = await(documents, m -> ("geo" + RUN).equals(m.get("mc_doc_uid")));
        // GBR, the alpha-3 code of the country the database written in boot gives every IPv4
        // address.
        assertEquals("GBR", doc.get("mc_tech_broadcaster_country_code"));
        // an IPv6 host is not in the (IPv4) country database
        send("social_twitter_processing", new HashMap<>(Map.of("mc_doc_link", "http://[::1]/geo" + RUN + "/status/2",
                "mc_doc_uid", "geo6" + RUN)), "{}");
        // UNK is the code used when the host has no entry.
        assertEquals("UNK", await(documents, m -> ("geo6" + RUN).equals(m.get("mc_doc_uid"))).get("mc_tech_broadcaster_country_code"));
    }

    @Test
    void apiKeyStatusIsAnsweredForTwitterAndVk() throws Exception {
        // A plain GET on the apicheck port set in boot.
        String status = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(
                "http://127.0.0.1:" + apiCheckPort + "/apicheck")).build(), java.net.http.HttpResponse.BodyHandlers.ofString()).body();
        // Both platform names must appear, in any case.
        assertTrue(status.toLowerCase().contains("twitter") && status.toLowerCase().contains("vk"), status);
    }

    @Test
    void twitterFollowersOfAnAccountAreCollectedAsProfiles() throws Exception {
        String profiles = listen("social_user_profile", "social_user_profile_key");
        StringBuilder fans = new StringBuilder();
        StringBuilder follows = new StringBuilder();
        // Ids 9200 to 9349, 150 users. Each fan entry is written with a leading comma because it
        // follows the famous user in the users array; each friends entry makes that fan follow
        // 9101.
        for (int i = 9200; i < 9350; i++) { // 150 followers: each gets its own profile message
            fans.append(",{\"id\":" + i + ",\"id_str\":\"" + i + "\",\"screen_name\":\"fan" + i + RUN + "\",\"name\":\"Fan\"}");
            follows.append(i == 9200 ? "" : ",").append("\"" + i + "\":[9101]");
        }
        twitter.load(new com.fasterxml.jackson.databind.ObjectMapper().readTree("{\"users\":[{\"id\":9101,\"id_str\":\"9101\","
                + "\"screen_name\":\"famous" + RUN + "\",\"name\":\"Famous\"}" + fans + "],\"friends\":{" + follows + "}}"));
        // A followers request for account 9101, with feed id -1.
        send("social_relations_processing", new HashMap<>(Map.of("type", "followers", "mc_tech_user_id", "9101",
                "mc_doc_user_account", "famous" + RUN, "mc_doc_feed_id", "-1")), "");
        // Each fan is awaited by name; KEPT keeps the messages already read, so the order in which
        // profiles arrive does not matter.
        for (int i = 9200; i < 9350; i++) {
            String fan = "\"fan" + i + RUN + "\"";
            await(profiles, m -> m.get("body").toString().contains(fan));
        }
    }

    @Test
    void twitterJsonImportGivesDocumentsAndAFeedWithTooManyDocumentsIsLocked() throws Exception {
        String documents = listen("media_text_processing", "media_text_processing_key");
        String word = "sat" + RUN;
        send("social_twitter_feedcreator", new HashMap<>(Map.of("mc_tech_query_type", "search", "mc_tech_label", "Saturated " + RUN,
                "mc_tech_user_id", "1")), "{\"mc_tech_keywords\":\"" + word + "\"}");
        Feed feed = eventually(() -> data.getTwitterFeeds().stream().filter(f -> word.equals(f.getQuery())).findFirst().orElse(null));
        // A tweet id unique per run.
        long id = 700000000L + VK_OWNER;
        String imported = "{\"created_at\":\"Mon Dec 14 10:00:00 +0000 2026\",\"id\":" + id + ",\"text\":\"imported " + word + "\",\"lang\":\"fr\","
                + "\"user\":{\"id\":9003,\"screen_name\":\"importer" + RUN + "\",\"name\":\"Importer\",\"lang\":\"fr\"}}";
        // The feed id is sent as a string in mc_doc_feed_id.
        send("social_twitter_json_import", new HashMap<>(Map.of("mc_doc_feed_id", String.valueOf(feed.getFeedId()))), imported);
        Map<String, Object> doc = await(documents, m -> String.valueOf(feed.getFeedId()).equals(m.get("mc_doc_feed_id")));
        assertTrue(String.valueOf(doc.get("mc_doc_publication_unique_id")).contains(String.valueOf(id)), doc.toString());
        // the search feed has no language: the author's language is the hint
        assertEquals("fre", doc.get("mc_doc_lang_hint"));
        // a retweet of it takes the language stored with it, in the platform's code
        send("social_twitter_json_import", new HashMap<>(Map.of("mc_doc_feed_id", String.valueOf(feed.getFeedId()))), "{\"created_at\":"
                + "\"Mon Dec 14 11:00:00 +0000 2026\",\"id\":" + (id + 1) + ",\"text\":\"RT imported\",\"lang\":\"fr\",\"retweeted_status\":" + imported
                + ",\"user\":{\"id\":9005,\"screen_name\":\"echo" + RUN + "\",\"name\":\"Echo\"}}");
        Map<String, Object> retweet = await(documents, m -> ("echo" + RUN).equals(m.get("mc_doc_user_account")));
        assertEquals("fre", retweet.get("mc_doc_lang"));
        // the original, processed, on its way to the indexer with a value to inherit: its retweet gets it and keeps its own language
        String index = listen("core_indexer", "core_indexer_key");
        // Published as the processed original, with target_lang eng; the program's queue bound to
        // this exchange in boot receives it.
        send("core_indexer", new HashMap<>(Map.of("mc_doc_broadcaster", "Twitter", "mc_doc_uid", doc.get("mc_doc_uid"),
                "mc_doc_publication_unique_id", doc.get("mc_doc_publication_unique_id"), "mc_doc_target_lang", "eng")), "{}");
        // The program then sends an update naming the retweet's uid.
        await(index, m -> m.get("body").toString().contains(retweet.get("mc_doc_uid").toString()));
        try (com.mongodb.MongoClient mongo = new com.mongodb.MongoClient("127.0.0.1", mongoPort)) {
            // Looked up by _id, the document uid.
            com.mongodb.DBObject stored = mongo.getDB("socialtest").getCollection("documents").findOne(retweet.get("mc_doc_uid"));
            assertEquals("fre", stored.get("lang"), stored.toString());
            assertEquals("eng", stored.get("target_lang"), stored.toString());
            // the original's own record keeps it too, for its later retweets
            assertEquals("eng", mongo.getDB("socialtest").getCollection("documents").findOne(doc.get("mc_doc_uid")).get("target_lang"));
        }
        // the retweet, processed: it gets in Solr, behind its document, what its original's record holds
        String updates = listen("core_indexer", "core_indexer_key");
        send("core_indexer", new HashMap<>(Map.of("mc_doc_broadcaster", "Twitter", "mc_doc_uid", retweet.get("mc_doc_uid"), "mc_doc_base_uid",
                retweet.get("mc_doc_base_uid"), "mc_doc_publication_unique_id", retweet.get("mc_doc_publication_unique_id"))), "{}");
        // The update for the retweet must carry "eng", the value stored with its original.
        await(updates, m -> m.get("body").toString().contains(retweet.get("mc_doc_uid").toString()) && m.get("body").toString().contains("\"eng\""));
        // a video tweet and a tweet linking a web page in the last minute weigh 20, over the threshold 10: the feed is locked
        String withEntities = "{\"created_at\":\"Mon Dec 14 12:00:00 +0000 2026\",\"id\":%d,\"text\":\"%s " + word + "\",\"entities\":{%s},"
                + "\"user\":{\"id\":9003,\"screen_name\":\"importer" + RUN + "\",\"name\":\"Importer\"}}";
        // Both tweets carry the feed's word and a timestamp a minute apart; the first has a video
        // entity, the second a link.
        send("social_twitter_json_import", new HashMap<>(Map.of("mc_doc_feed_id", String.valueOf(feed.getFeedId()))), String.format(withEntities,
                id + 2, "clip", "\"media\":[{\"id\":1,\"type\":\"video\",\"indices\":[0,1],\"url\":\"https://t.co/v\",\"display_url\":\"v\","
                + "\"expanded_url\":\"http://127.0.0.1/v\",\"media_url\":\"http://127.0.0.1/v.jpg\",\"media_url_https\":\"https://127.0.0.1/v.jpg\","
                + "\"sizes\":{},\"video_info\":{\"aspect_ratio\":[16,9],\"variants\":[{\"content_type\":\"video/mp4\",\"url\":\"http://127.0.0.1/v.mp4\"}]}}]"));
        send("social_twitter_json_import", new HashMap<>(Map.of("mc_doc_feed_id", String.valueOf(feed.getFeedId()))), String.format(withEntities,
                id + 3, "page", "\"urls\":[{\"url\":\"https://t.co/p\",\"expanded_url\":\"http://127.0.0.1/page\",\"indices\":[0,1]}]"));
        // Status 7 is the locked state of the feed.
        eventually(() -> data.getFeed(feed.getFeedId()).getStatus() == 7);
    }

    @Test
    void twitterAccountFeedFollowsTheRenamedAccount() throws Exception {
        // The old account's description says it was renamed; a second account is loaded for the
        // next feed.
        twitter.load(new com.fasterxml.jackson.databind.ObjectMapper().readTree("{\"users\":[{\"id\":" + (VK_OWNER + 2) + ",\"id_str\":\""
                + (VK_OWNER + 2) + "\",\"screen_name\":\"old" + RUN + "\",\"name\":\"Old\",\"description\":\"This account is not currently "
                + "in use. @old" + RUN + " was renamed to @new" + RUN + ".\"},{\"id\":" + (VK_OWNER + 3) + ",\"id_str\":\"" + (VK_OWNER + 3)
                + "\",\"screen_name\":\"next" + RUN + "\",\"name\":\"Next\"}]}"));
        send("social_twitter_feedcreator", new HashMap<>(Map.of("mc_tech_query_type", "user", "mc_tech_label", "Account " + RUN,
                "mc_tech_user_id", "1")), "{\"mc_tech_keywords\":\"old" + RUN + "\"}");
        // An account feed's query is the account's numeric id, not its name.
        Feed feed = eventually(() -> data.getTwitterFeeds().stream().filter(f -> String.valueOf((VK_OWNER + 2)).equals(f.getQuery()))
                .findFirst().orElse(null));
        eventually(() -> data.getFeed(feed.getFeedId()).getStatus() == 1); // active once the stream follows it
        // a search feed made next is given no account's profile (the next account feed's profile comes after its turn)
        String profiles = listen("social_user_profile", "social_user_profile_key");
        send("social_twitter_feedcreator", new HashMap<>(Map.of("mc_tech_query_type", "search", "mc_tech_label", "After " + RUN,
                "mc_tech_user_id", "1")), "{\"mc_tech_keywords\":\"after" + RUN + "\"}");
        Feed search = eventually(() -> data.getTwitterFeeds().stream().filter(f -> ("after" + RUN).equals(f.getQuery())).findFirst().orElse(null));
        send("social_twitter_feedcreator", new HashMap<>(Map.of("mc_tech_query_type", "user", "mc_tech_label", "Next " + RUN,
                "mc_tech_user_id", "1")), "{\"mc_tech_keywords\":\"next" + RUN + "\"}");
        // The next account's profile arriving shows that the search feed's turn has passed.
        await(profiles, m -> String.valueOf(m.get("body")).contains("next" + RUN));
        // No profile message carries the search feed's id.
        assertTrue(KEPT.get(profiles).stream().noneMatch(m -> String.valueOf(search.getFeedId()).equals(m.get("mc_doc_feed_id"))));
        // An account check for the renamed account's feed.
        send("social_twitter_account_check", new HashMap<>(Map.of("mc_doc_feed_id", String.valueOf(feed.getFeedId()))), "");
        // The query metadata now names the new account, while the count check below shows it
        // replaced the old entry.
        eventually(() -> data.getFeed(feed.getFeedId()).getQueries().get(0).getMetadata().contains("new" + RUN));
        assertEquals(1, data.getFeed(feed.getFeedId()).getQueries().size());
        // the new name is no account (users/lookup answers 404): the next check deactivates the feed
        send("social_twitter_account_check", new HashMap<>(Map.of("mc_doc_feed_id", String.valueOf(feed.getFeedId()))), "");
        // Status 0 means the feed is inactive.
        eventually(() -> data.getFeed(feed.getFeedId()).getStatus() == 0);
    }

    @Test
    void profileImageIsDownloadedWithItsThumbnailAndTheAffiliationStored() throws Exception {
        // Port 0 lets the system pick the image server's port.
        com.sun.net.httpserver.HttpServer images = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", ex -> {
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            // Every request gets a 200×200 PNG.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        images.start();
        String requests = listen("affiliations_requests", "affiliations_requests_key");
        // A profile message with feed id -1 and an image URL on the local server.
        send("social_user_profile", new HashMap<>(Map.of("mc_doc_feed_id", "-1")), "{\"broadcaster\":\"Twitter\",\"user_account\":\"face"
                + RUN + "\",\"profile_img_url\":\"http://127.0.0.1:" + images.getAddress().getPort() + "/face" + RUN + ".png\"}");
        // The affiliation request for the account is found by "Twitter_" plus its account name in
        // the body.
        com.fasterxml.jackson.databind.JsonNode stored = new com.fasterxml.jackson.databind.ObjectMapper().readTree(await(requests,
                m -> m.get("body").toString().contains("Twitter_face" + RUN)).get("body").toString());
        images.stop(0);
        // The stored original keeps its 200 px width.
        assertEquals(200, javax.imageio.ImageIO.read(Path.of(stored.get("profile_img").asText()).toFile()).getWidth());
        // The thumbnail is 90 px high.
        assertEquals(90, javax.imageio.ImageIO.read(Path.of(stored.get("profile_img_small").asText()).toFile()).getHeight());
        // an image that cannot be downloaded gives the shipped default one
        send("social_user_profile", new HashMap<>(Map.of("mc_doc_feed_id", "-1")), "{\"broadcaster\":\"Twitter\",\"user_account\":\"blank"
                + RUN + "\",\"profile_img_url\":\"http://127.0.0.1:" + port() + "/blank" + RUN + ".png\"}");
        stored = new com.fasterxml.jackson.databind.ObjectMapper().readTree(await(requests,
                m -> m.get("body").toString().contains("Twitter_blank" + RUN)).get("body").toString());
        // path returns a missing node rather than null, so a body without profile_img fails the
        // read with the body in the message. The shipped default is 48 px wide.
        assertEquals(48, javax.imageio.ImageIO.read(Path.of(stored.path("profile_img").asText()).toFile()).getWidth(), stored.toString());
    }

    @Test
    void relationsOfAProfileAreAskedFromTheScraper() throws Exception {
        String tasks = listen("scrap_manager_tasks", "scrap_manager_tasks_key");
        // A relations request for a Facebook account, with type friends.
        send("social_relations_request", new HashMap<>(Map.of("type", "friends", "mc_doc_broadcaster", "facebook",
                "mc_doc_user_account", "fb" + RUN, "mc_doc_feed_id", "1", "mc_tech_user_id", "1")), "");
        // The scraper task carries the profile URL built from the account name.
        Map<String, Object> task = await(tasks, m -> ("https://www.facebook.com/fb" + RUN).equals(m.get("mc_tech_url")));
        assertEquals("friends", task.get("mc_tech_target_relations"));
        assertEquals("get_relations", task.get("mc_tech_feed_route_action"));
    }
}
