/*
 * Answers read-only statistics and lookup queries against an embedded Neo4j database, where each
 * graph is a node label and its nodes carry "name" and "type" properties. Each public method
 * either builds a Cypher string or walks nodes by label, reading inside its own transaction that
 * is marked successful only once the reading loop finishes. Graph names and property keys are
 * backtick-escaped into the query text, while node names, types and gaps go in as parameters.
 * Shared helpers build the optional type filter and the relationship-type alternation, and
 * constructNodeProperties turns a single "node" result column into a property map. The only state
 * is the database handle passed to the constructor.
 */
package com.fenrerex.mediacentric.snaplugins.reading;

import com.fenrerex.mediacentric.snacore.datareading.GraphQuerying;
import com.fenrerex.mediacentric.snaplugins.utils.Neo4jTools;
import com.fenrerex.mediacentric.snaplugins.utils.RelType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;

public class GraphsRequester implements GraphQuerying {

    /**
     * Handle used for every transaction and query; each method opens and closes its own
     * transaction on it.
     */
    private GraphDatabaseService graphDB;

    public GraphsRequester(GraphDatabaseService graphDB) {

        this.graphDB = graphDB;
    }

    /**
     * Counts nodes carrying the label commsName, so a community is addressed exactly like a graph
     * label.
     */
    @Override
    public Number getNumberOfCommunities(String commsName) {

        return getTotalNumberOfNodes(commsName);
    }

    /**
     * Degree is the number of distinct neighbours reached through any of the listed relation types
     * in either direction, and both endpoints must carry the graph label. Example: if n links to
     * v1 by two relations and to v2 by one, its degree is 2. Returns an empty map when no node has
     * a matching relation.
     */
    @Override
    public Map<String, Object> getNodeWithMaxDegree(String graphName,
                                                    String nodesType,
                                                    Collection<String> relations) {

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("MATCH (n:`").append(escapeIdentifier(graphName)).append("`");
        queryBuilder.append(constructNodesTypeFilterForCypherQueries(nodesType));
        queryBuilder.append(")-[r:")
            .append(constructRelationsForCypherQueries(relations))
            .append("]-(v:`").append(escapeIdentifier(graphName)).append("`");
        queryBuilder.append(constructNodesTypeFilterForCypherQueries(nodesType));
        // DISTINCT v makes parallel relations to the same neighbour count once.
        queryBuilder.append(") WITH n as node,count(DISTINCT v) as ");
        queryBuilder.append("degree");
        queryBuilder.append(" RETURN node ORDER BY ");
        queryBuilder.append("degree");
        queryBuilder.append(" DESC LIMIT 1");

        Map<String, Object> params = new HashMap<>();
        // The parameter is only referenced when the type filter fragment was emitted, which
        // happens for a non-null, non-empty nodesType.
        params.put("nodesType", nodesType);

        return constructNodeProperties(queryBuilder.toString(), params);
    }

    @Override
    public Map<String, Object> getNodeWithMaxValue(String graphName,
                                                   String nodesType,
                                                   String valueField) {

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("MATCH (node:`").append(escapeIdentifier(graphName)).append("`");
        queryBuilder.append(constructNodesTypeFilterForCypherQueries(nodesType));
        // Nodes lacking valueField are dropped here, so they can never be returned as the maximum.
        queryBuilder.append(") WHERE node.").append(quoteIdentifier(valueField)).append(" IS NOT NULL");
        queryBuilder.append(" RETURN node ORDER BY node.").append(quoteIdentifier(valueField))
            .append(" DESC LIMIT 1");

        Map<String, Object> params = new HashMap<>();
        params.put("nodesType", nodesType);

        return constructNodeProperties(queryBuilder.toString(), params);
    }

    /**
     * Unlike getNodeWithMaxDegree, every matched relation adds its weight, including parallel
     * ones. Example: weights 2 and 3 to v1 plus 5 to v2 give 10. Relations without the weight
     * property add nothing, because Cypher's sum skips nulls.
     */
    @Override
    public Map<String, Object> getNodeWithMaxWeightedDegree(String graphName,
                                                            String nodesType,
                                                            Collection<String> relations,
                                                            String relWeightField) {

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("MATCH (n:`").append(escapeIdentifier(graphName)).append("`");
        queryBuilder.append(constructNodesTypeFilterForCypherQueries(nodesType));
        queryBuilder.append(")-[r:")
            .append(constructRelationsForCypherQueries(relations))
            .append("]-(v:`").append(escapeIdentifier(graphName)).append("`");
        queryBuilder.append(constructNodesTypeFilterForCypherQueries(nodesType));
        queryBuilder.append(") WITH n as node,sum(r.");
        queryBuilder.append(quoteIdentifier(relWeightField));
        queryBuilder.append(") as degree RETURN node ORDER BY degree DESC LIMIT 1");

        Map<String, Object> params = new HashMap<>();
        params.put("nodesType", nodesType);

        return constructNodeProperties(queryBuilder.toString(), params);
    }

    /**
     * Looks up metadata nodes whose propertyKey equals propertyValue and keeps those whose status
     * is neither "canceled_processing" nor "error_processing". A node without a status defaults to
     * "" and is kept, and a node without graph_name contributes "". Both properties must be
     * strings when present, because of the casts.
     */
    @Override
    public List<String> getNonEmptyGraphs(String propertyKey,Object propertyValue)
    {
        List<String> graphsNames = new ArrayList<>();
        Label metadata = Neo4jTools.constructGraphLabel("graphs_metadata");

        try (Transaction tx = graphDB.beginTx()) {
            try (ResourceIterator<Node> nodes = graphDB.findNodes(metadata,propertyKey,propertyValue))
            {
                while (nodes.hasNext())
                {
                    Node n = nodes.next();
                    String graphStatus =(String) n.getProperty("status","");
                    if (!graphStatus.equals("canceled_processing") && !graphStatus.equals("error_processing")){
                        String graphName =(String) n.getProperty("graph_name","");
                        graphsNames.add(graphName);
                    }
                }
                // Reached only after the iterator has been fully consumed. An exception during
                // iteration leaves the transaction unmarked.
                tx.success();
            }
        }
        return graphsNames;
    }
    /**
     * Same status filtering as the overload above, but applied to every metadata node.
     */
    @Override
    public List<String> getNonEmptyGraphs() {

        List<String> graphsNames = new ArrayList<>();
        Label metadata = Neo4jTools.constructGraphLabel("graphs_metadata");

        try (Transaction tx = graphDB.beginTx()) {
            try (ResourceIterator<Node> nodes = graphDB.findNodes(metadata)) {
                while (nodes.hasNext()) {
                    Node n = nodes.next();
                    String graphStatus =(String) n.getProperty("status","");
                    if (!graphStatus.equals("canceled_processing") && !graphStatus.equals("error_processing")){
                        String graphName =(String) n.getProperty("graph_name","");
                        graphsNames.add(graphName);
                    }
                }
                tx.success();
            }
        }
        return graphsNames;
    }

    /**
     * Scans every label in use and keeps those beginning with graphName plus an underscore.
     * Example: for graph "g", labels "g_1" and "g_2" are returned, but "g" itself is not.
     */
    @Override
    public List<String> getCommsNames(final String graphName) {

        List<String> commsNames = new ArrayList<>();

        try (Transaction tx = graphDB.beginTx()) {

            // community labels are prefixed with the graph name
            for (Label l : graphDB.getAllLabelsInUse()) {
                String label = l.name();
                    if (label.startsWith(graphName + "_")) {
                        commsNames.add(label);
                    }
            }
            tx.success();
        }
        return commsNames;
    }

    /**
     * The undirected pattern matches each relation once per orientation, so DISTINCT r is what
     * makes each relation count once. Relations with an endpoint outside the graph label are not
     * counted.
     */
    @Override
    public Number getTotalNumberOfLinks(final String graphName) {

        Number linksCount = 0L;

        String query = "MATCH (u:`" + escapeIdentifier(graphName) + "`)-[r]-(v:`" + escapeIdentifier(graphName)
            + "`) RETURN count(DISTINCT r)";

        try (Transaction tx = graphDB.beginTx()) {
            try (Result cypherResult = graphDB.execute(query)) {
                ResourceIterator<Number> countCol =
                         cypherResult.columnAs("count(DISTINCT r)");
                while (countCol.hasNext()) {
                    linksCount = countCol.next();
                }
                tx.success();
            }
        }

        return linksCount;
    }

    /**
     * Returns one row per relation type, each holding a "name" and its distinct "count",
     * restricted to relations whose two endpoints both carry the graph label.
     */
    @Override
    public List<Map<String, Object>> getDetailedNumberOfLinks(final String graphName) {

        List<Map<String, Object>> detailedLinksCounts = new ArrayList<>();
        String relNameField = "name";
        String nbrRelsField = "count";

        String query = "MATCH (u:`"
            + escapeIdentifier(graphName) + "`)-[r]-(v:`" + escapeIdentifier(graphName) + "`) WITH type(r) as " + relNameField
            + ", count(DISTINCT r) as " + nbrRelsField + " RETURN " + relNameField + "," + nbrRelsField;

        try (Transaction tx = graphDB.beginTx()) {
            try (Result cypherResult = graphDB.execute(query)) {
                while (cypherResult.hasNext()) {
                    // The row is copied into a new HashMap before the name entry is overwritten.
                    Map<String, Object> row = new HashMap<>(cypherResult.next());
                    String relName = (String)row.get(relNameField);
                    // relation names are returned in lower case
                    row.put(relNameField, relName.toLowerCase(Locale.ROOT));
                    detailedLinksCounts.add(row);
                }
                tx.success();
            }
        }

        return detailedLinksCounts;
    }

    /**
     * Groups nodes by their "type" property, and nodes without one form a group whose type is
     * null. Each row holds "type" and "count".
     */
    @Override
    public List<Map<String, Object>> getDetailedNumberOfNodes(final String graphName) {

        List<Map<String, Object>> detailedNodesCounts = new ArrayList<>();
        String nodeTypeField = "type";
        String nbrNodesField = "count";

        String query = "MATCH (n:`"
            + escapeIdentifier(graphName) + "`) WITH n." + nodeTypeField + " as " + nodeTypeField
            + ", count(DISTINCT n) as " + nbrNodesField + " RETURN " + nodeTypeField + "," + nbrNodesField;

        try (Transaction tx = graphDB.beginTx()) {
            try (Result cypherResult = graphDB.execute(query)) {
                while (cypherResult.hasNext()) {
                    Map<String, Object> row = new HashMap<>(cypherResult.next());
                    detailedNodesCounts.add(row);
                }
                tx.success();
            }
        }

        return detailedNodesCounts;
    }

    /**
     * The start node is matched by its name property and is not type-filtered, while neighbours
     * are filtered by nodesType when one is given. If several nodes share the name, their
     * neighbours are pooled into one distinct count.
     */
    @Override
    public Number getDegreeOf(final String graphName, final String nodeName, String nodesType,
                              final Collection<String> relations) {

        Number degree = 0L;

        String nodeNameField = "name";

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("MATCH (n:`").append(escapeIdentifier(graphName)).append("` {")
            .append(nodeNameField)
            .append(":$nodeName})-[r:")
            .append(constructRelationsForCypherQueries(relations))
            .append("]-(v:`").append(escapeIdentifier(graphName)).append("`");
        queryBuilder.append(constructNodesTypeFilterForCypherQueries(nodesType));
        // An aggregate with no grouping key always yields one row, so an unknown name returns 0
        // rather than no result.
        queryBuilder.append(") WITH count(DISTINCT v) AS degree RETURN degree");

        Map<String, Object> params = new HashMap<>();
        params.put("nodeName", nodeName);
        params.put("nodesType", nodesType);

        try (Transaction tx = graphDB.beginTx()) {
            try (Result cypherResult = graphDB.execute(queryBuilder.toString(), params)) {
                ResourceIterator<Number> countCol =
                         cypherResult.columnAs("degree");
                while (countCol.hasNext()) {
                    degree = countCol.next();
                }
                tx.success();
            }
        }

        return degree;
    }

    /**
     * Sums relWeightField over all matching relations of the named node. The result may be
     * integral or floating point depending on the stored weights, and it is 0 when nothing
     * matches.
     */
    @Override
    public Number getWeightedDegreeOf(final String graphName, final String nodeName,
                                      String nodesType, final Collection<String> relations,
                                      final String relWeightField) {

        Number weightedDegree = 0L;

        String nodeNameField = "name";
        String nodeTypeField = "type";

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("MATCH (n:`").append(escapeIdentifier(graphName)).append("` {")
            .append(nodeNameField)
            .append(":$nodeName})-[r:")
            .append(constructRelationsForCypherQueries(relations))
            .append("]-(v:`").append(escapeIdentifier(graphName)).append("`");
        // Produces the same fragment as constructNodesTypeFilterForCypherQueries, written inline.
        if (nodesType != null && !nodesType.isEmpty()) {
            queryBuilder.append(" {").append(nodeTypeField).append(":$nodesType}");
        }
        queryBuilder.append(") WITH sum(r.").append(quoteIdentifier(relWeightField))
            .append(") AS weighted_degree RETURN weighted_degree");

        Map<String, Object> params = new HashMap<>();
        params.put("nodeName", nodeName);
        params.put("nodesType", nodesType);

        try (Transaction tx = graphDB.beginTx()) {
            try (Result cypherResult = graphDB.execute(queryBuilder.toString(), params)) {
                ResourceIterator<Number> countCol =
                         cypherResult.columnAs("weighted_degree");
                while (countCol.hasNext()) {
                    weightedDegree = countCol.next();
                }
                tx.success();
            }
        }

        return weightedDegree;
    }

    /**
     * Returns the property maps of nodes reached by paths of exactly distance hops over the listed
     * relation types. Each returned node must have a different name from the start node, a
     * fuzzyCommonProperty value within plus or minus the gap of the start node's value, and equal
     * values for every commonProperties key. Example: start year 2000 with gap 5 accepts
     * neighbours whose year is in 1995..2005.
     */
    @Override
    public List<Map<String, Object>> getFilteredNeighborsAtDistance(String graphName, String nodeName,
                                                                    String nodesType, int distance,
                                                                    Collection<String> relations,
                                                                    String fuzzyCommonProperty, Number gapFuzzyCommomProperty,
                                                                    String... commonProperties) {

        List<Map<String, Object>> neighborsAtDistance = new ArrayList<>();

        String nodeNameField = "name";

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("MATCH (n:`").append(escapeIdentifier(graphName)).append("` {")
            .append(nodeNameField)
            .append(":$nodeName})")
            .append("-[r:")
            .append(constructRelationsForCypherQueries(relations))
            .append("*").append(distance)
            .append("]")
            .append("-(v:`").append(escapeIdentifier(graphName)).append("`");
        queryBuilder.append(constructNodesTypeFilterForCypherQueries(nodesType));
        queryBuilder.append(") WHERE n.")
            .append(nodeNameField)
            .append("<>v.")
            .append(nodeNameField);
        // A node missing fuzzyCommonProperty makes these comparisons null, so it is excluded.
        queryBuilder.append(" AND ");
        queryBuilder.append("v.")
            .append(quoteIdentifier(fuzzyCommonProperty));
        queryBuilder.append(">=");
        queryBuilder.append("n.")
            .append(quoteIdentifier(fuzzyCommonProperty)).append("-")
            .append("$gapFuzzyCommonProperty");
        queryBuilder.append(" AND ");
        queryBuilder.append("v.")
            .append(quoteIdentifier(fuzzyCommonProperty));
        queryBuilder.append("<=");
        queryBuilder.append("n.")
            .append(quoteIdentifier(fuzzyCommonProperty)).append("+")
            .append("$gapFuzzyCommonProperty");
        // With no common properties given, only the name and fuzzy-range conditions apply.
        for (String commonProperty : commonProperties) {
            queryBuilder.append(" AND ");
            queryBuilder.append("n.")
                .append(quoteIdentifier(commonProperty));
            queryBuilder.append("=");
            queryBuilder.append("v.")
                .append(quoteIdentifier(commonProperty));
        }
        // Several paths can reach the same neighbour, so DISTINCT keeps one row per node.
        queryBuilder.append(" RETURN DISTINCT v AS neighbors");

        Map<String, Object> params = new HashMap<>();
        params.put("nodeName", nodeName);
        params.put("nodesType", nodesType);
        params.put("gapFuzzyCommonProperty", gapFuzzyCommomProperty);

        try (Transaction tx = graphDB.beginTx()) {
            try (Result cypherResult = graphDB.execute(queryBuilder.toString(), params)) {
                ResourceIterator<Node> neighborsCol =
                         cypherResult.columnAs("neighbors");
                while (neighborsCol.hasNext()) {
                    Node neigh = neighborsCol.next();
                    // Properties are copied out while the transaction is still open, so the caller
                    // never holds Node objects.
                    neighborsAtDistance.add(neigh.getAllProperties());
                }
                tx.success();
            }
        }

        return neighborsAtDistance;
    }

    /**
     * Counts distinct nodes carrying the label, and the aggregate always returns exactly one row,
     * 0 for an unused label.
     */
    @Override
    public Number getTotalNumberOfNodes(final String graphName) {

        Number nodesCount = 0L;

        String query = "MATCH (n:`" + escapeIdentifier(graphName) + "`) RETURN count(DISTINCT n)";

        try (Transaction tx = graphDB.beginTx()) {
            try (Result cypherResult = graphDB.execute(query)) {
                ResourceIterator<Number> countCol =
                         cypherResult.columnAs("count(DISTINCT n)");
                while (countCol.hasNext()) {
                    nodesCount = countCol.next();
                }
                tx.success();
            }
        }

        return nodesCount;
    }

    /**
     * Scans every node under the similarity-scoring label and keeps those with any property value
     * equal to graphName, whatever the key. Example: a node with source "g" and target "h" is
     * returned for both "g" and "h".
     */
    @Override
    public List<Map<String, Object>> getRelatedSimilarities(String graphName) {

        List<Map<String, Object>> relatedSimilarities = new ArrayList<>();

        try (Transaction tx = graphDB.beginTx()) {
            try (ResourceIterator<Node> similarities = graphDB.findNodes(Neo4jTools.constructGraphLabel(
                "similarity_scoring"
            ))) {
                while (similarities.hasNext()) {
                    Node similarity = similarities.next();
                    Map<String, Object> similarityProps = similarity.getAllProperties();
                    if (similarityProps.containsValue(graphName)) {
                        relatedSimilarities.add(similarityProps);
                    }

                }
                tx.success();
            }
        }

        return relatedSimilarities;
    }

    private Map<String, Object> constructNodeProperties(String cypherQuery) {
        return constructNodeProperties(cypherQuery, new HashMap<>());
    }

    /**
     * Merges the properties of every node in the "node" column into one map, so later rows would
     * overwrite earlier keys. The callers limit their queries to one row, and the map is empty
     * when nothing matches.
     */
    private Map<String, Object> constructNodeProperties(String cypherQuery, Map<String, Object> params) {
        Map<String, Object> nodeProperties = new HashMap<>();

        try (Transaction tx = graphDB.beginTx()) {
            try (Result cypherResult = graphDB.execute(cypherQuery, params)) {
                ResourceIterator<Node> nodeCol =
                         cypherResult.columnAs("node");
                while (nodeCol.hasNext()) {
                    Node neigh = nodeCol.next();
                    nodeProperties.putAll(neigh.getAllProperties());
                }
                tx.success();
            }
        }

        return nodeProperties;
    }

    /**
     * Returns " {type:$nodesType}" for a non-empty type and "" otherwise. Any caller that emits it
     * must also supply the "nodesType" parameter.
     */
    private static String constructNodesTypeFilterForCypherQueries(final String nodesType) {
        StringBuilder nodesTypeFilterQueryBuilder = new StringBuilder();
        if (nodesType != null && !nodesType.isEmpty()) {
            nodesTypeFilterQueryBuilder.append(" {").append("type").append(":$nodesType}");
        }
        return nodesTypeFilterQueryBuilder.toString();
    }

    /**
     * Doubles backticks so the value can sit inside a backtick-quoted identifier. Example: a`b
     * becomes a``b. A null name becomes the text "null" through String.valueOf.
     */
    private static String escapeIdentifier(final String name) {
        return String.valueOf(name).replace("`", "``");
    }

    /**
     * Wraps the escaped name in backticks for use as a property key or relation type in Cypher.
     */
    private static String quoteIdentifier(final String name) {
        return "`" + escapeIdentifier(name) + "`";
    }

    /**
     * Maps each relation through RelType.getNeo4jRelName, quotes it, and joins the results with
     * "|" to form a type alternation. The delimiter is empty for the first item and then switches
     * to "|", so two relations give `A`|`B` with no leading bar.
     */
    private static String constructRelationsForCypherQueries(Collection<String> relations) {
        String relDelimiter = "";
        StringBuilder relsBuilder = new StringBuilder();
        for (String rel : relations) {
            relsBuilder.append(relDelimiter).append(quoteIdentifier(RelType.getNeo4jRelName(rel)));
            relDelimiter = "|";
        }
        return relsBuilder.toString();
    }

}
