/*
 * Computes betweenness on weighted graphs with a Dijkstra-style search in place of BFS, where an
 * edge of weight w counts as length 1/w, so heavier edges are shorter. It keeps its own double
 * distances and infinity, which hide the parent's integer fields, so both initialization methods
 * are overridden to write them. The accumulation pass is inherited unchanged and reads the stack,
 * path counts and predecessors that this search fills.
 */
package com.fenrerex.mediacentric.snacore.centrality.betweenness;

import com.fenrerex.mediacentric.snacore.centrality.InterruptedCentralitiesComputingException;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snacore.utils.VertexAttrValuesComparator;
import com.fenrerex.mediacentric.snacore.utils.VertexToValue;
import com.fenrerex.mediacentric.snalib.GlobalTools;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Betweenness centrality for weighted graphs.
 */
public class WeightedGraphBetweenness extends ShortestPathBetweenness {

    /**
     * Hides the inherited integer map; parent methods still see the parent's field, which is why
     * initialization() is redefined here.
     */
    private VertexToValue<Double> distances;
    private double                infinity;


    /**
     * An initializer.
     * @param graph A weighted graph to be evaluated by this measure.
     */
    public WeightedGraphBetweenness(Graph graph) {
        super(graph);
        type = "Weighted";

        int nbVertices = graph.getNbVertices();
        this.distances = new VertexToValue<>(nbVertices);
        // Replaces the parent's FIFO queue with a priority queue whose comparator is given this
        // distance map, so the order in which vertices leave it depends on the distances stored
        // there.
        this.queue     = new PriorityQueue<Vertex>(nbVertices  + 1, new VertexAttrValuesComparator(distances));
        // Marks unreached vertices; any finite distance compares smaller.
        this.infinity  = Double.POSITIVE_INFINITY;
    }


    @Override
    public void initialization() {
        graph.getVertices().stream()
                           .map(u -> { distances.setValue(u, infinity);        return u; })
                           .map(u -> { nbShortestPaths.setValue(u, 0);         return u; })
                           .map(u -> { predecessors.put(u.getID(), new ArrayList<>(graph.getNbVertices())); return u; })
                           .forEach(u -> dependencies.setValue(u, 0.0));
    }


    @Override
    public void initialization(Vertex src) {
        distances.setValue(src, 0.0);
        nbShortestPaths.setValue(src, 1);
        // The distance is set before offering, so the source enters the queue with its key already
        // in place.
        queue.offer(src);
    }


    /**
     * Computes weighted shortest path by a Dijkstra algorithm.
     * @throws InterruptedCentralitiesComputingException
     */
    @Override
    public void singleSourceShortestPaths(Vertex src) throws InterruptedCentralitiesComputingException {
        MetaInfoManagement manager = graph.getManager();
        String graphName = GlobalTools.getGraphName(graph.getName());

        while(!queue.isEmpty()) {
            Vertex u = queue.poll();
            // Vertices are pushed in the order they are settled, which the inherited accumulation
            // pops in reverse.
            stack.push(u);

            // Get each neighbor
            graph.weightedNeighbors(u).entrySet().stream()
                                                 .forEach(wNeigh -> {
                                                     Vertex v = wNeigh.getKey();

                                                     // A zero weight is treated as 1 to avoid dividing by zero
                                                     double weight = wNeigh.getValue();
                                                     if(weight == 0) {
                                                         // With length 1/weight, a weight of 4 gives 0.25 and
                                                         // a weight of 0.5 gives 2.
                                                         weight = 1.0;
                                                     }

                                                     Double distU = distances.getValue(u);
                                                     Double distV = distances.getValue(v);


                                                     // Shorter path found ?
                                                     if (distV > distU + 1/weight) {
                                                         distV = distU + 1/weight;
                                                         distances.setValue(v, distV);
                                                         // A PriorityQueue does not reorder when a key
                                                         // changes, so v is removed and offered again to be
                                                         // placed by its new distance.
                                                         queue.remove(v);
                                                         queue.offer(v);

                                                         // Paths counted before are no longer shortest; the
                                                         // check below then adds u's count and lists u as v's
                                                         // only predecessor so far.
                                                         nbShortestPaths.setValue(v, 0);
                                                         predecessors.put(v.getID(), new ArrayList<>(graph.getNbVertices()));
                                                     }

                                                     // Shortest path to v via u ?
                                                     if (distV.equals(distU + 1/weight)) {
                                                         // Every shortest path to u extends to v, so u's
                                                         // path count is added to v's.
                                                         int nbSPv = nbShortestPaths.getValue(v) + nbShortestPaths.getValue(u);
                                                         // Ties are found by exact equality of doubles, so
                                                         // two routes tie only when their sums match exactly.
                                                         nbShortestPaths.setValue(v, nbSPv);

                                                         List<Long> predV = predecessors.get(v.getID());
                                                         predV.add(u.getID());
                                                         predecessors.put(v.getID(), predV);
                                                     }
                                                 });

            // Checked after each settled vertex's edges; a failed check ends the whole computation
            // with an exception.
            if (!manager.verifyGraphStatus(graphName))
                throw new InterruptedCentralitiesComputingException(graphName);
        }
    }
}
