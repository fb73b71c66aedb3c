/*
 * Measures each community by its internal weight divided by its size and sums these ratios, using
 * the in sums kept by ZahnCondorcet. The gain is the change in one community's ratio when a vertex
 * joins it.
 */
package com.fenrerex.mediacentric.snacore.communitydetection.criteria;

import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

/**
 * Goldberg density
 */
public class MichalskiGoldberg extends ZahnCondorcet {

    public MichalskiGoldberg() {
        super();
        name = "Goldberg";
    }

    @Override
    public double gain(Graph graph, Vertex u, Partition partition, int commID, double dnc) {
        double inC = in.get(commID);
        double sizeC = partition.getSizeOfComm(commID);
        double size = graph.getSize(u);
        double self = graph.nbSelfloops(u);
        // An empty community has no current ratio to subtract, and this branch also avoids
        // dividing by a zero sizeC.
        if (partition.commIsEmpty(commID)) {
            return (dnc + self) / size;
        } else {
            // Example: inC=6, sizeC=3, dnc=2, self=0, size=1 gives 8/4 - 6/3 = 0.
            return (dnc + self + inC) / (size + sizeC) - inC / sizeC;
        }
    }

    @Override
    public double globalQuality(Graph graph, Partition partition) {
        double qual = 0.0;
        double n = graph.getSumSizes();
        double max = graph.getMaxWeight();

        for (int commID = 0; commID < maxNbElts; commID++) {
            if (!partition.commIsEmpty(commID)) {
                double inC = in.get(commID);
                double sizeC = partition.getSizeOfComm(commID);
                qual += inC / sizeC;
            }
        }

        qual /= (n * max);
        return qual;
    }

}
