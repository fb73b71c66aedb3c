/*
 * Runs, for each source, a breadth-first search that counts shortest paths and records
 * predecessors. A backward pass over the shared stack then turns those counts into dependencies
 * and adds them to the totals of the vertices the source reached. Per-source state is reset by the
 * inherited initialization methods, while the totals accumulate across sources.
 */
package com.fenrerex.mediacentric.snacore.centrality.betweenness;

import com.fenrerex.mediacentric.snacore.centrality.InterruptedCentralitiesComputingException;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snalib.GlobalTools;

import java.util.List;

/**
 * A standard definition of betweenness based on shortest paths.
 */
public class ShortestPathBetweenness extends BetweennessComputation {

    /**
     * Default constructor
     */
    public ShortestPathBetweenness() {
        type = "Classical";
    }

    /**
     * An initializer
     * @param graph The target graph
     */
    public ShortestPathBetweenness(Graph graph) {
        super(graph);
        // Set after super(graph), which has already sized the containers, zeroed every total and
        // set the unreached-distance marker to the vertex count plus one; subclasses overwrite
        // this value again after calling this constructor.
        type = "Classical";
    }

    /**
     * Accumulates the dependencies of the source back along the shortest paths
     * and adds them to the centrality values.
     * @throws InterruptedCentralitiesComputingException
     */
    @Override
    public void accumulation(Vertex src) throws InterruptedCentralitiesComputingException {
        MetaInfoManagement manager = graph.getManager();
        String graphName = GlobalTools.getGraphName(graph.getName());

        // Popping reverses the BFS order, so every vertex farther from the source is handled first
        // and w's dependency is complete by the time w is popped.
        while(!stack.isEmpty()) {
            Vertex w = stack.pop();
            double dependW = dependencies.getValue(w);

            List<Long> predW = predecessors.get(w.getID());
            predW.stream().forEach(vID -> {
                double nbSPw = nbShortestPaths.getValue(w);
                double nbSPv = nbShortestPaths.get(vID);

                // Doubles avoid integer division; for example, if w has 2 shortest paths, a
                // predecessor has 1 path and w's dependency is 0.5, the predecessor gains 1/2 ×
                // 1.5 = 0.75.
                double newDependV = dependencies.get(vID) + (nbSPv / nbSPw) * (1 + dependW);
                dependencies.put(vID, newDependV);
            });

            if (!manager.verifyGraphStatus(graphName))
                throw new InterruptedCentralitiesComputingException(graphName);

            // The source's dependency sums the paths that start at it, so it is not added to its
            // own total.
            if (!w.equals(src)) {
                values.setValue(w, values.getValue(w) + dependW);
            }
        }
    }


    /**
     * Computes shortest path by a breadth-first-search algorithm
     * in case of an unweighted simple graph.
     * @throws InterruptedCentralitiesComputingException
     */
    @Override
    public void singleSourceShortestPaths(Vertex src) throws InterruptedCentralitiesComputingException {
        MetaInfoManagement manager = graph.getManager();
        String graphName = GlobalTools.getGraphName(graph.getName());

        while(!queue.isEmpty()) {
            Vertex u = queue.poll();
            stack.push(u);

            // Get each neighbor
            graph.neighbors(u).stream()
                              .forEach(v -> {
                                 int distU = distances.getValue(u);
                                 int distV = distances.getValue(v);

                                 // First discover ?
                                 if (distV == infinity) {
                                     distV = distU + 1;
                                     distances.setValue(v, distV);
                                     queue.offer(v);
                                 }

                                 // Shortest path to v via u ?
                                 if (distV == distU + 1) {
                                     nbShortestPaths.setValue(v, nbShortestPaths.getValue(v) + nbShortestPaths.getValue(u));
                                     List<Long> predV = predecessors.get(v.getID());
                                     predV.add(u.getID());
                                     predecessors.put(v.getID(), predV);
                                 }
                              });

            if (!manager.verifyGraphStatus(graphName))
                throw new InterruptedCentralitiesComputingException(graphName);
        }
    }


}
