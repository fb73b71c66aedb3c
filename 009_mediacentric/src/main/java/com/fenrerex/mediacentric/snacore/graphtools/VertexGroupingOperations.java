package com.fenrerex.mediacentric.snacore.graphtools;

import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;

/**
 * The objects of the class VertexGroupingOperations are allowed to perform grouping of vertices operations
 * on the vertices of some graph (calculation of connected components, induction of subgraphs)
 */
public interface VertexGroupingOperations {
	/**
	 * Computes the connected components in graph
	 * 
	 * @return a partition of the vertices of graph that indicates, for each connected component in graph,
	 * the set of vertices that form this connected component
	 * @throws InterruptedDepthFirstSearchException 
	 */
	public Partition computeConnectedComponents() throws InterruptedDepthFirstSearchException;


	/**
	 * The graphs need to be able to respond to the demand of constructing a meta-graph on the vertices of which the 
	 * vertices of the query graph have been gathered according to some partition
	 * 
	 * @param partition a partition to use to build the meta-graph
	 * @return the meta-graph of the graph represented by the gathering of the vertices of the graph according to some partition
	 * @throws CanceledGraphAnalysisException
	 */
	public Graph constructMetaGraph(Partition partition) throws CanceledGraphAnalysisException;


	/**
	 * Non-recursive implementation of the depth first search algorithm (a popular graph search algorithm)
	 * In order to accelerate computation, a partition associates the indices of visited vertices with a set
	 * of visited vertices
	 * 
	 * @param src starting vertex to start the depth first search from
	 * @param ccPartition partition that records the progress of the depth first search
	 * @param currentCC current index of the done connected component search
	 * @throws InterruptedDepthFirstSearchException  
	 */
	public void depthFirstSearch(Vertex src, Partition ccPartition, int currentCC) throws InterruptedDepthFirstSearchException;


	/**
	 * The graphs need to be able to respond to the demand of inducing a subgraph as the subgraph induced
	 * on the set of vertices of a given group and return this induced subgraph
	 * 
	 * @param communities the partition used to find the induced subgraph
	 * @param x the index of the group vertices to compose the subgraph
	 * @return the subgraph of graph induced by the vertices of interest encoded in communities
	 */
	public Graph inducedSubgraph(Partition communities, int x);

}
