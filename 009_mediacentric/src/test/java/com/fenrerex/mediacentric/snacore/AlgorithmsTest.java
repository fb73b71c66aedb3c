/*
 * Runs the snacore algorithms directly on in-memory AdjacencyListGraph instances built from "a-b"
 * link strings and checks them against answers worked out by hand. Vertices live in one
 * name-sorted map per test instance, so the same name gives the same Vertex object in every graph
 * a test builds. Results keyed by vertex id are translated back to names before comparison. A stub
 * Meta is handed to each graph, and its status is the only state the tests change; the
 * cancellation test sets it to canceled_processing and expects each algorithm to throw.
 */
package com.fenrerex.mediacentric.snacore;

import static org.junit.jupiter.api.Assertions.*;

import com.fenrerex.mediacentric.snacore.centrality.Centralities;
import com.fenrerex.mediacentric.snacore.centrality.MainCentrality;
import com.fenrerex.mediacentric.snacore.centrality.InterruptedCentralitiesComputingException;
import com.fenrerex.mediacentric.snacore.communitydetection.InterruptedLouvainRunningException;
import com.fenrerex.mediacentric.snacore.communitydetection.MainCores;
import com.fenrerex.mediacentric.snacore.communitydetection.MainLouvain;
import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.AdjacencyListGraph;
import com.fenrerex.mediacentric.snacore.graphtools.GlobalGraphOperations;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.HashIDVertex;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Link;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.management.InterruptedCoresComputingException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snacore.proximity.ProximitiesComputation;
import com.fenrerex.mediacentric.snacore.utils.MessagesProcessing;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The rules of the graph algorithms, on small graphs with known answers. */
class AlgorithmsTest {

    /** Meta-information of one graph, with a status the test sets. */
    static final class Meta implements MetaInfoManagement {
        /**
         * Starts as graph_ready. Every method reports success, and only modifyGraphStatusOrAddMeta
         * changes anything, by overwriting status with the string it is given.
         */
        String status = "graph_ready";
        public boolean createGraphInfo(String g, Map<String, Object> i) { return true; }
        public boolean deleteGraphInfo(String g) { return true; }
        public Map<String, Object> getGraphInfo(String g) { return Map.of("status", status); }
        public boolean modifyGraphStatusOrAddMeta(String g, String s) { status = s; return true; }
        public boolean removeAnalysisDate(String g) { return true; }
        public boolean updateGraphInfo(String g, Map<String, Object> i, String m) { return true; }
    }

    private final Meta meta = new Meta();
    /**
     * Shared by every graph built in one test, so vertex identity carries across graphs, and
     * groups sees every vertex created so far.
     */
    private final Map<String, Vertex> vertices = new TreeMap<>();

    private Vertex vertex(String name) {
        return vertices.computeIfAbsent(name, n -> {
            // size() is read before the insert, so ids run 1, 2, 3… in order of first use;
            // twoCliques therefore gets a=1, b=2, … h=8.
            Vertex v = new HashIDVertex(vertices.size() + 1);
            v.addAttribute("name", n);
            return v;
        });
    }

    /** An undirected graph from "a-b" or weighted "a-b:2" links. */
    private Graph graph(String... links) {
        Graph graph = new AdjacencyListGraph("g", meta);
        for (String link : links) {
            // Splitting on either "-" or ":" turns "a-b:2" into [a, b, 2]; without a third part
            // the weight is 1.0.
            String[] parts = link.split("[-:]");
            graph.addLink(new Link(vertex(parts[0]), vertex(parts[1])), parts.length > 2 ? Double.parseDouble(parts[2]) : 1.0);
        }
        return graph;
    }

    private Graph twoCliques() {
        return graph("a-b", "a-c", "a-d", "b-c", "b-d", "c-d", "e-f", "e-g", "e-h", "f-g", "f-h", "g-h", "d-e");
    }

    private String name(long id) {
        // Linear search over this test's vertices; an id that none of them carries throws
        // NoSuchElementException.
        return vertices.values().stream().filter(v -> v.getID() == id).findFirst().orElseThrow().getName();
    }

    private Map<String, Double> centralities(Graph graph, Map<String, Object> function) throws Exception {
        MainCentrality main = new MainCentrality(graph, MessagesProcessing.processCentralityFunction(function, graph));
        main.computeNodesCentralities();
        Centralities values = main.getCentralities();
        Map<String, Double> byName = new TreeMap<>();
        // A TreeMap keyed by name makes the comparison with Map.of depend only on contents, not on
        // order.
        values.forEach((id, value) -> byName.put(name(id), value));
        return byName;
    }

    /** The groups of a partition, as sets of names. */
    private Set<Set<String>> groups(Partition partition) {
        // Groups every known vertex by its community id and then discards the ids, so partitions
        // compare equal whatever labels the algorithm chose.
        return vertices.values().stream().collect(Collectors.groupingBy(partition::getComm,
            Collectors.mapping(Vertex::getName, Collectors.toSet()))).values().stream().collect(Collectors.toSet());
    }

    private Set<Set<String>> louvain(Graph graph, Map<String, Object> criterion) throws Exception {
        MainLouvain louvain = new MainLouvain(graph, MessagesProcessing.processLouvainCriterion(criterion), true);
        louvain.runAlgorithm();
        return groups(louvain.getFinalPartition(graph));
    }

    /** The number of passes of a Louvain run and the densities of the communities it ends with. */
    private Map<String, Object> densities(Graph graph, String criterion) throws Exception {
        MainLouvain louvain = new MainLouvain(graph, MessagesProcessing.processLouvainCriterion(Map.of("name", criterion)), true);
        louvain.runAlgorithm();
        // Density comes from the "density" attribute of each community vertex in the last graph of
        // communities.
        return Map.of("passes", louvain.getNbPass(), "densities",
            louvain.getLastGraphOfCommunities().getVertices().stream().map(c -> c.getAttribute("density")).toList());
    }

    private Set<Set<String>> cores(Graph graph, Map<String, Object> parameters) throws Exception {
        MainCores cores = MessagesProcessing.constructMainCoresObject(parameters, graph);
        cores.computation();
        return groups(cores.getCores());
    }

    private static final Set<Set<String>> CLIQUES = Set.of(Set.of("a", "b", "c", "d"), Set.of("e", "f", "g", "h"));

    @Test
    void centralitiesFollowTheChosenFunction() throws Exception {
        Graph path = graph("a-b", "b-c", "c-d", "d-e");
        assertEquals(Map.of("a", 1.0, "b", 2.0, "c", 2.0, "d", 2.0, "e", 1.0), centralities(path, Map.of("name", "Degree")));
        Map<String, Double> closeness = centralities(path, Map.of("name", "Closeness"));
        // Closeness is (n−1) over the sum of distances: c has distances 2+1+1+2=6, giving 4/6; b
        // has 1+1+2+3=7, giving 4/7; a has 1+2+3+4=10, giving 0.4.
        assertEquals(4 / 6.0, closeness.get("c"), 1e-9);
        assertEquals(4 / 7.0, closeness.get("b"), 1e-9);
        assertEquals(0.4, closeness.get("a"), 1e-9);
        // betweenness counts ordered pairs of endpoints
        Map<String, Double> classical = centralities(path, Map.of("name", "Betweenness", "type", "Classical"));
        // b lies inside the paths from a to c, d and e (3 pairs, so 6), and c lies inside a-d,
        // a-e, b-d and b-e (4 pairs, so 8).
        assertEquals(List.of(0.0, 6.0, 8.0), List.of(classical.get("a"), classical.get("b"), classical.get("c")));
        // Leaving out the type gives the same values as Classical.
        assertEquals(classical, centralities(path, Map.of("name", "Betweenness")));
        Map<String, Double> withEnds = centralities(path, Map.of("name", "Betweenness", "type", "WithEndpoints"));
        // Endpoints also count: a ends 4 pairs (8), b gets 6+8=14, and c gets 8+8=16.
        assertEquals(List.of(8.0, 14.0, 16.0), List.of(withEnds.get("a"), withEnds.get("b"), withEnds.get("c")));
        Map<String, Double> bounded = centralities(path, Map.of("name", "Betweenness", "type", "BoundedLength", "bound", 2));
        // With bound 2 only paths of at most two links count: b lies inside a-c only, c inside b-d
        // only, so each gets one pair, counted twice.
        assertEquals(List.of(0.0, 2.0, 2.0), List.of(bounded.get("a"), bounded.get("b"), bounded.get("c")));
        // equal weights of 2 leave the shortest paths, and so the betweenness, of the path unchanged
        Map<String, Double> weightedBetween = centralities(graph("a-b:2", "b-c:2", "c-d:2", "d-e:2"), Map.of("name", "Betweenness", "type", "Weighted"));
        assertEquals(List.of(0.0, 6.0, 8.0), List.of(weightedBetween.get("a"), weightedBetween.get("b"), weightedBetween.get("c")));
        // an unknown name falls back to the eigenvector centrality
        Map<String, Double> eigen = centralities(path, Map.of("name", "Unknown"));
        assertEquals(eigen, centralities(path, Map.of("name", "Eigenvector")));
        // The middle vertex ranks highest, and by the path's symmetry a and e score the same.
        assertTrue(eigen.get("c") > eigen.get("b") && eigen.get("b") > eigen.get("a"));
        assertEquals(eigen.get("a"), eigen.get("e"), 1e-9);

        Graph weighted = graph("a-b:3", "b-c:1");
        // WeightDegree sums link weights (b: 3+1=4), while Degree only counts links (b: 2).
        assertEquals(Map.of("a", 3.0, "b", 4.0, "c", 1.0), centralities(weighted, Map.of("name", "WeightDegree")));
        assertEquals(Map.of("a", 1.0, "b", 2.0, "c", 1.0), centralities(weighted, Map.of("name", "Degree")));
        // a link given twice weighs the sum of both, the maximum weight of the closeness (distances 1/2 and 1/2 + 1)
        assertEquals(2 * 2 / 2.0, centralities(graph("a-b", "a-b", "b-c"), Map.of("name", "WeightCloseness")).get("a"), 1e-9);
    }

    @Test
    void louvainCriteriaSeparateTwoJoinedCliques() throws Exception {
        Graph graph = twoCliques();
        // ShiMalik is not in this list; the density check below shows it merging both cliques.
        for (String criterion : List.of("BalancedModularity", "DeviationToIndetermination", "DeviationToUniformity",
                "Goldberg", "Modularity", "ZahnCondorcet", "OwsinskiZadrozny", "Unknown"))
            assertEquals(CLIQUES, louvain(graph, Map.of("name", criterion)), criterion);
        assertEquals(CLIQUES, louvain(graph, Map.of("name", "OwsinskiZadrozny", "alpha", 0.3)));
        // A null criterion gives BalancedModularity.
        assertEquals("BalancedModularity", MessagesProcessing.processLouvainCriterion(null).getName());
        // a community's density is its internal link weights over its size, whatever the number of passes:
        // each clique 6 / 4 after one pass, the whole graph (13 links) 13 / 8 after two
        assertEquals(Map.of("passes", 1, "densities", List.of(1.5, 1.5)), densities(graph, "Modularity"));
        assertEquals(Map.of("passes", 2, "densities", List.of(13 / 8.0)), densities(graph, "ShiMalik"));
    }

    @Test
    void coresKeepTheGroupsEveryRunAgreesOn() throws Exception {
        Graph graph = twoCliques();
        // Ten runs with the default criterion, then a 0.9 threshold with Modularity as the
        // criterion; both keep the two cliques.
        assertEquals(CLIQUES, cores(graph, Map.of("type", "ClassicalCores", "nb_runs", 10)));
        assertEquals(CLIQUES, cores(graph, Map.of("type", "ClassicalCores", "threshold", 0.9, "Louvain_criterion", Map.of("name", "Modularity"))));
        // vertex ids 1 to 8 are also community ids of the runs
        assertEquals(CLIQUES, cores(graph, Map.of("type", "QualityFunctionsCores",
            "quality_functions", List.of(Map.of("name", "ZahnCondorcet"), Map.of("name", "Modularity")))));
    }

    @Test
    void carryOverOpinionFindsTheSourceCliqueFirst() throws Exception {
        Graph graph = twoCliques();
        ProximitiesComputation proximities = MessagesProcessing.processProximitiesComputer(Map.of("name", "CarryoverOpinion"), graph, vertex("a"));
        proximities.computeNodesProximities(vertex("a"));
        // Removing the source's own value means the three closest nodes are other vertices.
        proximities.getProximities().delValue(vertex("a"));
        Set<String> closest = proximities.getProximities().getClosestNodes(3, 0).stream().map(this::name).collect(Collectors.toSet());
        assertEquals(Set.of("b", "c", "d"), closest);
    }

    @Test
    void carryOverOpinionReachesTheLeavesOfAStar() throws Exception {
        Graph star = graph("a-b", "a-c");
        ProximitiesComputation proximities = MessagesProcessing.processProximitiesComputer(Map.of("name", "CarryoverOpinion"), star, vertex("a"));
        proximities.computeNodesProximities(vertex("a"));
        // In the star a-b, a-c, the leaf b gets proximity exactly 1.0 from the centre a.
        assertEquals(1.0, proximities.getProximities().getValue(vertex("b")), 1e-9);
    }

    @Test
    void comparesGraphs() {
        Graph abc = graph("a-b", "b-c");
        Graph bcd = graph("b-c", "c-d");
        // 0.5 matches the vertex sets {a,b,c} and {b,c,d}, which share 2 of 4 vertices; their link
        // sets share only 1 of 3.
        assertEquals(0.5, GlobalGraphOperations.computeJaccardIndex(abc, bcd), 1e-9);
        // A separate Graph object built from the same Vertex objects and links counts as
        // identical.
        assertEquals(1.0, GlobalGraphOperations.computeJaccardIndex(abc, graph("a-b", "b-c")), 1e-9);
        assertEquals(1.0, GlobalGraphOperations.computeNMI(abc, abc, 6, 6), 1e-9);
        // Graphs with no vertices in common score 0.
        assertEquals(0.0, GlobalGraphOperations.computeNMI(abc, graph("x-y"), 6, 6), 1e-9);

        // a-b keeps 2−1=1, b-c cancels to 0 and is dropped together with c, and c-d, found only in
        // the second graph, does not appear.
        Graph diff = GlobalGraphOperations.computeWeightedDifference(graph("a-b:2", "b-c:1"), graph("a-b:1", "b-c:1", "c-d:1"));
        assertEquals(Set.of("a", "b"), diff.getVertices().stream().map(Vertex::getName).collect(Collectors.toSet()));
        assertEquals(Set.of(1.0), Set.copyOf(diff.getWeightedLinks().values()));
        // c-b, given in reverse order, removes b-c, so only a-b is left.
        assertEquals(Set.of("a", "b"), GlobalGraphOperations.computeDifference(graph("a-b", "b-c"), graph("c-b"))
            .getVertices().stream().map(Vertex::getName).collect(Collectors.toSet()));
    }

    @Test
    void cancelledGraphsStopTheAnalyses() {
        Graph graph = twoCliques();
        // The status stays cancelled for all three calls below.
        meta.status = "canceled_processing";
        assertThrows(InterruptedLouvainRunningException.class, () -> new MainLouvain(graph).runAlgorithm());
        assertThrows(InterruptedCoresComputingException.class, () -> cores(graph, Map.of("type", "ClassicalCores")));
        assertThrows(InterruptedCentralitiesComputingException.class, () -> centralities(graph, Map.of("name", "Closeness")));
    }
}
