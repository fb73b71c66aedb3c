package com.fenrerex.mediacentric.snacore.datareading;

import java.util.List;
import java.util.Map;

/**
 * GraphExporting is the interface detailing the exporting of an input graph.
 */
public interface GraphExporting {

    /**
     * Exporting all the nodes of the graph.
     *
     * @param nodeSymbol token of the nodes
     * @return the JSON entries describing all the exported nodes
     */
    List<Map<String, Object>> exportVertices(String nodeSymbol);

    /**
     * Exporting all the nodes of a feed.
     *
     * @param feedId Id of the feed
     * @return the JSON entries describing all the exported nodes
     */
    List<Map<String, Object>> exportFeedAffiliations(int feedId);

    /**
     * Exporting all the links of the graph.
     *
     * @param nodeSymbol token of the nodes
     * @param key the identifications criteria of the links
     * @return the JSON entries describing all the exported links
     */
    Map<String, List<Map<String, Object>>> exportLinks(String nodeSymbol,
                                                       String key);

    /**
     * Exporting all the links of a feed.
     *
     * @param feedId Id of the feed
     * @param key the identifications criteria of the links
     * @return the JSON entries describing all the exported links
     */
    Map<String, List<Map<String, Object>>> exportFeedAffiliationsLinks(int feedId,
                                                                       String key);
}
