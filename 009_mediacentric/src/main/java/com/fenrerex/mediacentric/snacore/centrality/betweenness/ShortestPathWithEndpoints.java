/*
 * Counts betweenness with path endpoints included, using the same BFS and backward pass as the
 * parent. It adds one credit for each reached target and, for the source, one per vertex it
 * reaches.
 */
package com.fenrerex.mediacentric.snacore.centrality.betweenness;

import com.fenrerex.mediacentric.snacore.centrality.InterruptedCentralitiesComputingException;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snalib.GlobalTools;

import java.util.List;

/**
 * Betweenness of shortest paths including endpoints of each path.
 *
 */
public class ShortestPathWithEndpoints extends ShortestPathBetweenness {


    /**
     * Constructor
     * @param graph The target graph
     */
    public ShortestPathWithEndpoints(Graph graph) {
        super(graph);
        // Overrides the type string set by the parent constructor.
        type = "WithEndpoints";
    }


    /**
     * Accumulates the dependencies of the source, counting the endpoints of each path.
     * @throws InterruptedCentralitiesComputingException
     */
    @Override
    public void accumulation(Vertex src) throws InterruptedCentralitiesComputingException {
        MetaInfoManagement manager = graph.getManager();
        String graphName = GlobalTools.getGraphName(graph.getName());

        // Read before the loop empties the stack; the stack holds every vertex the search reached,
        // source included, so a source reaching 4 others gains 4.
        double newValue = values.getValue(src) + (double) (stack.size() - 1);
        values.setValue(src, newValue);

        while(!stack.isEmpty()) {
            Vertex w = stack.pop();
            double dependW = dependencies.getValue(w);

            List<Long> predW = predecessors.get(w.getID());
            predW.stream().forEach(vID -> {
                double nbSPw = nbShortestPaths.getValue(w);
                double nbSPv = nbShortestPaths.get(vID);

                double newDependV = dependencies.get(vID) + (nbSPv / nbSPw) * (1 + dependW);
                dependencies.put(vID, newDependV);
            });

            if (!manager.verifyGraphStatus(graphName))
                throw new InterruptedCentralitiesComputingException(graphName);

            if (!w.equals(src)) {
                // The extra 1 credits w as the endpoint of the path from the source, on top of the
                // paths it lies between.
                values.setValue(w, values.getValue(w) + dependW + 1);
            }
        }
    }
}
