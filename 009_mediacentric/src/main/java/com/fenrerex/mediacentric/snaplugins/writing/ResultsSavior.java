/*
 * Persists social network analysis results into a Neo4j graph database: whole graphs, graphs of
 * communities or cores together with each member's community fields, centrality and influence
 * ranks, and similarity scores. The assocV2N field is state shared between calls: saveCommsGraph
 * records the UID of each community node it writes, and saveCommunityStructure reads those UIDs
 * back. That is why every community or core save clears it first and then calls these two methods
 * in that order. Long writes poll the MetaInfoManagement status and throw an interrupted-saving
 * exception when it reports false. Each similarity method either updates a matching
 * similarity_scoring node or creates a new one.
 */
package com.fenrerex.mediacentric.snaplugins.writing;

import com.fenrerex.mediacentric.snacore.centrality.Centralities;
import com.fenrerex.mediacentric.snacore.centrality.MainCentrality;
import com.fenrerex.mediacentric.snacore.communitydetection.MainCores;
import com.fenrerex.mediacentric.snacore.communitydetection.MainLouvain;
import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.datawriting.CentralitiesSaving;
import com.fenrerex.mediacentric.snacore.datawriting.CommunitiesSaving;
import com.fenrerex.mediacentric.snacore.datawriting.GraphSaving;
import com.fenrerex.mediacentric.snacore.datawriting.InterruptedCommunitiesSavingException;
import com.fenrerex.mediacentric.snacore.datawriting.InterruptedGraphSavingException;
import com.fenrerex.mediacentric.snacore.datawriting.SimilaritiesSaving;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Link;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snacore.management.SchemaManagement;
import com.fenrerex.mediacentric.snacore.utils.VertexToValue;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.Properties;
import com.fenrerex.mediacentric.snaplugins.management.DAOMetaInfo;
import com.fenrerex.mediacentric.snaplugins.management.DAOSchemaManager;
import com.fenrerex.mediacentric.snaplugins.utils.MediaCentricGraphDB;
import com.fenrerex.mediacentric.snaplugins.utils.Neo4jTools;
import com.fenrerex.mediacentric.snaplugins.utils.RelType;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.Transaction;

/**
 * Saves the generated data from SNA into the MediaCentric Graph model.
 */
public class ResultsSavior implements CommunitiesSaving, CentralitiesSaving, GraphSaving, SimilaritiesSaving{
	/** Local graph database used */
	private GraphDatabaseService graphDB;
	/** The same graph database, but encapsuled in a MediaCentric graph database data access object (DAO) */
	private MediaCentricGraphDB mcGraphDB;
	/** Used to give objects from Graph structures to persisted nodes and relationships */
	private VertexToValue<Long> assocV2N;

	/** Used to verify if a process has been interrupted or not */
	private MetaInfoManagement manager;
	/** Used to manage the graph model, modifying its schema (if needed) */
	private SchemaManagement schemaManager;

	/**
	 * Constructor of the class.
	 *
	 * @param database the local graph database used
	 */
	public ResultsSavior(final GraphDatabaseService database){
		// Builds the default meta-info and schema managers on the same database that is used for
		// writing.
		this(database, new DAOMetaInfo(database), new DAOSchemaManager(database));
	}

	/**
	 * Constructor of the class.
	 *
	 * @param database the local graph database used
	 * @param infoManager used to verify if a process has been interrupted or not
	 */
	public ResultsSavior(final GraphDatabaseService database, final MetaInfoManagement infoManager){
		// Only the schema manager is defaulted here; the caller supplies the status checker.
		this(database, infoManager, new DAOSchemaManager(database));
	}

	/**
	 * Constructor of the class.
	 *
	 * @param database the local graph database used
	 * @param infoManager used to verify if a process has been interrupted or not
	 * @param schemaManager used to update the database schema when needed
	 */
	public ResultsSavior(final GraphDatabaseService database, final MetaInfoManagement infoManager, final SchemaManagement schemaManager){
		// Every constructor delegates here, so all the fields are set in one place.
		this.graphDB = database;
		this.mcGraphDB = new MediaCentricGraphDB(database);
		this.manager = infoManager;
		this.schemaManager = schemaManager;

		// Starts empty and lives as long as the instance. A community save on this instance must
		// not interleave with another one, because both would read and clear the same mapping.
		this.assocV2N = new VertexToValue<Long>();
	}

	/**
	 * Saves the numerical values associated to centrality scores and the centrality ranks.
	 *
	 * @param graphName the graph name
	 * @param results the centralities
	 * @param resultsField the field where results are saved 
	 * @param resultsProps list of properties to be persisted
	 * @param dateField the name of the PROPERTY containing date information
	 */
	private void writeCentralities(final String graphName, final Centralities results, final String resultsField, final Map<String, Object> resultsProps, final String dateField){
		  // Each node gets its rank under resultsField and its raw score under this derived field.
		  // Both fields are indexed before the data transaction opens.
		  String resultsValuesField = GlobalTools.constructCentralityField(resultsField);

		  //Create indexes
		  this.schemaManager.createIndexOn(graphName, resultsField);
		  this.schemaManager.createIndexOn(graphName, resultsValuesField);

		  // All nodes of the ranking are written in one transaction, so a failure part way leaves
		  // none of them updated.
		  try (Transaction tx = this.graphDB.beginTx()) {
			int rank = 0;
			
			// Influence fields start with "influence_rank", so saveInfluencers marks nodes as
			// "influencer"; every other ranking marks "central_node".
			String markerField = "central_node";
			if (resultsField.contains("influence_"))
				markerField = "influencer";

			// Asking for results.size() nodes covers the whole ranking. Rank is the 1-based
			// position in the returned sequence, so the third node returned gets rank 3.
			for(final Long nodeID: results.getNodesWithHighestValues(results.size())){
			  Node n = this.mcGraphDB.getNodeByUID(graphName, nodeID);
	
			  rank++;
			  n.setProperty(resultsField, rank);
			  n.setProperty(resultsValuesField, results.get(nodeID));
	
			  // Mark the most central nodes 
			  n.removeProperty(markerField);
			  // The marker was removed just above so that a node which falls out of the top
			  // positions loses a marker set by an earlier run. Only ranks 1 to NB_NODES_TO_MARK
			  // get it back.
			  if( rank <= Properties.CentralityFunctions.NB_NODES_TO_MARK ) {
				  n.setProperty(markerField, true);
			  }
	
			  // The shared properties, such as the analysis date and the criterion name where
			  // given, are copied onto every ranked node.
			  Neo4jTools.setProperties(n, resultsProps, dateField);
			}
	
			// Marks the transaction for commit; closing it without this call rolls back every
			// property written above.
			tx.success();
		  }
	}

	/**
	 * Saves the properties of a similarity node.
	 *
	 * @param similarity the similarity node
	 * @param similarityFunction the technical name of the similarity criterion
	 * @param score the similarity score obtained for these objects
	 * @param timestamp the timestamp associated with the similarity analysis
	 * @param similarityProps the similarity properties to persist
	 */
	private void writeSimilarity(final Node similarity, final Map<String, Object> similarityProps, final double score, final String similarityFunction, final long timestamp){
	  	// This fills the caller's map in place, so the identifying keys the caller put in are
	  	// rewritten together with the function, score and date. On a reused node this refreshes
	  	// the stored values.
	  	similarityProps.put("MC_tech_similarity_func", similarityFunction);
	  	similarityProps.put("similarity_score", score);
	  	similarityProps.put("analysis_date", timestamp);
	  	Neo4jTools.setProperties(similarity, similarityProps, "analysis_date");
	}

	@Override
	public void saveCentralities(final String commsName, final String commID,
			final MainCentrality cmObject, final long timestamp) {
	  // The criterion name and date travel with each node so that a rank can be traced back to the
	  // analysis that produced it.
	  Map<String, Object> nodesProps = new HashMap<String, Object>();
	  nodesProps.put("MC_tech_centrality_func", cmObject.getCriterionName());
	  nodesProps.put("analysis_date", timestamp);
	  // Each community gets its own rank field. For example, commsName "C" and commID "a1" give
	  // "centrality_rank_in_C_a1". The ranked nodes are looked up in the underlying graph derived
	  // from the label.
	  String resultsField = "centrality_rank_in_"+commsName+"_"+commID;
	  writeCentralities(GlobalTools.getGraphName(commsName), cmObject.getCentralities(), resultsField, nodesProps, "analysis_date");
	}

	@Override
	public void saveCentralities(final String graphName,
			final MainCentrality cmObject, final long timestamp) {
	  Map<String, Object> nodesProps = new HashMap<String, Object>();
	  nodesProps.put("MC_tech_centrality_func", cmObject.getCriterionName());
	  nodesProps.put("analysis_date", timestamp);
	  // A graph-wide ranking uses the fixed field "centrality_rank", so a new run overwrites the
	  // previous ranks.
	  writeCentralities(graphName, cmObject.getCentralities(), "centrality_rank", nodesProps, "analysis_date");
	}

	@Override
	public void saveCommsGraph(final Graph graph, final String name, final String kindOfComms, 
							   final int minCommSize, final double minCommDensity, final long timestamp) 
								throws InterruptedCommunitiesSavingException{
		// Community nodes are created under the label name, but status checks use the underlying
		// graph name derived from it.
		String graphName = GlobalTools.getGraphName(name);

		String keyField = "comm_id";

		//Enforce new constraints
		this.schemaManager.createConstraintOn(name, keyField);
		// Constraints on comm_id and MC_tech_uid and an index on name are set up for the community
		// label before the first transaction writes any node.
		this.schemaManager.createConstraintOn(name, "MC_tech_uid");
		this.schemaManager.createIndexOn(name, "name");

		// First pass: one node per community that passes the filter, committed before any link is
		// written.
		try( Transaction tx = this.graphDB.beginTx() ){
			graph.getVertices().stream().forEach( u -> {
				int size = graph.getSize(u);
				// Every vertex must carry a "density" attribute holding a Double; the cast and the
				// unboxing depend on it.
				double density = (Double)u.getAttribute("density");

				// Both thresholds are inclusive. For example, with minCommSize 3 a community of
				// size 3 is kept and one of size 2 is skipped. A skipped community never enters
				// assocV2N, so its links and its members' fields are left out later.
				if(size >= minCommSize && density >= minCommDensity){
					Node n = this.mcGraphDB.createSnaCommunityNode(name);

					//Copy all of the Graph properties
					Neo4jTools.setProperties(n, u.getAttributes(), "analysis_date");

					//And some of them are present for convenience
					String rawCommId =  name+u.getID()+new Date().getTime();
					// The id hashes the label, the vertex ID and the current time in milliseconds.
					// Saving the same community twice therefore gives two different comm_id
					// values.
					String commID = GlobalTools.constructHashMD5(rawCommId);
					n.setProperty(keyField, commID);
					n.setProperty("size", size);
					n.setProperty("MC_tech_type", kindOfComms);
					// The name falls back to the comm_id only when the copied attributes did not
					// already supply one.
					if( !u.hasAttribute("name") ){
						n.setProperty("name", commID);
					}
					// Records which persisted node stands for this vertex, for the link pass below
					// and for saveCommunityStructure.
					this.assocV2N.setValue(u, this.mcGraphDB.getNodeUID(n));
				}
			} );
			tx.success();
		}

		// By this point the community nodes are already committed, so an interruption here leaves
		// them in the database without links.
		if( !this.manager.verifyGraphStatus(graphName) )
			throw new InterruptedCommunitiesSavingException(graphName);

		//Set links between communities
		try( Transaction tx = this.graphDB.beginTx() ){
			// Second pass: links between the communities that were written in the first pass.
			for (Vertex u: graph.getVertices()){
				graph.weightedNeighbors(u).entrySet().stream().forEach( neigh -> {
					Vertex v = neigh.getKey();
					Long aID = this.assocV2N.getValue(u);
					Long bID = this.assocV2N.getValue(v);
					// A missing UID means that end was filtered out, so the link is dropped.
					if( aID != null && bID != null){
						Node a = this.mcGraphDB.getNodeByUID(name, aID);
						Node b = this.mcGraphDB.getNodeByUID(name, bID);

						// Because compareTo returns zero for a vertex against itself, self-loops
						// are never written either.
						if( u.compareTo( v ) < 0 ) { //Add only half of the edges, as each pair is seen from both ends
							Relationship rel = a.createRelationshipTo(b, RelType.LINKED_WITH_COMM);
							rel.setProperty("weight", neigh.getValue());

							// The analysis date is stored on every link in the form that
							// GlobalTools.transformTimestamp produces.
							Neo4jTools.saveDate( rel, GlobalTools.transformTimestamp( timestamp ), "analysis_date");
						}
					}
				} );

				// Checked after each vertex's links. Throwing here leaves the transaction without
				// success, so every link written so far is rolled back.
				if( !this.manager.verifyGraphStatus(graphName) )
					throw new InterruptedCommunitiesSavingException(graphName);
			}

			tx.success();
		}
	}

	@Override
	public String saveCommunities(final Graph graph,
			final MainLouvain lmObject, 
			final int minCommSize, final double minCommDensity, final long timestamp) throws InterruptedCommunitiesSavingException {
		// Clears mappings left by an earlier save so that they cannot attach members to stale
		// community nodes.
		this.assocV2N.clear();
		String commsName = GlobalTools.constructCommsLabel(graph.getName());

		this.saveCommsGraph(lmObject.getLastGraphOfCommunities(), commsName, lmObject.getCriterionName(), 
							minCommSize, minCommDensity, timestamp);

		// Must run after saveCommsGraph, because it needs the community UIDs that call recorded.
		this.saveCommunityStructure(commsName, lmObject.getFinalPartition(graph));

		return commsName;
	}

	@Override
	public void saveCommunityStructure(final String commsName, final Partition partition) throws InterruptedCommunitiesSavingException {
		// Counts partition entries, including those without a stored community, to pace the status
		// checks.
		int count = 0;

		String graphName = GlobalTools.getGraphName(commsName);

		// For example, if getCommsType returned "T", members would get "MC_tech_T_id" and
		// "T_name".
		String commsType = GlobalTools.getCommsType(graphName , commsName);
		String commIdField = "MC_tech_"+commsType+"_id";
		String commNameField = commsType+"_name";

		//Create indexes
		this.schemaManager.createIndexOn(graphName, commIdField);
		this.schemaManager.createIndexOn(graphName, commNameField);

		try( Transaction tx = this.graphDB.beginTx() ){
			for(final Map.Entry<Long,Integer> n2c : partition.entrySet()){
				Node u = this.mcGraphDB.getNodeByUID(graphName, n2c.getKey());
				// The partition's community number is boxed to Long for the lookup. A null result
				// means no persisted node is recorded for that number, for example one dropped by
				// the size or density filter.
				Long commID = this.assocV2N.get( new Long(n2c.getValue()));

				// Members of unsaved communities keep whatever fields they already had.
				if( commID != null){
					Node comm = this.mcGraphDB.getNodeByUID(commsName, commID);
					u.setProperty(commIdField, comm.getProperty("comm_id"));
					u.setProperty(commNameField, comm.getProperty("name"));
				}

				count++;
				// The status is polled only every VERIFICATION_STEP entries. An interruption rolls
				// back all membership fields written in this transaction.
				if( count % Properties.MetaManagement.VERIFICATION_STEP == 0 && !this.manager.verifyGraphStatus(graphName) )
					throw new InterruptedCommunitiesSavingException(graphName);
			}

			tx.success();
		}
	}

	@Override
	public String saveCores(final Graph graph, final MainCores cmObject, 
			final int minCoreSize, final double minCoreDensity, final long timestamp) throws InterruptedCommunitiesSavingException {
		// Same sequence as saveCommunities, but the graph of cores is built from the input graph.
		this.assocV2N.clear();
		String graphName = graph.getName();
		String coresName = GlobalTools.constructCommsLabel(graphName);

		// Building the graph of cores can be cancelled. The cancellation is rethrown as
		// InterruptedCommunitiesSavingException carrying the raw graph name, so callers handle one
		// exception type.
		try{
			this.saveCommsGraph(cmObject.getGraphOfCores(graph), coresName, cmObject.getCoresType(),
								minCoreSize, minCoreDensity, timestamp);
		}catch( CanceledGraphAnalysisException cancelProcExc ){
			throw new InterruptedCommunitiesSavingException(graphName, cancelProcExc);
		}

		// The cores object provides the partition from nodes to core numbers.
		this.saveCommunityStructure(coresName, cmObject.getCores());

		return coresName;
	}

	@Override
	public String saveEgoCenteredCommunities(final Graph graph, final Object nodeKeyValue,
			final MainLouvain lmObject, 
			final int minCommSize, final double minCommDensity, final long timestamp) throws InterruptedCommunitiesSavingException {
		// The label combines the graph name and the ego node's key value, so each ego node gets
		// its own set of community nodes.
		this.assocV2N.clear();
		String commsName = GlobalTools.constructEgoCommsLabel(graph.getName(), nodeKeyValue);

		this.saveCommsGraph(lmObject.getLastGraphOfCommunities(), commsName, lmObject.getCriterionName(),
							minCommSize, minCommDensity, timestamp);

		this.saveCommunityStructure(commsName, lmObject.getFinalPartition(graph));

		return commsName;
	}

	@Override
	public String saveEgoCenteredCores(final Graph graph, final Object nodeKeyValue,
			final MainCores cmObject,
			final int minCoreSize, final double minCoreDensity, final long timestamp) throws InterruptedCommunitiesSavingException {
		// Ego-centred cores follow the same steps as saveCores, under an ego-specific label.
		this.assocV2N.clear();
		String graphName = graph.getName();
		String coresName = GlobalTools.constructEgoCommsLabel(graphName, nodeKeyValue);
		
		// Any cancellation is wrapped just as in saveCores.
		try{
		this.saveCommsGraph(cmObject.getGraphOfCores(graph), coresName, cmObject.getCoresType(),
							minCoreSize, minCoreDensity, timestamp);
		}catch( CanceledGraphAnalysisException cancelProcExc ){
			throw new InterruptedCommunitiesSavingException(graphName, cancelProcExc);
		}

		this.saveCommunityStructure(coresName, cmObject.getCores());

		return coresName;
	}

	@Override
	public void saveEgoGraphsSimilarity(final String nodeName, 
									final String firstGraphName, final String secondGraphName, 
									final double score, 
									final String similarityFunction, final long timestamp) {
		// These three keys identify an ego-graph similarity; they are rewritten along with the
		// score.
		Map<String, Object> similarityProps = new HashMap<String, Object>();
		similarityProps.put("first_graph_name", firstGraphName);
		similarityProps.put("second_graph_name", secondGraphName);
		similarityProps.put("node_name", nodeName);
		
		try (Transaction tx = this.graphDB.beginTx()) {
			// Candidates are all similarity_scoring nodes with the same first graph; the loop then
			// matches the second graph and the node name.
			try(ResourceIterator<Node> previousResults = this.graphDB.findNodes(Neo4jTools.constructGraphLabel("similarity_scoring"), 
								"first_graph_name", firstGraphName)){
				boolean found = false;
				Node similarity = null;
				// The loop stops at the first match. A property that is missing compares as "", so
				// it matches only an empty argument.
				while(previousResults.hasNext() && !found){
					similarity = previousResults.next();

					Object rawSecondGraphName = similarity.getProperty("second_graph_name", null);
					String otherSecondGraphName = "";
					if( rawSecondGraphName != null )
						otherSecondGraphName = (String)rawSecondGraphName;

					Object rawNodeName = similarity.getProperty("node_name", null);
					String otherNodeName = "";
					if( rawNodeName != null )
						otherNodeName = (String)rawNodeName;

					if( otherSecondGraphName.equals(secondGraphName) && otherNodeName.equals(nodeName)){
						found = true;
					}
				}

				// Without a match, similarity still holds the last candidate scanned, so a fresh
				// node is needed to avoid overwriting an unrelated result.
				if( !found ){
					similarity = this.mcGraphDB.createNode("similarity_scoring");
				}

				this.writeSimilarity(similarity, similarityProps, score, similarityFunction, timestamp);

				tx.success();
			}
		}
	}

	@Override
	public void saveGraph(final Graph graph, final String relWeightAttribute) throws InterruptedGraphSavingException {
		// Counts processed vertices to pace the status checks in the relationship pass.
		int count = 0;
		String graphName = graph.getName();
		// A mapping local to this call, unlike assocV2N, so saving a graph does not disturb
		// community state.
		VertexToValue<Long> nodes = new VertexToValue<Long>();

		//Create important indexes
		this.schemaManager.createConstraintOn(graphName, "name");
		// Constraints on name and MC_tech_uid are set up for the graph label before any node is
		// written.
		this.schemaManager.createConstraintOn(graphName, "MC_tech_uid");

		//Write nodes
		try( Transaction tx = this.graphDB.beginTx() ){
			graph.getVertices().stream().forEach( u -> {
				// First pass: every vertex becomes a node, and its attributes are copied as-is.
				Node n = this.mcGraphDB.createNode(graphName);

				//Copy all of the Graph properties
				Neo4jTools.setProperties(n, u.getAttributes());

				nodes.setValue(u, this.mcGraphDB.getNodeUID(n));
			} );
			tx.success();
		}

		//Write relationships
		try( Transaction tx = this.graphDB.beginTx() ){
			// Second pass: each link reported for u becomes a relationship from u's node to the
			// node at the other endpoint.
			for (Vertex u: graph.getVertices() ){
				Node a = this.mcGraphDB.getNodeByUID(graphName, nodes.getValue(u));
				graph.getRelatedWeightedLinksOf(u).entrySet().stream().forEach( wLink -> {
					Link l = wLink.getKey();
					Vertex v = l.getOtherEndpoint(u);
					Node b = this.mcGraphDB.getNodeByUID(graphName, nodes.getValue(v));

					Map<String, Object> linkAttributes = l.getAttributes();
					RelationshipType relType = RelType.IS_RELATED_TO;
					// An optional "reltype" attribute picks the relationship type and is removed
					// from the map, so it is not stored as a property. Without it, IS_RELATED_TO
					// is used.
					if( linkAttributes.containsKey("reltype")){
						String relName = (String)l.getAttribute("reltype");
						relType = RelType.getRelType(relName);
						linkAttributes.remove("reltype");
					}
					Relationship rel = a.createRelationshipTo(b, relType);
					// The link weight is stored only when a weight attribute name is given; a null
					// or empty name stores no weight.
					if( relWeightAttribute != null && !relWeightAttribute.isEmpty()){
						linkAttributes.put(relWeightAttribute, wLink.getValue());
					}
					Neo4jTools.setProperties(rel, linkAttributes);
							 } );
				count++;
				// The nodes are already committed, so an interruption rolls back only the
				// relationships of this pass.
				if( count % Properties.MetaManagement.VERIFICATION_STEP == 0 && !this.manager.verifyGraphStatus(graphName) )
					throw new InterruptedGraphSavingException(graphName);
			}
			tx.success();
		}
	}

	@Override
	public void saveGraphsSimilarity(final String firstGraphName, final String secondGraphName,
							   final double score,
							   final String similarityFunction, final long timestamp) {
		// These two keys identify a graph-to-graph similarity.
		Map<String, Object> similarityProps = new HashMap<String, Object>();
		similarityProps.put("first_graph_name", firstGraphName);
		similarityProps.put("second_graph_name", secondGraphName);
		
		try (Transaction tx = this.graphDB.beginTx()) {
			try(ResourceIterator<Node> previousResults = this.graphDB.findNodes(Neo4jTools.constructGraphLabel("similarity_scoring"), 
								"first_graph_name", firstGraphName)){
				boolean found = false;
				Node similarity = null;
				while(previousResults.hasNext() && !found){
					similarity = previousResults.next();

					Object rawSecondGraphName = similarity.getProperty("second_graph_name", null);
					if( rawSecondGraphName != null ){
						String otherSecondGraphName = (String)rawSecondGraphName;
						// Ego and node similarities can share the same first_graph_name. Requiring
						// that neither node_name nor first_node_name is present keeps this method
						// from overwriting them.
						if( otherSecondGraphName.equals(secondGraphName) && !similarity.hasProperty("node_name") && !similarity.hasProperty("first_node_name")){
							found = true;
						}
					}
				}

				// A fresh node avoids reusing the last non-matching candidate left in similarity.
				if( !found ){
					similarity = this.mcGraphDB.createNode("similarity_scoring");
				}

				this.writeSimilarity(similarity, similarityProps, score, similarityFunction, timestamp);

				tx.success();
			}
		}
	}

	@Override
	public void saveInfluencers(final String commsName, final String commID,
			final MainCentrality cmObject, final long timestamp) {
		// For example, commsName "C" and commID "a1" give "influence_rank_in_C_a1". Unlike
		// centralities, only the analysis date is added to each node.
		String resultsField = "influence_rank_in_"+commsName+"_"+commID;
		this.writeCentralities(GlobalTools.getGraphName(commsName), cmObject.getCentralities(), resultsField, Collections.singletonMap("analysis_date", timestamp), "analysis_date");
	}

	@Override
	public void saveInfluencers(final String graphName, final MainCentrality cmObject, final long timestamp) {
		// The graph-wide influence ranking lives in "influence_rank" and is replaced on each run.
		this.writeCentralities(graphName, cmObject.getCentralities(), "influence_rank", Collections.singletonMap("analysis_date", timestamp), "analysis_date");
	}

	@Override
	public void saveNodesSimilarity(final String firstGraphName, final String secondGraphName, final String firstNodeName, final String secondNodeName, 
							   final double score, 
							   final String similarityFunction, final long timestamp) {
		Map<String, Object> similarityProps = new HashMap<String, Object>();
		// The node pair is part of the key whichever graphs the nodes come from.
		similarityProps.put("first_node_name", firstNodeName);
		similarityProps.put("second_node_name", secondNodeName);
		
		String searchField = "first_graph_name";
		// When both graphs match, the result is stored and searched by graph_name. Otherwise both
		// graph names are stored and the search uses first_graph_name.
		if( firstGraphName.equals(secondGraphName) ){
			//The similarity has been evaluated inside a graph 
			similarityProps.put("graph_name", firstGraphName);
			searchField = "graph_name";
		}else{
			//The similarity has been evaluated between two graphs
			similarityProps.put("first_graph_name", firstGraphName);
			similarityProps.put("second_graph_name", secondGraphName);
 		}

		try (Transaction tx = this.graphDB.beginTx()) {
			try(ResourceIterator<Node> previousResults = this.graphDB.findNodes(Neo4jTools.constructGraphLabel("similarity_scoring"), 
								searchField, firstGraphName)){
				boolean found = false;
				Node similarity = null;
				while(previousResults.hasNext() && !found){
					similarity = previousResults.next();

					Object rawFirstNodeName = similarity.getProperty("first_node_name", null);
					String otherFirstNodeName = "";
					if( rawFirstNodeName != null )
						otherFirstNodeName = (String)rawFirstNodeName;

					Object rawSecondNodeName = similarity.getProperty("second_node_name", null);
					String otherSecondNodeName = "";
					if( rawSecondNodeName != null )
						otherSecondNodeName = (String)rawSecondNodeName;

					// Cross-graph results also have to agree on the second graph; within one
					// graph, the node pair alone identifies the result.
					if( searchField.equals("first_graph_name") ){
						Object rawSecondGraphName = similarity.getProperty("second_graph_name", null);
						String otherSecondGraphName = "";
						if( rawSecondGraphName != null )
							otherSecondGraphName = (String)rawSecondGraphName;
						if( otherFirstNodeName.equals(firstNodeName) && otherSecondNodeName.equals(secondNodeName) && otherSecondGraphName.equals(secondGraphName)){
							found = true;
						}
					}else{
						if( otherFirstNodeName.equals(firstNodeName) && otherSecondNodeName.equals(secondNodeName)){
							found = true;
						}
					}
				}

				// A fresh node avoids reusing the last non-matching candidate left in similarity.
				if( !found ){
					similarity = this.mcGraphDB.createNode("similarity_scoring");
				}

				this.writeSimilarity(similarity, similarityProps, score, similarityFunction, timestamp);

				tx.success();
			}
		}
	}

	@Override
	public void saveSimilarNodes(final String graphName, final String nodeName, final Collection<String> similarNodes,
							   final String similarityFunction, final long timestamp) {
		// Starts empty, so a reused node only gets its list, function and date rewritten.
		Map<String, Object> similarityProps = new HashMap<String, Object>();
		
		try (Transaction tx = this.graphDB.beginTx()) {
			// Candidates are similarity_scoring nodes of this graph; one with a matching node_name
			// is updated.
			try(ResourceIterator<Node> previousResults = this.graphDB.findNodes(Neo4jTools.constructGraphLabel("similarity_scoring"), 
								"graph_name", graphName)){
				boolean found = false;
				Node similarity = null;
				while(previousResults.hasNext() && !found){
					similarity = previousResults.next();

					Object rawNodeName = similarity.getProperty("node_name", null);
					if( rawNodeName != null ){
						String otherNodeName = (String)rawNodeName;
						if( otherNodeName.equals(nodeName) ){
							found = true;
						}
					}
				}

				// graph_name and node_name are written only on a new node, because a matched node
				// already has them.
				if( !found ){
					similarity = this.mcGraphDB.createNode("similarity_scoring");
					similarityProps.put("graph_name", graphName);
					similarityProps.put("node_name", nodeName);
				}
				// The collection is stored as a String array, since Neo4j properties accept arrays
				// but not Java collections.
				similarityProps.put("similar_nodes", similarNodes.toArray(new String[similarNodes.size()]));
				similarityProps.put("MC_tech_similarity_func", similarityFunction);
				similarityProps.put("analysis_date", timestamp);
				// Unlike the other similarity methods, this one writes its properties directly and
				// stores no score.
				Neo4jTools.setProperties(similarity, similarityProps, "analysis_date");

				tx.success();
			}
		}	
	}
}
