/*
 * Runs the services agent end to end. Setup starts a StandInServer that serves core data from a
 * properties file, writes API key files and an ircdockers status file, and starts or stops
 * scripted services under stubs/servicesagent. It then starts the agent, configures it with PUT
 * configure and waits for the first timer cycle to fill the routine outputs and discover a
 * scraper. The ordered tests read and change that shared state through the agent's HTTP API and
 * the AppServer singleton, so later tests depend on the services and scrapers left by earlier
 * ones. Teardown stops the scripts, removes the irc file and shuts both servers.
 */
package com.fenrerex.mediacentric.servicesagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrerex.mediacentric.servicesagent.rest.RestActions;
import com.fenrerex.mediacentric.servicescommon.core.AgentConfiguration;
import com.fenrerex.mediacentric.servicescommon.core.OptionKey;
import com.fenrerex.mediacentric.servicescommon.routines.AbstractRoutine;
import com.fenrerex.mediacentric.stubs.servicesagent.StandInServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.glassfish.grizzly.http.server.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The agent's jobs through its HTTP server on 8383 and its timer, with the stand-ins of
 * stubs/servicesagent and RabbitMQ on localhost. The tests run in order on one configured agent.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentServerTest {

    /**
     * Resolved against the working directory, so the tests must run from the folder that holds
     * stubs/servicesagent.
     */
    static final Path STUBS = Paths.get("stubs/servicesagent").toAbsolutePath();
    static final String AGENT = "http://localhost:8383/";
    /**
     * HTTP/1.1 is used for every request, whether to the agent or to a scraper.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The agent's singleton; the tests read its state and set some of it directly.
     */
    static final AppServer APP = AppServer.getInstance();

    static HttpServer agent;
    static com.sun.net.httpserver.HttpServer standIns;
    static Path mcData;
    /**
     * Under the system temp folder; the file written here comes back from services/ircdockers as
     * irc_test 0 running.
     */
    static Path ircDir = Paths.get(System.getProperty("java.io.tmpdir"), "ircdockers");

    @BeforeAll
    static void start() throws Exception {
        Path work = Files.createTempDirectory("agent-test");
        mcData = work.resolve("mcapi.properties");
        // Core data served by StandInServer: one active scraping feed and two avatars, one ok and
        // one ko. A later test rewrites this file.
        Files.writeString(mcData, "feed.1=FACEBOOK_BY_SCRAPING,true\navatar.1=ok\navatar.2=ko\n");
        // Port 0 lets the server take a free port, read back from its address.
        standIns = StandInServer.start(0, mcData.toString());
        String standIn = "http://localhost:" + standIns.getAddress().getPort();
        // The agent finds the core API base through this property, set before the agent starts.
        System.setProperty("servicesagent.mcapi.url", standIn + "/osint");
        Path apikeys = Files.createDirectory(work.resolve("apikeys"));
        // One key file per service: twitter carries two key dates, empty holds a blank line,
        // broken points at a URL that gives no key data, and down points at port 1, where nothing
        // listens.
        Files.writeString(apikeys.resolve("twitter.apik"), standIn + "/apikeys/twitter?main=2099-12-31&old=2020-01-31\n");
        Files.writeString(apikeys.resolve("empty.apik"), " \n");
        Files.writeString(apikeys.resolve("broken.apik"), standIn + "/netcheck");
        Files.writeString(apikeys.resolve("down.apik"), "http://localhost:1/apikeys/down");
        Files.createDirectories(ircDir);
        Files.writeString(ircDir.resolve("irc_test"), "running\n");

        // a running service, a stopped one and a scraper started before the agent
        assertEquals(0, run("bin/service", "twitter_sensor", "start"));
        // Its exit code is not checked, since the service may already be stopped.
        run("bin/service", "network", "stop");
        // Scraper on port 9000, running before the agent so that the first cycle can discover it.
        assertEquals(0, run("bin/scrap_engine.sh", "-hlocalhost", "-p9000", "start"));
        agent = AppServer.startServer();

        AgentConfiguration cfg = new AgentConfiguration();
        cfg.setId("agent-test");
        cfg.setHost("localhost");
        // The six rt_ entries are the routines the timer runs; of the other three, only
        // twitter_sensor and network end up with a status, since unknown_id has no script.
        cfg.setServices(List.of("twitter_sensor", "network", "unknown_id", "rt_network", "rt_disks", "rt_licences",
                "rt_apikeys", "rt_ircdockers", "rt_avatarhealth"));
        cfg.setRefresh(300);
        // Allows at most two scrapers, which scrapers/count reports as n/2.
        cfg.setOptions(Map.of(OptionKey.facebook_enable_scraping, "true", OptionKey.facebook_max_scrapers, "2"));
        cfg.setNetworkCheckUrl(standIn + "/netcheck");
        cfg.setRabbitmqHost("localhost");
        cfg.setRabbitmqUsername("guest");
        cfg.setRabbitmqPassword("guest");
        cfg.setApikeysConf(apikeys.toString());
        cfg.setIrcdockersBin(STUBS.resolve("bin/ircdockers_status").toString());
        cfg.setLicencesBin(STUBS.resolve("bin/licences_check").toString());
        cfg.setManagerHost("localhost");
        String json = MAPPER.writeValueAsString(cfg);
        // The first configure answers true and a repeat of the same configuration answers false.
        assertEquals("true", put("configure", json));
        assertEquals("false", put("configure", json));
        // first timer cycle: routines then scraper discovery
        for (int i = 0; i < 300 && (APP.ROUTINES_OUTPUTS.size() < 6 || APP.getScrapers().isEmpty()); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops both scraper ports whether or not the tests left them running; exit codes are
        // ignored.
        run("bin/scrap_engine.sh", "-p9000", "stop");
        run("bin/scrap_engine.sh", "-p9001", "stop");
        run("bin/service", "twitter_sensor", "stop");
        run("bin/service", "network", "stop");
        Files.deleteIfExists(ircDir.resolve("irc_test"));
        agent.shutdownNow();
        standIns.stop(0);
    }

    @Test
    @Order(1)
    void timerPollsServicesAndRunsRoutines() throws Exception {
        // 0 for the running service and 1 for the stopped one, with unknown_id absent.
        assertEquals(Map.of("twitter_sensor", 0, "network", 1), APP.STATUSES);
        assertEquals(6, APP.ROUTINES.size());
        assertEquals(0, APP.ROUTINES_OUTPUTS.get("rt_network"));
        assertEquals(0, APP.ROUTINES_OUTPUTS.get("rt_avatarhealth"));
        JsonNode sync = MAPPER.readTree(get("sync"));
        assertEquals("0", sync.get("s_twitter_sensor").asText());
        assertEquals("[\"licence 2 refused\"]", sync.get("r_rt_licences").asText());
        assertTrue(sync.get("r_rt_disks").asText().startsWith("[\""));
        // The scraper started in setup is listed under its host and port.
        assertTrue(sync.get("scraper_localhost_9000").asText().contains("\"process_state\":1"));
        // The nrpe view writes each entry as name(value), with s_ for services and r_ for
        // routines.
        String nrpe = get("sync/nrpe");
        assertTrue(nrpe.contains("s_network(1)") && nrpe.contains("r_rt_licences([licence 2 refused])"), nrpe);
    }

    @Test
    @Order(2)
    void scrapersAreDiscoveredCreatedCountedAndStopped() throws Exception {
        // discovered on the first cycle, idle: reused for the first avatar
        assertNotNull(APP.getScrapers().get(9000).getUptime());
        assertEquals("http://localhost:9000/scraper", post("scrapers/create", "{\"avatar_id\":5}"));
        // One scraper in use out of the maximum of two.
        assertEquals("1/2", get("scrapers/count"));
        // a failed start gives no URL and no registry entry
        try (ServerSocket busy = new ServerSocket(9001)) {
            assertEquals("", post("scrapers/create", "{}"));
        }
        assertEquals(1, APP.getScrapers().size());
        // With the socket closed, the retry starts a scraper on 9001.
        assertEquals("http://localhost:9001/scraper", post("scrapers/create", "{\"avatar_id\":6}"));
        assertTrue(get("http://localhost:9001/scraper/statistics").contains("\"port\":9001"));
        // A third avatar is refused because the limit of two is reached.
        assertEquals("", post("scrapers/create", "{\"avatar_id\":7}"));
        assertEquals("2/2", get("scrapers/count"));
        JsonNode status = MAPPER.readTree(get("scrapers/status"));
        assertEquals(2, status.size());
        assertEquals(6, status.get(1).get("avatar_id").asInt());
        // After the stop only one scraper is registered, and the script's own stop then fails
        // because 9001 no longer runs.
        assertEquals("Done", post("scrapers/9001/stop", ""));
        assertEquals(1, APP.getScrapers().size());
        assertNotEquals(0, run("bin/scrap_engine.sh", "-p9001", "stop"));
    }

    @Test
    @Order(3)
    void serviceActionsRunTheInitScripts() throws Exception {
        // Start answers 0, and the script then confirms that network is running.
        assertEquals("0", get("services/network/start"));
        assertEquals(0, run("bin/service", "network", "status"));
        assertEquals("1", get("services/network/status"));  // cached by the timer
        // An unknown action answers 1, as does a service with no script.
        assertEquals("1", get("services/network/bogus"));
        assertEquals("1", get("services/unknown_id/start"));
        // all applies the action to the configured services, and the script then reports
        // twitter_sensor as stopped (3).
        assertEquals("0", get("services/all/stop"));
        assertEquals(3, run("bin/service", "twitter_sensor", "status"));
        assertEquals("2", get("services/all/status"));  // cached: one of the two failed
    }

    @Test
    @Order(4)
    void reportsOnDemand() throws Exception {
        List<String> apikeys = Arrays.asList(MAPPER.readValue(get("services/apikeys"), String[].class));
        // Each line is name, key label, status code and date, with - when no date is known; the
        // five key files give codes 0, 2 and 9.
        assertTrue(apikeys.containsAll(List.of("twitter main 0 2099-12-31", "twitter old 2 2020-01-31",
                "empty url-error 9 -", "broken invalid-request-answer 9 -", "down connection-error 9 -")), apikeys.toString());
        assertEquals("[\"licence 2 refused\"]", get("services/licences"));
        assertEquals("[\"irc_test 0 running\"]", get("services/ircdockers"));
        // Each df line must have seven space-separated fields, the fifth a whole number; parseInt
        // throws and fails the test otherwise.
        String[] disks = MAPPER.readValue(get("services/df"), String[].class);
        assertTrue(disks.length > 0);
        for (String disk : disks) {
            String[] fields = disk.split(" ");
            assertEquals(7, fields.length, disk);
            Integer.parseInt(fields[4]);
        }
    }

    @Test
    @Order(5)
    void avatarHealthFollowsTheCoreStatistics() throws Exception {
        AbstractRoutine routine = APP.ROUTINES.get("rt_avatarhealth");
        Files.writeString(mcData, "feed.1=FACEBOOK_BY_SCRAPING,true\navatar.1=ok\navatar.2=ko\navatar.3=ko\n");
        // Two ko avatars out of three give 2, one ko avatar 1, statistics down under an active
        // feed 1, and no active feed 0.
        assertEquals(2, routine.execute());
        Files.writeString(mcData, "feed.1=FACEBOOK_BY_SCRAPING,true\navatar.1=ko\n");
        assertEquals(1, routine.execute());
        // statistics out of service (HTTP 503) while a feed is active: critical too
        Files.writeString(mcData, "statistics=down\nfeed.1=FACEBOOK_BY_SCRAPING,true\navatar.1=ok\n");
        assertEquals(1, routine.execute());
        Files.writeString(mcData, "feed.1=FACEBOOK_BY_SCRAPING,false\navatar.1=ko\n");
        assertEquals(0, routine.execute());
    }

    @Test
    @Order(6)
    void networkLossAndRecoveryAreNotified() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("localhost");
        Connection connection = factory.newConnection();
        Channel channel = connection.createChannel();
        // the queue belongs to the consumers of the notifications: made here only when none made it
        boolean made = false;
        try {
            // queueDeclarePassive throws IOException when the queue does not exist, and that error
            // closes the channel, hence the fresh one.
            channel.queueDeclarePassive(APP.NOTIFICATION_QUEUE_NAME);
        } catch (IOException ex) {
            channel = connection.createChannel();
            // Declared durable, not exclusive and not auto-deleted; made records that it must be
            // deleted afterwards.
            made = channel.queueDeclare(APP.NOTIFICATION_QUEUE_NAME, true, false, false, null) != null;
        }
        try {
            // Purged so that the first message read is the one this test triggers.
            channel.queuePurge(APP.NOTIFICATION_QUEUE_NAME);
            AbstractRoutine routine = APP.ROUTINES.get("rt_network");
            String checkUrl = APP.mNetworkCheckUrl;
            // Nothing listens on port 1, so the check fails; the real URL is put back before the
            // recovery run.
            APP.mNetworkCheckUrl = "http://localhost:1/";
            assertNotEquals(0, routine.execute());
            // basicGet with auto-acknowledge takes the message off the queue; a null message fails
            // inside severity.
            assertEquals("critical", severity(channel.basicGet(APP.NOTIFICATION_QUEUE_NAME, true)));
            APP.mNetworkCheckUrl = checkUrl;
            assertEquals(0, routine.execute());
            GetResponse restored = channel.basicGet(APP.NOTIFICATION_QUEUE_NAME, true);
            assertEquals("info", severity(restored));
            // The recovery notification carries its text as the UTF-8 body.
            assertEquals("Network connectivity has been restored", new String(restored.getBody(), StandardCharsets.UTF_8));
        } finally {
            if (made) {
                channel.queueDelete(APP.NOTIFICATION_QUEUE_NAME);
            }
            connection.close();
        }
    }

    @Test
    @Order(7)
    void criticalRefusedByTheManagerIsNotAcknowledged() {
        AgentConfiguration cfg = new AgentConfiguration();
        cfg.setManagerHost("localhost");
        cfg.setManagerPort(standIns.getAddress().getPort());  // answers 404 on services/critical
        // sendCritical answers false when the manager does not accept the message.
        assertFalse(new RestActions(cfg).sendCritical("DiskStats : Partition /dev/sdb1 reached 98% on 'data'"));
    }

    /**
     * Reads notif_severity from the AMQP headers; a missing message fails at assertNotNull.
     */
    static String severity(GetResponse message) {
        assertNotNull(message);
        return message.getProps().getHeaders().get("notif_severity").toString();
    }

    /**
     * Exit code of a script run from STUBS.
     */
    static int run(String script, String... args) throws Exception {
        return StandInServer.runScript(STUBS, script, args);
    }

    static String get(String path) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).GET());
    }

    static String post(String path, String json) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    static String put(String path, String json) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(json)));
    }

    static URI uri(String path) {
        // Full URLs pass through unchanged, so a scraper can be called directly; other paths are
        // relative to the agent.
        return URI.create(path.startsWith("http") ? path : AGENT + path);
    }

    static String send(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Any status of 300 or above fails the test with the status and URI; otherwise the body is
        // returned.
        assertTrue(response.statusCode() < 300, response.statusCode() + " " + response.uri());
        return response.body();
    }
}
