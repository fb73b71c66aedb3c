package com.fenrerex.mediacentric.snaplugins.writing;

import com.fenrerex.mediacentric.snacore.datawriting.GraphWriting;
import com.fenrerex.mediacentric.snacore.datawriting.InterruptedGraphWritingException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snacore.management.SchemaManagement;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.Properties;
import com.fenrerex.mediacentric.snaplugins.management.DAOMetaInfo;
import com.fenrerex.mediacentric.snaplugins.management.DAOSchemaManager;
import com.fenrerex.mediacentric.snaplugins.utils.MediaCentricGraphDB;
import com.fenrerex.mediacentric.snaplugins.utils.Neo4jTools;
import com.fenrerex.mediacentric.snaplugins.utils.RelType;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;

public class GraphsWriter implements GraphWriting {

	private GraphDatabaseService graphDB;
	private MetaInfoManagement manager;
	private MediaCentricGraphDB mcGraphDB;
	/**
	 * Maps each node type to its stored keys and their node UIDs. storeRelations finds endpoints
	 * only through this cache, so relations can link only nodes stored earlier by this same
	 * writer.
	 */
	private Map<String, Map<Object, Long>> nodes;
	private SchemaManagement schemaManager;

	public GraphsWriter(GraphDatabaseService graphDB) {
		this(graphDB, new DAOMetaInfo(graphDB), new DAOSchemaManager(graphDB));
	}

	public GraphsWriter(GraphDatabaseService graphDB, MetaInfoManagement manager) {
		this(graphDB, manager, new DAOSchemaManager(graphDB));
	}

	public GraphsWriter(GraphDatabaseService graphDB, MetaInfoManagement manager, SchemaManagement schemaManager) {
		this.graphDB = graphDB;
		this.mcGraphDB = new MediaCentricGraphDB(graphDB);
		this.manager = manager;
		this.schemaManager = schemaManager;
		this.nodes = new HashMap<>();
	}

	/**
	 * Try to update an existing relation between nodes
	 * 
	 * @param relType
	 *            type of the relation
	 * @param directed
	 *            true if the relation is directed, false otherwise
	 * @param src
	 *            origin node
	 * @param dest
	 *            destination node
	 * @return true if an existing relation was updated, false if a new relation needs to be created
	 */
	private boolean tryToUpdateRelation(RelationshipType relType, boolean directed, Map<String, Object> linkProperties,
			Node src, Node dest) {
		Iterable<Relationship> relationships = src.getRelationships(relType, Direction.OUTGOING);
		// Undirected relations match in either direction, so storing B to A updates an existing A
		// to B link instead of adding a second one. Only the first matching link is updated.
		if(!directed) {
			relationships = src.getRelationships(relType);
		}
		for(Relationship link : relationships) {
			if(dest.equals(link.getOtherNode(src))) {
				updateRelationship(link, linkProperties);
				return true;
			}
		}
		return false;
	}

	/**
	 * Update an existing node and its properties
	 * 
	 * @param node to be updated
	 * @param nodeProperties containing the node's updated properties
	 */
	private void updateNode(Node node, Map<String, Object> nodeProperties) {
		// Update weight properties :
		Neo4jTools.updateWeight(node, nodeProperties, "nb_published_docs");
		Neo4jTools.updateWeight(node, nodeProperties, "nb_related_docs");
		
		Object rawTimestamp = nodeProperties.get("first_publication");
		if(rawTimestamp != null) {
			// Update timestamp properties :
			Object rawCurrentTimestamp  = node.getProperty("MC_tech_first_publication", null);
			Date updatedTimestamp = GlobalTools.processTimestamps(rawCurrentTimestamp, rawTimestamp);
			Neo4jTools.setProperties(node, nodeProperties);
			Neo4jTools.saveDate(node, updatedTimestamp, "first_publication");
		} else {
			// Nothing to pre-process :
			Neo4jTools.setProperties(node, nodeProperties);
		}
	}

	/**
	 * Update an existing relation and its properties
	 * 
	 * @param link to be updated
	 * @param linkProperties containing the link's updated properties
	 */
	private void updateRelationship(Relationship link, Map<String, Object> linkProperties) {
		// Update weight properties :
		Neo4jTools.updateWeight(link, linkProperties, "count");

		Object rawTimestamp = linkProperties.get("first_time");
		if(rawTimestamp != null) {
			// Update timestamp properties :
			Object rawCurrentTimestamp  = link.getProperty("MC_tech_first_time", null);
			Date updatedTimestamp = GlobalTools.processTimestamps(rawCurrentTimestamp, rawTimestamp);
			Neo4jTools.setProperties(link, linkProperties);
			Neo4jTools.saveDate(link, updatedTimestamp, "first_time");
		} else {
			// Nothing to pre-process :
			Neo4jTools.setProperties(link, linkProperties);
		}
	}

	/**
	 * Create or update a Neo4J node, with its associated exclusive properties given as a map
	 */
	@Override
	@SuppressWarnings("unchecked")
	public int storeNodes(String graphName, String nodeType, String keyField, List<Object> nodesToStore) throws InterruptedGraphWritingException {
		int nbNodesWritten = 0;
		if(!manager.verifyGraphStatus(graphName)) {
			throw new InterruptedGraphWritingException(graphName);
		}

		// When the type is already cached, this is the cached map itself, so entries go straight
		// into it. The put after the loop matters only for a new type.
		Map<Object, Long> nodesOfType = nodes.getOrDefault(nodeType, new HashMap<>());

		// Constraints and the index are created outside the data transaction, because Neo4j does
		// not allow schema and data changes in one. The keyField constraint keeps findNode from
		// meeting several nodes with the same key.
		schemaManager.createConstraintOn(graphName, "MC_tech_uid");
		schemaManager.createConstraintOn(graphName, keyField);
		schemaManager.createConstraintOn(graphName, "MC_tech_sna_id");
		schemaManager.createIndexOn(graphName, "name");

		try (
			Transaction tx = graphDB.beginTx()
		) {
			int count = 0;
			for(Object item : nodesToStore) {
				Map<String, Object> nodeProperties = (Map<String, Object>) item;
				Object nodeKey = nodeProperties.get(keyField);
				Node node = graphDB.findNode(Neo4jTools.constructGraphLabel(graphName), keyField, nodeKey);
				if(node == null) {
					node = mcGraphDB.createSnaNode(graphName);
					// The current time makes the id differ if the same key is created again later.
					// For example, graph "g" with key 42 at 1000 ms hashes "g421000".
					String rawSnaId = graphName + nodeKey + new Date().getTime();
					node.setProperty("MC_tech_sna_id", GlobalTools.constructHashMD5(rawSnaId));
					node.setProperty("type", nodeType);
					// Only newly created nodes are counted, not updated ones.
					nbNodesWritten++;
					Neo4jTools.setProperties(node, nodeProperties, "first_publication");
				} else {
					updateNode(node, nodeProperties);
				}
				// Cached under the key's text, the form relationship keys (JSON object keys) have.
				nodesOfType.put(String.valueOf(nodeKey), mcGraphDB.getNodeUID(node));

				count++;
				// The status is rechecked every 1000 items. Throwing here closes the transaction
				// without success, so the whole batch is rolled back.
				if(count % Properties.MetaManagement.VERIFICATION_STEP == 0) {
					if(!manager.verifyGraphStatus(graphName)) {
						throw new InterruptedGraphWritingException(graphName);
					}
				}
			}
			tx.success();
		}
		nodes.put(nodeType, nodesOfType);
		return nbNodesWritten;
	}

	/**
	 * Create or update a Neo4J relationship, with its associated properties
	 */
	@Override
	public int storeRelations(String graphName, String relName, boolean directed, String srcType,
							   String destType, Map<String, Object> relations)  throws InterruptedGraphWritingException {
		int nbRelsWritten = 0;

		Map<Object, Long> allNodes = new HashMap<>();
		// This merged map is the fallback for types never stored. If a key exists under several
		// types, the one put last in HashMap iteration order wins.
		nodes.values().stream().forEach(nodesOfType -> allNodes.putAll(nodesOfType));

		try (
			Transaction tx = graphDB.beginTx()
			) {
			RelationshipType relType = RelType.getRelType(relName);
			Map<Object, Long> srcNodes = nodes.getOrDefault(srcType, allNodes);
			Map<Object, Long> destNodes = nodes.getOrDefault(destType, allNodes);

			int count = 0;
			for(Map.Entry<String, Object> relationEntry : relations.entrySet()) {
				String from = relationEntry.getKey();
				Node src = null;
				// The lookup key is a String, like the keys the stored nodes are cached under.
				if(srcNodes.containsKey(from))
					src = mcGraphDB.getNodeByUID(graphName, srcNodes.get(from));
				if(src != null) {
					@SuppressWarnings("unchecked")
					Map<String, Object> neighbors = (Map<String, Object>) relationEntry.getValue();
					for(Map.Entry<String, Object> neighborEntry : neighbors.entrySet()) {
						String to = neighborEntry.getKey();
						Node dest = null;
						if(destNodes.containsKey(to))
							dest = mcGraphDB.getNodeByUID(graphName, destNodes.get(to));
						if(dest != null) {
							@SuppressWarnings("unchecked")
							Map<String, Object> linkProperties = (Map<String, Object>) neighborEntry.getValue();
							if(!tryToUpdateRelation(relType, directed, linkProperties, src, dest)) {
								Relationship link = src.createRelationshipTo(dest, relType);
								nbRelsWritten++;
								Neo4jTools.setProperties(link, linkProperties, "first_time");
							}
							count++;
						}
					}

					// This check runs once per source, and only when the running total is then an
					// exact multiple of 1000, including 0.
					if(count % Properties.MetaManagement.VERIFICATION_STEP == 0) {
						if(!manager.verifyGraphStatus(graphName)) {
							throw new InterruptedGraphWritingException(graphName);
						}
					}
				}
			}
			tx.success();
		}
		return nbRelsWritten;
	}
}
