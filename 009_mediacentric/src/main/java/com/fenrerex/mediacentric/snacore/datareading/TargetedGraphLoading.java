package com.fenrerex.mediacentric.snacore.datareading;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.graphtools.bipartite.BipartiteGraph;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * TargetedGraphLoading is the extension of the GraphLoading interface
 * detailing the behaviour when loading particular entities.
 */

public interface TargetedGraphLoading extends GraphLoading {

    /**
     * Loading a graph of a subgraph stored in the database.
     *
     * @param nodeSymbol the node symbol of the source node
     * @param subName reference on the neighborhood to load
     * @param attrs the useful attributes for the first type of nodes
     * @param idAttrs the ids of the first type of nodes
     * @param propRel the useful attributes for links
     * @param relsType the type of relations to load for each source node type
     * @return the neighborhood graph
     *
     * @throws InterruptedGraphLoadingException in case of process cancellation request
     */
    BipartiteGraph loadBipartiteSubGraph(String nodeSymbol, String subName,
                                        List<String> attrs, List<String> idAttrs,
                                        String propRel, Map<String, Object> relsType)
                                        throws InterruptedGraphLoadingException;

    /**
     * Loading a bipartite graph of stored in the database.
     *
     * @param nodeSymbol the node symbol of the source node
     * @param attrs the useful attributes for the first type of nodes
     * @param idAttrs the ids of the first type of nodes
     * @param propRel the useful attributes for links
     * @param relsType the type of relations to load for each source node type
     * @return the neighborhood graph
     *
     * @throws InterruptedGraphLoadingException in case of process cancellation request
     */
    BipartiteGraph loadBipartiteGraph(String nodeSymbol, List<String> attrs,
                                      List<String> idAttrs, String propRel,
                                      Map<String, Object> relsType)
                                     throws InterruptedGraphLoadingException;

    /**
     * Constructing a bipartite graph between a set of source vertices
     * and another one to specify.
     *
     * @param source the access on the source vertices
     * @param nodeSymbol token of the additional nodes
     * @param attrs the useful attributes for the first type of nodes
     * @param idAttrs the ids of the first type of nodes
     * @param propRel the useful attributes for links
     * @param relsType the type of relations to load for each source node type
     * @return the neighborhood graph
     *
     * @throws InterruptedGraphLoadingException in case of process cancellation request
     */
    BipartiteGraph constructBipartiteGraph(Set<Vertex> source, String nodeSymbol,
                                           List<String> attrs, List<String> idAttrs,
                                           String propRel, Map<String, Object> relsType)
                                          throws InterruptedGraphLoadingException;

    /**
     * Loading an ego-centered graph of the database.
     *
     * @param nodeSymbol the node symbol of the source node
     * @param entityKey value of the node at the center
     * @param dist size of the neighborhood
     * @param filterNodes the filters defined on the node
     * @param filterRel the filters defined on the links
     * @param propRel the useful attributes for links
     * @param relsType the type of relations to load for each source node type
     * @param relsFilters the filters on the relations
     * @param directed  boolean indicating if this is a directed graph or not
     * @return the neighborhood graph
     *
     * @throws InterruptedGraphLoadingException in case of process cancellation request
     */
    Graph loadEgoCenteredGraph(String nodeSymbol, Object entityKey, int dist,
                               List<String> filterNodes, List<String> filterRel,
                               String propRel, Map<String, Object> relsType,
                               Map<String, Object> relsFilters, boolean directed)
                               throws InterruptedGraphLoadingException;


    /**
     * Loading a neighborhood graph of the database.
     *
     * @param nodeSymbol the node symbol of the source node
     * @param entityKey value of the node at the center
     * @param dist size of the neighborhood
     * @param filterNodes the filters defined on the node
     * @param filterRel the filters defined on the links
     * @param propRel the useful attributes for links
     * @param relsType the type of relations to load for each source node type
     * @param relsFilters the filters on the relations between nodes
     * @param directed  boolean indicating if this is a directed graph or not
     * @return the neighborhood graph
     *
     * @throws InterruptedGraphLoadingException in case of process cancellation request
     */
    Graph loadNeighborhoodGraph(String nodeSymbol, Object entityKey, int dist,
                                List<String> filterNodes, List<String> filterRel,
                                String propRel, Map<String, Object> relsType,
                                Map<String, Object> relsFilters, boolean directed)
                                throws InterruptedGraphLoadingException;

    /**
     * Loading a community of the database, according to a reference node.
     *
     * @param nodeSymbol the node symbol of the source node
     * @param entityKey value of the node
     * @param filterNodes the filters defined on the node
     * @param filterRel the filters defined on the links
     * @param propRel the useful attributes for links
     * @param relsType the type of relations to load for each source node type
     * @param direction string indicating if this is a directed graph or not
     * @return the community graph
     *
     * @throws InterruptedGraphLoadingException in case of process cancellation request
     */
    Graph loadCommunity(String nodeSymbol, String entityKey,
            List<String> filterNodes, List<String> filterRel,
            String propRel, Map<String, Object> relsType, boolean direction)
            throws InterruptedGraphLoadingException;

    /**
     * Loading an entire input graph, selecting the top vertices.
     *
     * @param nodeSymbol the node symbol of the source node
     * @param filterNodes the filters defined on the node
     * @param filterRel the filters defined on the links
     * @param propRel the useful attributes for links
     * @param relsType the type of relations to load for each source node type
     * @param relsFilters the filters on the relations between nodes
     * @param directed boolean indicating if this is a directed graph or not
     * @return the graph loaded from the database
     *
     * @throws InterruptedGraphLoadingException in case of process cancellation request
     */
    default Graph loadInputGraph(String nodeSymbol, List<String> filterNodes,
                         List<String> filterRel, String propRel,
                         Map<String, Object> relsType, Map<String, Object> relsFilters,
                         boolean directed)
                        throws InterruptedGraphLoadingException {
        // Delegates with isolates set to false, so this overload never asks for isolated vertices.
        // Implementations only have to provide the eight-argument version, and callers who need
        // isolates must call it with true.
        return loadInputGraph(nodeSymbol, filterNodes, filterRel, propRel,
                              relsType, relsFilters, directed, false);
    }

    /**
     * Loading an entire input graph, selecting the top vertices.
     *
     * @param nodeSymbol the node symbol of the source node
     * @param filterNodes the filters defined on the node
     * @param filterRel the filters defined on the links
     * @param propRel the useful attributes for links
     * @param relsType the type of relations to load for each source node type
     * @param relsFilters the filters on the relations between nodes
     * @param directed  boolean indicating if this is a directed graph or not
     * @param isolates  boolean indicating whether we return isolated vertices or not
     * @return the graph loaded from the database
     *
     * @throws InterruptedGraphLoadingException in case of process cancellation request
     */
    Graph loadInputGraph(String nodeSymbol, List<String> filterNodes,
                         List<String> filterRel, String propRel,
                         Map<String, Object> relsType, Map<String, Object> relsFilters,
                         boolean directed, boolean isolates)
                        throws InterruptedGraphLoadingException;

    /**
     * Loading neighbors of a specific entity.
     *
     * @param nodeSymbol the node symbol of the source node
     * @param entityKey value of a node instance
     * @param filterNodes the filters defined on the node
     * @param filterRel the filters defined on the links
     * @param relsType the type of relations to load for each source node type
     * @return the useful properties of a vertex
     *
     * @throws InterruptedGraphLoadingException in case of process cancellation request
     */
    Set<Vertex> loadIndirectNeighbors(String nodeSymbol, Object entityKey,
                                        List<String> filterNodes,
                                        List<String> filterRel,
                                        Collection<String> relsType)
                                        throws InterruptedGraphLoadingException;

    /**
     * Loading a vertex corresponding to a particular entity property.
     *
     * @param nodeSymbol the node symbol of the source node
     * @param entityKey value of a node instance
     * @param filterNodes the filters defined on the node
     * @param filterRel the filters defined on the links
     * @return the useful properties of a vertex
     */
    Vertex loadVertexWithProperty(String nodeSymbol, Object entityKey,
                                  List<String> filterNodes,
                                  List<String> filterRel);

}
