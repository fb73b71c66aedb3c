/*
 * Scores a partition by its internal weight minus a penalty that grows with the squared community
 * sizes times m/(n*n). It uses only the in sums kept by ZahnCondorcet and does not apply alpha.
 */
package com.fenrerex.mediacentric.snacore.communitydetection.criteria;

import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

public class DeviationToUniformity extends ZahnCondorcet {

    public DeviationToUniformity() {
        super();
        name = "DeviationToUniformity";
    }

    @Override
    public double gain(Graph graph, Vertex u, Partition partition, int commID, double dnc) {
        double sizeC = partition.getSizeOfComm(commID);
        double size = graph.getSize(u);
        double m = graph.getSumWeights();
        double n = graph.getSumSizes();
        // Example with m=10, n=5, size=1, sizeC=2: the penalty is 10*2/25 = 0.8, so dnc=1 gives a
        // gain of 0.2.
        return dnc - m * size * sizeC / (n * n);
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
                double sizeC = partition.getSizeOfComm(commID);
                qual += inC;
                sumSquareSizesC += sizeC * sizeC;
            }
        }
        qual -= sumSquareSizesC * (m / (n * n));
        qual /= m;
        return qual;
    }
}
