package com.fenrerex.mediacentric.snacore.datawriting;

import com.fenrerex.mediacentric.snacore.communitydetection.MainCores;
import com.fenrerex.mediacentric.snacore.communitydetection.MainLouvain;
import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;

/**
 * This interface defines the main methods a class has to implement
 * in order to store in a persistent way the different structuring measures
 * computed over the graphs.
 * 
 *
 */
public interface CommunitiesSaving {
	
	/**
	 * Methods that saves the quality function of the graph with the specified community detection plugin
	 * and stores the quality value in a Map with the graph metadata.
	 * 
	 * @param graphs graphs to save the modularity function value
	 * @param directory name of the folder where files must be written
	 * @param ecoSystemName name of the community detection plugin used
	 * @param minimumGroupSize the minimum number of vertices allowed to be part of a community
	 * @param maxQuality the value of the quality after the optimal partition of communities was found
	 * @param timestamp long that represents the timestamp of the graph (unused if timestamp <= 0)
	 * @throws InterruptedCommunitiesSavingException 
	 */
	public void saveCommsGraph(Graph graphs, String directory, String ecoSystemName, int minimumGroupSize,
			double maxQuality, long timestamp) throws InterruptedCommunitiesSavingException;
	
	/**
	 * Saves under the specified filename (without any directory) the community structure of the graph.
	 * 
	 * @param filename filename where the communities must be written
	 * @param community the community structure of the graph
	 * @throws InterruptedCommunitiesSavingException 
	 */
	public void saveCommunityStructure(String filename, Partition community) throws InterruptedCommunitiesSavingException;
	
	/**
	 * Saves in the default directory the community detection results of the given Louvain's results.
	 * 
	 * @param graph the graph that has been analyzed
	 * @param louvain communities results from the Louvain method
	 * @param minimumGroupSize the minimum number of vertices allowed to be part of a community
	 * @param maxQuality the value of the quality after the optimal partition of communities was found
	 * @param timestamp long that represents the timestamp of the graph (unused if timestamp <= 0)
	 * @return String the index creation name and filename for saved communities
	 * @throws InterruptedCommunitiesSavingException
	 */
	public String saveCommunities(Graph graph, MainLouvain louvain, int minimumGroupSize, double maxQuality,
			long timestamp) throws InterruptedCommunitiesSavingException;
	
	/**
	 * Saves in the default directory the communities results of the main Louvain algorithm.
	 * 
	 * @param graph the graph that has been studied
	 * @param egoId identifier of the ego vertex
	 * @param louvain the main Louvain algorithm
	 * @param minimumGroupSize the minimum number of vertices allowed to be part of a community
	 * @param maxQuality the value of the quality after the optimal partition of communities was found
	 * @param timestamp long that represents the timestamp of the graph (unused if timestamp <= 0)
	 * @return String the index creation name and filename for saved communities
	 * @throws InterruptedCommunitiesSavingException
	 */
	public String saveEgoCenteredCommunities(Graph graph, Object egoId, MainLouvain louvain, int minimumGroupSize,
			double maxQuality, long timestamp) throws InterruptedCommunitiesSavingException;
	
	/**
	 * Saves in the default directory the community detection results of the given K-cores decomposition's results.
	 * 
	 * @param graph the graph that has been analyzed
	 * @param cores communities results from the K-cores decomposition
	 * @param minimumGroupSize the minimum number of vertices allowed to be part of a community
	 * @param maxQuality the value of the quality after the optimal partition of communities was found
	 * @param timestamp long that represents the timestamp of the graph (unused if timestamp <= 0)
	 * @return String the index creation name and filename for saved communities
	 * @throws InterruptedCommunitiesSavingException
	 */
	public String saveCores(Graph graph, MainCores cores, int minimumGroupSize, double maxQuality,
			long timestamp) throws InterruptedCommunitiesSavingException;
	
	/**
	 * Saves in the default directory the communities results of the main Cores algorithm.
	 * 
	 * @param graph the graph that has been studied
	 * @param egoId identifier of the ego vertex
	 * @param cores the main Cores algorithm
	 * @param minimumGroupSize the minimum number of vertices allowed to be part of a community
	 * @param maxQuality the value of the quality after the optimal partition of communities was found
	 * @param timestamp long that represents the timestamp of the graph (unused if timestamp <= 0)
	 * @return String the index creation name and filename for saved communities
	 * @throws InterruptedCommunitiesSavingException
	 */
	public String saveEgoCenteredCores(Graph graph, Object egoId, MainCores cores, int minimumGroupSize,
			double maxQuality, long timestamp) throws InterruptedCommunitiesSavingException;
}
