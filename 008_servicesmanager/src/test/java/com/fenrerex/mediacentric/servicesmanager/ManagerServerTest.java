package com.fenrerex.mediacentric.servicesmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrerex.mediacentric.servicesagent.rest.RestActions;
import com.fenrerex.mediacentric.servicescommon.core.AgentConfiguration;
import com.fenrerex.mediacentric.servicescommon.core.OptionKey;
import com.fenrerex.mediacentric.stubs.servicesagent.StandInServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.BindException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.glassfish.grizzly.http.server.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The manager's jobs through its HTTP server on 8282, with its own configuration
 * (spring/config.manager.xml) and the real agent on 8383 in the same JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManagerServerTest {

    /**
     * Resolved against the JVM's working directory.
     */
    static final Path STUBS = Paths.get("stubs/servicesagent").toAbsolutePath();
    /**
     * The file whose last line test 3 reads after a critical error.
     */
    static final Path INTERRUPTIONS = Paths.get(System.getProperty("java.io.tmpdir"), "interruptions.log");
    static final String MANAGER = "http://localhost:8282/";
    /**
     * Pinned to HTTP/1.1 so the client never tries an HTTP/2 upgrade.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The agent singleton whose live state the tests read directly.
     */
    static final com.fenrerex.mediacentric.servicesagent.AppServer AGENT =
            com.fenrerex.mediacentric.servicesagent.AppServer.getInstance();

    static HttpServer agent;
    static com.sun.net.httpserver.HttpServer standIns;

    @BeforeAll
    static void start() throws Exception {
        try {
            // If 9080 is already bound, standIns stays null and stop() skips it.
            standIns = StandInServer.start(9080, "conf/servicesagent/mcapi.properties");
        } catch (BindException ex) {
            // already served on this machine
        }
        // The agent is started first so it already listens when the manager starts.
        agent = com.fenrerex.mediacentric.servicesagent.AppServer.startServer();
        AppServer.main(new String[0]);
        // Waits up to 300 × 100 ms = 30 s for six routine outputs, the routine count asserted in
        // test 1, leaving the loop as soon as they are there.
        for (int i = 0; i < 300 && AGENT.ROUTINES_OUTPUTS.size() < 6; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);  // scraper discovery ends the first agent cycle
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the stub processes even when a test failed before stopping them.
        run("bin/scrap_engine.sh", "-p9000", "stop");
        run("bin/scrap_engine.sh", "-p9001", "stop");
        run("bin/service", "twitter_sensor", "stop");
        if (standIns != null) {
            standIns.stop(0);
        }
    }

    @Test
    @Order(1)
    void configurationIsPushedToTheAgent() {
        assertEquals("agent-local", AGENT.getConfiguration().getId());
        assertEquals(Set.of("twitter_sensor", "network"), AGENT.SERVICES.keySet());
        assertEquals(6, AGENT.ROUTINES.size());
        assertTrue(AGENT.isScrapingEnabled());
    }

    @Test
    @Order(2)
    void serviceActionRunsOnTheAgent() throws Exception {
        // A service action answers "0" on success and "1" for an unknown action or a service on no
        // agent.
        assertEquals("0", get("services/twitter_sensor/start"));
        assertEquals(0, run("bin/service", "twitter_sensor", "status"));
        assertEquals("0", get("services/twitter_sensor/stop"));
        // The stub status exits 3 once the service is stopped.
        assertEquals(3, run("bin/service", "twitter_sensor", "status"));
        assertEquals("1", get("services/twitter_sensor/bogus"));
        assertEquals("1", get("services/not_on_any_agent/start"));
    }

    @Test
    @Order(3)
    void agentCriticalErrorRunsTheInterruption() throws Exception {
        AgentConfiguration cfg = AGENT.getConfiguration();
        String error = "DiskStats : Partition /dev/sdb1 reached 98% on 'data'";
        assertTrue(new RestActions(cfg).sendCritical(error));
        List<String> log = Files.readAllLines(INTERRUPTIONS);
        // The error must end the last line of the interruptions log; the assertion message shows
        // that line on failure.
        assertTrue(log.get(log.size() - 1).endsWith(" " + error), log.get(log.size() - 1));
        // A critical error with other text posted directly still answers 200.
        assertEquals("200", post("services/critical", "{\"host\":\"agent-local\",\"error\":\"other\"}"));
    }

    @Test
    @Order(4)
    void scrapersAreCreatedListedAndStoppedOnTheAgent() throws Exception {
        // the option in capitals enables scraping on the agent (taken in any case), so on the manager too
        AppServer.getInstance().getConfiguration().getAgents().get(0).getOptions()
                .put(OptionKey.facebook_enable_scraping, "TRUE");
        // A null body sends no body and no content type.
        assertEquals("http://localhost:9000/scraper", post("scrapers/create", null));
        // 9000 runs without avatar: it is not counted and takes the next avatar
        assertEquals("http://localhost:9000/scraper", post("scrapers/create", "{\"avatar_id\":3}"));
        assertEquals("http://localhost:9001/scraper", post("scrapers/create", "{\"avatar_id\":4}"));
        // With 9000 and 9001 both holding an avatar, creation answers an empty string.
        assertEquals("", post("scrapers/create", "{\"avatar_id\":5}"));
        // Each host's status is itself a JSON string, so it is parsed twice.
        JsonNode status = MAPPER.readTree(MAPPER.readTree(get("scrapers/status")).get("localhost").asText());
        assertEquals(3, status.get(0).get("avatar_id").asInt());
        assertEquals(4, status.get(1).get("avatar_id").asInt());
        // An unknown host answers empty; the matching host and port answers "Done" and removes
        // 9001 from the agent.
        assertEquals("", post("scrapers/elsewhere/9001/stop", ""));
        assertEquals("Done", post("scrapers/localhost/9001/stop", ""));
        assertEquals(Set.of(9000), AGENT.getScrapers().keySet());
    }

    @Test
    @Order(5)
    void syncGathersTheAgents() throws Exception {
        // The sync answer is also nested JSON, keyed by agent ID.
        JsonNode sync = MAPPER.readTree(MAPPER.readTree(get("sync")).get("agent-local").asText());
        assertEquals("[\"licence 2 refused\"]", sync.get("r_rt_licences").asText());
        assertEquals("1", sync.get("s_twitter_sensor").asText());
        String nrpe = get("sync/nrpe");
        assertTrue(nrpe.startsWith("localhost{s_") && nrpe.contains("|r_rt_licences([licence 2 refused])")
                && nrpe.endsWith(")}"), nrpe);
    }

    @Test
    @Order(6)
    void aDownAgentIsSkipped() throws Exception {
        // The agent cannot restart, so this test runs last; afterwards creation and sync answer
        // empty, nrpe gives NULL and a service action answers "1".
        agent.shutdownNow();
        assertEquals("", post("scrapers/create", "{\"avatar_id\":6}"));
        assertEquals("{\"agent-local\":\"\"}", get("sync"));
        assertEquals("localhost{NULL}\n", get("sync/nrpe"));
        assertEquals("1", get("services/twitter_sensor/start"));
    }

    static int run(String script, String... args) throws Exception {
        return StandInServer.runScript(STUBS, script, args);
    }

    static String get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(MANAGER + path)).GET());
    }

    static String post(String path, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(MANAGER + path));
        if (json == null) {
            return send(request.POST(HttpRequest.BodyPublishers.noBody()));
        }
        return send(request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    static String send(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails the test with the URI as message, so callers only handle
        // bodies.
        assertEquals(200, response.statusCode(), response.uri().toString());
        return response.body();
    }
}
