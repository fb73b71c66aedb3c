/*
 * Keeps, for each community index, the internal link weight (in) and the total weighted degree
 * (tot), and scores partitions from them. gain weighs a vertex's links into a community against
 * the share expected from degrees, and globalQuality applies the same comparison to every
 * community. init must run first; insert and remove then update the sums and the partition
 * together so they stay in step. Subclasses reuse these sums with their own formulas.
 */
package com.fenrerex.mediacentric.snacore.communitydetection.criteria;

import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

import java.util.ArrayList;
import java.util.List;

public class Modularity implements QualityFunction {

    /**
     * Both lists are indexed by community id. init seeds slot i from the i-th vertex, so ids must
     * stay below the vertex count.
     */
    protected List<Double> in;
    protected List<Double> tot;
    protected int maxNbElts;
    protected String name = "Modularity";

    public Modularity() {
        in = new ArrayList<>();
        tot = new ArrayList<>();
    }

    @Override
    public double gain(Graph graph, Vertex u, Partition partition, int commID, double dnc) {
        double totC = tot.get(commID);
        double deg = graph.weightedDegree(u);
        double m = graph.getSumWeights();
        // Example with dnc=3, totC=4, deg=2, m=10: 3 - 0.8 = 2.2.
        return dnc - totC * deg / m;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public double globalQuality(Graph graph, Partition partition) {
        double qual = 0.0;
        double m = graph.getSumWeights();
        for (int commID = 0; commID < maxNbElts; commID++) {
            if (!partition.commIsEmpty(commID)) {
                double inC = in.get(commID);
                double totC = tot.get(commID);
                qual += inC - totC * totC / m;
            }
        }
        qual /= m;
        return qual;
    }

    @Override
    public void init(Graph graph) {
        maxNbElts = graph.getNbVertices();
        in.clear();
        tot.clear();
        // The sequential stream runs map and then forEach for each vertex, so in and tot each get
        // one entry per vertex, in getVertices order.
        graph.getVertices().stream().map((Vertex u) -> {
            in.add(graph.nbSelfloops(u));
            return u;
        }).forEach((Vertex u) -> {
            tot.add(graph.weightedDegree(u));
        });
    }

    @Override
    public void insert(Graph graph, Vertex u, Partition partition, int commID, double dnc) {
        double inC = in.get(commID);
        in.set(commID, inC + (dnc + graph.nbSelfloops(u)));
        double totC = tot.get(commID);
        tot.set(commID, totC + graph.weightedDegree(u));
        partition.insert(graph, u, commID);
    }

    @Override
    public void remove(Graph graph, Vertex u, Partition partition, int commID, double dnc) {
        double inC = in.get(commID);
        // Subtracts exactly what insert adds, so removing and then reinserting a vertex with the
        // same dnc leaves the sums unchanged.
        in.set(commID, inC - (dnc + graph.nbSelfloops(u)));
        double totC = tot.get(commID);
        tot.set(commID, totC - graph.weightedDegree(u));
        partition.remove(graph, u, commID);
    }

}
