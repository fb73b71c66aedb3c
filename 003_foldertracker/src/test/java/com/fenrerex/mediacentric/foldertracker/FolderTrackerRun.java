package com.fenrerex.mediacentric.foldertracker;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.persistence.EntityManager;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.builder.NotifyBuilder;

import com.fenrerex.mediacentric.commons.AbstractLauncher;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The folder tracker booted as its Launcher boots it (commons, coredb and folderTracker contexts) on
 * test settings: the MariaDB test database, RabbitMQ on localhost, an in-JVM MongoDB and temporary
 * folders. Messages the program sends are read from queues of the test bound to the same exchanges.
 */
final class FolderTrackerRun {

    static final Path ROOT;
    static final Path IMPORT;
    static final Path REPOSITORY;
    static final CamelContext CAMEL;
    static final DataManager DATA;
    private static final Launcher LAUNCHER = new Launcher();
    private static final Channel CHANNEL;
    private static final Map<String, List<Map<String, Object>>> KEPT = new HashMap<>();

    static {
        try {
            MongoServer mongo = new MongoServer(new MemoryBackend());
            InetSocketAddress mongoAddress = mongo.bind();
            ROOT = Files.createTempDirectory("foldertracker");
            IMPORT = Files.createDirectories(ROOT.resolve("import"));
            REPOSITORY = ROOT.resolve("repository");
            Path settings = ROOT.resolve("test.properties");
            // the test database of .ci/run; repository folders under ROOT
            Files.writeString(settings, """
                    coredb.jdbc.url=jdbc:mariadb://localhost:3306/mediacentric_test
                    coredb.jdbc.user=mediacentric
                    coredb.jdbc.password=mediacentric
                    mongodb.uri=mongodb://localhost:%d
                    mongodb.database=foldertrackertest
                    local.base.repository=%s/
                    local.path.repository=%s
                    import.repository=%s/
                    img.repository=%2$s/img/
                    modules.conf=%2$s/conf
                    disk.usage.uri=seda:diskUsage
                    folder.readLockCheckInterval=100
                    """.formatted(mongoAddress.getPort(), ROOT, REPOSITORY, IMPORT));
            System.setProperty("osint.properties.path", settings.toString());
            AbstractLauncher launcher = LAUNCHER;
            launcher.setApplicationContext(new String[] {"classpath*:spring/commons-context.xml",
                    "classpath*:spring/coredb-context.xml", "spring/folderTracker-context.xml"},
                    launcher.getPropertiesApplicationContext("osint.properties.path"));
            launcher.boot();
            CAMEL = launcher.getApplicationContext().getBean(CamelContext.class);
            DATA = launcher.getApplicationContext().getBean(DataManager.class);
            // the start-up of the stored feeds (timer) is over before the tests make theirs
            new NotifyBuilder(CAMEL).fromRoute("folderModuleStart").whenDone(1).create().matches(10, TimeUnit.SECONDS);
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost("localhost");
            Connection connection = factory.newConnection();
            CHANNEL = connection.createChannel();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private FolderTrackerRun() {
    }

    static Object bean(String name) {
        return LAUNCHER.getApplicationContext().getBean(name);
    }

    /** A queue of the test receiving what is sent to the logical endpoint name from now on. */
    static String listen(String name) throws Exception {
        CHANNEL.exchangeDeclare(name, "direct", true, false, null);
        String queue = CHANNEL.queueDeclare().getQueue();
        CHANNEL.queueBind(queue, name, name + "_key");
        return queue;
    }

    /**
     * The first message of the queue (received now or kept from an earlier call) whose headers match, as its
     * headers plus "body" (text) and "bytes".
     */
    static Map<String, Object> await(String queue, Predicate<Map<String, Object>> match) throws Exception {
        List<Map<String, Object>> kept = KEPT.computeIfAbsent(queue, q -> new ArrayList<>());
        long end = System.currentTimeMillis() + 20000;
        for (int index = 0; System.currentTimeMillis() < end; index++) {
            while (index >= kept.size()) {
                GetResponse response = CHANNEL.basicGet(queue, true);
                if (response == null) {
                    if (System.currentTimeMillis() > end) {
                        throw new AssertionError("no matching message on " + queue + " in " + kept);
                    }
                    Thread.sleep(50);
                    continue;
                }
                Map<String, Object> message = new HashMap<>();
                if (response.getProps().getHeaders() != null) {
                    response.getProps().getHeaders().forEach((k, v) -> message.put(k, v instanceof Number || v instanceof Boolean ? v : String.valueOf(v)));
                }
                message.put("body", new String(response.getBody(), StandardCharsets.UTF_8));
                message.put("bytes", response.getBody());
                kept.add(message);
            }
            if (match.test(kept.get(index))) {
                return kept.remove(index);
            }
        }
        throw new AssertionError("no matching message on " + queue + " in " + kept);
    }

    static Predicate<Map<String, Object>> feed(int feedId) {
        return m -> String.valueOf(feedId).equals(String.valueOf(m.get("mc_doc_feed_id")));
    }

    /** Sends a request as the user interface does (mc_* headers on the named queue) and returns the answer headers. */
    static Map<String, Object> request(String name, Map<String, Object> headers) {
        Exchange answer = CAMEL.createProducerTemplate().send(CamelUtils.prepareEndpoint(false, name), ExchangePattern.InOut,
                e -> e.getIn().setHeaders(new HashMap<>(headers)));
        return answer.getOut().getHeaders();
    }

    /** Sends a message as the user interface does, without waiting for an answer. */
    static void send(String name, Map<String, Object> headers) {
        CAMEL.createProducerTemplate().sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, name), ExchangePattern.InOnly, "", headers);
    }

    /** Waits until the condition holds. */
    static void eventually(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met");
            }
            Thread.sleep(50);
        }
    }

    /** Creates a folder feed through the feed creation queue and returns its id. */
    static int createFeed(String folder, String... more) {
        Map<String, Object> headers = new HashMap<>(Map.of("mc_tech_folder_name", folder, "mc_tech_label", folder,
                "mc_tech_refresh_rate", "100"));
        for (int i = 0; i < more.length; i += 2) {
            headers.put(more[i], more[i + 1]);
        }
        Object id = request("folder_feed_creator", headers).get("mc_doc_feed_id");
        return Integer.parseInt(String.valueOf(id));
    }

    /** Removes the feeds of the tests' folders and stops the program. */
    static void stop() {
        List<Integer> feeds = DATA.list("SELECT q.feed.feedId FROM FeedQuery q WHERE q.query LIKE ?1", Integer.class, IMPORT + "/%");
        EntityManager em = DATA.getPersistenceManager().getNewEntityManager();
        em.getTransaction().begin();
        for (String entity : List.of("FeedSettings s WHERE s.feed", "FeedQuery s WHERE s.feed", "Feed s WHERE s")) {
            em.createQuery("DELETE FROM " + entity + ".feedId IN ?1").setParameter(1, feeds).executeUpdate();
        }
        em.getTransaction().commit();
        em.close();
        LAUNCHER.getApplicationContext().close();
    }
}
