/*
 * Scores a vertex pair by summing, over each common neighbour x, the weight 2 / (d(d - 1)) where d
 * is the degree of x, so low-degree shared neighbours weigh more. The default threshold is 2m / n²
 * from link and vertex counts.
 */
package com.fenrerex.mediacentric.snacore.graphtools.commonneighbors;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

/**
 * Delta-weight of common neighbors.
 */
public class DeltaWeight implements Coefficient {
    private String name = "DeltaWeight";

    @Override
    public double getDefaultThreshold(Graph graph) {
        if (!graph.isEmpty()) {
            double m = graph.getNbLinks();
            double n = graph.getNbVertices();
            // For example, 10 links and 5 vertices give 20 / 25 = 0.8; an empty graph returns 0
            // instead.
            return 2 * m / (n * n);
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
        double coeff = 0.;
        // With no common neighbours the reduce returns its identity 0. Common neighbours of degree
        // 2 and 3 give 2/2 + 2/6 ≈ 1.333.
        coeff = graph
                    .commonNeighbors(u1, u2)
                    .stream()
                    .map(x -> new Double(graph.nbNeighbors(x)))
                    .map(degX -> 2. / (degX * (degX - 1.)))
                    .reduce(
                        coeff,
                        (accumulator,
                        item) -> accumulator + item
                    );
        return coeff;
    }
}
