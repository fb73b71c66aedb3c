package com.fenrerex.mediacentric.snacore.datawriting;

import java.util.Collection;

/**
 * This interface defines the main methods a class has to implement
 * in order to store in a persistent way the similarities between the series,
 * the graphs to compare and the ego-centered similarities of the graph identifiers
 * with a given series.
 *
 */
public interface SimilaritiesSaving {
	
	/**
	 * Saves the similarities between the identifiers of two graphs above the given limit.
	 * 
	 * @param egoGraph graph to consider to look at the similarities
	 * @param similarGraph graph to consider to see the similarities
	 * @param minSimilarity threshold below which no similarity between nodes will be saved
	 * @param similarityMetric metric used for computing similarities
	 * @param timestamp long that represents the timestamp of the graph (unused if timestamp <= 0)
	 */
	public void saveGraphsSimilarity(String egoGraph, String similarGraph, 
			double minSimilarity, String similarityMetric, long timestamp);
	
	/**
	 * Saves the similarities between nodes and a graph.
	 * 
	 * @param graph graph for which ego-centered similarities must be saved
	 * @param directory name of the folder where files must be written
	 * @param egoGraphID identifier of the node for which the similarities must be saved
	 * @param minSimilarity threshold below which no similarity between nodes will be saved
	 * @param similarityMetric metric used for computing similarities
	 * @param timestamp long that represents the timestamp of the graph (unused if timestamp <= 0)
	 */
	public void saveEgoGraphsSimilarity(String graph, String directory, String egoGraphID, 
			double minSimilarity, String similarityMetric, long timestamp);
	
	/**
	 * Saves the similarities between nodes and another series.
	 * 
	 * @param graph graph for which similarities must be saved
	 * @param directory name of the folder where files must be written
	 * @param nodesLabel indicates if similarities must be between the same type of nodes or if they have a different labels, use the one specified when they are different
	 * @param differentLabel label of the other nodes when they differ
	 * @param minSimilarity threshold below which no similarity between nodes will be saved
	 * @param similarityMetric metric used for computing similarities
	 * @param timestamp long that represents the timestamp of the graph (unused if timestamp <= 0)
	 */
	public void saveNodesSimilarity(String graph, String directory, String nodesLabel, 
			String differentLabel, double minSimilarity, String similarityMetric, long timestamp);
	
	/**
	 * Saves the similarities between the nodes of one graph.
	 * 
	 * @param egoIDGraph graph to consider to look at the similarities
	 * @param directory name of the folder where files must be written
	 * @param similarNodes nodes to consider to see the similarities
	 * @param similarityMetric metric used for computing similarities
	 * @param timestamp long that represents the timestamp of the graph (unused if timestamp <= 0)
	 */
	public void saveSimilarNodes(String egoIDGraph, String directory, Collection<String> similarNodes,
			String similarityMetric, long timestamp);
}
