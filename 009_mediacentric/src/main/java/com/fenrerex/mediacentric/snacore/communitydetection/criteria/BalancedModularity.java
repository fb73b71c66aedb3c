/*
 * Scores a partition by combining Modularity's degree term with a size term scaled by the graph's
 * maximum link weight, plus a cross term divided by n*n*max - m. It reuses the per-community in
 * and tot sums that Modularity's init, insert and remove keep current, so those must run before
 * gain or globalQuality read them.
 */
package com.fenrerex.mediacentric.snacore.communitydetection.criteria;

import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

public class BalancedModularity extends Modularity {

    public BalancedModularity() {
        super();
        name = "BalancedModularity";
    }

    @Override
    public double gain(Graph graph, Vertex u, Partition partition, int commID, double dnc) {
        double totC = tot.get(commID);
        double sizeC = partition.getSizeOfComm(commID);
        double deg = graph.weightedDegree(u);
        double size = graph.getSize(u);
        double m = graph.getSumWeights();
        double n = graph.getSumSizes();
        double max = graph.getMaxWeight();
        // Example with dnc=1, deg=2, totC=4, m=10, size=1, sizeC=2, n=5, max=1: 2 - 0.8 - 2 +
        // (5-2)*(10-4)/(25-10) = 0.4.
        return 2 * dnc - deg * totC / m - size * sizeC * max + (n * size * max - deg) * (n * sizeC * max - totC) / (n * n * max - m);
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
                double totC = tot.get(commID);
                double sizeC = partition.getSizeOfComm(commID);
                qual += 2 * inC - totC * totC / m - sizeC * sizeC * max;
                qual += (n * sizeC * max - totC) * (n * sizeC * max - totC) / (n * n * max - m);
            }
        }
        qual /= (n * n * max);
        return qual;
    }
}
