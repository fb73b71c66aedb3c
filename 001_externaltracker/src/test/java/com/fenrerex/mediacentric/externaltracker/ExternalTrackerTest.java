/*
 * Runs the external tracker end to end against real and in-JVM services. start() brings up an
 * in-memory MongoDB, an FTP/FTPS server, an SFTP server and GreenMail. It then writes the settings
 * file and declares and purges the output queues on the local RabbitMQ broker, clears leftover
 * feeds from the MariaDB test database and only then builds the Spring contexts. Each test
 * publishes a request to an input exchange, waits with waitForRoute until the feed's Camel route
 * exists, drops a file or mail on the matching server, and polls an output queue with next(). All
 * fields are shared by the one per-class instance, so tests share queues and pick their messages
 * by feed id, uid, title or summary.
 */
package com.fenrerex.mediacentric.externaltracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.camel.CamelContext;
import org.apache.camel.Processor;
import org.apache.camel.impl.DefaultExchange;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The jobs of the external tracker as its users run them: requests with mc_* headers on the named
 * RabbitMQ queues, files on an FTP server, mails in a mailbox, recorder messages; through the
 * program's Spring contexts on the local MariaDB test database, RabbitMQ, and in-JVM FTP, mail and
 * MongoDB servers.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ExternalTrackerTest {

    /**
     * Each name is used three ways: as a direct exchange, as its queue name plus "_queue", and as
     * its routing key name plus "_key". request() publishes with the same naming, so
     * "ftp_feed_creator" goes to exchange ftp_feed_creator with key ftp_feed_creator_key.
     */
    private static final String[] OUTPUTS = { "media_generic_processing", "core_notifications",
            "iso_tvradio_processing", "core_document_deletion" };

    /**
     * Temporary directory under which the settings file, repositories, keystore, host key,
     * quarantine and OTA/SAT mount point are all placed.
     */
    private Path root;
    /**
     * Shared home of the FTP users and root of the SFTP virtual file system, so a directory
     * created here is seen by both servers.
     */
    private Path ftpHome;
    private MongoServer mongo;
    private FtpServer ftpServer;
    private SshServer sftpServer;
    private GreenMail greenMail;
    private Connection broker;
    private Channel channel;
    private ClassPathXmlApplicationContext context;
    private CamelContext camel;
    private DataManager dataManager;

    /**
     * Order matters: the servers and the settings file must exist before the Spring contexts are
     * built at the end, because the program's feeds connect to them.
     */
    @BeforeAll
    void start() throws Exception {
        root = Files.createTempDirectory("exttracker");
        mongo = new MongoServer(new MemoryBackend());
        // bind() with no argument picks the port; it is read back below to build mongodb.uri.
        InetSocketAddress mongoAddress = mongo.bind();
        ftpHome = Files.createDirectories(root.resolve("ftp"));
        ftpServer = ftpServer(ftpHome);
        ftpServer.start();
        sftpServer = SshServer.setUpDefaultServer();
        // The feed requests carry no port header, so the SFTP server listens on the standard SSH
        // port.
        sftpServer.setPort(22);
        // The host key is generated into the run's directory on first use.
        sftpServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolve("hostkey")));
        // Accepts exactly one user name and password pair, the same pair the FTP server's writing
        // user has, so one feed request works for both protocols.
        sftpServer.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && "secret".equals(password));
        sftpServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sftpServer.setFileSystemFactory(new VirtualFileSystemFactory(ftpHome));
        sftpServer.start();
        // GreenMail's test setups listen on offset ports: the mail tests pass 3143 for IMAP, 3110
        // for POP3 and 3993 for IMAPS, matching these setups.
        greenMail = new GreenMail(new com.icegreen.greenmail.util.ServerSetup[] { ServerSetupTest.SMTP,
                ServerSetupTest.IMAP, ServerSetupTest.IMAPS, ServerSetupTest.POP3 });
        greenMail.start();

        Path settings = root.resolve("osint.properties");
        // Every storage path points inside root, so a run writes nothing outside its temp
        // directory. The disk usage and module restart URIs are a Camel log and a direct endpoint,
        // so no outside service is needed. The proxy entries are checked as system properties by
        // programBootsWithItsBeansAndFtpProxySettings.
        Files.writeString(settings, String.join("\n",
                "coredb.jdbc.url=jdbc:mariadb://localhost:3306/mediacentric_test",
                "coredb.jdbc.user=mediacentric", "coredb.jdbc.password=mediacentric",
                "mongodb.uri=mongodb://localhost:" + mongoAddress.getPort(), "mongodb.database=exttracker",
                "local.base.repository=" + root + "/", "local.path.repository=" + root + "/repository",
                "img.repository=" + root + "/img/", "path.ftp.file.store=" + root + "/ftp-store/store.dat",
                "path.keystore.ssl=" + root + "/keystore/", "quarantine.storage.dir=" + root + "/quarantine",
                "otasat.mountpoint=" + root + "/otasat", "disk.usage.uri=log:diskUsage?level=DEBUG",
                "external.storage.module.restart.uri=direct:externalStorageModuleRestart",
                "proxy.ftp.host=proxy.example", "proxy.ftp.port=3128"));
        // Published before the contexts are built below, as a JVM-wide system property.
        System.setProperty("osint.properties.path", settings.toString());

        // Default factory settings apart from the host: default port, user and virtual host of the
        // local broker.
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("localhost");
        broker = factory.newConnection();
        channel = broker.createChannel();
        for (String name : OUTPUTS) {
            // Durable direct exchange, with a durable, non-exclusive, non-auto-deleted queue bound
            // to it by the name_key convention.
            channel.exchangeDeclare(name, "direct", true);
            channel.queueDeclare(name + "_queue", true, false, false, null);
            channel.queueBind(name + "_queue", name, name + "_key");
            // Purging drops messages left by earlier runs, which would otherwise be read by next()
            // and could match a reused feed id.
            channel.queuePurge(name + "_queue");
        }

        // Runs before the contexts are built, so feeds stored by an earlier run are gone when the
        // program first reads the database.
        removeFeeds();
        // The classpath* prefix loads every matching commons and coredb file on the classpath; the
        // two tracker files are plain classpath lookups.
        context = new ClassPathXmlApplicationContext("classpath*:spring/commons-context.xml",
                "classpath*:spring/coredb-context.xml", "spring/externalTracker-context.xml",
                "spring/otasattracker-context.xml");
        camel = context.getBean(CamelContext.class);
        dataManager = context.getBean(DataManager.class);
    }

    @AfterAll
    void stop() throws Exception {
        // Closed in this order: the Spring context first, then the channel and connection, then
        // each server. The lambdas adapt the servers' stop methods to AutoCloseable so one loop
        // covers all of them.
        for (AutoCloseable server : new AutoCloseable[] { context, channel, broker, () -> greenMail.stop(),
                () -> ftpServer.stop(), () -> sftpServer.stop(), () -> mongo.shutdown() }) {
            try {
                server.close();
            } catch (NullPointerException notStarted) {
                // start failed before it
            }
        }
        // Cleared again after the context is closed, so the program no longer holds the feeds
        // being removed.
        removeFeeds();
        // A fresh connection is opened because the shared channel and connection were closed
        // above.
        try (Connection connection = new ConnectionFactory().newConnection(); Channel purge = connection.createChannel()) {
            for (String name : OUTPUTS) {
                purge.queuePurge(name + "_queue");
            }
        }
    }

    /** Removes the FTP, mail and OTA/SAT feeds of the test database (none is started with the program). */
    private static void removeFeeds() throws SQLException {
        // Picks the feeds by module name, for use as a subquery in each delete below.
        String feeds = "SELECT f.feed_id FROM feed f JOIN module m ON f.module_id = m.id"
                + " WHERE m.name IN ('FTP', 'Email', 'OTASatTracker')";
        try (java.sql.Connection db = DriverManager.getConnection(
                "jdbc:mariadb://localhost:3306/mediacentric_test", "mediacentric", "mediacentric");
                Statement statement = db.createStatement()) {
            // Settings and queries go before the feeds they refer to.
            statement.executeUpdate("DELETE FROM feed_settings WHERE feed_id IN (" + feeds + ")");
            statement.executeUpdate("DELETE FROM feed_query WHERE feed_id IN (" + feeds + ")");
            // The extra derived table "ids" is needed because MariaDB refuses a DELETE whose
            // subquery reads the table being deleted from; the materialised copy avoids that.
            statement.executeUpdate("DELETE FROM feed WHERE feed_id IN (SELECT feed_id FROM (" + feeds + ") ids)");
        } catch (SQLSyntaxErrorException noTablesYet) {
            // a new database: the program creates its tables
        }
    }

    /** FTP, and FTPS after AUTH TLS/SSL with a certificate made for the run. */
    private static FtpServer ftpServer(Path home) throws Exception {
        // The keystore sits beside the FTP home, in root, so it is removed with the run's
        // directory.
        Path keystore = home.resolveSibling("ftp.jks");
        // Uses the keytool of the running JVM to make an RSA key pair for CN=localhost, valid for
        // two days, in a JKS store whose store and key passwords are the same.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "JKS", "-keystore", keystore.toString(), "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        // A non-zero exit means no keystore, and the SSL configuration below would then fail.
        assertEquals(0, keytool.waitFor());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore.toFile());
        ssl.setKeystorePassword("secret");
        FtpServerFactory server = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(21);
        // The plain listener carries the SSL configuration, so clients upgrade on the same port
        // with AUTH instead of using a separate implicit-TLS port.
        listener.setSslConfiguration(ssl.createSslConfiguration());
        server.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("alice");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        // WritePermission lets the program's FTP consumer change files in its directories; the
        // other two users get no authorities and so can only read.
        user.setAuthorities(List.of(new WritePermission()));
        server.getUserManager().save(user);
        BaseUser bob = new BaseUser();
        bob.setName("bob");
        // Ampersand and plus are special in URI query strings, which makes this user's password a
        // test of how the program builds its endpoint URI.
        bob.setPassword("s&cret+1");
        bob.setHomeDirectory(home.toString());
        server.getUserManager().save(bob);
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        // No password is set, for the anonymous feed test, which sends an empty user and password.
        anonymous.setHomeDirectory(home.toString());
        server.getUserManager().save(anonymous);
        // USER without a name is refused with the session kept, as FTP servers do (this one closed it)
        server.setFtplets(new HashMap<>(Map.of("emptyUser", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException {
                // Every command except an argument-less USER is handed on unchanged.
                if (!"USER".equals(request.getCommand()) || request.hasArgument()) {
                    return FtpletResult.DEFAULT;
                }
                // SKIP stops the server from handling the command itself after this 530 reply, so
                // the session stays open.
                session.write(new DefaultFtpReply(530, "Not logged in."));
                return FtpletResult.SKIP;
            }
        })));
        return server.createServer();
    }

    // ---- broker helpers: the user interface's requests and the next program's queues

    private void request(String name, Map<String, Object> headers) throws Exception {
        // The body is empty; the whole request travels in the AMQP headers.
        channel.basicPublish(name, name + "_key", new AMQP.BasicProperties.Builder().headers(headers).build(),
                new byte[0]);
    }

    /** The next message on the queue of the named endpoint whose header has the value (others are dropped). */
    private GetResponse next(String name, long timeoutMs, String header, Object value) throws Exception {
        // Compares string forms, so an int feed id of 12 matches a header holding 12 or "12". A
        // header that is absent gives null and never matches.
        return next(name, timeoutMs, message -> String.valueOf(value).equals(header(message, header)));
    }

    /**
     * Each basicGet auto-acknowledges, so every message read and not wanted is removed from the
     * queue. The 100 ms sleep happens only when the queue is empty, so unwanted messages are
     * drained without pause. do-while makes at least one attempt even with a zero timeout; null
     * means the deadline passed with no match.
     */
    private GetResponse next(String name, long timeoutMs, Predicate<GetResponse> wanted) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            GetResponse response = channel.basicGet(name + "_queue", true);
            if (response == null) {
                Thread.sleep(100);
            } else if (wanted.test(response)) {
                return response;
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private static String header(GetResponse message, String name) {
        // Header values may arrive as RabbitMQ LongString objects; toString yields their text, so
        // tests can compare plain strings.
        Object value = message.getProps().getHeaders().get(name);
        return value == null ? null : value.toString();
    }

    /**
     * Scans the feeds of every module and returns the first whose name equals the label, or null
     * if none; for mail feeds the name is the mailbox address.
     */
    private Feed feedNamed(String name) {
        for (MediacentricModule module : MediacentricModule.values()) {
            for (Feed feed : dataManager.getFeedsByModule(dataManager.getModuleByEnum(module))) {
                if (name.equals(feed.getName())) {
                    return feed;
                }
            }
        }
        return null;
    }

    /**
     * Up to 100 tries 100 ms apart, about ten seconds. Both the stored feed and a Camel route with
     * id "feed-" plus its feed id must exist before it returns.
     */
    private Feed waitForRoute(String label) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Feed feed = feedNamed(label);
            if (feed != null && camel.getRoute("feed-" + feed.getFeedId()) != null) {
                return feed;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no started route for feed " + label);
    }

    /** A new FTP feed on the server's directory named after the label. */
    private Map<String, Object> ftpFeedRequest(String label, String password) throws Exception {
        // Plain FTP unless a protocol is given.
        return ftpFeedRequest(label, password, "ftp");
    }

    private Map<String, Object> ftpFeedRequest(String label, String password, String protocol) throws Exception {
        // The directory is created before the request, so it exists on the server when the route
        // starts polling.
        Files.createDirectories(ftpHome.resolve(label));
        Map<String, Object> headers = new HashMap<>();
        // -1 asks for a new feed; editedFtpFeedIsRestartedOnItsNewDirectory sends the stored id
        // instead to edit it.
        headers.put("mc_doc_feed_id", -1);
        headers.put("mc_doc_server_host", "localhost");
        headers.put("mc_tech_ftp_directory", label + "/");
        headers.put("mc_tech_server_auth_user", "alice");
        headers.put("mc_tech_server_auth_pass", password);
        headers.put("mc_tech_server_protocol", protocol);
        headers.put("mc_tech_refresh_rate", "300");
        headers.put("mc_tech_label", label);
        // Binary type and passive mode come back as binary=true and passiveMode=true in the Camel
        // options, as ftpFeedCollectsEachFileOnceAndIsDeleted checks.
        headers.put("mc_tech_ftp_transfer_type", "binary");
        headers.put("mc_tech_ftp_mode", "passive");
        return headers;
    }

    /** The user interface's deletion request; the feed's route is then gone. */
    private void deleteFeed(String endpoint, Feed feed) throws Exception {
        Map<String, Object> deletion = new HashMap<>();
        deletion.put("mc_doc_feed_id", feed.getFeedId());
        // The route id follows the same "feed-" plus feed id form that waitForRoute looks for.
        deletion.put("mc_tech_routeId", "feed-" + feed.getFeedId());
        request(endpoint, deletion);
        // Waits up to 50 × 100 ms for the route to go before the assertion below.
        for (int i = 0; i < 50 && camel.getRoute("feed-" + feed.getFeedId()) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(camel.getRoute("feed-" + feed.getFeedId()));
    }

    // ---- jobs

    @Test
    void programBootsWithItsBeansAndFtpProxySettings() {
        // Each name must resolve in the loaded contexts, or getBean throws and the test fails.
        for (String bean : new String[] { "feedRestarter", "mailBoxFeedCreator", "mailBoxModuleStart",
                "mailBoxProcessing", "otaSatTrackerInput", "otaSatTrackerDeleter" }) {
            assertNotNull(context.getBean(bean));
        }
        // Both the FTP and FTPS proxy system properties are checked, so the settings are applied
        // to both schemes.
        assertEquals("proxy.example", System.getProperty("ftp.proxyHost"));
        assertEquals("3128", System.getProperty("ftps.proxyPort"));
    }

    @Test
    void ftpFeedCollectsEachFileOnceAndIsDeleted() throws Exception {
        request("ftp_feed_creator", ftpFeedRequest("ftp-test", "secret"));
        Feed feed = waitForRoute("ftp-test");
        // The query keeps no trailing slash, although the request sent "ftp-test/".
        assertEquals("ftp://localhost/ftp-test", feed.getQuery());
        assertEquals("direct:ftpProcessing", feed.get(FeedSettingsEnum.CAMEL_OUTPUT_ENDPOINT));
        assertTrue(feed.get(FeedSettingsEnum.CAMEL_OPTIONS).contains("binary=true"));
        assertTrue(feed.get(FeedSettingsEnum.CAMEL_OPTIONS).contains("passiveMode=true"));

        // Holds a zero byte, 0xff and a CR LF pair, which a text-mode transfer could change; the
        // length check below would then fail.
        byte[] content = { 0, 1, 2, (byte) 0xff, '\r', '\n', 3 };
        Files.write(ftpHome.resolve("ftp-test/report.pdf"), content);
        // Matched by feed id, since other tests' feeds publish to the same queue.
        GetResponse document = next("media_generic_processing", 10000, "mc_doc_feed_id", feed.getFeedId());
        assertNotNull(document, "file sent on");
        assertEquals(String.valueOf(feed.getFeedId()), header(document, "mc_doc_feed_id"));
        assertEquals("report.pdf", header(document, "mc_doc_file_name"));
        // 24 lowercase hex digits is the hex form of a MongoDB ObjectId.
        assertTrue(String.valueOf(header(document, "mc_doc_uid")).matches("[0-9a-f]{24}"), "a document of its own uid");
        assertEquals("ftp://alice@localhost/ftp-test/report.pdf", header(document, "mc_doc_link"));
        // The message body is the local path of the downloaded copy, the same value as
        // mc_doc_media_local_path.
        String local = new String(document.getBody(), StandardCharsets.UTF_8);
        assertEquals(local, header(document, "mc_doc_media_local_path"));
        assertEquals(Path.of(local).getParent().toString(), header(document, "mc_doc_directory_local_path"));
        assertTrue(Files.exists(Path.of(local)));
        assertEquals(List.of(content.length), List.of(Files.readAllBytes(Path.of(local)).length));
        // A second 1.5 s poll must find nothing for this feed, so the file, already seen, is not
        // downloaded again.
        assertNull(next("media_generic_processing", 1500, "mc_doc_feed_id", feed.getFeedId()),
                "the same file is not collected twice");

        deleteFeed("ftp_feed_deleter", feed);
        // After deletion the feed's entries must be gone from the file-based idempotent store: no
        // cached key starts with the feed's query.
        org.apache.camel.processor.idempotent.FileIdempotentRepository store = context.getBean("ftpFileStore",
                org.apache.camel.processor.idempotent.FileIdempotentRepository.class);
        assertTrue(store.getCache().keySet().stream().noneMatch(k -> k.toString().startsWith(feed.getQuery())));
    }

    @Test
    void ftpFeedLogsInWithAPasswordHoldingAmpersandAndPlus() throws Exception {
        Map<String, Object> request = ftpFeedRequest("ftp-amp", "s&cret+1");
        // Switches to the read-only user whose password holds an ampersand and a plus.
        request.put("mc_tech_server_auth_user", "bob");
        request("ftp_feed_creator", request);
        Feed feed = waitForRoute("ftp-amp");
        Files.writeString(ftpHome.resolve("ftp-amp/amp.txt"), "amp");
        assertNotNull(next("media_generic_processing", 10000, "mc_doc_feed_id", feed.getFeedId()), "file sent on");
    }

    @Test
    void anonymousFtpFeedLinksEachFile() throws Exception {
        Map<String, Object> request = ftpFeedRequest("ftp-anon", "");
        // With an empty user the server logs in as anonymous; the link then has no user part,
        // unlike the other FTP tests.
        request.put("mc_tech_server_auth_user", "");
        request("ftp_feed_creator", request);
        Feed feed = waitForRoute("ftp-anon");
        Files.writeString(ftpHome.resolve("ftp-anon/open.txt"), "for all");
        GetResponse document = next("media_generic_processing", 10000, "mc_doc_feed_id", feed.getFeedId());
        assertNotNull(document, "file sent on");
        assertEquals("ftp://localhost/ftp-anon/open.txt", header(document, "mc_doc_link"));
    }

    @Test
    void sftpFeedSendsItsFilesOn() throws Exception {
        request("ftp_feed_creator", ftpFeedRequest("sftp-test", "secret", "sftp"));
        Feed feed = waitForRoute("sftp-test");
        assertEquals("sftp://localhost/sftp-test", feed.getQuery());
        // passiveMode is an FTP option, so it must not be added to an SFTP endpoint.
        assertTrue(!feed.get(FeedSettingsEnum.CAMEL_OPTIONS).contains("passiveMode"));
        Files.writeString(ftpHome.resolve("sftp-test/notes.txt"), "over ssh");
        GetResponse document = next("media_generic_processing", 10000, "mc_doc_feed_id", feed.getFeedId());
        assertNotNull(document, "file sent on");
        assertEquals("sftp://alice@localhost/sftp-test/notes.txt", header(document, "mc_doc_link"));
        // Reading the local copy proves the file came through the SFTP server, which shares the
        // FTP home.
        assertEquals("over ssh", Files.readString(Path.of(header(document, "mc_doc_media_local_path"))));
    }

    @Test
    void ftpsFeedSendsItsFilesOn() throws Exception {
        request("ftp_feed_creator", ftpFeedRequest("ftps-test", "secret", "ftps"));
        Feed feed = waitForRoute("ftps-test");
        // The FTPS feed must ask for SSL, and the file is then read through the TLS session.
        assertTrue(feed.get(FeedSettingsEnum.CAMEL_OPTIONS).contains("securityProtocol=SSL"));
        Files.writeString(ftpHome.resolve("ftps-test/secret.txt"), "over tls");
        GetResponse document = next("media_generic_processing", 10000, "mc_doc_feed_id", feed.getFeedId());
        assertNotNull(document, "file sent on");
        assertEquals("over tls", Files.readString(Path.of(header(document, "mc_doc_media_local_path"))));
    }

    @Test
    void moduleStartsStartTheStoredFeeds() throws Exception {
        request("ftp_feed_creator", ftpFeedRequest("ftp-start", "secret"));
        Feed ftp = waitForRoute("ftp-start");
        Map<String, Object> mail = mailFeedRequest("start@localhost", "imap", 3143);
        request("mailbox_feed_creator", mail);
        Feed box = waitForRoute("start@localhost");
        for (Feed feed : new Feed[] { ftp, box }) {
            // Stopping and removing the routes leaves the stored feeds in the database. The module
            // start processors must then build the routes again from what is stored.
            camel.stopRoute("feed-" + feed.getFeedId());
            camel.removeRoute("feed-" + feed.getFeedId());
        }
        for (String starter : new String[] { "ftpModuleStart", "mailBoxModuleStart" }) {
            // Each starter is a Camel Processor bean, called directly with an empty exchange.
            context.getBean(starter, Processor.class).process(new DefaultExchange(camel));
        }
        assertTrue(camel.getRouteStatus("feed-" + ftp.getFeedId()).isStarted());
        assertTrue(camel.getRouteStatus("feed-" + box.getFeedId()).isStarted());
    }

    private Map<String, Object> mailFeedRequest(String address, String protocol, int port) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("mc_doc_feed_id", -1);
        headers.put("mc_doc_server_host", "localhost");
        // The port is sent as text, like the refresh rate.
        headers.put("mc_tech_server_port", String.valueOf(port));
        headers.put("mc_tech_server_auth_user", address);
        headers.put("mc_tech_server_auth_pass", "secret");
        headers.put("mc_tech_mail_user_address", address);
        headers.put("mc_tech_server_protocol", protocol);
        headers.put("mc_tech_refresh_rate", "300");
        // Registers the address as a GreenMail account with the same login and password the
        // request carries. Set here, before the request is sent.
        greenMail.setUser(address, address, "secret");
        return headers;
    }

    @Test
    void mailboxFeedSendsMailsAndAttachmentsOn() throws Exception {
        Map<String, Object> request = mailFeedRequest("bob@localhost", "imap", 3143);
        // Keeps the mail on the server; the count check at the end depends on it.
        request.put("mc_tech_mail_deletemsg", "false");
        request("mailbox_feed_creator", request);
        Feed feed = waitForRoute("bob@localhost");
        // A mail feed's query is host and port rather than a URI.
        assertEquals("localhost:3143", feed.getQuery());
        GreenMailUtil.sendAttachmentEmail("bob@localhost", "carol@localhost", "Quarterly figures", "See attached.",
                "1;2;3".getBytes(StandardCharsets.UTF_8), "text/csv", "figures.csv", "figures",
                ServerSetupTest.SMTP);

        // Two messages are expected for the feed, one for the mail and one for its attachment, in
        // no fixed order.
        GetResponse first = next("media_generic_processing", 10000, "mc_doc_feed_id", feed.getFeedId());
        GetResponse second = next("media_generic_processing", 5000, "mc_doc_feed_id", feed.getFeedId());
        assertNotNull(first);
        assertNotNull(second, "mail and attachment sent on");
        // The mail is whichever message has no father uid; the attachment points back to it.
        GetResponse mail = header(first, "mc_doc_father_uid") == null ? first : second;
        GetResponse attachment = mail == first ? second : first;
        assertEquals("Quarterly figures", header(mail, "mc_doc_title"));
        assertEquals(String.valueOf(feed.getFeedId()), header(mail, "mc_doc_feed_id"));
        String mailDir = header(mail, "mc_doc_directory_local_path");
        Path content = Path.of(new String(mail.getBody(), StandardCharsets.UTF_8));
        // The body of the mail message is the path of its saved text, which must lie under the
        // mail's own directory.
        assertTrue(content.startsWith(mailDir), "mail files are in the mail's directory");
        assertTrue(Files.readString(content).contains("See attached."));
        assertEquals(header(mail, "mc_doc_uid"), header(attachment, "mc_doc_father_uid"));
        // The links go both ways: the attachment's father is the mail, and the mail's children
        // header holds the attachment's uid.
        assertEquals(header(attachment, "mc_doc_uid"), header(mail, "mc_doc_children_uid"));
        // The attachment's title is built as the mail subject, " - ", then the file name.
        assertEquals("Quarterly figures - figures.csv", header(attachment, "mc_doc_title"));
        Path attached = Path.of(new String(attachment.getBody(), StandardCharsets.UTF_8));
        assertEquals("1;2;3", Files.readString(attached));
        assertEquals(1, greenMail.getReceivedMessagesForDomain("bob@localhost").length, "mail kept on the server");

        deleteFeed("mailbox_feed_deleter", feed);
    }

    @Test
    void pop3MailboxSendsPlainMailsOn() throws Exception {
        // POP3 on GreenMail's test port, for a plain single-part mail.
        request("mailbox_feed_creator", mailFeedRequest("pop@localhost", "pop3", 3110));
        Feed feed = waitForRoute("pop@localhost");
        GreenMailUtil.sendTextEmail("pop@localhost", "carol@localhost", "Plain note", "Meeting at ten.",
                ServerSetupTest.SMTP);
        GetResponse mail = next("media_generic_processing", 10000, "mc_doc_feed_id", feed.getFeedId());
        assertNotNull(mail);
        assertEquals("Plain note", header(mail, "mc_doc_title"));
        assertTrue(Files.readString(Path.of(new String(mail.getBody(), StandardCharsets.UTF_8))).contains("Meeting at ten."));
    }

    @Test
    void imapsMailboxTrustsTheCertificateRecordedAtCreation() throws Exception {
        // IMAPS on GreenMail's TLS test port; the mail arrives only if the feed can open the TLS
        // session.
        request("mailbox_feed_creator", mailFeedRequest("tls@localhost", "imaps", 3993));
        Feed feed = waitForRoute("tls@localhost");
        GreenMailUtil.sendTextEmail("tls@localhost", "carol@localhost", "Sealed note", "Over TLS.", ServerSetupTest.SMTP);
        GetResponse mail = next("media_generic_processing", 10000, "mc_doc_feed_id", feed.getFeedId());
        assertNotNull(mail);
        assertEquals("Sealed note", header(mail, "mc_doc_title"));
    }

    @Test
    void otaSatRecordingIsTakenInAndDeleted() throws Exception {
        // Same directory as the otasat.mountpoint setting, where the program looks for recordings.
        Path mount = Files.createDirectories(root.resolve("otasat"));
        // 256 bytes whose first three are the ASCII "ID3" tag marker, so the file starts like an
        // MP3; the rest stays zero.
        byte[] mp3 = new byte[256];
        System.arraycopy("ID3".getBytes(StandardCharsets.US_ASCII), 0, mp3, 0, 3);
        mp3[3] = 3;
        Files.write(mount.resolve("rec-77.mp3"), mp3);
        Map<String, Object> recording = new HashMap<>();
        recording.put("status", "finished");
        recording.put("record_id", "77");
        // channel_id is an int, unlike the string fields.
        recording.put("channel_id", 5);
        recording.put("publication_date", "2024-03-01 10:00:00");
        recording.put("basename", "rec-77.mp3");
        recording.put("broadcaster", "Radio Test");
        recording.put("device", "radio");
        recording.put("content_provider", "Radio Test FM");
        recording.put("title", "Morning news");
        // A "finished" status with this record id and basename points the tracker at the file
        // written above.
        request("otasat_tracker", recording);

        // The unique id is "OTASAT_" followed by the record_id, so record 77 gives OTASAT_77.
        GetResponse document = next("iso_tvradio_processing", 10000, "mc_doc_publication_unique_id", "OTASAT_77");
        assertNotNull(document);
        assertEquals("OTASAT_77", header(document, "mc_doc_publication_unique_id"));
        assertEquals("audio", header(document, "mc_doc_media_type"));
        assertEquals("Morning news", header(document, "mc_doc_title"));
        // The space-separated publication_date comes back with a T between date and time and a Z
        // suffix.
        assertEquals("2024-03-01T10:00:00Z", header(document, "mc_doc_publication_date"));
        assertTrue(Files.exists(Path.of(header(document, "mc_doc_media_local_path"))));
        // The image path is relative and resolved against root, the local base repository.
        assertTrue(Files.exists(root.resolve(header(document, "mc_doc_image_path"))), "the shipped audio icon");

        Map<String, Object> deleted = new HashMap<>();
        deleted.put("status", "deleted");
        deleted.put("record_id", "77");
        request("otasat_tracker", deleted);
        // A "deleted" status with the same record id must lead to a deletion request for the uid
        // of the document made above.
        assertNotNull(next("core_document_deletion", 10000, "mc_doc_uid", header(document, "mc_doc_uid")));
    }

    @Test
    void mailArchivesAreExpandedIntoDocuments() throws Exception {
        // Under the local repository path, since mc_doc_media_exposed_path below is given relative
        // to root.
        Path dir = Files.createDirectories(root.resolve("repository/archive"));
        String letter = String.join("\n", "From: dan@localhost", "To: eve@localhost", "Subject: Hello",
                "Date: Fri, 1 Mar 2024 10:00:00 +0000", "Content-Type: text/plain", "", "Body of the letter", "");
        Files.writeString(dir.resolve("letter.eml"), letter);
        // Two "From " separator lines, so the mbox holds two letters; the second has subject
        // "Again". The .eml file holds one.
        Files.writeString(dir.resolve("letters.mbox"), "From dan@localhost Fri Mar  1 10:00:00 2024\n" + letter
                + "\nFrom dan@localhost Fri Mar  1 11:00:00 2024\n" + letter.replace("Hello", "Again") + "\n");
        for (String archive : new String[] { "letter.eml", "letters.mbox" }) {
            Map<String, Object> headers = new HashMap<>();
            headers.put("mc_doc_media_exposed_path", "repository/archive/" + archive);
            // A fresh ObjectId per archive, so each archive's documents are found by their father
            // uid alone.
            String archiveUid = new org.bson.types.ObjectId().toHexString();
            headers.put("mc_doc_uid", archiveUid);
            request("mail_archive_processing", headers);
            java.util.Set<String> uids = new java.util.HashSet<>();
            // Drains the queue until 1.5 s pass with no more documents for this archive.
            for (GetResponse document; (document = next("media_generic_processing", 1500, "mc_doc_father_uid", archiveUid)) != null;) {
                String local = new String(document.getBody(), StandardCharsets.UTF_8);
                // Expanded mails are written under a directory named "mailsFrom_" plus the
                // archive's file name, next to the archive.
                assertTrue(local.startsWith(dir.resolve("mailsFrom_" + archive).toString()), local);
                assertTrue(new File(local).exists());
                uids.add(header(document, "mc_doc_uid"));
            }
            // Counts distinct uids: 2 for the mbox and 1 for the eml, so each mail is its own
            // document.
            assertEquals(archive.endsWith("mbox") ? 2 : 1, uids.size(), archive + ": each mail a document of its own uid");
        }
    }

    @Test
    void errorsAreNotifiedWithTheirOwnModule() throws Exception {
        Map<String, Object> ftp = ftpFeedRequest("ftp-nohost", "secret");
        // An empty host makes creation fail; the FTP error must name the serverHostname field.
        ftp.put("mc_doc_server_host", "");
        request("ftp_feed_creator", ftp);
        GetResponse first = next("core_notifications", 10000, "notif_component", "FTP");
        assertNotNull(first);
        assertEquals("error", header(first, "notif_severity"));
        assertTrue(new String(first.getBody(), StandardCharsets.UTF_8).contains("serverHostname"));

        Map<String, Object> mail = mailFeedRequest("nohost@localhost", "imap", 3143);
        mail.put("mc_doc_server_host", "");
        request("mailbox_feed_creator", mail);
        // The mail error must carry the mail module, "E-mail", not the FTP module of the error
        // just before it.
        GetResponse second = next("core_notifications", 10000, "notif_component", "E-mail");
        assertNotNull(second, "the second error keeps its own module");
        assertEquals("error", header(second, "notif_severity"));
    }

    @Test
    void editedFtpFeedIsRestartedOnItsNewDirectory() throws Exception {
        request("ftp_feed_creator", ftpFeedRequest("ftp-edit", "secret"));
        Feed feed = waitForRoute("ftp-edit");
        Map<String, Object> edit = ftpFeedRequest("ftp-edit", "secret");
        // Reusing the stored id with the same creator endpoint edits the feed instead of making a
        // new one.
        edit.put("mc_doc_feed_id", feed.getFeedId());
        // Given without a trailing slash, unlike the first request.
        edit.put("mc_tech_ftp_directory", "ftp-moved");
        Files.createDirectories(ftpHome.resolve("ftp-moved"));
        request("ftp_feed_creator", edit);
        Files.writeString(ftpHome.resolve("ftp-moved/moved.txt"), "moved");
        GetResponse document = next("media_generic_processing", 10000, "mc_doc_feed_id", feed.getFeedId());
        assertNotNull(document);
        // The document keeps the old feed id but links into the new directory, so the route was
        // rebuilt on it.
        assertEquals("ftp://alice@localhost/ftp-moved/moved.txt", header(document, "mc_doc_link"));
    }

    @Test
    void mailAttachmentsAreExpandedOrQuarantined() throws Exception {
        request("mailbox_feed_creator", mailFeedRequest("zip@localhost", "imap", 3143));
        Feed feed = waitForRoute("zip@localhost");
        // An in-memory zip with a single entry, inner.txt.
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream entries = new java.util.zip.ZipOutputStream(zip)) {
            entries.putNextEntry(new java.util.zip.ZipEntry("inner.txt"));
            entries.write("inside the archive".getBytes(StandardCharsets.UTF_8));
        }
        javax.mail.internet.MimeMessage message = new javax.mail.internet.MimeMessage(GreenMailUtil.getSession(ServerSetupTest.SMTP));
        message.setFrom("carol@localhost");
        message.setRecipients(javax.mail.Message.RecipientType.TO, "zip@localhost");
        message.setSubject("Bundle");
        javax.mail.internet.MimeMultipart parts = new javax.mail.internet.MimeMultipart();
        javax.mail.internet.MimeBodyPart text = new javax.mail.internet.MimeBodyPart();
        text.setText("Two files.");
        parts.addBodyPart(text);
        // Three attachments: an archive to expand, an executable to quarantine and an mbox to
        // split into letters.
        parts.addBodyPart(attachment("bundle.zip", zip.toByteArray(), "application/zip"));
        parts.addBodyPart(attachment("setup.exe", new byte[] { 'M', 'Z' }, "application/octet-stream"));
        parts.addBodyPart(attachment("letters.mbox", "From dan@localhost Fri Mar  1 10:00:00 2024\nFrom: dan@localhost\nSubject: Boxed\n\nBoxed letter\n"
                .getBytes(StandardCharsets.UTF_8), "application/mbox"));
        message.setContent(parts);
        GreenMailUtil.sendMimeMessage(message);

        Map<String, GetResponse> children = new HashMap<>();
        // Collects at most two children whose title starts with "Bundle [ ", keyed by the
        // attachment name. For "Bundle [ bundle.zip ] - inner.txt", split(" ")[2] is "bundle.zip".
        for (GetResponse child; children.size() < 2 && (child = next("media_generic_processing", 10000,
                m -> String.valueOf(header(m, "mc_doc_title")).startsWith("Bundle [ "))) != null;) {
            children.put(header(child, "mc_doc_title").split(" ")[2], child);
        }
        GetResponse inner = children.get("bundle.zip");
        assertNotNull(inner, "archive entry sent on");
        assertEquals("Bundle [ bundle.zip ] - inner.txt", header(inner, "mc_doc_title"));
        assertEquals("inside the archive", Files.readString(Path.of(header(inner, "mc_doc_media_local_path"))));
        assertNotNull(children.get("letters.mbox"), "letter of the attached mbox sent on");
        // The letter's saved text shows its subject after the label the program writes for it.
        assertTrue(Files.readString(Path.of(header(children.get("letters.mbox"), "mc_doc_media_local_path"))).contains("Sujet : Boxed"));
        // Matched on the full quarantine summary, which names the feed's label and id and the
        // attachment.
        GetResponse quarantined = next("core_notifications", 10000,
                notice -> ("Feed zip@localhost (id " + feed.getFeedId()
                        + ") : La pièce jointe setup.exe a été mise en quarantaine.").equals(header(notice, "notif_summary")));
        assertNotNull(quarantined);
        assertEquals("E-mail", header(quarantined, "notif_component"));
        assertEquals("info", header(quarantined, "notif_severity"));
        // Quarantined files go under quarantine.storage.dir, in a directory named by feed id.
        assertTrue(Files.exists(root.resolve("quarantine/" + feed.getFeedId() + "/setup.exe")));
    }

    @Test
    void bounceReportWithReturnedHeadersIsSentOn() throws Exception {
        request("mailbox_feed_creator", mailFeedRequest("bounce@localhost", "pop3", 3110));
        waitForRoute("bounce@localhost");
        // A delivery-status report whose returned part is text/rfc822-headers. Lines use CR LF, as
        // the message parser expects.
        String bounce = String.join("\r\n", "From: mailer-daemon@localhost",
                "To: bounce@localhost", "Subject: Undelivered Mail Returned to Sender", "MIME-Version: 1.0",
                "Content-Type: multipart/report; report-type=delivery-status; boundary=\"b\"", "", "--b",
                "Content-Type: text/plain", "", "The mail could not be delivered.", "--b",
                "Content-Type: text/rfc822-headers", "", "Subject: Hello", "--b--", "");
        GreenMailUtil.sendMimeMessage(new javax.mail.internet.MimeMessage(GreenMailUtil.getSession(ServerSetupTest.SMTP),
                new java.io.ByteArrayInputStream(bounce.getBytes(StandardCharsets.US_ASCII))));
        // Only the arrival of the report as a document with its own subject is checked.
        assertNotNull(next("media_generic_processing", 10000, "mc_doc_title", "Undelivered Mail Returned to Sender"));
    }

    private static javax.mail.internet.MimeBodyPart attachment(String name, byte[] content, String type)
            throws Exception {
        javax.mail.internet.MimeBodyPart part = new javax.mail.internet.MimeBodyPart();
        // The data source carries both the bytes and the MIME type; setFileName marks the part as
        // a named attachment.
        part.setDataHandler(new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource(content, type)));
        part.setFileName(name);
        return part;
    }

    @Test
    void feedWhoseRouteCannotStartIsNotifiedAsFtp() throws Exception {
        Map<String, Object> request = ftpFeedRequest("ftp-badrate", "secret");
        // A refresh rate that is not a number, so the stored feed's route cannot start.
        request.put("mc_tech_refresh_rate", "soon");
        request("ftp_feed_creator", request);
        GetResponse notification = next("core_notifications", 10000,
                notice -> String.valueOf(header(notice, "notif_summary")).contains("ftp://localhost/ftp-badrate"));
        assertNotNull(notification);
        assertEquals("FTP", header(notification, "notif_component"));
    }

    @Test
    void badLoginCreatesNoFeed() throws Exception {
        // Wrong password for the writing user, so login fails when the feed is created.
        request("ftp_feed_creator", ftpFeedRequest("ftp-badlogin", "wrong"));
        request("ftp_feed_creator", ftpFeedRequest("ftp-after", "secret"));
        // Waiting for the later request's route gives the earlier one time to be handled before
        // the check below.
        waitForRoute("ftp-after");
        assertNull(feedNamed("ftp-badlogin"));
    }
}
