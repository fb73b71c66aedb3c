/*
 * Scores a vertex pair by its common-neighbour count divided by graph.nbTotalNeighbors(u1, u2). It
 * serves as the base for the Cosine and Overlap variants, which override value and append to name.
 */
package com.fenrerex.mediacentric.snacore.graphtools.commonneighbors;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

/**
 * Classical Jaccard neighborhood index.
 */
public class Jaccard implements Coefficient {
    /**
     * Protected so subclass constructors can append their suffix to it.
     */
    protected String name = "Jaccard";

    @Override
    public double getDefaultThreshold(Graph graph) {
        if (!graph.isEmpty()) {
            double m = graph.getNbLinks();
            double n = graph.getNbVertices();
            // For example, 10 vertices and 20 links give 10 / 40 = 0.25; an empty graph returns 0
            // instead.
            return n / (m * 2);
        } else {
            return 0.;
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public double value(Graph graph, Vertex u1, Vertex u2) {
        Double nbTotalNeighbors = new Double(graph.nbTotalNeighbors(u1, u2));
        // A zero total returns 0 rather than dividing by zero. For example, 2 common out of 8
        // total give 0.25.
        if (!nbTotalNeighbors.equals(0.)) {
            return new Double(graph.nbCommonNeighbors(u1, u2)) / nbTotalNeighbors;
        } else {
            return 0.;
        }
    }
}
