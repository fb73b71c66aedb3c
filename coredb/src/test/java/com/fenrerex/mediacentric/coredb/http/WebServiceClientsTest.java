/*
 * Tests the clients of several web services against a local HTTP server whose single handler
 * serves every path. The handler records each request's method, path with query, body and
 * X-Api-Key header in a queue. It answers from an in-memory map of affiliations or with fixed
 * bodies chosen by path. start must run first: it binds the server and points the Hornet and
 * SourceBox URLs at it through a temporary properties file. Both tests share the queue and the
 * map; each clears the queue and reads requests back in order with nextRequest, so its assertions
 * follow the order in which the clients send.
 */
package com.fenrerex.mediacentric.coredb.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.PropertiesManager;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.proxy.Proxy;
import com.fenrerex.mediacentric.coredb.TestSettings;
import com.fenrerex.mediacentric.coredb.hornet.HornetController;
import com.fenrerex.mediacentric.coredb.neo4j.AffiliationsRequester;
import com.fenrerex.mediacentric.coredb.neo4j.Neo4jAffiliation;
import com.fenrerex.mediacentric.coredb.processor.AffiliationsProcessor;
import com.fenrerex.mediacentric.coredb.proxy.CentralProxyRequester;
import com.fenrerex.mediacentric.coredb.sourcebox.SourceBoxController;
import com.fenrerex.mediacentric.coredb.sourcebox.SourceBoxRequest;
import com.fenrerex.mediacentric.coredb.sourcebox.SourceBoxRequestEnum;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The clients of the platform's web services against a local HTTP server playing them: the graph
 * server's affiliation endpoints (also through the queued requests), the Hornet crawler, the central
 * proxy pool and SourceBox.
 */
class WebServiceClientsTest {

    /**
     * Started once for the whole class in start and stopped in stop.
     */
    private static HttpServer server;

    private static String base;

    /** "METHOD path" of each request with its body. */
    private static final LinkedBlockingQueue<String[]> REQUESTS = new LinkedBlockingQueue<>();

    /** The graph's stored affiliations, by key. */
    private static final Map<String, String> GRAPH = new ConcurrentHashMap<>();

    /**
     * Runs before any test, so the properties read by HornetController and SourceBoxController
     * already point at this server.
     */
    @BeforeAll
    static void start() throws Exception {
        TestSettings.load();
        // Port 0 lets the OS pick a free port, read back on the next lines; a backlog of 0 asks
        // for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context on "/" catches every path, so serve alone plays all the services.
        server.createContext("/", WebServiceClientsTest::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Path services = Files.createTempFile("services", ".properties");
        // Only the Hornet and SourceBox URLs come from properties; the graph requester and the
        // proxy pool receive base in their constructors.
        Files.writeString(services, "hornet.url=" + base + "/hornet\nsourcebox.url=" + base + "/sourcebox\n");
        ApplicationProperties.getInstance().setPropertiesManager(
                new PropertiesManager(List.of(services.toString(), System.getProperty("osint.properties.path"))));
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Records the request first, then picks the answer by path; unknown paths get status 200 with
     * no body.
     */
    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Each record holds three entries: [0] the method, a space, the raw path and "?query" when
        // a query exists; [1] the body; [2] the X-Api-Key header or null.
        REQUESTS.add(new String[] { exchange.getRequestMethod() + " " + path
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()),
                body, exchange.getRequestHeaders().getFirst("X-Api-Key") });
        int status = 200;
        String answer = "";
        // A create stores the whole JSON body under its affiliation_id and echoes that id as the
        // answer.
        if (path.startsWith("/sna/affiliations/create/")) {
            JSONObject affiliation = new JSONObject(body);
            answer = affiliation.getString("affiliation_id");
            GRAPH.put(answer, body);
        } else if (path.startsWith("/sna/affiliations/get/")) {
            String[] parts = path.substring("/sna/affiliations/get/".length()).split("/");
            // For /sna/affiliations/get/Twitter/ALICE the key becomes "Twitter_" plus the decoded,
            // lower-cased account, "Twitter_alice", so the lookup matches what a create stored; a
            // miss leaves answer null and sets 404.
            answer = GRAPH.get(parts[0] + "_" + java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8).toLowerCase());
            status = answer == null ? 404 : 200;
        } else if (path.startsWith("/sna/affiliations/addneighbors/")) {
            // Splitting "/sna/affiliations/addneighbors/Twitter_alice/follows/2" on "/" yields a
            // leading empty entry, so index 4 is the key. A key never created, such as "k", gets
            // 404.
            status = GRAPH.containsKey(path.split("/")[4]) ? 200 : 404;
        } else if (path.equals("/hornet/projects")) {
            // An empty project name gets 400 but still the body {"id": 31}, so the client must
            // look at the status to return -1.
            status = new JSONObject(body).getString("name").isEmpty() ? 400 : 200;
            answer = "{\"id\": 31}";
        } else if (path.startsWith("/proxies/random")) {
            // Only the exact query country=FRA gets 404; every other proxy request gets the fixed
            // proxy.
            status = "country=FRA".equals(exchange.getRequestURI().getRawQuery()) ? 404 : 200;
            answer = "{\"host\": \"10.1.1.1\", \"port\": 3128, \"user\": \"u\"}";
        } else if (path.equals("/sourcebox/sources")) {
            // The source key is "k-" plus the posted name, e.g. name news gives k-news.
            answer = "{\"sourcekey\": \"k-" + new JSONObject(body).getString("name") + "\"}";
        }
        // A graph miss leaves answer null, sent as an empty body.
        byte[] bytes = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
        // With the JDK server a length of -1 means no body, while 0 would mean a chunked body.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Waits up to 10 seconds because requests sent through the Camel route arrive asynchronously;
     * a timeout fails the test instead of returning null.
     */
    private static String[] nextRequest() throws InterruptedException {
        String[] request = REQUESTS.poll(10, TimeUnit.SECONDS);
        assertTrue(request != null, "no request reached the server");
        return request;
    }

    /**
     * Routes the affiliation processor's endpoint to an AffiliationsProcessor backed by a
     * requester aimed at /sna/. It queues a create and an add-neighbors message and expects both
     * to reach the server in that order. It then calls the requester directly once the context is
     * stopped.
     */
    @Test
    void affiliationRequestsQueuedByTheCollectorsReachTheGraph() throws Exception {
        AffiliationsRequester requester = new AffiliationsRequester(base + "/sna/");
        DefaultCamelContext context = new DefaultCamelContext();
        context.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                from(CamelUtils.prepareEndpoint(false, AffiliationsProcessor.ENDPOINT))
                        .process(new AffiliationsProcessor(requester));
            }
        });
        context.start();
        try {
            REQUESTS.clear();
            Neo4jAffiliation alice = new Neo4jAffiliation();
            alice.setBroadcaster("twitter");
            alice.setUserAccount("Alice");
            alice.setUserName("Alice A.");
            alice.put("followers_count", 12);
            // The key derived from broadcaster twitter and account Alice is Twitter_alice, as the
            // next assertions show; 7 ends up in the create path.
            AffiliationsProcessor.sendMeCreateOrUpdateRequest(alice, 7, context.createProducerTemplate());
            AffiliationsProcessor.sendMeAddNeighborsRequest(alice.getAffiliationKey(), "follows", (short) 2,
                    List.of("Twitter_bob"), context.createProducerTemplate());

            String[] create = nextRequest();
            assertEquals("POST /sna/affiliations/create/7", create[0]);
            assertEquals("Twitter_alice", new JSONObject(create[1]).getString("affiliation_id"));
            String[] link = nextRequest();
            assertEquals("PUT /sna/affiliations/addneighbors/Twitter_alice/follows/2", link[0]);
            assertEquals(List.of("Twitter_bob"), new JSONObject(link[1]).getJSONArray("neighbors").toList());
        } finally {
            context.stop();
        }

        // Asking for ALICE finds the stored record because the server lower-cases the account. The
        // body stored by the create comes back, so the user name and followers_count make the
        // round trip.
        Neo4jAffiliation found = requester.getAffiliationRequest("Twitter", "ALICE");
        assertEquals("Alice A.", found.getUserName());
        assertEquals(12, found.get("followers_count"));
        // A 404 yields an empty affiliation rather than an exception, and so does an unreachable
        // port on the next line.
        assertTrue(requester.getAffiliationRequest("Twitter", "nobody").isEmpty());
        assertTrue(new AffiliationsRequester("http://127.0.0.1:1").getAffiliationRequest("Twitter", "x").isEmpty());
        // Adding neighbours to the unknown key "k" gets 404, which the requester turns into a
        // MediaCentricException.
        assertThrows(MediaCentricException.class, () -> requester.addNeighbors("k", "follows", (short) 1, List.of()));
    }

    /**
     * Checks that each client reads its service's answer: the project id or -1 from Hornet, the
     * proxy or null from the pool, and the source key from SourceBox with the API key sent as a
     * header.
     */
    @Test
    void crawlerProxyPoolAndSourceBoxAnswersAreRead() throws Exception {
        REQUESTS.clear();
        HornetController hornet = HornetController.getInstance();
        assertEquals(31, hornet.createProject("site", "12", 2, true, true));
        JSONObject project = new JSONObject(nextRequest()[1]);
        assertEquals(2, project.getInt("depth"));
        assertEquals("12", project.getString("whitelist"));
        assertEquals(-1, hornet.createProject("", null, 1, false, true));
        // Takes the rejected project request off the queue so that the next nextRequest returns
        // the proxy call.
        nextRequest();

        // The pool receives the bare root, and its requests go to /proxies/random.
        CentralProxyRequester pool = new CentralProxyRequester(base);
        Proxy proxy = pool.getRandomProxy();
        assertEquals("10.1.1.1", proxy.getHost());
        assertEquals(3128, proxy.getPort());
        assertEquals("GET /proxies/random", nextRequest()[0]);
        // The FRA request gets 404 and yields null; its record stays in the queue until the clear
        // below.
        assertNull(pool.getRandomProxyByCountry("FRA"));

        SourceBoxRequest request = new SourceBoxRequest();
        request.addParameter(SourceBoxRequestEnum.NAME, "news");
        request.addParameter(SourceBoxRequestEnum.URLS, new JSONArray().put("http://a.test/rss"));
        REQUESTS.clear();
        assertEquals("k-news", new JSONObject(new SourceBoxController("key1").createSource(request).getEntity())
                .getString("sourcekey"));
        String[] sent = nextRequest();
        // The key given to SourceBoxController travels in the X-Api-Key header.
        assertEquals("key1", sent[2]);
        assertEquals("http://a.test/rss", new JSONObject(sent[1]).getJSONArray("urls").getString(0));
    }
}
