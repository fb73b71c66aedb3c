package com.fenrerex.mediacentric.snacore.communitydetection.criteria;

import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.AdjacencyListGraph;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Link;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snalib.GlobalTools;

/**
 * This criterion compute the difference of density between the current
 * community and the stand-alone community.
 * <p>
 * The density of a subgraph g of graph G is the sum of its edges weight
 * normalized by the number of its vertices.
 * For this criterion, the density of the stand-alone community is set at 0.5.
 */
public class ProfileDifference extends ZahnCondorcet {

    /**
     * Only the internal weight sums of ZahnCondorcet are used, and community density is inC/sizeC.
     */
    public ProfileDifference() {
        super();
        name = "ProfileDifference";
    }

    @Override
    public double gain(Graph graph, Vertex u, Partition partition, int commID, double dnc) {
        double inC = in.get(commID);
        double sizeC = partition.getSizeOfComm(commID);
        double self = graph.nbSelfloops(u);
        double size = graph.getSize(u);
        if (partition.commIsEmpty(commID)) {
            // The 0.5 is the fixed stand-alone density, subtracted when u opens an empty
            // community.
            return (dnc + self) / size - 0.5;
        } else {
            // Example: inC = 4, sizeC = 2, dnc = 1, no self loops, size = 1 gives 5/3 - 2, about
            // -0.33.
            return (inC + dnc + self) / (sizeC + size) - inC / sizeC;
        }
    }

    @Override
    public double globalQuality(Graph graph, Partition partition) {
        double qual = 0.0;
        double n = graph.getSumSizes();
        for (int commID = 0; commID < maxNbElts; commID++) {
            if (!partition.commIsEmpty(commID)) {
                double inC = in.get(commID);
                double sizeC = partition.getSizeOfComm(commID);
                qual += 2*inC / sizeC;
            }
        }
        // Each community contributes 2*inC/sizeC - 1, so subtracting the count once applies the -1
        // to all of them.
        qual -= partition.getNbComms();
        qual /= (n * n);
        return qual;
    }

    /**
     * Weights links from u to v by {@code 2xW(u, v)/(d(u)+d(v))}, where W(u, v)
     * is the weight and d(u) is the degree of u and d(v) is the degree for v
     *
     * @param graph the graph
     * @return a new graph with weighted links.
     */
    public static Graph weightingGraph(Graph graph) {
        Graph wGraph = new AdjacencyListGraph(GlobalTools.getGraphName(graph.getName()), graph.getManager());
        graph.getVertices().stream().forEach((u) -> {
            // Degrees here are neighbour counts, not weighted degrees. degU + degV is at least 1
            // because v is a neighbour of u.
            double degU = graph.nbNeighbors(u);
            graph.weightedNeighbors(u).entrySet().stream().forEach((wNeigh) -> {
                Vertex v = wNeigh.getKey();
                double degV = graph.nbNeighbors(v);
                // Example: weight 3, degU = 2, degV = 4 gives 2*3/6 = 1.
                double weight = 2 * wNeigh.getValue() / (degU + degV);
                wGraph.addLink(new Link(u, v), weight);
            });
        });
        return wGraph;
    }

}
