package com.fenrerex.mediacentric.snacore.analysis;

import com.fenrerex.mediacentric.snacore.datareading.InterruptedGraphLoadingException;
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
import com.fenrerex.mediacentric.snalib.GlobalTools;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every public method marks both input graphs as ongoing_graphs_comparison while it runs and
 * resets them to graph_ready when it ends.
 */
public class GraphsExactComparisonTool extends GraphsComparisonTool {

	private static final Logger LOGGER = LoggerFactory.getLogger (GraphsExactComparisonTool.class);
	
	public GraphsExactComparisonTool (GraphSaving graphsSavior, TotalGraphLoading totalLoader, MetaInfoManagement manager) {
		this (graphsSavior, totalLoader, manager, new Date().getTime());
	}
	
	public GraphsExactComparisonTool (GraphSaving graphsSavior, TotalGraphLoading totalLoader, MetaInfoManagement manager, long date) {
		super (graphsSavior, totalLoader, manager, date);
	}
	
	/**
	 * This function computes a similarity between two graphs. This GRAPH SIMILARITY is the MAX value between a 
	 * generalization of the Normalized Mutual Information (NMI) and the Jaccard index.
	 * 
	 * The NMI and Jaccard index are computed between all of the communities of the first graph and all of the communities of the second one.
	 * The Jaccard index is averaged over the smaller number of communities, whereas the NMI is normalized by the entropies of the partitions.
	 * 
	 * By convention, this function returns 1 if the two graphs are identical.
	 * 
	 * @param firstCommsName	the name of the communities of the first graph
	 * @param secondCommsName	the name of the communities of the second graph
	 * @param nodesKeyFields	the list of the node attributes to treat as key fields 
	 * @param relations 		the list of the input relations to consider in the reading of the input graph
	 * 							and the indirect relations to construct during the reading
	 * @param indirectRels 		the list of the indirect relations among those to consider 
	 * 							that have to be constructed during reading
	 * @param relWeightAttribute	the relation attribute to use as weight
	 * @return	a double which is higher if the similarity is higher and which is 0 
	 * 			if the two graph are totally not similar and 1 if they are identical
	 */	
	public double compareGraphs (String firstCommsName, String secondCommsName, 
									List<String> nodesKeyFields, List<String> relations, List<String> indirectRels, String relWeightAttribute) 
									throws ForbiddenGraphProcessingException, InterruptedGraphsComparisonException {
		
		String firstGraphName = GlobalTools.getGraphName (firstCommsName);
		String secondGraphName = GlobalTools.getGraphName (secondCommsName);
		
		// The status change is made outside the try block, so if it throws, finally does not run
		// and no status is reset.
		modifyTwoGraphsStatus (firstGraphName, secondGraphName, "ongoing_graphs_comparison");
		
		LOGGER.trace ("COMPUTING the similarity between " + firstGraphName + " and " + secondGraphName + " using all of their communities");
		LOGGER.trace ("TREATING graphs considering field " + relWeightAttribute + " as weight on the following relationships: " + relations
				+ " (including indirect relationships: " + indirectRels + ")");
		
		Graph firstComms, secondComms, firstComm, secondComm;
		long nbComms1, nbComms2;
		// Sizes are doubles so that size / total is a floating division inside Math.log rather
		// than an integer one.
		double nbVertices1, nbVertices2;
		double interSize, graphsSimilarity = 0, temp, comm1Size, comm2Size, entropy1, entropy2;
		// These are boxed as Double so that isInfinite and isNaN can be called on the NMI further
		// down.
		Double graphsComparisonNMI, graphsComparisonJaccard;
		
		try {
			
			LOGGER.trace ("LOADING the graph of communities " + firstCommsName);
			firstComms = totalLoader.loadGraphOfCommunities (firstCommsName, date);
			nbComms1 = firstComms.getNbVertices();
			nbVertices1 = firstComms.getSumSizes ();
			LOGGER.trace ("The partition " + firstCommsName + " of graph " + firstGraphName 
					+ " (having " + nbVertices1 + " vertices) has " + nbComms1 + " communities");
			
			LOGGER.trace ("LOADING the graph of communities " + secondCommsName);
			secondComms = totalLoader.loadGraphOfCommunities (secondCommsName, date);
			nbComms2 = secondComms.getNbVertices();
			nbVertices2 = secondComms.getSumSizes ();
			LOGGER.trace ("The partition " + secondCommsName + " of graph " + secondGraphName 
					+ " (having " + nbVertices2 + " vertices) has " + nbComms2 + " communities");
			
			LOGGER.trace ("START graphs similarity computation");
			
			entropy1 = entropy2 = 0;
			
			// If either partition has no communities, no score is computed and the result stays 0,
			// while finally still restores both statuses.
			if (!firstComms.isEmpty() && !secondComms.isEmpty()) {
				
				LOGGER.trace ("START comparison computation between all given communities of graphs " + firstGraphName + " and " + secondGraphName);
				
				graphsComparisonNMI = graphsComparisonJaccard = 0.0;
				
				for (Vertex c1 : firstComms.getVertices()) {
					
					// The cast throws ClassCastException if comm_id is stored as anything other
					// than a String.
					String comm1ID = (String) c1.getAttribute ("comm_id");
					firstComm = totalLoader.loadCommunity (firstCommsName, comm1ID, nodesKeyFields, relations, indirectRels, relWeightAttribute);
					comm1Size = firstComm.getSumSizes ();
					LOGGER.trace ("The community " + firstComm.getName() + " related to graph " + firstGraphName
							+ " has " + comm1Size + " vertices and " + firstComm.getNbLinks () + " links");
					// Each term is size * ln(size / total) and is never positive. For example, a
					// community of 2 in 4 vertices gives 2 * ln(0.5) ≈ -1.386. An empty community
					// gives 0 * -Infinity = NaN, which makes the NMI NaN.
					entropy1 += comm1Size * Math.log (comm1Size / nbVertices1);
					// entropy2 is reset on each outer pass so that, after the loops, it holds
					// exactly one sum over the second partition. Without the reset, that sum would
					// be counted nbComms1 times.
					entropy2 = 0;
					
					for (Vertex c2 : secondComms.getVertices()) {
						
						String comm2ID = (String) c2.getAttribute ("comm_id");
						// The second partition's communities are reloaded for every community of
						// the first, which makes nbComms1 * nbComms2 loads in total.
						secondComm = totalLoader.loadCommunity (secondCommsName, comm2ID, nodesKeyFields, relations, indirectRels, relWeightAttribute);
						comm2Size = secondComm.getSumSizes ();
						LOGGER.trace ("The community " + secondComm.getName() + " related to graph " + secondGraphName 
								+ " has " + comm2Size + " vertices and " + secondComm.getNbLinks () + " links");
						entropy2 += comm2Size * Math.log (comm2Size / nbVertices2);

						// The vertices are copied into a new set so that retainAll only trims the
						// copy and leaves the first community's own collection untouched.
						Set<Vertex> interVertices = new HashSet<Vertex> (firstComm.getVertices ());
						interVertices.retainAll (secondComm.getVertices ());
						interSize = (double) interVertices.size ();
						// This overload takes the precomputed intersection size, so the overlap is
						// measured once and shared with the Jaccard call below.
						graphsComparisonNMI += GlobalGraphOperations.computeMutualInformation (firstComm, secondComm, interSize, nbVertices1, nbVertices2);
						graphsComparisonJaccard += GlobalGraphOperations.computeJaccardIndex (firstComm, secondComm, interSize);
					}
				}
				
				// Both entropies are sums of non-positive terms, so the mutual information is
				// scaled by -2 to make the ratio positive.
				graphsComparisonNMI *= -2;
				temp = entropy1 + entropy2;
				// If the entropy sum is exactly 0 (for example, each partition is a single
				// community holding every vertex, since ln(1) = 0), the code divides by 1 instead
				// of by zero.
				graphsComparisonNMI /= temp != 0.0 ? temp : 1;
				
				// The pairwise Jaccard sum is averaged over the smaller community count. For
				// example, two identical partitions of 3 communities give three pairs scoring 1
				// and the rest 0, so 3 / 3 = 1.
				temp = Math.min (nbComms1, nbComms2);
				graphsComparisonJaccard /= temp != 0.0 ? temp : 1;
				
				//the graphs similarity is obtained as the max of these scores
				
				//an infinite, NaN or too high value for the NMI is set to zero so that only the Jaccard index counts
				if (graphsComparisonNMI.isInfinite () || graphsComparisonNMI.isNaN() || graphsComparisonNMI > 1)
					graphsComparisonNMI = 0.0;
				
				// The Jaccard average can exceed 1 when several pairs overlap, so it is capped to
				// keep the result in [0, 1].
				if (graphsComparisonJaccard > 1)
					graphsComparisonJaccard = 1.0;
				
				graphsSimilarity = Math.max (graphsComparisonNMI, graphsComparisonJaccard);
			}
		} catch (InterruptedGraphLoadingException cancelProcExc) {
			LOGGER.warn (cancelProcExc.getMessage());
			throw new InterruptedGraphsComparisonException (firstGraphName, secondGraphName, cancelProcExc);
		} finally {
			// Both graphs go back to graph_ready whether the comparison succeeds, is interrupted
			// or fails.
			modifyTwoGraphsStatus (firstGraphName, secondGraphName, "graph_ready");
		}
		
		return graphsSimilarity;
	}
	
	
	/**
	 * This function computes a similarity between two graphs by measuring just the Jaccard index between all of the communities
	 * of the first graph and all of the ones of the second graph. Even if the final similarity is the average of the indexes obtained, 
	 * the function globally returns 1 if the two graphs are identical.
	 * 
	 * @param firstCommsName	the name of the communities of the first graph
	 * @param secondCommsName	the name of the communities of the second graph
	 * @param nodesKeyFields	the list of the node attributes to treat as key fields 
	 * @param relations 		the list of the input relations to consider in the reading of the input graph
	 * 							and the indirect relations to construct during the reading
	 * @param indirectRels 		the list of the indirect relations among those to consider 
	 * 							that have to be constructed during reading
	 * @param relWeightAttribute	the relation attribute to use as weight
	 * @return	a double which is higher if the similarity is higher and which is 0 
	 * 			if the two graph are totally not similar and 1 if they are identical
	 */
	public double compareGraphsUsingJaccardIndex (String firstCommsName, String secondCommsName, List<String> nodesKeyFields, List<String> relations, List<String> indirectRels, String relWeightAttribute) throws ForbiddenGraphProcessingException, InterruptedGraphsComparisonException {
		
		String firstGraphName = GlobalTools.getGraphName (firstCommsName);
		String secondGraphName = GlobalTools.getGraphName (secondCommsName);
		
		modifyTwoGraphsStatus (firstGraphName, secondGraphName, "ongoing_graphs_comparison");
		
		LOGGER.trace ("COMPUTING the similarity between " + firstGraphName + " and " + secondGraphName + " using all of their communities");
		LOGGER.trace ("TREATING graphs considering field " + relWeightAttribute + " as weight on the following relationships: " + relations
				+ " (including indirect relationships: " + indirectRels + ")");
		
		Graph firstComms, secondComms, firstComm, secondComm;
		double comm1Size, comm2Size, graphsSimilarity = 0;
		int nbComms1, nbComms2;
		
		try {
			
			LOGGER.trace ("LOADING the graph of communities " + firstCommsName);
			firstComms = totalLoader.loadGraphOfCommunities (firstCommsName, date);
			nbComms1 = firstComms.getNbVertices();
			LOGGER.trace ("The partition " + firstCommsName + " of graph " + firstGraphName 
					+ " (having " + firstComms.getSumSizes () + " vertices) has " + nbComms1 + " communities");
			
			LOGGER.trace ("LOADING the graph of communities " + secondCommsName);
			secondComms = totalLoader.loadGraphOfCommunities (secondCommsName, date);
			nbComms2 = secondComms.getNbVertices();
			LOGGER.trace ("The partition " + secondCommsName + " of graph " + secondGraphName 
					+ " (having " + secondComms.getSumSizes () + " vertices) has " + nbComms2 + " communities");
			
			LOGGER.trace ("START graphs similarity computation (using Jaccard index)");
			
			if (!firstComms.isEmpty() && !secondComms.isEmpty()) {
				
				LOGGER.trace ("START Jaccard index computation between all given communities of graphs " + firstGraphName + " and " + secondGraphName);

				for (Vertex c1 : firstComms.getVertices()) {
					
					String comm1ID = (String) c1.getAttribute ("comm_id");
					firstComm = totalLoader.loadCommunity (firstCommsName, comm1ID, nodesKeyFields, relations, indirectRels, relWeightAttribute);
					comm1Size = (double) firstComm.getSumSizes ();
					LOGGER.trace ("The community " + firstComm.getName() + " related to graph " + firstGraphName 
							+ " has " + comm1Size + " vertices and " + firstComm.getNbLinks () + " links");
					
					for (Vertex c2 : secondComms.getVertices()) {
						
						String comm2ID = (String) c2.getAttribute ("comm_id");
						secondComm = totalLoader.loadCommunity (secondCommsName, comm2ID, nodesKeyFields, relations, indirectRels, relWeightAttribute);
						comm2Size = (double) secondComm.getSumSizes ();
						LOGGER.trace ("The community " + secondComm.getName() + " related to graph " + secondGraphName 
								+ " has " + comm2Size + " vertices and " + secondComm.getNbLinks () + " links");
						
						// Here the Jaccard index is computed from the two communities alone,
						// without a precomputed intersection.
						graphsSimilarity += GlobalGraphOperations.computeJaccardIndex (firstComm, secondComm);
					}
				}
				
				// The count is promoted to double so that the guard and the division below are
				// floating point. Identical partitions sum to the smaller count and so give 1.
				double temp = Math.min (nbComms1, nbComms2);

				// No cap is applied here, so overlapping pairs can push the result above 1.
				graphsSimilarity /= temp != 0.0 ? temp : 1;
			}
		} catch (InterruptedGraphLoadingException cancelProcExc) {
			LOGGER.warn (cancelProcExc.getMessage());
			throw new InterruptedGraphsComparisonException (firstGraphName, secondGraphName, cancelProcExc);
		} finally {
			modifyTwoGraphsStatus (firstGraphName, secondGraphName, "graph_ready");
		}
		
		return graphsSimilarity;
	}
	
	
	/**
	 * This function computes a similarity between two graphs by measuring just the NMI between all of the communities
	 * of the first graph and all of the ones of the second graph. The summed mutual information is normalized 
	 * by the entropies of the two partitions.
	 * 
	 * @param firstCommsName	the name of the communities of the first graph
	 * @param secondCommsName	the name of the communities of the second graph
	 * @param nodesKeyFields	the list of the node attributes to treat as key fields
	 * @param relations			the list of the relations in which we focus
	 * @param indirectRels 		the list of the indirect relations among those to consider 
	 * 							that have to be constructed during reading
	 * @param relWeightAttribute	the relation attribute to use as weight
	 * @return	a double which is higher if the similarity is higher and which is 0 
	 * 			if the two graph are totally not similar and 1 if they are identical
	 */	
	public double compareGraphsUsingNMI (String firstCommsName, String secondCommsName, List<String> nodesKeyFields, List<String> relations, List<String> indirectRels, String relWeightAttribute) throws ForbiddenGraphProcessingException, InterruptedGraphsComparisonException {

		String firstGraphName = GlobalTools.getGraphName (firstCommsName);
		String secondGraphName = GlobalTools.getGraphName (secondCommsName);
		
		modifyTwoGraphsStatus (firstGraphName, secondGraphName, "ongoing_graphs_comparison");
		
		LOGGER.trace ("COMPUTING the similarity between " + firstGraphName + " and " + secondGraphName + " using all of their communities");
		LOGGER.trace ("TREATING graphs considering field " + relWeightAttribute + " as weight on the following relationships: " + relations
				+ " (including indirect relationships: " + indirectRels + ")");
		
		Graph firstComms, secondComms, firstComm, secondComm;
		double nbVertices1, nbVertices2, comm1Size, comm2Size, entropy1, entropy2, graphsSimilarity = 0;
		
		try {
			
			LOGGER.trace ("LOADING the graph of communities " + firstCommsName);
			firstComms = totalLoader.loadGraphOfCommunities (firstCommsName, date);
			nbVertices1 = firstComms.getSumSizes ();
			LOGGER.trace ("The partition " + firstCommsName + " of graph " + firstGraphName 
					+ " (having " + nbVertices1 + " vertices) has " + firstComms.getNbVertices() + " communities");
			
			LOGGER.trace ("LOADING the graph of communities " + secondCommsName);
			secondComms = totalLoader.loadGraphOfCommunities (secondCommsName, date);
			nbVertices2 = secondComms.getSumSizes ();
			LOGGER.trace ("The partition " + secondCommsName + " of graph " + secondGraphName 
					+ " (having " + nbVertices2 + " vertices) has " + secondComms.getNbVertices() + " communities");
			
			LOGGER.trace ("START graphs similarity computation (using NMI)");
			
			entropy1 = entropy2 = 0;
			
			if (!firstComms.isEmpty() && !secondComms.isEmpty()) {
				
				LOGGER.trace ("START NMI computation between all given communities of graphs " + firstGraphName + " and " + secondGraphName);

				for (Vertex c1 : firstComms.getVertices()) {
					
					String comm1ID = (String) c1.getAttribute ("comm_id");
					firstComm = totalLoader.loadCommunity (firstCommsName, comm1ID, nodesKeyFields, relations, indirectRels, relWeightAttribute);
					comm1Size = firstComm.getSumSizes ();
					LOGGER.trace ("The community " + firstComm.getName() + " related to graph " + firstGraphName 
							+ " has " + comm1Size + " vertices and " + firstComm.getNbLinks () + " links");
					// The same entropy term as in compareGraphs: it is non-positive, and NaN for
					// an empty community.
					entropy1 += comm1Size * Math.log (comm1Size / nbVertices1);
					// Reset for the same reason as in compareGraphs, so that entropy2 ends as one
					// pass over the second partition.
					entropy2 = 0;
					
					for (Vertex c2 : secondComms.getVertices()) {
						
						String comm2ID = (String) c2.getAttribute ("comm_id");
						secondComm = totalLoader.loadCommunity (secondCommsName, comm2ID, nodesKeyFields, relations, indirectRels, relWeightAttribute);
						comm2Size = secondComm.getSumSizes ();
						LOGGER.trace ("The community " + secondComm.getName() + " related to graph " + secondGraphName 
								+ " has " + comm2Size + " vertices and " + secondComm.getNbLinks () + " links");
						entropy2 += comm2Size * Math.log (comm2Size / nbVertices2);
						
						// No intersection size is passed here; this overload works the overlap out
						// from the two communities.
						graphsSimilarity += GlobalGraphOperations.computeMutualInformation (firstComm, secondComm, nbVertices1, nbVertices2);
					}
				}
				
				// The sign flip matches the negative entropies. Unlike compareGraphs, the ratio is
				// returned without mapping NaN, infinite or above-one values to another value.
				graphsSimilarity *= -2;
				double temp = entropy1 + entropy2;
				graphsSimilarity /= temp != 0.0 ? temp : 1;
			}
		} catch (InterruptedGraphLoadingException cancelProcExc) {
			LOGGER.warn (cancelProcExc.getMessage());
			throw new InterruptedGraphsComparisonException (firstGraphName, secondGraphName, cancelProcExc);
		} finally {
			modifyTwoGraphsStatus (firstGraphName, secondGraphName, "graph_ready");
		}
		
		return graphsSimilarity;
	}

	
	/**
	 * This function computes the ASYMMETRIC DIFFERENCE of the two graphs provided 
	 * and saves the resulting graph.
	 * Weights are re-calculated if the attribute considered as weights is specified.
	 * 
	 * @param firstGraphName	the name of the first  graph
	 * @param secondGraphName	the name of the second graph
	 * @param nodesKeyFields	the list of the node attributes to treat as key fields 
	 * @param relations 		the list of the input relations to consider in the reading of the input graph
	 * 							and the indirect relations to construct during the reading
	 * @param relWeightAttribute	the relation attribute to use as weight
	*/
	public void computeGraphsDiff (String firstGraphName, String secondGraphName, List<String> nodesKeyFields, List<String> relations, String relWeightAttribute) throws ForbiddenGraphProcessingException, InterruptedGraphsComparisonException {
		
		modifyTwoGraphsStatus (firstGraphName, secondGraphName, "ongoing_graphs_comparison");
		
		LOGGER.trace ("COMPUTING the asymmetric difference between " + firstGraphName + " and " + secondGraphName);
		LOGGER.trace ("TREATING graphs considering field " + relWeightAttribute + " as weight on the following relationships: " + relations);
		
		Graph firstG, secondG, diffG;
		
		try {
			
			// The label built from both names is what the difference graph is registered under in
			// the metadata table.
			String graphsDiffName = GlobalTools.constructDiffLabel (firstGraphName, secondGraphName);
			
			// Graph metadata are added into the metainformation table
			Map<String, Object> graphInfo = new HashMap<String, Object> ();
			graphInfo.put ("creation_date", date);
			// The metadata entry is created before either graph is loaded, so it exists even if
			// loading is later cancelled.
			manager.createGraphInfo (graphsDiffName, graphInfo);

			firstG = totalLoader.loadInputGraph (firstGraphName, nodesKeyFields, relations, relWeightAttribute);
			LOGGER.trace ("The first graph has " + firstG.getNbVertices() + " nodes and " + firstG.getNbLinks() + " links");
			
			secondG = totalLoader.loadInputGraph (secondGraphName, nodesKeyFields, relations, relWeightAttribute);
			LOGGER.trace ("The second graph has " + secondG.getNbVertices() + " nodes and " + secondG.getNbLinks() + " links");
		
			LOGGER.trace ("START computation");
			
			// The difference is asymmetric: firstG is reduced by secondG, so swapping the
			// arguments changes the result.
			diffG = GlobalGraphOperations.computeWeightedDifference (firstG, secondG);
			
			LOGGER.trace ("The resulting graph has " + diffG.getNbVertices() + " nodes and " + diffG.getNbLinks() + " links");
			
			LOGGER.trace ("SAVING resulting graph");
			
			// saving this graph
			graphsSavior.saveGraph (diffG, relWeightAttribute);
			
			// The difference graph is marked graph_ready only after a successful save, so an
			// interrupted run never sets it ready.
			manager.modifyGraphStatusOrAddMeta (graphsDiffName, "graph_ready");
			
		} catch (CanceledGraphAnalysisException | CanceledGraphCreationException cancelProcExc) {
			LOGGER.warn (cancelProcExc.getMessage());
			throw new InterruptedGraphsComparisonException (firstGraphName, secondGraphName, cancelProcExc);
		} finally {
			modifyTwoGraphsStatus (firstGraphName, secondGraphName, "graph_ready");
		}
	}
}
