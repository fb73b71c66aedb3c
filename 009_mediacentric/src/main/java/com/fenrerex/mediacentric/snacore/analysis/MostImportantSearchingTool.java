package com.fenrerex.mediacentric.snacore.analysis;

import com.fenrerex.mediacentric.snacore.centrality.MainCentrality;
import com.fenrerex.mediacentric.snacore.datareading.TargetedGraphLoading;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Link;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.graphtools.commonneighbors.Coefficient;
import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;
import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedCentralNodesSearchingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedInfluencersSearchingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedNearestNodesSearchingException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snacore.proximity.Proximities;
import com.fenrerex.mediacentric.snacore.proximity.ProximitiesComputation;
import com.fenrerex.mediacentric.snacore.utils.MessagesProcessing;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.Properties;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the top nodes of a graph or community by proximity, centrality or influence. The scores
 * themselves come from the superclass; this class only loads, trims and ranks.
 */
public class MostImportantSearchingTool extends AbstractCentralitiesComputingTool {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(MostImportantSearchingTool.class);

	
	
	//generators
	
	public MostImportantSearchingTool(TargetedGraphLoading targetedLoader, 
								      MetaInfoManagement manager) {
		// Uses the current time in milliseconds as the reference date for the date differences
		// between nodes.
		this(targetedLoader, manager, (new Date()).getTime());
	}
	
	/**
	 * @param targetedLoader
	 * 		interface for loading efficiently particular parts of the graph
	 * @param manager
	 * 		interface for managing the meta information about the already loaded graphs
	 * @param date
	 * 		the date used for the compute of dates differences between nodes
	 */
	public MostImportantSearchingTool(TargetedGraphLoading targetedLoader, 
			  						  MetaInfoManagement manager, 
			  						  long date) {
		
		super(targetedLoader, manager, date);
	}
	
	
	//methods
	
	/**
	 * Computes the closest nodes of a node on a graph
	 * using the proximity function configured in func
	 * and using an ego-centered graph with an accuracy depth of 2.
	 * @param graphName
	 * 		the name of the graph on which the operation is applied
	 * @param nodeKeyValue
	 * 		the key value of the node for which the closests nodes are computed
	 * @param func
	 * 		the function to use for the computation of the proximities
	 * 		with the multiple parameters needed by this function embded in it.
	 * @param nbMaxNodes
	 * 		the maximum number of closest nodes to return
	 * @param minProxValue
	 * 		the minimum value of the closest nodes to return
	 * @param nodesAttributes
     *		the names of the vertex attributes requested as node features.
     * @param nodesKeyFields
     *		the names of the vertex attributes on which the nodes keys are built.
	 * @param relWeightAttribute
	 * 		the name of the attribute in the relationships with the weight
	 * @param relsConfig
	 * 		the configuration of the relationships rules that allow to build the graph
	 * @param indirectRelsConfig
	 * 		the configuration of the indirect relationships rules for discovering them
	 * 		and adding to the real graphs relationships as additional links between nodes 
	 * 		that share some other common nodes.
	 * @param cleanBipartiteCoeffThreshold
	 * 		threshold for cleaning the previous bipartites graph built in order to not
	 * 		delete some interesting links.
	 * @param coeffProps
	 * 		the properties of the coefficient used for computing the weights between two nodes
	 * @return
	 * 		the identifiers of the closest nodes
	 * @throws ForbiddenGraphProcessingException
	 * @throws InterruptedNearestNodesSearchingException 
	 */
	public List<Long> computeNearestNodes(String graphName,
										  Object nodeKeyValue,
										  Map<String, Object> func,
										  int nbMaxNodes,
										  double minProxValue,
								  		  List<String> nodesAttributes,
								  		  List<String> nodesKeyFields,
								  		  String relWeightAttribute,
										  Map<String, Object> relsConfig,
										  Map<String, Object> indirectRelsConfig,
										  double cleanBipartiteCoeffThreshold,
										  Map<String, Object> coeffProps) throws ForbiddenGraphProcessingException, InterruptedNearestNodesSearchingException {
		
		LOGGER.trace("COMPUTING nearest nodes of node "+nodeKeyValue+" on graph "+graphName);
		
		//User Method:
		
		//load an ego centered graph centered on a node 
		//with the 2 accuracy depth of the proximity function
		LOGGER.trace("LOADING ego-centered graph with nodes attributes: "+nodesAttributes+", " +
					 "considering field "+relWeightAttribute+" as weight on the following relationships: "+relsConfig);
		
		Vertex src;
		
		// The finally block sets the graph status back to "graph_ready" on every exit, whether a
		// list is returned or an exception is thrown. Keep all graph access inside this try so the
		// status is always reset.
		try {
			// The source vertex is loaded on its own because it is needed later as the start of
			// the proximity computation and has to be removed from the results.
			src = targetedLoader.loadVertexWithProperty(graphName, nodeKeyValue, nodesAttributes, nodesKeyFields);
			
			// Depth 2 matches the accuracy depth of the proximity function. Nodes further than two
			// hops away are never loaded, so they can never be returned.
			Graph graph = targetedLoader.loadEgoCenteredGraph(graphName, nodeKeyValue, 2, 
					 	    								  nodesAttributes, nodesKeyFields, relWeightAttribute, 
					 	    								  relsConfig, null, false);

			LOGGER.trace("The ego-centered graph of "+nodeKeyValue+" has "+graph.getNbVertices()+" nodes " +
						 "and "+graph.getNbLinks()+" links");
			
			// Indirect links are added only when a non-null, non-empty configuration is given.
			// Otherwise the ego-centered graph is used exactly as it was loaded.
			if((indirectRelsConfig != null) && !indirectRelsConfig.isEmpty()) {
				//adding to the ego-centered graph the existing indirect links found
				LOGGER.trace("PROCESSING the existing indirect links around the ego-centered graph of "+src.getName());
				
				Coefficient coeff = MessagesProcessing.processCommonNeighborsCoeff(coeffProps);
				
				// The default threshold is 1.0. It applies when coeffProps is null or has no
				// "threshold" key.
				double threshold = Properties.DefaultValues.COMMON_NEIGHBORS_THRESHOLD;
				if((coeffProps != null) && coeffProps.containsKey("threshold")) {
					// The raw value may be of any type, so it goes through transformWeight to get
					// a double.
					threshold = GlobalTools.transformWeight(coeffProps.get("threshold"));
				}
				
				// Candidates are searched from every vertex of the ego-centered graph, with the
				// same relationship rules and weight field that built it.
				Map<Link, Double> indirectLinks = processIndirectRels(graph.getVertices(), graphName, nodesAttributes, 
																	  nodesKeyFields, relWeightAttribute, relsConfig, 
																	  coeff, threshold, cleanBipartiteCoeffThreshold);
				// This must run before the proximity computer is built from the graph, so that the
				// proximities take the indirect links into account.
				graph.addLinks(indirectLinks);
				LOGGER.trace("The ego-centered graph of "+src.getName()+" has now "+graph.getNbVertices()+" nodes " +
							 "and "+graph.getNbLinks()+" links");
			}

			//process the function object for computing the parameters for the proximities computation
			ProximitiesComputation proxComputer = MessagesProcessing.processProximitiesComputer(func, graph, src);
			
			//LOCAL Method:
			
			//compute the proximities of the main node around at all its closest neighbors
			LOGGER.trace("START computation with "+proxComputer.getFunctionName()+" proximity function");
			// The run count is only logged. The results are read from getProximities() below.
			int nbRuns = proxComputer.computeNodesProximities(src);
			LOGGER.trace(nbRuns+" runs have been done to compute "+proxComputer.getFunctionName()+" proximities");
			
			//User Method:
			
			//extract from the proximities to select only the most importants
			//(with respect to the given threshold of minimum proximities values to take)
			Proximities results = proxComputer.getProximities();
			
			// The source is removed so it is never returned as one of its own nearest nodes.
			results.delValue(src); //remove from the results its main node
			
			// Returns at most nbMaxNodes identifiers, keeping only nodes whose proximity passes
			// minProxValue.
			return results.getClosestNodes(nbMaxNodes, minProxValue);
		}catch(CanceledGraphAnalysisException cancelProcExc) {
			// A cancellation is logged and rethrown as the method's own interruption type, with
			// the graph name and the original cause. Other exceptions propagate unchanged, and the
			// finally block still runs for them.
			LOGGER.warn(cancelProcExc.getMessage());
			throw new InterruptedNearestNodesSearchingException(graphName, cancelProcExc);
		}finally {
			//we must unlock the graph
			manager.modifyGraphStatusOrAddMeta(graphName, "graph_ready");
		}
	}
	
	/**
	 * Returns the most central nodes of a community
	 * using the centrality function configured in func.
	 * @param commsName
	 * 		the name of the communities
	 * @param commID
	 * 		the identifier of the community on which the operation is applied
	 * @param func
	 * 		the function to use for the computation of the centralities
	 * 		with the multiple parameters needed by this function embded in it.
	 * @param nbMaxNodes
	 * 		the maximum number of nodes to return
	 * @param nodesAttributes
     *		the names of the vertex attributes requested as node features.
	 * @param relWeightAttribute
	 * 		the name of the attribute in the relationships with the weight
	 * @param relsConfig
	 * 		the configuration of the relationships rules that allow to build the graph
	 * @param indirectRelsConfig
	 * 		the configuration of the indirect relationships rules for discovering them
	 * 		and adding to the real graphs relationships as additional links between nodes 
	 * 		that share some other common nodes.
	 * @param cleanBipartiteCoeffThreshold
	 * 		threshold for cleaning the previous bipartites graph built in order to not
	 * 		delete some interesting links.
	 * @param coeffProps
	 * 		the properties of the coefficient used for computing the weights between two nodes
	 * @return
	 * 		the identifiers of the most central nodes
	 * @throws InterruptedCentralNodesSearchingException 
	 */
	public List<Long> getMostCentralNodesInCommunity(String commsName,
													 String commID,
											  		 Map<String, Object> func, 
									  		  		 int nbMaxNodes,
									  		  		 List<String> nodesAttributes,
									  		  		 String relWeightAttribute,
									  		  		 Map<String, Object> relsConfig,
									  		  		 Map<String, Object> indirectRelsConfig,
													 double cleanBipartiteCoeffThreshold,
													 Map<String, Object> coeffProps) throws ForbiddenGraphProcessingException, InterruptedCentralNodesSearchingException {
		
		// All loading and scoring is delegated to the superclass. Only the ranking below is done
		// here.
		MainCentrality cmObject = getCentralitiesInCommunity(commsName, commID, func, nodesAttributes, relWeightAttribute, 
															relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps);
		
		// Keeps the nbMaxNodes vertices with the highest centrality values.
		return cmObject.getCentralities().getNodesWithHighestValues(nbMaxNodes);
	}
	
	/**
	 * Returns the most central nodes of a graph
	 * using the centrality function configured in func.
	 * This computation is done over the full graph.
	 * @param graphName
	 * 		the name of the graph on which the operation is applied
	 * @param func
	 * 		the function to use for the computation of the centralities
	 * 		with the multiple parameters needed by this function embded in it.
	 * @param nbMaxNodes
	 * 		the maximum number of nodes to return
	 * @param nodesAttributes
     *		the names of the vertex attributes requested as node features.
	 * @param relWeightAttribute
	 * 		the name of the attribute in the relationships with the weight
	 * @param relsConfig
	 * 		the configuration of the relationships rules that allow to build the graph
	 * @param indirectRelsConfig
	 * 		the configuration of the indirect relationships rules for discovering them
	 * 		and adding to the real graphs relationships as additional links between nodes 
	 * 		that share some other common nodes.
	 * @param cleanBipartiteCoeffThreshold
	 * 		threshold for cleaning the previous bipartites graph built in order to not
	 * 		delete some interesting links.
	 * @param coeffProps
	 * 		the properties of the coefficient used for computing the weights between two nodes
	 * @return
	 * 		the identifiers of the most central nodes
	 * @throws InterruptedCentralNodesSearchingException 
	 */
	public List<Long> getMostCentralNodesInGraph(String graphName,
											  Map<String, Object> func, 
									  		  int nbMaxNodes,
									  		  List<String> nodesAttributes,
									  		  String relWeightAttribute,
									  		  Map<String, Object> relsConfig,
									  		  Map<String, Object> indirectRelsConfig,
									  		  double cleanBipartiteCoeffThreshold,
									  		  Map<String, Object> coeffProps) throws ForbiddenGraphProcessingException, InterruptedCentralNodesSearchingException {
		
		// Same as the community variant, but computed over the full graph.
		MainCentrality cmObject = getCentralitiesInGraph(graphName, func, nodesAttributes, relWeightAttribute, 
												   		 relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps);
		
		// Keeps the nbMaxNodes vertices with the highest centrality values.
		return cmObject.getCentralities().getNodesWithHighestValues(nbMaxNodes);
	}
	
	/**
	 * Returns the most influentials nodes on a community.
	 * This part of the graph is the bipartite from the sources of the relationships
	 * to their targets with some given criterion.
	 * @param commsName
	 * 		the name of the communities
	 * @param commID
	 * 		the identifier of the community on which the operation is applied
	 * @param relsConfig
	 * 		the configuration of the relationships rules that allow to build the graph
	 * @param nodesTimeAttribute
	 * 		the name of the attribute on which is based the diffusion of the influence
	 * @param relTimeAttribute
	 * 		the name of the attribute on the paths on which is based the diffusion of the influence
	 * @param relWeightAttribute
	 * 		the name of the attribute of the weight on the paths (relationships) 
	 * 		on which is based the diffusion of the influence 
	 * @param nbMaxNodes
	 * 		the maximum number of nodes to return
	 * @return
	 * 		the most influentials nodes on the community's graph
	 * @throws InterruptedInfluencersSearchingException 
	 */
	public List<Long> getMostInfluentialNodesInCommunity(String commsName,
														 String commID,
														 Map<String, Object> relsConfig,
														 String nodesTimeAttribute,
														 String relTimeAttribute,
														 String relWeightAttribute,
														 int nbMaxNodes) throws ForbiddenGraphProcessingException, InterruptedInfluencersSearchingException {
		
		//get the most influentials of the community
		MainCentrality cmObject = getInfluencesInCommunity(commsName, commID, relsConfig, nodesTimeAttribute, relTimeAttribute, relWeightAttribute);
		
		// Influence scores are ranked the same way as centralities, highest first, capped at
		// nbMaxNodes.
		return cmObject.getCentralities().getNodesWithHighestValues(nbMaxNodes);
	}
	
	/**
	 * Returns the most influentials nodes on the full graph.
	 * This full graph is the bipartite from the sources of the relationships
	 * to their targets with some given criterion.
	 * @param graphName
	 * 		the name of the graph on which the operation is applied
	 * @param relsConfig
	 * 		the configuration of the relationships rules that allow to build the graph
	 * @param nodesTimeAttribute
	 * 		the name of the attribute on which is based the diffusion of the influence
	 * @param relTimeAttribute
	 * 		the name of the attribute on the paths on which is based the diffusion of the influence
	 * @param relWeightAttribute
	 * 		the name of the attribute of the weight on the paths (relationships) 
	 * 		on which is based the diffusion of the influence 
	 * @param nbMaxNodes
	 * 		the maximum number of nodes to return
	 * @return
	 * 		the most influentials nodes on the graph
	 * @throws InterruptedInfluencersSearchingException 
	 */
	public List<Long> getMostInfluentialNodesInGraph(String graphName,
													 Map<String, Object> relsConfig,
									  		  		 String nodesTimeAttribute,
									  		  		 String relTimeAttribute,
									  		  		 String relWeightAttribute,
									  		  		 int nbMaxNodes) throws ForbiddenGraphProcessingException, InterruptedInfluencersSearchingException {
		
		//get the most influentials of the full graph
		MainCentrality cmObject = getInfluencesInGraph(graphName, relsConfig, nodesTimeAttribute, relTimeAttribute, relWeightAttribute);
		
		// Influence scores over the full graph, highest first, capped at nbMaxNodes.
		return cmObject.getCentralities().getNodesWithHighestValues(nbMaxNodes);
	}
}
