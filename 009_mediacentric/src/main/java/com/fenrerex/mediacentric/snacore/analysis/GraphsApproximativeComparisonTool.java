/*
 * Computes similarity scores between two graphs from their community partitions, and builds and
 * saves the asymmetric difference of two graphs. Each public method first marks both graphs as
 * "ongoing_graphs_comparison" through the inherited status helper, then resets them to
 * "graph_ready" in a finally block. The resulting status is the same on success, on cancellation
 * and on any other exception. The three similarity methods share one pipeline: they load each
 * partition as a graph whose vertices are communities, rank communities with the caller's
 * centrality function and keep the top share of them. They then load each kept community and score
 * every pair across the two graphs.
 */
package com.fenrerex.mediacentric.snacore.analysis;

import com.fenrerex.mediacentric.snacore.centrality.CentralityParameter;
import com.fenrerex.mediacentric.snacore.centrality.EigenvectorCentrality;
import com.fenrerex.mediacentric.snacore.centrality.MainCentrality;
import com.fenrerex.mediacentric.snacore.datareading.TotalGraphLoading;
import com.fenrerex.mediacentric.snacore.datawriting.GraphSaving;
import com.fenrerex.mediacentric.snacore.graphtools.GlobalGraphOperations;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;
import com.fenrerex.mediacentric.snacore.management.CanceledGraphCreationException;
import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedGraphsComparisonException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snacore.utils.MessagesProcessing;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.Properties;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class gathers methods to compute a similarity score between two
 * loaded graphs using their most central communities, and to compute
 * the difference between two graphs.
 */
public class GraphsApproximativeComparisonTool extends GraphsComparisonTool{

	private static final Logger LOGGER = LoggerFactory.getLogger(GraphsApproximativeComparisonTool.class);
	
	/**
	 * Creates an object to:
     * <ul><li>load the required graphs</li>
     * 		<li>access to their meta information</li>
     * 		<li>save back the resulting graph</li></ul>
     * to carry out the comparison of graphs
	 * @param graphsSavior A graph save interface
	 * @param totalLoader A loading interface
	 * @param manager A interface to access to graph meta information 
	 */
	public GraphsApproximativeComparisonTool(GraphSaving graphsSavior, TotalGraphLoading totalLoader, MetaInfoManagement manager){
		// The analysis date defaults to the moment the tool is built, not the moment a comparison
		// runs, so one instance reused later still loads data as of its creation.
		this(graphsSavior, totalLoader, manager, new Date().getTime());
	}
	
	/**
	 * Creates an object to:
     * <ul><li>load the required graphs</li>
     * 		<li>access to their meta information</li>
     * 		<li>save back the resulting graph</li></ul>
     * to carry out the comparison of graphs, at a particular date
	 * @param graphsSavior A graph save interface
	 * @param totalLoader A loading interface
	 * @param manager A interface to access to graph meta information 
	 * @param date The date of the treatment
	 */
	public GraphsApproximativeComparisonTool(GraphSaving graphsSavior, TotalGraphLoading totalLoader, MetaInfoManagement manager, long date){
		// The date is stored by the parent and passed to every loadGraphOfCommunities call, fixing
		// which version of each partition is read.
		super(graphsSavior, totalLoader, manager, date);
	}
	
	/**
	 * Computes a similarity score between the given graphs using the NMI (Normalized Mutual Information)
	 * and Jaccard indexes on the most central communities of the two graphs (most central communities
	 * of a graph correspond to the first 4% (rounded up) of their communities, sorted by decreasing
	 * centrality value).
	 * This tool requires the availability of a partitionning of their vertices into the given graphs.
	 * @param firstCommsName The name of the partitionning to treat during the
	 * computation of the similarity score, in the first graph
	 * @param secondCommsName The name of the partitionning to treat during the
	 * computation of the similarity score, in the second graph
	 * @param func The centrality function to use through the procedure
	 * @param nodesKeyFields The set of key names amongst nodes properties shall be
	 * considered during the analysis
	 * @param relations References to imported relationships types
	 * @param indirectRels Names of relationships shall be computed as direct to increase the connectivity
	 * of the loaded graph
	 * @param relWeightAttribute The relation weight attribute to consider
	 * @return The amount of similarity between the two given graphs
	 * @throws ForbiddenGraphProcessingException If the current state of the given graphs prevent them from experiencing
	 * the comparison
     * @throws InterruptedGraphsComparisonException If the process broke out ahead of completion
	 */
	public double compareGraphs(String firstCommsName, String secondCommsName, Map<String,Object> func,
			List<String> nodesKeyFields, List<String> relations, List<String> indirectRels,
			String relWeightAttribute) throws ForbiddenGraphProcessingException, InterruptedGraphsComparisonException{
		// Graph names are derived from the partition names, so the statuses changed below belong
		// to the graphs owning the partitions, not to the partitions themselves.
		String firstGraphName = GlobalTools.getGraphName(firstCommsName);
		String secondGraphName = GlobalTools.getGraphName(secondCommsName);
		
		// Called before the try block, so if either graph is refused with
		// ForbiddenGraphProcessingException the finally block never runs and the statuses are not
		// reset to "graph_ready" by this method.
		modifyTwoGraphsStatus(firstGraphName, secondGraphName, "ongoing_graphs_comparison");
		
		LOGGER.trace("COMPUTING the similarity between "+firstGraphName+" and "+secondGraphName+" using their most central communities");
		LOGGER.trace("TREATING graphs considering field "+relWeightAttribute+" as weight on the following relationships: "+relations+" (including indirect relationships: "+indirectRels+")");
		
		double graphsSimilarity = 0d;
		
		try {
			LOGGER.trace("LOADING the graph of communities "+firstCommsName);
			Graph firstComms = totalLoader.loadGraphOfCommunities(firstCommsName, date);
			// In a graph of communities each vertex is one community, so the sum of vertex sizes
			// is the number of original vertices while getNbVertices is the number of communities.
			double nbVertices1 = firstComms.getSumSizes();
			double nbFirstComms = firstComms.getNbVertices();
			LOGGER.trace("The partition "+firstCommsName+" of graph "+firstGraphName+" (having "+nbVertices1+" vertices) has "+nbFirstComms+" communities");
			
			LOGGER.trace("LOADING the graph of communities "+secondCommsName);
			Graph secondComms = totalLoader.loadGraphOfCommunities(secondCommsName, date);
			double nbVertices2 = secondComms.getSumSizes();
			double nbSecondComms = secondComms.getNbVertices();
			LOGGER.trace("The partition "+secondCommsName+" of graph "+secondGraphName+" (having "+nbVertices2+" vertices) has "+nbSecondComms+" communities");
			
			// The product is rounded up before the int cast, so a ratio of 0.04 on 30 communities
			// gives ceil(1.2) = 2 communities to compare, and an empty partition gives 0.
			int nbFirstCommsToCompare = (int) Math.ceil(nbFirstComms * Properties.DefaultValues.NB_COMMS_RATIO_TO_COMPARE);
			int nbSecondCommsToCompare = (int) Math.ceil(nbSecondComms * Properties.DefaultValues.NB_COMMS_RATIO_TO_COMPARE);
			
			LOGGER.trace("START graphs similarity computation");
			
			// Both entropies stay 0 when either partition is empty, and the method then returns
			// the initial similarity of 0.
			double entropy1 = 0.0;
			double entropy2 = 0.0;
			
			// When either partition has no communities, nothing is scored and 0 is returned, but
			// the finally block still restores both statuses.
			if(!firstComms.isEmpty() && !secondComms.isEmpty()){
				LOGGER.trace("COMPUTING the most central communities of graph "+firstGraphName);
				
				// The centrality parameter is built from the message map against a specific graph,
				// which is why it is rebuilt for the second partition further down rather than
				// reused.
				CentralityParameter function = MessagesProcessing.processCentralityFunction(func, firstComms);
				
				LOGGER.trace("START computation with "+function.getName()+" centrality function on "+firstCommsName);
				MainCentrality cmObject = new MainCentrality(firstComms, function);
				cmObject.computeNodesCentralities();
				// The returned technical IDs identify the highest-ranked communities, and they are
				// later passed to loadCommunity to fetch each community's member vertices.
				List<Long> mostCentralfirstCommsTechIDs = cmObject.getCentralities().getNodesWithHighestValues(nbFirstCommsToCompare);
				
				// Eigenvector centralities are computed here, their result is not used
				MainCentrality cmObject1 = new MainCentrality(firstComms, new EigenvectorCentrality(firstComms));
				cmObject1.computeNodesCentralities();
				
				LOGGER.trace("COMPUTING the most central communities of graph "+secondGraphName);

				function = MessagesProcessing.processCentralityFunction(func, secondComms);
				
				LOGGER.trace("START computation with "+function.getName()+" centrality function on "+secondCommsName);
				cmObject = new MainCentrality(secondComms, function);
				cmObject.computeNodesCentralities();
				List<Long> mostCentralsecondCommsTechIDs = cmObject.getCentralities().getNodesWithHighestValues(nbSecondCommsToCompare);
				
				LOGGER.trace("START comparison computation between most central given communities of graphs "+firstGraphName+" and "+secondGraphName);
				
				Double graphsComparisonNMI = 0.0;
				Double graphsComparisonJaccard = 0.0;
				
				for(Long mostCentralfirstCommsTechID:mostCentralfirstCommsTechIDs){
					// Each selected first-graph community is loaded once, with the caller's key
					// fields, relationship types, indirect relationships and weight attribute.
					Graph mostCentralFirstComm = totalLoader.loadCommunity(firstCommsName, mostCentralfirstCommsTechID, nodesKeyFields, relations, indirectRels, relWeightAttribute);
					double mostCentralFirstCommSize = mostCentralFirstComm.getSumSizes();
					LOGGER.trace("The community "+mostCentralFirstComm.getName()
						+" related to graph "+firstGraphName+" has "+mostCentralFirstCommSize
						+" vertices and "+mostCentralFirstComm.getNbLinks()+" links");	
					
					// The term is size times the log of the community's share, without dividing by
					// the total, so a community of 10 vertices out of 100 adds 10 * ln(0.1), about
					// -23.03. A community of size 0 adds 0 * -Infinity, which is NaN.
					entropy1 += mostCentralFirstCommSize * Math.log(mostCentralFirstCommSize/nbVertices1);
					// The second entropy is reset on each outer pass and rebuilt over all
					// second-graph communities. After the loops it therefore holds one sum over
					// the second list instead of that sum multiplied by the number of first
					// communities.
					entropy2 = 0.0;
					
					for(Long mostCentralsecondCommsTechID:mostCentralsecondCommsTechIDs){
						// Each second-graph community is reloaded for every first-graph community,
						// so the number of loads is the product of the two selection sizes.
						Graph mostCentralSecondComm = totalLoader.loadCommunity(secondCommsName, mostCentralsecondCommsTechID, nodesKeyFields, relations, indirectRels, relWeightAttribute);
						double mostCentralSecondCommSize = mostCentralSecondComm.getSumSizes();
						LOGGER.trace("The community "+mostCentralSecondComm.getName()
							+" related to graph "+secondGraphName+" has "+mostCentralSecondCommSize
							+" vertices and "+mostCentralSecondComm.getNbLinks()+" links");
						
						entropy2 += mostCentralSecondCommSize * Math.log(mostCentralSecondCommSize/nbVertices2);
						
						// Copying into a new HashSet before retainAll leaves the community's own
						// vertex collection untouched. Matching relies on Vertex equality and
						// hashing.
						Set<Vertex> interVertices = new HashSet<>(mostCentralFirstComm.getVertices());
						interVertices.retainAll(mostCentralSecondComm.getVertices());
						double interSize = (double) interVertices.size();

						// Mutual information and Jaccard scores are summed over every pair of
						// selected communities, reusing the intersection size computed just above
						// so each pair's intersection is built once.
						graphsComparisonNMI = graphsComparisonNMI +  GlobalGraphOperations.computeMutualInformation(mostCentralFirstComm, mostCentralSecondComm, interSize, nbVertices1, nbVertices2);
						graphsComparisonJaccard = graphsComparisonJaccard + GlobalGraphOperations.computeJaccardIndex(mostCentralFirstComm, mostCentralSecondComm, interSize);
					}
				}
				
				// The sum of mutual information is scaled by -2 and divided by the sum of the
				// entropy terms. For example, a sum of 0.3 with entropies of -0.5 and -0.7 gives
				// -0.6 / -1.2 = 0.5.
				graphsComparisonNMI = (-2 * graphsComparisonNMI);
				double sumEntropies = entropy1 + entropy2;
				// A zero entropy sum divides by 1 instead, so the scaled mutual information is
				// returned unnormalized rather than producing an infinite value.
				graphsComparisonNMI = graphsComparisonNMI / (sumEntropies != 0 ? sumEntropies : 1);
				
				// The summed Jaccard scores over all pairs are averaged over the smaller
				// selection. With 2 and 3 selected communities, the 6 pair scores are summed and
				// divided by 2.
				double minNbComms = Math.min((double)nbFirstCommsToCompare, (double)nbSecondCommsToCompare);
				graphsComparisonJaccard = graphsComparisonJaccard / (minNbComms != 0 ? minNbComms : 1);
				
				// Infinite, NaN or above-1 NMI values are replaced by 0. This keeps them from
				// winning the Math.max below and keeps a NaN from leaking into the returned score.
				if (graphsComparisonNMI.isInfinite() || graphsComparisonNMI.isNaN() || graphsComparisonNMI > 1){
					graphsComparisonNMI = 0.0;
				}
				
				// Likewise, an averaged Jaccard score above 1 is replaced by 0 so only values in
				// range can be chosen as the similarity.
				if(graphsComparisonJaccard > 1){
					graphsComparisonJaccard = 0.0;
				}
				
				// The final score is the larger of the two measures. For example, NMI 0.5 and
				// Jaccard 0.3 return 0.5.
				graphsSimilarity = Math.max(graphsComparisonNMI, graphsComparisonJaccard);
			}
			
		}catch(CanceledGraphAnalysisException cancelProcExc){
			LOGGER.warn(cancelProcExc.getMessage());
			// Cancellation from loading or centrality is logged and rethrown as a comparison
			// interruption naming both graphs, with the original exception as its cause.
			throw new InterruptedGraphsComparisonException(firstGraphName, secondGraphName, cancelProcExc);
		}finally{
			// Runs on success, cancellation and any other exception, so neither graph is left
			// marked as being compared once the method exits.
			modifyTwoGraphsStatus(firstGraphName, secondGraphName, "graph_ready");
		}
		
		return graphsSimilarity;
	}
	
	/**
	 * Computes a similarity score between the given graphs as the Jaccard index summed over
	 * pairs of their most central communities, divided by the smallest amount of compared communities.
	 */
	public double compareGraphsUsingJaccardIndex(String firstCommsName, String secondCommsName, Map<String,Object> func,
			List<String> nodesKeyFields, List<String> relations, List<String> indirectRels,
			String relWeightAttribute) throws ForbiddenGraphProcessingException, InterruptedGraphsComparisonException{
		String firstGraphName = GlobalTools.getGraphName(firstCommsName);
		String secondGraphName = GlobalTools.getGraphName(secondCommsName);
		
		// Same ordering as in compareGraphs: a refusal here happens before the try block, so no
		// reset to "graph_ready" follows.
		modifyTwoGraphsStatus(firstGraphName, secondGraphName, "ongoing_graphs_comparison");
		
		LOGGER.trace("COMPUTING the similarity between "+firstGraphName+" and "+secondGraphName+" using their most central communities");
		LOGGER.trace("TREATING graphs considering field "+relWeightAttribute+" as weight on the following relationships: "+relations+" (including indirect relationships: "+indirectRels+")");
		
		double graphsSimilarity = 0d;
		
		try {
			LOGGER.trace("LOADING the graph of communities "+firstCommsName);
			// Only the community counts are kept from these loads, since this method needs no
			// entropy and therefore no vertex totals.
			Graph firstComms = totalLoader.loadGraphOfCommunities(firstCommsName, date);
			double nbFirstComms = firstComms.getNbVertices();
			LOGGER.trace("The partition "+firstCommsName+" of graph "+firstGraphName+" (having "+firstComms.getSumSizes()+" vertices) has "+nbFirstComms+" communities");

			LOGGER.trace("LOADING the graph of communities "+secondCommsName);
			Graph secondComms = totalLoader.loadGraphOfCommunities(secondCommsName, date);
			double nbSecondComms = secondComms.getNbVertices();
			LOGGER.trace("The partition "+secondCommsName+" of graph "+secondGraphName+" (having "+secondComms.getSumSizes()+" vertices) has "+nbSecondComms+" communities");
			
			int nbFirstCommsToCompare = (int) Math.ceil(nbFirstComms * Properties.DefaultValues.NB_COMMS_RATIO_TO_COMPARE);
			int nbSecondCommsToCompare = (int) Math.ceil(nbSecondComms * Properties.DefaultValues.NB_COMMS_RATIO_TO_COMPARE);
			
			LOGGER.trace("START graphs similarity computation (using Jaccard index)");
			
			// If either partition is empty, the method skips scoring and returns 0.
			if(!firstComms.isEmpty() && !secondComms.isEmpty()){
				LOGGER.trace("COMPUTING the most central communities of graph "+firstGraphName);
				
				CentralityParameter function = MessagesProcessing.processCentralityFunction(func, firstComms);
				
				LOGGER.trace("START computation with "+function.getName()+" centrality function on "+firstCommsName);
				MainCentrality cmObject = new MainCentrality(firstComms, function);
				cmObject.computeNodesCentralities();
				List<Long> mostCentralfirstCommsTechIDs = cmObject.getCentralities().getNodesWithHighestValues(nbFirstCommsToCompare);
				
				// Eigenvector centralities are computed here, their result is not used
				MainCentrality cmObject1 = new MainCentrality(firstComms, new EigenvectorCentrality(firstComms));
				cmObject1.computeNodesCentralities();
				
				LOGGER.trace("COMPUTING the most central communities of graph "+secondGraphName);

				function = MessagesProcessing.processCentralityFunction(func, secondComms);
				
				LOGGER.trace("START computation with "+function.getName()+" centrality function on "+secondCommsName);
				cmObject = new MainCentrality(secondComms, function);
				cmObject.computeNodesCentralities();
				List<Long> mostCentralsecondCommsTechIDs = cmObject.getCentralities().getNodesWithHighestValues(nbSecondCommsToCompare);
				
				LOGGER.trace("START Jaccard index computation between most central given communities of graphs "+firstGraphName+" and "+secondGraphName);
				
				for(Long mostCentralfirstCommsTechID:mostCentralfirstCommsTechIDs){
					Graph mostCentralFirstComm = totalLoader.loadCommunity(firstCommsName, mostCentralfirstCommsTechID, nodesKeyFields, relations, indirectRels, relWeightAttribute);
					double mostCentralFirstCommSize = mostCentralFirstComm.getSumSizes();
					LOGGER.trace("The community "+mostCentralFirstComm.getName()
						+" related to graph "+firstGraphName+" has "+mostCentralFirstCommSize
						+" vertices and "+mostCentralFirstComm.getNbLinks()+" links");	
					
					for(Long mostCentralsecondCommsTechID:mostCentralsecondCommsTechIDs){
						Graph mostCentralSecondComm = totalLoader.loadCommunity(secondCommsName, mostCentralsecondCommsTechID, nodesKeyFields, relations, indirectRels, relWeightAttribute);
						double mostCentralSecondCommSize = mostCentralSecondComm.getSumSizes();
						LOGGER.trace("The community "+mostCentralSecondComm.getName()
								+" related to graph "+secondGraphName+" has "+mostCentralSecondCommSize
								+" vertices and "+mostCentralSecondComm.getNbLinks()+" links");
						
						// The two-argument Jaccard overload is used, so no intersection size is
						// precomputed here as in compareGraphs.
						graphsSimilarity += GlobalGraphOperations.computeJaccardIndex(mostCentralFirstComm, mostCentralSecondComm);
					}
				}
				
				// Pair scores are averaged over the smaller selection size. A zero minimum divides
				// by 1 instead, and no range check follows, unlike compareGraphs.
				double minNbComms = Math.min((double)nbFirstCommsToCompare, (double)nbSecondCommsToCompare);
				graphsSimilarity= (graphsSimilarity / (minNbComms != 0 ? minNbComms : 1));
				
			}
			
		}catch(CanceledGraphAnalysisException cancelProcExc){
			LOGGER.warn(cancelProcExc.getMessage());
			// Cancellation is wrapped exactly as in compareGraphs, and the finally block below
			// still restores both statuses.
			throw new InterruptedGraphsComparisonException(firstGraphName, secondGraphName, cancelProcExc);
		}finally{
			modifyTwoGraphsStatus(firstGraphName, secondGraphName, "graph_ready");
		}
		
		return graphsSimilarity;
	}		
	
	/**
	 * Computes a similarity score between the given graphs as the normalized mutual information
	 * of their most central communities.
	 */
	public double compareGraphsUsingNMI(String firstCommsName, String secondCommsName, Map<String,Object> func,
			List<String> nodesKeyFields, List<String> relations, List<String> indirectRels,
			String relWeightAttribute) throws ForbiddenGraphProcessingException, InterruptedGraphsComparisonException{
		String firstGraphName = GlobalTools.getGraphName(firstCommsName);
		String secondGraphName = GlobalTools.getGraphName(secondCommsName);
		
		modifyTwoGraphsStatus(firstGraphName, secondGraphName, "ongoing_graphs_comparison");
		
		LOGGER.trace("COMPUTING the similarity between "+firstGraphName+" and "+secondGraphName+" using their most central communities");
		LOGGER.trace("TREATING graphs considering field "+relWeightAttribute+" as weight on the following relationships: "+relations+" (including indirect relationships: "+indirectRels+")");
		
		double graphsSimilarity = 0d;
		
		try {
			LOGGER.trace("LOADING the graph of communities "+firstCommsName);
			Graph firstComms = totalLoader.loadGraphOfCommunities(firstCommsName, date);
			double nbVertices1 = firstComms.getSumSizes();
			double nbFirstComms = firstComms.getNbVertices();
			LOGGER.trace("The partition "+firstCommsName+" of graph "+firstGraphName+" (having "+nbVertices1+" vertices) has "+nbFirstComms+" communities");
			
			LOGGER.trace("LOADING the graph of communities "+secondCommsName);
			Graph secondComms = totalLoader.loadGraphOfCommunities(secondCommsName, date);
			double nbVertices2 = secondComms.getSumSizes();
			double nbSecondComms = secondComms.getNbVertices();
			LOGGER.trace("The partition "+secondCommsName+" of graph "+secondGraphName+" (having "+nbVertices2+" vertices) has "+nbSecondComms+" communities");
			
			// Same rounded-up 4% selection as compareGraphs, so any non-empty partition keeps at
			// least one community.
			int nbFirstCommsToCompare = (int) Math.ceil(nbFirstComms * Properties.DefaultValues.NB_COMMS_RATIO_TO_COMPARE);
			int nbSecondCommsToCompare = (int) Math.ceil(nbSecondComms * Properties.DefaultValues.NB_COMMS_RATIO_TO_COMPARE);
			
			LOGGER.trace("START graphs similarity computation (using NMI)");
			
			// Entropies start at 0, so with an empty partition the later normalization is never
			// reached and 0 is returned.
			double entropy1 = 0.0;
			double entropy2 = 0.0;
			
			if(!firstComms.isEmpty() && !secondComms.isEmpty()){
				LOGGER.trace("COMPUTING the most central communities of graph "+firstGraphName);
				
				CentralityParameter function = MessagesProcessing.processCentralityFunction(func, firstComms);
				
				LOGGER.trace("START computation with "+function.getName()+" centrality function on "+firstCommsName);
				MainCentrality cmObject = new MainCentrality(firstComms, function);
				cmObject.computeNodesCentralities();
				List<Long> mostCentralfirstCommsTechIDs = cmObject.getCentralities().getNodesWithHighestValues(nbFirstCommsToCompare);
				
				// Eigenvector centralities are computed here, their result is not used
				MainCentrality cmObject1 = new MainCentrality(firstComms, new EigenvectorCentrality(firstComms));
				cmObject1.computeNodesCentralities();
				
				LOGGER.trace("COMPUTING the most central communities of graph "+secondGraphName);

				function = MessagesProcessing.processCentralityFunction(func, secondComms);
				
				LOGGER.trace("START computation with "+function.getName()+" centrality function on "+secondCommsName);
				cmObject = new MainCentrality(secondComms, function);
				cmObject.computeNodesCentralities();
				List<Long> mostCentralsecondCommsTechIDs = cmObject.getCentralities().getNodesWithHighestValues(nbSecondCommsToCompare);
				
				LOGGER.trace("START NMI computation between most central given communities of graphs "+firstGraphName+" and "+secondGraphName);
				
				for(Long mostCentralfirstCommsTechID:mostCentralfirstCommsTechIDs){
					Graph mostCentralFirstComm = totalLoader.loadCommunity(firstCommsName, mostCentralfirstCommsTechID, nodesKeyFields, relations, indirectRels, relWeightAttribute);
					double mostCentralFirstCommSize = mostCentralFirstComm.getSumSizes();
					LOGGER.trace("The community "+mostCentralFirstComm.getName()
						+" related to graph "+firstGraphName+" has "+mostCentralFirstCommSize
						+" vertices and "+mostCentralFirstComm.getNbLinks()+" links");	
					
					// Unlike compareGraphs, each term uses the community's share p = size / total,
					// giving p * ln(p). For example, 10 of 100 vertices adds 0.1 * ln(0.1), about
					// -0.23.
					entropy1 += (mostCentralFirstCommSize / nbVertices1) * Math.log(mostCentralFirstCommSize / nbVertices1 );
					// Reset for the same reason as in compareGraphs: the inner loop rebuilds the
					// full second-graph sum on each outer pass, so it is counted only once in the
					// end.
					entropy2 = 0.0;

					for(Long mostCentralsecondCommsTechID:mostCentralsecondCommsTechIDs){
						Graph mostCentralSecondComm = totalLoader.loadCommunity(secondCommsName, mostCentralsecondCommsTechID, nodesKeyFields, relations, indirectRels, relWeightAttribute);
						double mostCentralSecondCommSize = mostCentralSecondComm.getSumSizes();
						LOGGER.trace("The community "+mostCentralSecondComm.getName()
							+" related to graph "+secondGraphName+" has "+mostCentralSecondCommSize
							+" vertices and "+mostCentralSecondComm.getNbLinks()+" links");
						
						entropy2 +=  (mostCentralSecondCommSize / nbVertices2) * Math.log(mostCentralSecondCommSize / nbVertices2 );
						
						// The four-argument overload receives both vertex totals but no
						// precomputed intersection size.
						graphsSimilarity += GlobalGraphOperations.computeMutualInformation(mostCentralFirstComm, mostCentralSecondComm, nbVertices1, nbVertices2);
					}
				}
				
				// The summed mutual information is scaled by -2 and divided by the entropy sum, or
				// by 1 when that sum is 0. No infinite, NaN or above-1 check follows here, so the
				// quotient is returned as computed.
				graphsSimilarity = (-2 * graphsSimilarity);
				double sumEntropies = entropy1 + entropy2;
				graphsSimilarity = graphsSimilarity / (sumEntropies != 0 ? sumEntropies : 1);			
			}
			
		}catch(CanceledGraphAnalysisException cancelProcExc){
			LOGGER.warn(cancelProcExc.getMessage());
			throw new InterruptedGraphsComparisonException(firstGraphName, secondGraphName, cancelProcExc);
		}finally{
			modifyTwoGraphsStatus(firstGraphName, secondGraphName, "graph_ready");
		}
		
		return graphsSimilarity;
	}	
	
	/**
	 * Computes the asymmetric difference between the two given graphs and saves it
	 * as a new graph.
	 */
	public void computeGraphsDiff(String firstGraphName, String secondGraphName,
			List<String> nodesKeyFields, List<String> relations,
			String relWeightAttribute) throws ForbiddenGraphProcessingException, InterruptedGraphsComparisonException{

		// Both input graphs are marked before the difference graph is named or created. The status
		// call sits outside the try block, so a refusal skips the finally reset.
		modifyTwoGraphsStatus(firstGraphName, secondGraphName, "ongoing_graphs_comparison");
		
		LOGGER.trace("COMPUTING the asymmetric difference between "+firstGraphName+" and "+secondGraphName);
		LOGGER.trace("TREATING graphs considering field "+relWeightAttribute+" as weight on the following relationships: "+relations);
		
		try {	
			// The name of the result graph is built from both input names in this order, so
			// swapping the arguments targets a different result graph.
			String graphsDiffName = GlobalTools.constructDiffLabel(firstGraphName, secondGraphName);

			Map<String,Object> graphInfo = new HashMap<>();
			graphInfo.put("creation_date", date);
			// Meta information for the result graph is created with the tool's date as creation
			// date before any data is loaded, so it exists while the difference is being computed.
			manager.createGraphInfo(graphsDiffName, graphInfo);
			
			// Whole input graphs are loaded here rather than communities, and without indirect
			// relationships.
			Graph firstG = totalLoader.loadInputGraph(firstGraphName, nodesKeyFields, relations, relWeightAttribute);
			LOGGER.trace("The first graph has "+firstG.getNbVertices()+" nodes and "+firstG.getNbLinks()+" links");	

			Graph secondG = totalLoader.loadInputGraph(secondGraphName, nodesKeyFields, relations, relWeightAttribute);
			LOGGER.trace("The second graph has "+secondG.getNbVertices()+" nodes and "+secondG.getNbLinks()+" links");
			
			LOGGER.trace("START computation");
			// The difference is asymmetric: the first graph is reduced by the second, and swapping
			// the arguments changes the result.
			Graph diffG = GlobalGraphOperations.computeDifference(firstG, secondG);
			LOGGER.trace("The resulting graph has "+diffG.getNbVertices()+" nodes and "+diffG.getNbLinks()+" links");
			
			LOGGER.trace("SAVING resulting graph");
			// The weight attribute used for loading is passed again so the saved links carry their
			// weights under the same field.
			graphsSavior.saveGraph(diffG, relWeightAttribute);
			
			// The result graph is marked ready only after it has been saved, so a cancellation
			// during loading or saving does not reach this call.
			manager.modifyGraphStatusOrAddMeta(graphsDiffName, "graph_ready");
		}catch(CanceledGraphAnalysisException | CanceledGraphCreationException cancelProcExc){
			// Cancellation of loading or of graph creation is logged and wrapped into one
			// comparison interruption naming both input graphs.
			LOGGER.warn(cancelProcExc.getMessage());
			throw new InterruptedGraphsComparisonException(firstGraphName, secondGraphName, cancelProcExc);
		}finally{
			// Only the two input graphs are reset here. The difference graph's status is set
			// solely on the successful path above.
			modifyTwoGraphsStatus(firstGraphName, secondGraphName, "graph_ready");
		}
	}
}
