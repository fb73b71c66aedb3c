/*
 * Scores a vertex pair by its common-neighbour count divided by the smaller of the two degrees,
 * keeping Jaccard's default threshold. Its name becomes "JaccardOverlap".
 */
package com.fenrerex.mediacentric.snacore.graphtools.commonneighbors;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

/**
 * Overlap version of Jaccard neighborhood index.
 */
public class OverlapJaccard extends Jaccard {
    public OverlapJaccard() {
        this.name += "Overlap";
    }

    @Override
    public double value(Graph graph, Vertex u1, Vertex u2) {
        Double minNbNeighbors = new Double(Math.min(graph.nbNeighbors(u1), graph.nbNeighbors(u2)));
        // If either vertex has no neighbours the minimum is 0 and the score is 0. For example,
        // degrees 3 and 7 with 3 common neighbours give 1.0.
        if (!minNbNeighbors.equals(0.)) {
            return new Double(graph.nbCommonNeighbors(u1, u2)) / minNbNeighbors;
        } else {
            return 0.;
        }
    }
}
