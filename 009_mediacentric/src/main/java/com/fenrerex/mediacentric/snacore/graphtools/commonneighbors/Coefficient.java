package com.fenrerex.mediacentric.snacore.graphtools.commonneighbors;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

/**
 * Common neighbors coefficient index.
 */
public interface Coefficient {
    /**
     * Returns the default threshold from which the link prediction is relevant.
     * @param graph Graph to process.
     * @return Default threshold.
     */
    public double getDefaultThreshold(Graph graph);

    /**
     * Returns the name of the coefficient.
     * @return Coefficient name.
     */
    public String getName();

    /**
     * Returns the value of the coefficient for two given vertices.
     * @param graph Graph to process.
     * @param u1 First vertex.
     * @param u2 Second vertex.
     * @return Value of the coefficient.
     */
    public double value(Graph graph, Vertex u1, Vertex u2);
}
