/*
 * Deletes graphs and community graphs from a Neo4j store: schema constraints and indexes, labelled
 * nodes with their relationships, and similarity-scoring nodes that hold the graph's name as any
 * property value. Community graphs are found by label prefix, deleted like any graph, and then the
 * community properties they left on the parent graph's nodes are removed. Each step commits in its
 * own transaction, so a failure partway leaves earlier steps in place.
 */
package com.fenrerex.mediacentric.snaplugins.writing;

import com.fenrerex.mediacentric.snacore.datawriting.GraphCleaning;
import com.fenrerex.mediacentric.snacore.management.SchemaManagement;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snaplugins.management.DAOSchemaManager;
import com.fenrerex.mediacentric.snaplugins.utils.Neo4jTools;

import java.util.ArrayList;
import java.util.List;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.Transaction;

public class GraphsCleaner implements GraphCleaning {

    private GraphDatabaseService graphDB;
    private SchemaManagement schemaManager;

    public GraphsCleaner(GraphDatabaseService graphDB) {
        this(graphDB, new DAOSchemaManager(graphDB));
    }

    public GraphsCleaner(GraphDatabaseService graphDB, SchemaManagement schemaManager) {
        this.graphDB = graphDB;
        this.schemaManager = schemaManager;
    }

    /**
     * The community type is derived from both names, and the two properties built from it are
     * removed from every node carrying the parent graph's label.
     */
    private void deleteCommsPropertiesOnGraph(String commsName, String graphName) {
        String commsType = GlobalTools.getCommsType(graphName, commsName);
        try (
            Transaction tx = graphDB.beginTx();
            ResourceIterator<Node> nodes = graphDB.findNodes(Neo4jTools.constructGraphLabel(graphName))
        ) {
            while (nodes.hasNext()) {
                Node n = nodes.next();
                n.removeProperty("MC_tech_" + commsType + "_id");
                n.removeProperty(commsType + "_name");
            }
            tx.success();
        }
    }

    @Override
    public void deleteCommunitiesOfGraph(String graphName) {
        List<String> commsLabels = new ArrayList<>();

        // Labels are collected and this transaction closed before any deletion, because
        // deleteGraph drops schema and opens its own transactions.
        try (
            Transaction tx = graphDB.beginTx()
        ) {
            for (Label l : graphDB.getAllLabels()) {
                String label = l.name();
                // For graph "g", labels starting with "g_globalcomm" or "g_egocomm_of_" are
                // treated as its communities.
                if (label.startsWith(graphName + "_globalcomm") || label.startsWith(graphName + "_egocomm_of_")) {
                    commsLabels.add(label);
                }
            }
            tx.success();
        }

        commsLabels.stream().forEach(commLabel -> {
            // The community graph is removed before its properties are stripped from the parent
            // graph's nodes.
            deleteGraph(commLabel);
            deleteCommsPropertiesOnGraph(commLabel, graphName);
        });
    }

    @Override
    public void deleteGraph(String graphName) {
        // Constraints and indexes are dropped before the nodes, outside the data transaction
        // below.
        schemaManager.dropConstraintsOf(graphName);
        schemaManager.dropIndexesOf(graphName);

        try (
            Transaction tx = graphDB.beginTx();
            ResourceIterator<Node> nodes = graphDB.findNodes(Neo4jTools.constructGraphLabel(graphName))
        ) {
            while (nodes.hasNext()) {
                Node n = nodes.next();
                // Neo4j will not commit the deletion of a node that still has relationships, so
                // these are deleted first.
                for (Relationship rel : n.getRelationships()) {
                    rel.delete();
                }
                n.delete();
            }
            tx.success();
        }

        try (
            Transaction tx = graphDB.beginTx();
            ResourceIterator<Node> similarities = graphDB.findNodes(Neo4jTools.constructGraphLabel("similarity_scoring"))
        ) {
            while (similarities.hasNext()) {
                Node similarity = similarities.next();
                if (similarity.getAllProperties().containsValue(graphName)) {
                    similarity.delete();
                }
            }
            tx.success();
        }
    }

    @Override
    public void deleteSpecificCommunities(String commsName) {
        deleteGraph(commsName);
        // The parent graph is derived from the community name so its nodes can be cleaned.
        deleteCommsPropertiesOnGraph(commsName, GlobalTools.getGraphName(commsName));
    }
}
