package com.fenrerex.mediacentric.snacore.datareading;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

import java.util.List;

/**
 * TotalGraphLoading is the extension of the GraphLoading interface
 * detailing the behaviour when loading all graph entities.
 */
public interface TotalGraphLoading extends GraphLoading {

    /**
     * Loading a non directed community of stored in the database.
     *
     * @param nodeSymbol the node symbol of the source node
     * @param label the identification of the community
     * @param filterNodes the filters defined on the node
     * @param filterRel the filters defined on the links
     * @param relsType the type of relations to load for each source node type
     * @param propRel the useful attributes for links
     * @return the graph
     *
     * @throws InterruptedGraphLoadingException in case of process cancellation request
     */
    public Graph loadCommunity(String nodeSymbol, long label,
            List<String> filterNodes, List<String> filterRel, List<String> relsType,
            String propRel) throws InterruptedGraphLoadingException;


    /**
     * Loading a non directed subgraph corresponding to a community
     * of stored in the database.
     *
     * @param nodeSymbol the node symbol of the source node
     * @param idComm the identification of the community
     * @param filterNodes the filters defined on the node
     * @param filterRel the filters defined on the links
     * @param relsType the type of relations to load for each source node type
     * @param propRel the useful attributes for links
     * @return the graph
     *
     * @throws InterruptedGraphLoadingException in case of process cancellation request
     */
    public Graph loadCommunity(String nodeSymbol, String idComm,
            List<String> filterNodes, List<String> filterRel, List<String> relsType,
            String propRel) throws InterruptedGraphLoadingException;
    /**
     * Loading an entire input graph.
     *
     * @param nodeSymbol the node symbol of the source node
     * @param filterNodes the filters defined on the node
     * @param filterRel the filters defined on the links
     * @param propRel the useful attributes for links
     * @return the graph loaded from the database
     *
     * @throws InterruptedGraphLoadingException in case of process cancellation request
     */
    Graph loadInputGraph(String nodeSymbol, List<String> filterNodes,
            List<String> filterRel, String propRel)
            throws InterruptedGraphLoadingException;

    /**
     * Loading an ego-centered graph of the database.
     *
     * @param nodeSymbol the node symbol of the source node
     * @param entityId value of the node at the center
     * @param distance size of the neighborhood
     * @param filterNodes the filters defined on the node
     * @param filterRel the filters defined on the links
     * @param propRel the useful attributes for links
     * @param directed  boolean indicating if this is a directed graph or not
     * @return the neighborhood graph
     *
     * @throws InterruptedGraphLoadingException in case of process cancellation request
     */
    Graph loadEgoCenteredGraph(String nodeSymbol, Object entityId, int distance,
            List<String> filterNodes, List<String> filterRel, String propRel,
            boolean directed) throws InterruptedGraphLoadingException;

    /**
     * Loading a neighborhood graph of the database.
     *
     * @param nodeSymbol the node symbol of the source node
     * @param entityId value of the node at the center
     * @param distance size of the neighborhood
     * @param filterNodes the filters defined on the node
     * @param filterRel the filters defined on the links
     * @param propRel the useful attributes for links
     * @param directed  boolean indicating if this is a directed graph or not
     * @return the neighborhood graph
     *
     * @throws InterruptedGraphLoadingException in case of process cancellation request
     */
    Graph loadNeighborhoodGraph(String nodeSymbol, Object entityId, int distance,
            List<String> filterNodes, List<String> filterRel, String propRel,
            boolean directed) throws InterruptedGraphLoadingException;

    /**
     * Loading a vertex corresponding to a particular entity property.
     *
     * @param nodeSymbol the node symbol of the source node
     * @param entityId value of a node instance
     * @param filterNodes the filters defined on the node
     *
     * @return the useful properties of a vertex
     */
    Vertex loadVertexWithProperty(String nodeSymbol, Object entityId,
            List<String> filterNodes);
}
