package com.fenrerex.mediacentric.snaplugins.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Transaction;

/**
 * Tools to perform generic operations on the Neo4j graph database.
 */
public class MediaCentricGraphDB {

	/**
	 * The graph database
	 */
	private GraphDatabaseService graphDB;

	// =================== //

	/**
	 * Constructor
	 * 
	 * @param graphDB
	 *            The Neo4j graph database
	 */
	public MediaCentricGraphDB(GraphDatabaseService graphDB)
	{
		this.graphDB = graphDB;
	}

	// =================== //

	/**
	 * Adds a new MediaCentric affiliation node
	 * 
	 * @param broadcaster
	 *            The node owner
	 * @return The generated node
	 */
	public Node createAffiliationNode(String broadcaster)
	{
		String affLabel = broadcaster + "_Affiliation";
		// Two labels are added, e.g. broadcaster "tv" gives "tv_Affiliation" and "MC_AFF".
		return createNode(Arrays.asList(affLabel, "MC_AFF"));
	}

	/**
	 * Adds a new MediaCentric node
	 * 
	 * @param graphName
	 *            The node label
	 * @return The generated node
	 */
	public Node createNode(String graphName)
	{
		Node node = graphDB.createNode(Neo4jTools.constructGraphLabel(graphName));
		// MC_tech_uid copies the internal id at creation, and getNodeByUID looks nodes up by this
		// property. No transaction is opened here, so the caller must hold one for the write.
		node.setProperty("MC_tech_uid", node.getId());

		return node;
	}

	/**
	 * Adds a new MediaCentric node
	 * 
	 * @param labels
	 *            The graph labels
	 * @return The generated node
	 */
	public Node createNode(List<String> labels)
	{
		Node node = graphDB.createNode();
		labels.forEach(label -> node.addLabel(Neo4jTools.constructGraphLabel(label)));
		node.setProperty("MC_tech_uid", node.getId());

		return node;
	}

	/**
	 * Adds the MediaCentric node corresponding to a profile element of a given
	 * type
	 * 
	 * @param docType
	 *            The profile element type
	 * @return The generated node
	 */
	public Node createProfileEltNode(String docType)
	{
		return createNode(Arrays.asList(docType, "MC_PROFILE_ELT"));
	}

	/**
	 * Adds the MediaCentric node corresponding to a profile of a given category
	 * 
	 * @param category
	 *            The profile category
	 * @return The generated node
	 */
	public Node createProfileNode(String category)
	{
		String profileLabel = category + "_Profile";
		// Profiles share the MC_PROFILE_ELT label with profile elements and differ only by the
		// "_Profile" suffixed label.
		return createNode(Arrays.asList(profileLabel, "MC_PROFILE_ELT"));
	}

	/**
	 * Adds the MediaCentric node corresponding to a SNA community of a given
	 * category
	 * 
	 * @param graphName
	 *            The node label
	 * @return The generated node
	 */
	public Node createSnaCommunityNode(String graphName)
	{
		return createNode(Arrays.asList(graphName, "MC_SNA_COMM"));
	}

	/**
	 * Adds the MediaCentric node corresponding to a SNA node of a given category
	 * 
	 * @param graphName
	 *            The node label
	 * @return The generated node
	 */
	public Node createSnaNode(String graphName)
	{
		return createNode(Arrays.asList(graphName, "MC_SNA"));
	}

	// =============== Properties management on the graph database ========= //
	/**
	 * Gets all the properties of the provided node
	 * 
	 * @param graphName
	 *            The node label
	 * @param nodeID
	 *            The node ID
	 * @return The node properties
	 */
	public Map<String, Object> getAllPropertiesOfNode(String graphName, long nodeID)
	{
		Map<String, Object> nodeProps = new HashMap<>();
		// The properties are copied into a plain map inside the transaction, so they stay readable
		// after it closes.
		try(Transaction tx = graphDB.beginTx())
		{
			Node node = getNodeByUID(graphName, nodeID);
			if (node != null)
			{
				nodeProps.putAll(node.getAllProperties());
			}
			tx.success();
		}

		return nodeProps;
	}

	/**
	 * Gets all the properties of the provided nodes
	 * 
	 * @param graphName
	 *            The node label
	 * @param nodesIDs
	 *            The node IDs
	 * @return The node properties
	 */
	public List<Map<String, Object>> getAllPropertiesOfNodes(String graphName, List<Long> nodesIDs)
	{
		List<Map<String, Object>> nodesProps = new ArrayList<>();

		// Each id opens its own transaction. Results follow the input order.
		nodesIDs.forEach(nodeID -> 
			nodesProps.add(getAllPropertiesOfNode(graphName, nodeID))
		);

		return nodesProps;
	}

	// ============= Getting the graph nodes ========== //
	/**
	 * Gets the corresponding graph node based on a technical ID
	 * 
	 * @param graphName
	 *            The node label
	 * @param uid
	 *            The MediaCentric UID
	 * @return The found node
	 */
	public Node getNodeByUID(String graphName, long uid)
	{
		// Neo4j's findNode returns null when nothing matches and throws when several nodes match
		// the label and value.
		return graphDB.findNode(Neo4jTools.constructGraphLabel(graphName), "MC_tech_uid", uid);
	}

	/**
	 * Gets the unique identifier of a graph node
	 * @param node the graph node
	 * @return the node UID
	 */
	public long getNodeUID(Node node)
	{
		long nodeUID;
		try(Transaction tx = graphDB.beginTx())
		{
			// Falls back to the internal id when the property is absent, which is the same value
			// createNode stores.
			nodeUID = (Long) node.getProperty("MC_tech_uid", node.getId());
			tx.success();
		}

		return nodeUID;
	}

}
