/*
 * Starts one in-process Neo4j server for the whole test JVM inside the static initializer, with
 * the snaplugins extension package mounted under /sna, and gives tests helpers to talk to it over
 * HTTP. Before the server is built, the static block creates a temporary data directory and sets
 * the sna.queries.dir and sna.export.dir system properties under it. call sends the request and
 * wraps the status and trimmed body in a Reply. ok and get add a 200 check on top of call. graph,
 * twoCliques and clique build storegraph bodies, which store then sends in its three ordered
 * steps.
 */
package com.fenrerex.mediacentric.endpoints;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.harness.ServerControls;
import org.neo4j.harness.TestServerBuilders;

/** (Outside the snaplugins package, which the server scans for resources.) One Neo4j 3.5 server per test JVM with the extensions mounted on /sna, and HTTP calls to it. */
final class SnaHost {
    /**
     * Temporary root shared by the server store and the query and export directories; it is
     * package-visible so tests can reach files under it.
     */
    static final Path DATA;
    private static final URI BASE;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();

    static {
        try {
            DATA = Files.createTempDirectory("sna");
            // The queries path gets a trailing "/" and is not created here, unlike the export
            // directory on the next line, which createDirectories makes.
            System.setProperty("sna.queries.dir", DATA.resolve("queries") + "/");
            System.setProperty("sna.export.dir", Files.createDirectories(DATA.resolve("export")).toString());
        } catch (IOException e) {
            // Turns the failure into an unchecked exception, so initialising the class fails and
            // every test using it fails.
            throw new IllegalStateException(e);
        }
        // Bolt is switched off, so tests reach the server only through its HTTP URI.
        ServerControls server = TestServerBuilders.newInProcessBuilder(DATA.toFile())
            .withConfig("dbms.connector.bolt.enabled", "false")
            .withExtension("/sna", "com.fenrerex.mediacentric.snaplugins").newServer();
        // No test closes the server, so this hook closes it when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        // The trailing slash matters for URI.resolve: "storegraph/g" against ".../sna/" gives
        // ".../sna/storegraph/g", while against ".../sna" it would replace the last segment and
        // give ".../storegraph/g".
        BASE = server.httpURI().resolve("/sna/");
    }

    private SnaHost() {}

    record Reply(int status, String body) {
        @SuppressWarnings("unchecked")
        Map<String, Object> json() {
            try {
                // A body that does not parse into a JSON object raises an AssertionError carrying
                // the body, so the test fails with the server's reply shown.
                return JSON.readValue(body, Map.class);
            } catch (IOException e) {
                throw new AssertionError("not JSON: " + body, e);
            }
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> list(String key) {
            // The cast is unchecked; a missing key gives null rather than an empty list.
            return (List<Map<String, Object>>) json().get(key);
        }
    }

    static Reply call(String method, String path, Object body) {
        try {
            // A null body sends no body at all, a String is sent exactly as given (so tests can
            // send raw or malformed JSON), and any other object is serialized with Jackson; the
            // JSON Content-Type header is set in every case.
            String text = body == null ? "" : body instanceof String s ? s : JSON.writeValueAsString(body);
            HttpRequest request = HttpRequest.newBuilder(BASE.resolve(path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(text))
                .build();
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            // Trimming lets tests compare bodies without trailing newlines or spaces.
            return new Reply(response.statusCode(), response.body().trim());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls and checks the status is 200. */
    static Reply ok(String method, String path, Object body) {
        Reply reply = call(method, path, body);
        // The failure message includes the method, the path and the body, so a non-200 reply shows
        // what the server returned.
        assertEquals(200, reply.status(), method + " " + path + ": " + reply.body());
        return reply;
    }

    static Reply get(String path) {
        return ok("GET", path, null);
    }

    static List<Object> names(List<Map<String, Object>> nodes) {
        List<Object> names = new ArrayList<>();
        nodes.forEach(n -> names.add(n.get("name")));
        return names;
    }

    /** A storegraph body: "follows" links between "account" nodes, given as "a-b" pairs. */
    static Map<String, Object> graph(String... links) {
        // Insertion-ordered maps keep nodes in first-seen order, with one node per name even when
        // a name appears in many links.
        Map<String, Object> nodes = new LinkedHashMap<>();
        Map<String, Map<String, Object>> rels = new LinkedHashMap<>();
        for (String link : links) {
            // Names cannot contain "-"; in "a-b-c" all three parts become nodes, but only a→b
            // becomes a link.
            String[] ends = link.split("-");
            for (String end : ends)
                nodes.putIfAbsent(end, Map.of("name", end));
            // Links are keyed by source and then by target, each with count 1; for example
            // "a-b","a-c" gives {a:{b:{count:1},c:{count:1}}}, and a repeated pair just overwrites
            // the same entry.
            rels.computeIfAbsent(ends[0], k -> new LinkedHashMap<>()).put(ends[1], Map.of("count", 1));
        }
        return Map.of("nodes", Map.of("account", new ArrayList<>(nodes.values())), "relations", Map.of("follows", rels),
            "endpoints_types", Map.of("follows", Map.of("src", "account", "dest", "account", "directed", false)));
    }

    /** Two 4-cliques a-d and e-h joined by d-e. */
    static Map<String, Object> twoCliques(String... extraLinks) {
        // Eight nodes and thirteen links; any extra links are appended after the d-e bridge.
        List<String> links = new ArrayList<>(List.of("a-b", "a-c", "a-d", "b-c", "b-d", "c-d",
            "e-f", "e-g", "e-h", "f-g", "f-h", "g-h", "d-e"));
        links.addAll(List.of(extraLinks));
        return graph(links.toArray(new String[0]));
    }

    /** The complete graph on n0..n(size-1). */
    static Map<String, Object> clique(int size) {
        List<String> links = new ArrayList<>();
        // size n yields n(n-1)/2 links, e.g. 4 gives 6; a size of 0 or 1 yields no links and so no
        // nodes.
        for (int i = 0; i < size; i++)
            for (int j = i + 1; j < size; j++)
                links.add("n" + i + "-n" + j);
        return graph(links.toArray(new String[0]));
    }

    /** Stores a graph the way clients do: construct, store, set ready. */
    static void store(String name, Map<String, Object> graph) {
        // Every step must return 200 before the next one is sent: construct first, then the data,
        // then the ready status.
        ok("PUT", "metamanager/constructgraph/" + name, Map.of("source", "test"));
        ok("PUT", "storegraph/" + name, graph);
        ok("PUT", "metamanager/setgraphtoready/" + name, null);
    }

    /** An analysis body over the "follows" links of a graph. */
    static Map<String, Object> analysis(String graphName, Object... extra) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("graph_name", graphName);
        body.put("rels_config", Map.of("follows", 1));
        // extra holds alternating key and value pairs. An odd length throws
        // ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a key
        // named graph_name or rels_config overwrites the value set above.
        for (int i = 0; i < extra.length; i += 2)
            body.put((String) extra[i], extra[i + 1]);
        return body;
    }
}
