package com.fenrerex.mediacentric.snacore.datawriting;

import com.fenrerex.mediacentric.snacore.centrality.MainCentrality;

/**
 * This interface defines the main methods a class has to implement
 * in order to store in a persistent way the computed centralities.
 * 
 *
 */
public interface CentralitiesSaving {
	
	/**
	 * Saves under the specified filename (without any directory) the centralities of the graph and the timestamp.
	 * 
	 * @param filename filename of the file where the centralities must be written
	 * @param graphName name of the graph
	 * @param centrality main centrality object that encodes an estimation of the centralities of the graph
	 * @param timestamp long that represents the timestamp of the graph (unused if timestamp <= 0)
	 */
	public void saveCentralities(String filename, String graphName, MainCentrality centrality, long timestamp);
	
	/**
	 * Saves in the default directory the centralities of the graph and the timestamp.
	 * 
	 * @param graphName name of the graph
	 * @param centrality main centrality object that encodes an estimation of the centralities of the graph
	 * @param timestamp long that represents the timestamp of the graph (unused if timestamp <= 0)
	 */
	public void saveCentralities(String graphName, MainCentrality centrality, long timestamp);
	
	/**
	 * Saves under the specified filename (without any directory) the percolation centralities of the graph, the influencers of the 
	 * graph and the timestamp.
	 * 
	 * @param filename filename of the file where the centralities must be written
	 * @param graphName name of the graph
	 * @param centrality main centrality object that encodes an estimation of the centralities of the graph
	 * @param timestamp long that represents the timestamp of the graph (unused if timestamp <= 0)
	 */
	public void saveInfluencers(String filename, String graphName, MainCentrality centrality, long timestamp);
	
	/**
	 * Saves in the default directory the percolation centralities of the graph, the influencers of the graph and the timestamp.
	 * 
	 * @param graphName name of the graph
	 * @param centrality main centrality object that encodes an estimation of the centralities of the graph
	 * @param timestamp long that represents the timestamp of the graph (unused if timestamp <= 0)
	 */
	public void saveInfluencers(String graphName, MainCentrality centrality, long timestamp);
}
