package com.fenrerex.mediacentric.snaplugins.access;

import com.fenrerex.mediacentric.snacore.datareading.GraphExporting;
import com.fenrerex.mediacentric.snacore.datawriting.GraphImporting;
import com.fenrerex.mediacentric.snacore.management.SchemaManagement;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.Properties;
import com.fenrerex.mediacentric.snaplugins.management.DAOSchemaManager;
import com.fenrerex.mediacentric.snaplugins.utils.MediaCentricGraphDB;
import com.fenrerex.mediacentric.snaplugins.utils.Neo4jTools;
import com.fenrerex.mediacentric.snaplugins.utils.RelType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.PropertyContainer;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImporterExporter implements GraphExporting, GraphImporting {

	// GLOBAL-FINAL
	private static final Logger LOGGER = LoggerFactory.getLogger(ImporterExporter.class);

	// Internal variables
	private final GraphDatabaseService graphDB;
	/**
	 * Maps each node key from the latest importVertices call to its node, so importLinks can
	 * resolve link ends. It is cleared at the start of every importVertices call, so links only
	 * resolve against the last vertex batch.
	 */
	private Map<String, Node> importedNodes;
	private final MediaCentricGraphDB mcGraphDB;
	private final SchemaManagement schemaManager;

	public ImporterExporter(GraphDatabaseService graphDB) {
		this.graphDB = graphDB;
		this.mcGraphDB = new MediaCentricGraphDB(graphDB);
		this.schemaManager = new DAOSchemaManager(graphDB);
		this.importedNodes = new HashMap<>();
	}

	// Private methods

	/**
	 * Clean properties for node and relation imported from propertiesList Remove
	 * property MC_tech_uid + all forbidden keys
	 */
	private void setCleanedProperties(PropertyContainer obj, Map<String, Object> properties,
			List<String> forbiddenKeys) {
		properties.remove("MC_tech_uid");
		forbiddenKeys.forEach(forbiddenKey -> properties.remove(forbiddenKey));

		// Populate properties on obj (node or edge)
		Neo4jTools.setProperties(obj, properties, true);

	}

	// Public methods

	@Override
	public List<Map<String, Object>> exportFeedAffiliations(int feedId) {
		List<Map<String, Object>> vertices = new ArrayList<>();

		int nbExportedVertices = 0;
		try (Transaction tx = graphDB.beginTx();
				ResourceIterator<Node> nodes = graphDB.findNodes(Neo4jTools.constructGraphLabel("MC_AFF"))) {

			while (nodes.hasNext()) {
				Node node = nodes.next();

				// Check that property feeds_ids exists and contains feedId
				String feedsIds = (String) node.getProperty("MC_tech_feeds_ids", "");
				// A missing feeds property reads as "", so nodes without it are skipped.
				if (feedsIds != null && !feedsIds.isEmpty() && GlobalTools.isFeedIdInFeedsArray(feedsIds, feedId)) {
					Map<String, Object> nodeProperties = node.getAllProperties();

					// Then, also export labels in order to recreate Neo4j node labels
					List<String> nodeLabels = new ArrayList<>();
					node.getLabels().forEach(label -> nodeLabels.add(label.name()));
					// Labels are stored under the "labels" key so importVertices can recreate
					// them. This also shadows any node property with that name.
					nodeProperties.put("labels", nodeLabels);

					vertices.add(nodeProperties);

					nbExportedVertices++;
				}
			}

			tx.success();
		}
		LOGGER.debug("We have exported {} affiliations for feed {}", nbExportedVertices, feedId);
		return vertices;
	}

	@Override
	public Map<String, List<Map<String, Object>>> exportFeedAffiliationsLinks(int feedId, String nodeKeyField) {
		Label graphLabel = Neo4jTools.constructGraphLabel("MC_AFF");
		Map<String, List<Map<String, Object>>> links = new HashMap<>();
		int nbExportedLinks = 0;

		try (Transaction tx = graphDB.beginTx();
				ResourceIterator<Node> nodes = graphDB.findNodes(graphLabel)) {

			while (nodes.hasNext()) {
				Node node = nodes.next();
				// Process only node that has "feeds_ids" and contains feedId
				String feedsIds = (String) node.getProperty("MC_tech_feeds_ids", "");
				if (feedsIds != null && !feedsIds.isEmpty() && GlobalTools.isFeedIdInFeedsArray(feedsIds, feedId)) {
					List<Map<String, Object>> nodeNeighborsList = new ArrayList<>();

					for (Relationship nodeRel : node.getRelationships(Direction.OUTGOING)) {
						Node nodeNeigh = nodeRel.getOtherNode(node);
						if (nodeNeigh.hasLabel(graphLabel)) {
							String neighborFeedsIds = (String) nodeNeigh
									.getProperty("MC_tech_feeds_ids", "");
							if (neighborFeedsIds != null && !neighborFeedsIds.isEmpty()
									&& GlobalTools.isFeedIdInFeedsArray(neighborFeedsIds, feedId)) {

								Map<String, Object> neighborMap = new HashMap<>();
								neighborMap.put("dest", nodeNeigh.getProperty(nodeKeyField, ""));
								neighborMap.put("reltype", nodeRel.getType().name());
								neighborMap.put("properties", nodeRel.getAllProperties());
								nodeNeighborsList.add(neighborMap);

							}
						}
					}
					String nodeKeyStr = node.getProperty(nodeKeyField, "").toString();
					if (!nodeKeyStr.isEmpty() && !nodeNeighborsList.isEmpty()) {
						nbExportedLinks += nodeNeighborsList.size();
						links.put(nodeKeyStr, nodeNeighborsList);
					}

				}
			}
			tx.success();
		}

		LOGGER.debug("We have exported {} links for feed_{} affiliations", nbExportedLinks, feedId);
		return links;
	}

	@Override
	public Map<String, List<Map<String, Object>>> exportLinks(String graphName, String nodeKeyField) {
		Label graphLabel = Neo4jTools.constructGraphLabel(graphName);
		Map<String, List<Map<String, Object>>> links = new HashMap<>();
		int nbExportedLinks = 0;

		try (Transaction tx = graphDB.beginTx();
				ResourceIterator<Node> nodes = graphDB.findNodes(graphLabel)) {

			while (nodes.hasNext()) {
				Node node = nodes.next();

				List<Map<String, Object>> nodeNeighborsList = new ArrayList<>();

				for (Relationship nodeRel : node.getRelationships(Direction.OUTGOING)) {
					Node nodeNeigh = nodeRel.getOtherNode(node);
					if (nodeNeigh.hasLabel(graphLabel)) {
						Map<String, Object> neighborMap = new HashMap<>();
						neighborMap.put("dest", nodeNeigh.getProperty(nodeKeyField, ""));
						neighborMap.put("reltype", nodeRel.getType().name());
						neighborMap.put("properties", nodeRel.getAllProperties());
						nodeNeighborsList.add(neighborMap);
					}
				}
				String nodeKeyStr = node.getProperty(nodeKeyField, "").toString();
				if (!nodeKeyStr.isEmpty() && !nodeNeighborsList.isEmpty()) {
					// This counts relationships, not source nodes.
					nbExportedLinks += nodeNeighborsList.size();
					links.put(nodeKeyStr, nodeNeighborsList);
				}
			}
			tx.success();
		}

		LOGGER.debug("We have exported {} links for graph {}", nbExportedLinks, graphName);

		return links;
	}

	@Override
	public List<Map<String, Object>> exportVertices(String graphName) {
		List<Map<String, Object>> vertices = new ArrayList<>();

		int nbExportedVertices = 0;
		try (Transaction tx = graphDB.beginTx();
				ResourceIterator<Node> nodes = graphDB.findNodes(Neo4jTools.constructGraphLabel(graphName))) {

			while (nodes.hasNext()) {
				Node node = nodes.next();

				Map<String, Object> nodeProperties = node.getAllProperties();

				// Then, also export labels in order to recreate Neo4j node labels
				List<String> nodeLabels = new ArrayList<>();
				node.getLabels().forEach(label -> nodeLabels.add(label.name()));
				nodeProperties.put("labels", nodeLabels);

				vertices.add(nodeProperties);
				nbExportedVertices++;
			}

			tx.success();
		}
		LOGGER.debug("We have exported {} vertices for graph {}", nbExportedVertices, graphName);

		return vertices;
	}

	/**
	 * Must run after importVertices on the same key space: a source or destination key missing
	 * from importedNodes sets the result to false, and the remaining links are still processed.
	 */
	@Override
	public boolean importLinks(Map<String, List<Map<String, Object>>> links, List<String> forbiddenKeys) {
		boolean success = true;
		int nbSrcToProcess = links.size();
		int nbSrcProcessed = 0;

		// For all links (we are reading all node relationships)
		for (Map.Entry<String, List<Map<String, Object>>> linksEntry : links.entrySet()) {
			String srcKey = linksEntry.getKey();
			Node srcNode = importedNodes.get(srcKey);
			if (Objects.isNull(srcNode))
				success = false;
			else {
				List<Map<String, Object>> dests = linksEntry.getValue();
				// For all destination related to current src node
				for (Map<String, Object> dest : dests) {
					String destKey = (String) dest.get("dest");
					if (Objects.isNull(destKey) || destKey.isEmpty()) {
						// No key is set for destination
						success = false;
					} else {
						Node destNode = importedNodes.get(destKey);
						if (Objects.isNull(destNode))
							// If importedNodes do not contain destination node may not be declared in nodes
							// data
							success = false;
						else {
							String relationType = (String) dest.get("reltype");
							if (Objects.isNull(relationType) || relationType.isEmpty())
								// No relation type set
								success = false;
							else {
								// Consolidate relType (Enum relation type found in utils)
								RelationshipType relType = RelType.getRelType(relationType);

								// For a new tx in order to commit relationship add
								try (Transaction tx = graphDB.beginTx()) {
									// Search if not already exist in graphDB
									Iterable<Relationship> rels = srcNode.getRelationships(relType, Direction.OUTGOING);
									Iterator<Relationship> relsIterator = rels.iterator();
									Relationship rel = null;
									boolean relFound = false;
									while (!relFound && relsIterator.hasNext()) {
										rel = relsIterator.next();
										if (destNode.equals(rel.getOtherNode(srcNode)))
											relFound = true;
									}
									if (!relFound)
										rel = srcNode.createRelationshipTo(destNode, relType);
									Map<String, Object> relProperties = (Map<String, Object>) dest.get("properties");

									if (Objects.nonNull(relProperties)) {
										// Populate properties on relationship based on propertiesList (name of property
										// in dataFields)
										setCleanedProperties(rel, relProperties, forbiddenKeys);
									}

									tx.success();
								}

							}
						}
					}
				}
			}
			nbSrcProcessed++;
			// Logs progress once every 100 source keys.
			if (nbSrcProcessed % Properties.MetaManagement.IMPORT_LINKS_LOG_STATUS_STEP == 0)
				LOGGER.debug("{} src nodes relations processed on {}", nbSrcProcessed, nbSrcToProcess);
		} // Next Source

		return success;
	}

	/**
	 * Returns false if any vertex has no usable key, but still imports every other vertex. Labels
	 * are only ever added, never removed, from nodes that already exist.
	 */
	@Override
	public boolean importVertices(List<Map<String, Object>> vertices, String graphName, String nodesKeyField,
			List<String> forbiddenKeys) {
		boolean success = true;

		int nbNodesToProcess = vertices.size();
		int nbNodesProcessed = 0;

		// First we clear previous importedNodes Map. Do not work if multiple threads
		// importing different graph vertices...
		this.importedNodes.clear();

		// Then we create Constraints to grant uniqueness
		schemaManager.createConstraintOn(graphName, "MC_tech_uid");
		schemaManager.createConstraintOn(graphName, nodesKeyField);

		for (Map<String, Object> vertex : vertices) {
			String nodeKey = (String) vertex.get(nodesKeyField);
			if (Objects.isNull(nodeKey) || nodeKey.isEmpty()) {
				// No key is set for vertex
				success = false;
			} else {
				Node node = null;
				try (Transaction tx = graphDB.beginTx()) {
					List<String> labels = (List<String>) vertex.get("labels");
					if (Objects.isNull(labels))
						labels = Collections.singletonList(graphName);

					// If found node we only append label and properties
					boolean nodeFound = false;
					try (ResourceIterator<Node> nodesIt = graphDB.findNodes(
							Neo4jTools.constructGraphLabel(graphName), nodesKeyField, nodeKey)) {
						// Only the first node matching the key is kept.
						while (nodesIt.hasNext() && !nodeFound) {
							node = nodesIt.next();
							nodeFound = true;
						}
					}

					// An affiliation imported into MC_PROFILE_ELT that is not found by key is
					// matched to any existing MC_AFF node with the same affiliation_id, so
					// affiliations are shared rather than duplicated.
					if (!nodeFound && labels.contains("MC_AFF") && graphName.equals("MC_PROFILE_ELT")) {
						// Try to reuse older affiliations if not found
						String affKey = (String) vertex.get("affiliation_id");
						LOGGER.debug("Then, we try to search node by its affiliation key {}", affKey);
						// Search if not already exist in graphDB
						if (Objects.nonNull(affKey) && !affKey.isEmpty()) {
							try (ResourceIterator<Node> nodesIt = graphDB
									.findNodes(Neo4jTools.constructGraphLabel("MC_AFF"), "affiliation_id", affKey)) {
								while (nodesIt.hasNext() && !nodeFound) {
									node = nodesIt.next();
									nodeFound = true;
								}
							}
						}
					}

					if (!nodeFound)
						// Nothing found => We create a node
						node = mcGraphDB.createNode(labels);
					// else we have to add potential new label

					// Populate Neo4j labels of node (all labels from labels array in node data)
					for (String label : labels)
						node.addLabel(Neo4jTools.constructGraphLabel(label));

					// Populate properties on node based on propertiesList (name of property in
					// dataFields)
					setCleanedProperties(node, vertex, forbiddenKeys);

					tx.success();
				}
				importedNodes.put(nodeKey, node);
			}

			nbNodesProcessed++;
			// Logs progress once every 250 vertices, whether or not they were imported.
			if (nbNodesProcessed % Properties.MetaManagement.IMPORT_NODES_LOG_STATUS_STEP == 0)
				LOGGER.debug("{} nodes processed on {}", nbNodesProcessed, nbNodesToProcess);
		}
		return success;
	}
}
