package com.fenrerex.mediacentric.snacore.communitydetection.stability;

import com.fenrerex.mediacentric.snacore.communitydetection.MainLouvain;
import com.fenrerex.mediacentric.snacore.communitydetection.criteria.QualityFunction;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.management.InterruptedCommunityDetectionException;

import java.util.ArrayList;
import java.util.List;

/**
 * QualityCores is the class corresponding to the variant of the algorithm
 * where one modifies the quality function used for the Louvain algorithm.
 *
 */
public class QualityCores extends CoresComputation {

    /** The quality functions used for the algorithm. */
    private List<QualityFunction> criteria;
    /** The graph to consider. */
    private Graph graph;

    /**
     * Constructor with a list of quality functions to use in the execution.
     *
     * @param graph the input graph
     * @param criteria list of quality functions
     * @param threshold value used to decide if we keep a projected link
     */
    public QualityCores(Graph graph, List<QualityFunction> criteria,
                        double threshold) {
        // One run per quality function, so the projection threshold scales with the list size. An
        // empty list gives zero runs and a zero threshold.
        super(criteria.size(), threshold, graph.getManager());
        type = "QualityFunctionsCores";
        this.graph = graph;
        // Copied so that later changes to the caller's list cannot make the run count differ from
        // nbRuns.
        this.criteria = new ArrayList<>(criteria);
        partitions.setName(graph.getName());
    }

    /** {@inheritDoc}. */
    @Override
    public void computeCommsManyTimes() throws InterruptedCommunityDetectionException {
        int i = 0;
        for (QualityFunction criterion : criteria) {
            LOGGER.trace("Run Louvain method with " + criterion.getName()
                    + " quality function");
            MainLouvain lmObject = new MainLouvain(graph, criterion);
            lmObject.runAlgorithm();
            // Post-increment numbers the runs 0 to size - 1, matching the per-run offsets of the
            // community ids.
            addCommsDetectResults(graph, lmObject.getFinalPartition(graph), i++);
        }
    }
}
