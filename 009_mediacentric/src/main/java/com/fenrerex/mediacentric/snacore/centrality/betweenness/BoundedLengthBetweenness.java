package com.fenrerex.mediacentric.snacore.centrality.betweenness;

import com.fenrerex.mediacentric.snacore.centrality.InterruptedCentralitiesComputingException;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snalib.GlobalTools;

import java.util.List;

/**
 * Betweenness centrality based on shortest paths of limited length.
 */
public class BoundedLengthBetweenness extends ShortestPathBetweenness {

    /**
     * Maximum number of edges on a counted path.
     */
    private int maxPathSize;


    /**
     * An initializer.
     * @param graph The target graph
     * @param lengthBound the maximum length of paths
     */
    public BoundedLengthBetweenness(Graph graph, int lengthBound) {
        super(graph);
        type = "BoundedLength";
        maxPathSize = lengthBound;
    }


    /**
     * Computes single source shortest paths without exceeding the maximum length.
     * @param src the source of shortest path computation
     * @throws InterruptedCentralitiesComputingException
     */
    @Override
    public void singleSourceShortestPaths(Vertex src) throws InterruptedCentralitiesComputingException {
        MetaInfoManagement manager = graph.getManager();
        String graphName = GlobalTools.getGraphName(graph.getName());

        while (!queue.isEmpty()) {
            Vertex u = queue.poll();
            // Vertices are pushed in dequeue order, so accumulation pops the farthest first.
            stack.push(u);

            // Get each neighbor
            graph.neighbors(u).stream()
                              .forEach(v -> {
                                 int distU = distances.getValue(u);
                                 int distV = distances.getValue(v);

                                 // First discover ?
                                 if ( distV == infinity ) {
                                     distV = distU + 1;
                                     distances.setValue(v, distV);

                                     // Vertices past the bound keep their distance and path count
                                     // but are never queued or stacked, so they add nothing in
                                     // accumulation. With a bound of 2, vertices at distance 3 are
                                     // labelled, but only paths of up to 2 edges are counted.
                                     if (distV <= maxPathSize) {
                                         queue.offer(v);
                                     }
                                 }

                                 // Shortest path to v via u ?
                                 if ( distV == distU + 1 ) {
                                     nbShortestPaths.setValue(v, nbShortestPaths.getValue(v) + nbShortestPaths.getValue(u));
                                     List<Long> predV = predecessors.get(v.getID());
                                     predV.add(u.getID());
                                     predecessors.put(v.getID(), predV);
                                 }
                              });

            // Checked once per expanded vertex; aborts the search when the graph status check
            // fails.
            if (!manager.verifyGraphStatus(graphName))
                throw new InterruptedCentralitiesComputingException(graphName);
        }
    }
}
