package com.fenrerex.mediacentric.snacore.communitydetection.stability;

import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.management.InterruptedCommunityDetectionException;
import com.fenrerex.mediacentric.snacore.management.InterruptedCoresComputingException;

/**
 * CoresOperations is the interface detailing the generic behaviour
 * for core computations.
 *
 */
public interface CoresOperations {

    /**
     * Method to add a new partition detected from an input graph at the end of
     * community detection.
     * It adds different links between the graph and its set of clusters.
     * It enables to have a global list containing the clusters
     * for each run of the community computation.
     *
     * @param graph Graph we consider
     * @param partition partition detected for the input graph
     * @param numRun the current run number of the process
     */
    void addCommsDetectResults(Graph graph, Partition partition, int numRun);

    /**
     * Method to compute many times the algorithm of community detection.
     *
     * @throws InterruptedCommunityDetectionException in case of interruption of the process
     */
    void computeCommsManyTimes() throws InterruptedCommunityDetectionException;

    /**
     * @return the computed cores
     *
     * @throws InterruptedCoresComputingException in case of interruption of the process
     */
    Partition computeCores() throws InterruptedCoresComputingException;

    /**
     * @return  A string value descriptive of the performed algorithm variant.
     */
    String getType();

}
