/*
 * Drives the graph jobs over HTTP. A graph is declared through metamanager and stored from a JSON
 * body of nodes, relations and endpoint types. Jobs then run on it: communities, cores,
 * centrality, influencers, nearest nodes, comparisons and diffs. The graph is also exported,
 * cleaned, re-imported, cancelled and queried. The private helpers read graphinfo and graphslist
 * replies; store, twoCliques, clique, analysis and DATA come from SnaHost. Each test uses its own
 * graph names, so the tests share no graph.
 */
package com.fenrerex.mediacentric.endpoints;

import static com.fenrerex.mediacentric.endpoints.SnaHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The graph jobs of the extensions, over HTTP on graphs stored through their own endpoints. */
class GraphJobsTest {

    /**
     * Returns the whole graphinfo reply of a graph; meta and total read parts of it.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> info(String graphName) {
        return get("graphinfo/" + graphName).json();
    }

    /**
     * Reads the total entry of a nested count map such as nodes_count or links_count.
     */
    @SuppressWarnings("unchecked")
    private static Object total(Map<String, Object> info, String key) {
        return ((Map<String, Object>) info.get(key)).get("total");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> meta(String graphName) {
        return (Map<String, Object>) info(graphName).get("meta_data");
    }

    /**
     * The query string is appended as given, so "" lists every graph and "?source=..." filters on
     * that meta-data field.
     */
    private static List<Object> graphsList(String query) {
        return (List<Object>) get("graphslist" + query).json().get("graphs_list");
    }

    @Test
    void storesListsAndDescribesGraphs() {
        // The first constructgraph of a new name says the graph was not already there. Storing the
        // two-clique body then reports 8 nodes and 13 relations.
        assertTrue(ok("PUT", "metamanager/constructgraph/store1", Map.of("source", "crawl")).body().contains("was not already"));
        assertEquals("A total of 8 nodes and 13 relations have been stored in the database",
            ok("PUT", "storegraph/store1", twoCliques()).body());
        // The status is set to graph_ready before the counts and status are read.
        ok("PUT", "metamanager/setgraphtoready/store1", null);
        Map<String, Object> info = info("store1");
        assertEquals(8, total(info, "nodes_count"));
        assertEquals(13, total(info, "links_count"));
        assertEquals("graph_ready", meta("store1").get("status"));
        assertTrue(graphsList("?source=crawl").contains("store1"));
        assertFalse(graphsList("?source=other").contains("store1"));
        // A callback parameter wraps the same JSON in a call to that function name.
        assertEquals("cb({\"graphs_list\":[\"store1\"]})", get("graphslist?source=crawl&callback=cb").body());
        // storing again adds no node and sums the link counts
        assertTrue(ok("PUT", "storegraph/store1", twoCliques()).body().startsWith("A total of 0 nodes"));
        // constructing an existing graph updates its meta-data
        assertTrue(ok("PUT", "metamanager/constructgraph/store1", Map.of("source", "crawl2")).body().contains("updated"));
        assertEquals("ongoing_creation", meta("store1").get("status"));
        assertEquals("crawl2", meta("store1").get("source"));
        // a body without nodes fails the graph
        assertEquals(415, call("PUT", "storegraph/store1", Map.of("relations", Map.of())).status());
        assertFalse(graphsList("").contains("store1"));
        assertEquals(404, call("GET", "graphinfo/store1", null).status());
    }

    @Test
    void storesLinksBetweenNodesWithNumericKeys() {
        ok("PUT", "metamanager/constructgraph/numeric", Map.of());
        // Node codes are integers, while the relation map's keys are the strings "1" and "2", yet
        // the link is still made between the two stored nodes.
        String reply = ok("PUT", "storegraph/numeric", Map.of(
            "nodes", Map.of("item", List.of(Map.of("code", 1, "name", "x"), Map.of("code", 2, "name", "y"))),
            "nodes_key_fields", Map.of("item", "code"),
            "relations", Map.of("near", Map.of("1", Map.of("2", Map.of("count", 1)))),
            "endpoints_types", Map.of("near", Map.of("src", "item", "dest", "item")))).body();
        assertEquals("A total of 2 nodes and 1 relations have been stored in the database", reply);
    }

    @Test
    void detectsCommunitiesCoresAndEgoCommunities() {
        store("comms", twoCliques());
        // With size 2 and density 1, both cliques are found, as two communities of 4 nodes.
        ok("POST", "communities/commsdetect", analysis("comms", "min_comm_size", 2, "min_comm_density", 1));
        List<Map<String, Object>> comms = get("graphinfo/comms/comms/globalcomm/5").list("comms_globalcomm");
        assertEquals(2, comms.size());
        // density: sum of the internal link weights over the number of nodes, 6 / 4
        comms.forEach(c -> assertEquals(List.of(4, 1.5), List.of(c.get("size"), c.get("density"))));
        assertFalse(graphsList("").contains("comms_globalcomm"), "no meta-data for a communities label");
        assertNotNull(meta("comms").get("analysis_date"));
        // comms_count lists one entry per community type, with its count.
        List<Map<String, Object>> counts = (List<Map<String, Object>>) info("comms").get("comms_count");
        assertEquals(Map.of("count", 2, "type", "globalcomm"), counts.get(0));

        // Computing cores with a lower density still yields the same two globalcomm communities.
        ok("POST", "communities/corescomputing", analysis("comms", "min_comm_size", 2, "min_comm_density", 0.5,
            "cores_parameters", Map.of("type", "ClassicalCores", "nb_runs", 5)));
        assertEquals(2, get("graphinfo/comms/comms/globalcomm/5").list("comms_globalcomm").size());

        // communities of the ego network of a, without a
        ok("POST", "communities/egocomms/a", analysis("comms", "min_comm_size", 2, "min_comm_density", 0.5));
        List<Map<String, Object>> ego = get("graphinfo/comms/comms/egocomm_of_a/5").list("comms_egocomm_of_a");
        assertFalse(ego.isEmpty());
        // Each ego community has at least the minimum size of 2 and at most 4 nodes.
        ego.forEach(c -> assertTrue((Integer) c.get("size") >= 2 && (Integer) c.get("size") <= 4, c.toString()));
        ok("POST", "communities/egocores/a", analysis("comms", "min_comm_size", 2, "min_comm_density", 0.5,
            "cores_parameters", Map.of("type", "ClassicalCores")));
        ego = get("graphinfo/comms/comms/egocomm_of_a/5").list("comms_egocomm_of_a");
        assertFalse(ego.isEmpty());
        // Communities from egocores carry the cores type in MC_tech_type.
        ego.forEach(c -> assertEquals("ClassicalCores", c.get("MC_tech_type")));

        // Cleaning one community label leaves globalcomm in place. Cleaning all communities of the
        // graph removes comms_count and the analysis_date meta-data.
        ok("DELETE", "clean/specificcomms/comms_egocomm_of_a", null);
        assertTrue(get("graphinfo/comms/comms/egocomm_of_a/5").list("comms_egocomm_of_a").isEmpty());
        assertEquals(2, get("graphinfo/comms/comms/globalcomm/5").list("comms_globalcomm").size());
        ok("DELETE", "clean/comms/comms", null);
        Map<String, Object> cleaned = info("comms");
        assertNull(cleaned.get("comms_count"));
        assertNull(((Map<?, ?>) cleaned.get("meta_data")).get("analysis_date"));
    }

    @Test
    void findsCentralNodesInfluencersAndNearestNodes() {
        store("central", twoCliques());
        Map<String, Object> degree = Map.of("name", "Degree");
        // With Degree and two nodes asked for, d and e are returned: the two highest-degree nodes
        // of the two-clique fixture.
        List<Map<String, Object>> central = ok("POST", "centralnodes/graph",
            analysis("central", "centrality_function", degree, "nb_max_nodes", 2)).list("central_nodes");
        assertEquals(Set.of("d", "e"), new HashSet<>(names(central)));

        ok("POST", "communities/commsdetect", analysis("central", "min_comm_size", 2, "min_comm_density", 0.5));
        // The first community is taken, as either clique may come first. Central nodes inside it
        // are then all its 4 members, from one clique or the other.
        Map<String, Object> comm = get("graphinfo/comms/central/globalcomm/1").list("central_globalcomm").get(0);
        List<Map<String, Object>> inComm = ok("POST", "centralnodes/comm", Map.of("comms_name", "central_globalcomm",
            "comm_id", comm.get("comm_id"), "rels_config", Map.of("follows", 1), "nb_max_nodes", 10)).list("central_nodes");
        assertEquals(4, inComm.size());
        Set<Object> clique = Set.copyOf(names(inComm));
        assertTrue(clique.equals(Set.of("a", "b", "c", "d")) || clique.equals(Set.of("e", "f", "g", "h")), clique.toString());

        assertFalse(ok("POST", "influencers/graph", analysis("central", "nb_max_nodes", 3)).list("influencers").isEmpty());
        // x and z are each retweeted 5 and 1 times at one first time, y twice at that time: x and z lead
        long at = 1500000000000L;
        store("retweets", Map.of("nodes", Map.of("account", List.of("x", "y", "z", "r1", "r2", "r3", "r4", "r5").stream()
                .map(n -> Map.of("name", n)).toList()),
            "relations", Map.of("retweets", Map.of("r1", Map.of("x", Map.of("count", 5, "first_time", at)),
                "r2", Map.of("x", Map.of("count", 1, "first_time", at)), "r3", Map.of("z", Map.of("count", 1, "first_time", at)),
                "r4", Map.of("z", Map.of("count", 5, "first_time", at)), "r5", Map.of("y", Map.of("count", 2, "first_time", at)))),
            "endpoints_types", Map.of("retweets", Map.of("src", "account", "dest", "account"))));
        // The retweets relation is given a weight of -4 and two nodes are asked for, and x and z
        // are returned.
        assertEquals(Set.of("x", "z"), Set.copyOf(names(ok("POST", "influencers/graph", Map.of("graph_name", "retweets",
            "rels_config", Map.of("retweets", -4), "nb_max_nodes", 2)).list("influencers"))));
        assertFalse(ok("POST", "influencers/comm", Map.of("comms_name", "central_globalcomm", "comm_id", comm.get("comm_id"),
            "rels_config", Map.of("follows", 1))).list("influencers").isEmpty());

        List<Map<String, Object>> nearest = ok("POST", "nearestnodes/a",
            analysis("central", "nb_max_nodes", 3, "min_prox_value", 0)).list("nearest_nodes");
        // The three nearest nodes to a are its clique mates b, c and d.
        assertEquals(Set.of("b", "c", "d"), new HashSet<>(names(nearest)));
    }

    @Test
    void runsTheGlobalAnalysis() {
        store("global", twoCliques());
        // a run replaces the communities of the run before: two cliques, two communities each time
        for (int run = 0; run < 2; run++) {
            ok("POST", "globalanalysis", analysis("global", "min_comm_size", 2, "min_comm_density", 0.5,
                "centrality_function", Map.of("name", "Degree")));
            assertEquals(2, get("graphinfo/comms/global/globalcomm/5").list("global_globalcomm").size());
        }
        // The export keyed by name gives each of the 8 nodes a centrality_rank. Rank 1 may go only
        // to d or e.
        List<Map<String, Object>> nodes = get("export/global/name").list("nodes");
        long ranked = nodes.stream().filter(n -> n.containsKey("centrality_rank")).count();
        assertEquals(8, ranked);
        assertTrue(nodes.stream().filter(n -> Integer.valueOf(1).equals(n.get("centrality_rank")))
            .allMatch(n -> Set.of("d", "e").contains(n.get("name"))));
    }

    @Test
    void comparesAndDiffsGraphs() {
        // three cliques in a row: the middle one is the most central community
        String[] third = {"h-i", "i-j", "i-k", "i-l", "j-k", "j-l", "k-l"};
        // cmp1 and cmp1copy are stored identically, so both comparisons score exactly 1.0. cmp2
        // adds the h-a link instead of the third clique.
        store("cmp1", twoCliques(third));
        store("cmp1copy", twoCliques(third));
        store("cmp2", twoCliques("h-a"));
        Map<String, Object> same = Map.of("first_graph_name", "cmp1", "second_graph_name", "cmp1copy", "rels_config", Map.of("follows", 1));
        assertEquals(1.0, ok("POST", "graphscomparison/allcomms", same).json().get("similarity_score"));
        Map<String, Object> byDegree = new java.util.HashMap<>(same);
        byDegree.put("centrality_function", Map.of("name", "Degree"));
        assertEquals(1.0, ok("POST", "graphscomparison/centralcomms", byDegree).json().get("similarity_score"));
        Map<String, Object> both = Map.of("first_graph_name", "cmp1", "second_graph_name", "cmp2", "rels_config", Map.of("follows", 1));
        // Matching node a against node a across the two graphs gives a score above 0 and at most
        // 1.
        double score = ((Number) ok("POST", "nodesmatching/check/a/a", both).json().get("similarity_score")).doubleValue();
        assertTrue(score > 0 && score <= 1, "score " + score);

        // The diff is stored as a new graph named cmp2_diff_cmp1. It holds the one follows link
        // found only in cmp2, with its two endpoints.
        ok("POST", "graphsdiff", Map.of("first_graph_name", "cmp2", "second_graph_name", "cmp1", "relations", List.of("follows")));
        Map<String, Object> diff = info("cmp2_diff_cmp1");
        assertEquals(1, total(diff, "links_count"));
        assertEquals(2, total(diff, "nodes_count"));
        // Without a relations list the diff answers 415.
        assertEquals(415, call("POST", "graphsdiff", Map.of("first_graph_name", "cmp2", "second_graph_name", "cmp1")).status());
    }

    @Test
    void proposesSimilarAccounts() {
        store("matching", clique(15));
        // A 15-node clique gives every node similar neighbours, so the proposal for n0 is not
        // empty.
        assertFalse(ok("POST", "nodesmatching/proposal/n0", analysis("matching", "nb_max_nodes", 3))
            .list("similar_nodes").isEmpty());
        // same search through the affiliations, with no affiliation for the account
        List<?> similar = (List<?>) ok("POST", "affiliations/matching/twitter/n0", analysis("matching")).json().get("similar_nodes");
        assertFalse(similar.isEmpty());
        // The search through affiliations returns between one and ten similar nodes.
        assertTrue(similar.size() <= 10);
    }

    @Test
    void exportsCleansAndImportsGraphs() throws Exception {
        store("saved", twoCliques());
        Map<String, Object> exported = get("export/saved/name").json();
        assertEquals(8, ((List<?>) exported.get("nodes")).size());
        // The export reply ends with the file path, which must be a regular file under DATA.
        String written = ok("POST", "export/saved", Map.of()).body();
        Path file = Path.of(written.substring(written.lastIndexOf(' ') + 1));
        assertTrue(Files.isRegularFile(file) && file.startsWith(DATA), written);

        // After clean/graph, both graphinfo and the list no longer know the graph, so the import
        // starts from nothing.
        ok("DELETE", "clean/graph/saved", null);
        assertEquals(404, call("GET", "graphinfo/saved", null).status());
        assertFalse(graphsList("").contains("saved"));

        // The import is followed by setgraphtoready before the counts are read, as in the other
        // tests.
        assertEquals("Graph saved was imported with success", ok("POST", "import/saved", Map.of("path", file.toString())).body());
        ok("PUT", "metamanager/setgraphtoready/saved", null);
        assertEquals(8, total(info("saved"), "nodes_count"));
        assertEquals(13, total(info("saved"), "links_count"));
        // importing the same content again finds the nodes
        assertTrue(ok("POST", "import/saved", exported).body().contains("success"));
        assertEquals(8, total(info("saved"), "nodes_count"));
        // a file is imported from the export folder only
        Path outside = Files.copy(file, DATA.resolve("saved.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        assertEquals(403, call("POST", "import/elsewhere", Map.of("path", outside.toString())).status());
        // the export imported under a new name is a copy: 8 nodes and 13 links of its own, the original kept
        assertEquals("Graph savedcopy was imported with success", ok("POST", "import/savedcopy", Map.of("path", file.toString())).body());
        ok("PUT", "metamanager/setgraphtoready/savedcopy", null);
        assertEquals(List.of(8, 13), List.of(total(info("savedcopy"), "nodes_count"), total(info("savedcopy"), "links_count")));
        assertEquals(8, total(info("saved"), "nodes_count"));
    }

    @Test
    void cancelledGraphsAreNotProcessed() {
        // Once cancelled, the graph leaves the list, an analysis answers 403 and a store answers
        // 304. Setting it ready again lets the analysis run.
        store("cancelled", twoCliques());
        ok("PUT", "metamanager/cancelgraphprocessing/cancelled", null);
        assertFalse(graphsList("").contains("cancelled"));
        assertEquals(403, call("POST", "communities/commsdetect", analysis("cancelled")).status());
        assertEquals(304, call("PUT", "storegraph/cancelled", twoCliques()).status());
        ok("PUT", "metamanager/setgraphtoready/cancelled", null);
        ok("POST", "communities/commsdetect", analysis("cancelled"));
    }

    @Test
    void savesAndRunsQueries() {
        store("queried", twoCliques());
        // The saved query uses {graph_name} as a placeholder, filled from runqueries, and asks for
        // a missing property m.
        ok("PUT", "savequery", Map.of("name", "count_nodes", "content",
            "MATCH (n:{graph_name}) RETURN count(n) AS c, n.missing AS m"));
        // Map.of refuses null values, so the expected text is built with singletonMap and then
        // patched to show m=null.
        assertEquals(Map.of("count_nodes", List.of(List.of(java.util.Collections.singletonMap("c", 8)))).toString()
                .replace("{c=8}", "{c=8, m=null}"),
            ok("POST", "runqueries", Map.of("count_nodes", Map.of("graph_name", "queried"))).json().toString());
        // A query name that climbs out of its folder is refused with 500.
        assertEquals(500, call("PUT", "savequery", Map.of("name", "../outside", "content", "RETURN 1")).status());
    }
}
