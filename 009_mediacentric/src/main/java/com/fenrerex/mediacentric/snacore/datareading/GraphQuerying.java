package com.fenrerex.mediacentric.snacore.datareading;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * GraphQuerying is the interface detailing the queries that can be performed
 * on a graph.
 */
public interface GraphQuerying {

    /**
     * @return  the set of graphs that are neither empty nor null
     */
    List<String> getNonEmptyGraphs();

    /**
     * @param nodeSymbol token of the nodes
     * @param key the identifications criteria of the nodes
     * @return  the set of graphs that are neither empty nor null
     */
    List<String> getNonEmptyGraphs(String nodeSymbol, Object key);

    /**
     * @return the total number of nodes in the graph
     */
    Number getTotalNumberOfNodes(String nodeSymbol);

    /**
     * @return the total number of links in the graph
     */
    Number getTotalNumberOfLinks(String nodeSymbol);

    /**
     * Getting the number of nodes for each type.
     *
     * @return the number of nodes for each type of nodes
     */
    List<Map<String, Object>> getDetailedNumberOfNodes(String nodeSymbol);

    /**
     * Getting the number of links for each type.
     *
     * @return the number of nodes for each type of link
     */
    List<Map<String, Object>> getDetailedNumberOfLinks(String nodeSymbol);

    /**
     * Getting the node with the maximal degree for a specific relation type.
     *
     * @param nodeSymbol token of the nodes
     * @param key the identifications criteria of the nodes
     * @param types the kind of links to consider
     * @return a result containing the property of the node and its degree
     */
    Map<String, Object> getNodeWithMaxDegree(String nodeSymbol, String key, Collection<String> types);

    /**
     * Getting the node with the maximal weighted degree for a specific relation type.
     *
     * @param nodeSymbol token of the nodes
     * @param key the identifications criteria of the nodes
     * @param types the kind of links to consider
     * @param propertyName name of the properties
     * @return a result containing the property of the node and its degree
     */
    Map<String, Object> getNodeWithMaxWeightedDegree(String nodeSymbol,
            String key, Collection<String> types, String propertyName);

    /**
     * Getting the number of communities of a graph.
     *
     * @return the number of communities
     */
    Number getNumberOfCommunities(String communityName);

    /**
     * Getting the names of the communities of a graph.
     *
     * @param subRoot identifier of the subgraph corresponding to a root community
     * @return the names of the communities
     */
    List<String> getCommsNames(String subRoot);

    /**
     * Get the nodes storing a property with the highest value.
     *
     * @param nodeSymbol token of the nodes
     * @param key the identifications criteria of the nodes
     * @param property chosen property
     * @return a result containing the node value and the property value
     */
    Map<String, Object> getNodeWithMaxValue(String nodeSymbol, String key, String property);

    /**
     * Getting the degree of a specific node for a specific relation type.
     *
     * @param nodeSymbol token of the nodes
     * @param field field which we use to find back a node
     * @param value value of the field
     * @param types the kind of links to consider
     * @return the degree of the node
     */
    Number getDegreeOf(String nodeSymbol, String field, String value, Collection<String> types);

    /**
     * Getting the weighted degree of a specific node for a specific relation type.
     *
     * @param nodeSymbol token of the nodes
     * @param field field which we use to find back a node
     * @param value value of the field
     * @param types the kind of links to consider
     * @param property name of the weight property
     * @return the degree of the node
     */
    Number getWeightedDegreeOf(String nodeSymbol, String field, String value,
            Collection<String> types, String property);

    /**
     * Getting neighbors of a specific node at a specific distance,
     * for a specific relation type, sorting and filtering the neighbors.
     *
     * @param nodeSymbol token of the nodes
     * @param key field which we use to find back a node
     * @param value value of the field
     * @param distance distance between central node and considered neighbors
     * @param types the kind of links to consider
     * @param req request
     * @param prop property on which we make sort and filter neighbours
     * @param maxNeighbors maximum number of neighbors to get
     * @return the useful properties of a vertex
     */
    List<Map<String, Object>> getFilteredNeighborsAtDistance(String nodeSymbol,
            String key, String value, int distance, Collection<String> types,
            String req, Number maxNeighbors, String... prop);

    /**
     * Getting relationships between the nodes of the graph.
     *
     * @param nodeSymbol token of the nodes
     * @return the relationships between the nodes of the graph
     */
    List<Map<String, Object>> getRelatedSimilarities(String nodeSymbol);
}
