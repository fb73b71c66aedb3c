package com.fenrerex.mediacentric.snacore.graphtools.commonneighbors;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

/**
 * Attachment between two vertices.
 * The attachment would measure the probability that two vertices become linked together.
 */
public class Attachment implements Coefficient {
    private String name = "Attachment";

    @Override
    public double getDefaultThreshold(Graph graph) {
        return graph.density();
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Product of the two degrees, so a vertex with no neighbors scores 0; degrees 3 and 4 give 12.
     */
    @Override
    public double value(Graph graph, Vertex u, Vertex v) {
        double degU = graph.nbNeighbors(u);
        double degV = graph.nbNeighbors(v);
        return degU * degV;
    }
}
