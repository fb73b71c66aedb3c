/*
 * Scores a vertex pair by its common-neighbour count divided by the square root of the product of
 * both degrees, keeping the default threshold and getName inherited from Jaccard.
 */
package com.fenrerex.mediacentric.snacore.graphtools.commonneighbors;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

/**
 * Cosine version of Jaccard neighborhood index.
 */
public class CosineJaccard extends Jaccard {
    public CosineJaccard() {
        // Runs after Jaccard's field initializer, so the name becomes "JaccardCosine".
        this.name += "Cosine";
    }

    @Override
    public double value(Graph graph, Vertex u1, Vertex u2) {
        Double sqrtNbNeighbors = Math.sqrt(graph.nbNeighbors(u1) * graph.nbNeighbors(u2));
        // A zero product, when either vertex has no neighbours, returns 0 instead of dividing by
        // zero. For example, degrees 4 and 9 with 3 common neighbours give 3 / 6 = 0.5.
        if (!sqrtNbNeighbors.equals(0.)) {
            return new Double(graph.nbCommonNeighbors(u1, u2)) / sqrtNbNeighbors;
        } else {
            return 0.;
        }
    }
}
