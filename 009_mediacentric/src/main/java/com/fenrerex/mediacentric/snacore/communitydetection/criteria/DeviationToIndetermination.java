/*
 * Scores a partition by comparing each community's internal weight with its total degree times its
 * size over the graph's total size n, plus a squared-size correction. It relies on the in and tot
 * sums kept by Modularity's init, insert and remove.
 */
package com.fenrerex.mediacentric.snacore.communitydetection.criteria;

import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

public class DeviationToIndetermination extends Modularity {

    public DeviationToIndetermination() {
        super();
        name = "DeviationToIndetermination";
    }

    @Override
    public double gain(Graph graph, Vertex u, Partition partition, int commID, double dnc) {
        double totC = tot.get(commID);
        double sizeC = partition.getSizeOfComm(commID);
        double deg = graph.weightedDegree(u);
        double size = graph.getSize(u);
        double m = graph.getSumWeights();
        double n = graph.getSumSizes();
        // Example with dnc=2, size=1, totC=6, deg=3, sizeC=2, n=10, m=20: 2 - (6+6)/10 + 40/100 =
        // 1.2.
        return dnc - (size * totC + deg * sizeC) / n + m * size * sizeC / (n * n);
    }

    @Override
    public double globalQuality(Graph graph, Partition partition) {
        double qual = 0.0;
        double sumSquareSizesC = 0;
        double m = graph.getSumWeights();
        double n = graph.getSumSizes();
        for (int commID = 0; commID < maxNbElts; commID++) {
            if (!partition.commIsEmpty(commID)) {
                double inC = in.get(commID);
                double totC = tot.get(commID);
                double sizeC = partition.getSizeOfComm(commID);
                qual += inC - 2 * totC * sizeC / n;
                sumSquareSizesC += sizeC * sizeC;
            }
        }
        // The size correction is added once after the loop, since m/(n*n) is the same for every
        // community.
        qual += sumSquareSizesC * (m / (n * n));
        qual /= m;
        return qual;
    }
}
