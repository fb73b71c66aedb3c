package com.fenrerex.mediacentric.snacore.datareading;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;

/**
 * GraphLoading is the main interface detailing available operations.
 */

public interface GraphLoading {

    /**
     * Loading a graph community.
     *
     * @param nodeSymbol the node symbol of the source node
     * @param id identifier of the community
     * @return the graph
     *
     * @throws InterruptedGraphLoadingException in case of process cancellation request
     */
    Graph loadGraphOfCommunities(String nodeSymbol, long id) throws InterruptedGraphLoadingException;
}
