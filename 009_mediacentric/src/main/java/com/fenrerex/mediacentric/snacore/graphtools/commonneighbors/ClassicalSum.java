/*
 * Scores a vertex pair by the value of graph.nbCommonNeighbors(u, v), widened to double with no
 * normalisation, and uses graph.density() as the default threshold.
 */
package com.fenrerex.mediacentric.snacore.graphtools.commonneighbors;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

/**
 * Sum of classical neighborhood indices.
 */
public class ClassicalSum implements Coefficient {
    private String name = "ClassicalSum";

    @Override
    public double getDefaultThreshold(Graph graph) {
        return graph.density();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public double value(Graph graph, Vertex u, Vertex v) {
        return graph.nbCommonNeighbors(u, v);
    }
}
