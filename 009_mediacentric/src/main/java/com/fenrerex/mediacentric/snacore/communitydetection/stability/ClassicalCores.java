package com.fenrerex.mediacentric.snacore.communitydetection.stability;

import com.fenrerex.mediacentric.snacore.communitydetection.MainLouvain;
import com.fenrerex.mediacentric.snacore.communitydetection.criteria.BalancedModularity;
import com.fenrerex.mediacentric.snacore.communitydetection.criteria.QualityFunction;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.management.InterruptedCommunityDetectionException;

/**
 * ClassicalCores is the class corresponding to the Louvain variant of the
 * cores algorithm with only one criterion of quality.
 *
 */
public class ClassicalCores extends CoresComputation {

    /** Quality function used for Louvain. */
    private QualityFunction criterion;

    /** The graph used as input to the algorithm. */
    private Graph graph;

    /**
     * Constructor with default quality function (balanced one) and no
     * input partition.
     *
     * @param graph the input graph
     * @param nbRuns the number of times where there is a computation of the
     *                      communities
     * @param threshold value used to decide if we keep a projected link
     */
    public ClassicalCores(Graph graph, int nbRuns, double threshold) {
        // With no criterion given, the balanced modularity is used, so every run optimises the
        // same quality function.
        this(graph, new BalancedModularity(), nbRuns, threshold);
    }

    /**
     * Constructor with a specific quality function and no input partition.
     *
     * @param graph the input graph
     * @param criterion quality function
     * @param nbRuns the number of times where there is a computation of the
     *                      communities
     * @param threshold value used to decide if we keep a projected link
     */
    public ClassicalCores(Graph graph, QualityFunction criterion,
                          int nbRuns, double threshold) {
        // The metadata manager comes from the input graph, so the graph must not be null;
        // partitions is created by the parent constructor and is only named afterwards.
        super(nbRuns, threshold, graph.getManager());
        type = "ClassicalCores";
        this.graph = graph;
        this.criterion = criterion;
        // The shared bipartite graph takes the input graph's name, since the parent constructor
        // creates it unnamed.
        partitions.setName(graph.getName());
    }

    /** {@inheritDoc} **/
    @Override
    public void computeCommsManyTimes() throws InterruptedCommunityDetectionException {
        // Each run passes its index i, so community ids from different runs never collide in the
        // shared bipartite graph.
        for (int i = 0; i < nbRuns; i++) {
            LOGGER.trace("Run " + (i + 1) + " of Louvain");
            // A new Louvain object is built for each run, so no state is carried from one run to
            // the next.
            MainLouvain lmObject = new MainLouvain(graph, criterion);
            lmObject.runAlgorithm();
            addCommsDetectResults(graph, lmObject.getFinalPartition(graph), i);
        }
    }
}
