/*
 * Scores a partition by the internal weight of each community minus alpha times its squared size
 * times the graph's maximum link weight, normalized by n*n*max. Only the per-community in sums are
 * kept. init seeds one slot per vertex from its self-loop weight, and insert and remove adjust
 * that slot and the partition together. Subclasses reuse these sums and alpha with their own
 * formulas.
 */
package com.fenrerex.mediacentric.snacore.communitydetection.criteria;

import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snalib.Properties;

import java.util.ArrayList;
import java.util.List;

/**
 * An adaptation of the Zahn-Condorcet criterion to weighted cluster sizes.
 */
public class ZahnCondorcet implements QualityFunction {

    /**
     * Set here from the library default; a subclass may overwrite it.
     */
    protected double alpha;
    protected List<Double> in;
    protected int maxNbElts;
    protected String name = "ZahnCondorcet";

    public ZahnCondorcet() {
        in = new ArrayList<>();
        alpha = Properties.DefaultValues.ALPHA_OWZAD;
    }

    @Override
    public double gain(Graph graph, Vertex u, Partition partition, int commID, double dnc) {
        double sizeC = partition.getSizeOfComm(commID);
        double size = graph.getSize(u);
        double max = graph.getMaxWeight();
        // Example with alpha=0.5, size=1, sizeC=3, max=1, dnc=2: 2 - 1.5 = 0.5.
        return dnc - alpha * size * sizeC * max;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public double globalQuality(Graph graph, Partition partition) {
        double qual = 0.0;
        double m = graph.getSumWeights();
        double n = graph.getSumSizes();
        double max = graph.getMaxWeight();
        for (int commID = 0; commID < maxNbElts; commID++) {
            if (!partition.commIsEmpty(commID)) {
                double inC = in.get(commID);
                double sizeC = partition.getSizeOfComm(commID);
                qual += inC - alpha * sizeC * sizeC * max;
            }
        }
        // Added once after the loop because this term does not depend on any community.
        qual += alpha * (n * n * max - m);
        qual /= (n * n * max);
        return qual;
    }

    @Override
    public void init(Graph graph) {
        maxNbElts = graph.getNbVertices();
        in.clear();
        graph.getVertices().stream().forEach((Vertex u) -> {
            in.add(graph.nbSelfloops(u));
        });
    }

    @Override
    public void insert(Graph graph, Vertex u, Partition partition, int commID, double dnc) {
        double inC = in.get(commID);
        // Adds both the vertex's links to the community and its self-loop weight; remove subtracts
        // the same amount.
        in.set(commID, inC + (dnc + graph.nbSelfloops(u)));
        partition.insert(graph, u, commID);
    }

    @Override
    public void remove(Graph graph, Vertex u, Partition partition, int commID, double dnc) {
        double inC = in.get(commID);
        in.set(commID, inC - (dnc + graph.nbSelfloops(u)));
        partition.remove(graph, u, commID);
    }

}
