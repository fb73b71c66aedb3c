package com.fenrerex.mediacentric.snacore.communitydetection.criteria;

import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

/**
 * Shi and Malik quality; the gain is zero while the partition has fewer than
 * a minimum number of clusters.
 */
public class ShiMalik extends Modularity {

    /**
     * Below this many communities, every gain is zero.
     */
    private int kappaMin;

    /**
     *
     * @param kappaMin the minimum number of communities
     */
    public ShiMalik(int kappaMin) {
        super();
        name = "ShiMalik";
        this.kappaMin = kappaMin;
    }

    @Override
    public double gain(Graph graph, Vertex u, Partition partition, int commID, double dnc) {
        // Every move counts as neutral until the partition holds at least kappaMin communities.
        if (partition.getNbComms() < kappaMin) {
            return 0.0;
        } else {
            double inC = in.get(commID);
            double totC = tot.get(commID);
            double self = graph.nbSelfloops(u);
            double deg = graph.weightedDegree(u);
            if (partition.commIsEmpty(commID)) {
                // An empty community has no ratio to subtract. deg must be non-zero here, and totC
                // must be non-zero in the other branch.
                return (dnc + self) / deg - 1;
            } else {
                // Example: inC = 2, totC = 8, dnc = 2, no self loops, deg = 4 gives 4/12 - 0.25,
                // about 0.083.
                return (inC + dnc + self) / (totC + deg) - inC / totC;
            }
        }
    }

    /**
     * Sums partition cross similarities among same-cluster vertices.
     *
     * @param graph the graph
     * @param partition the partition
     * @return the quality
     */
    @Override
    public double globalQuality(Graph graph, Partition partition) {
        double qual = 0.0;
        double n = graph.getSumSizes();
        for (int commID = 0; commID < maxNbElts; commID++) {
            if (!partition.commIsEmpty(commID)) {
                double inC = in.get(commID);
                double totC = tot.get(commID);
                qual += inC / totC;
            }
        }
        // Each community adds inC/totC - 1 in total.
        qual -= partition.getNbComms();
        qual /= n;
        return qual;
    }

    @Override
    public String toString() {
        return getName() + " with kappaMin= " + kappaMin;
    }
}
