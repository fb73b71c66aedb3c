package com.fenrerex.mediacentric.snacore.datawriting;

/**
 * This interface defines the main methods a class has to implement
 * in order to remove from the output of the graph analysis solution the
 * results obtained for the analyzed graph.
 * 
 *
 */
public interface GraphCleaning {
	
	/**
	 * Removes the savings of all the communities of the graph in the output of the graph analysis solution.
	 * 
	 * @param graphName name of the graph whose communities must be deleted
	 */
	public void deleteCommunitiesOfGraph(String graphName);
	
	/**
	 * Removes the saving of the graph in the output of the graph analysis solution.
	 * 
	 * @param layerLabel name for the layer that has to be removed from the graph
	 */
	public void deleteGraph(String layerLabel);
	
	/**
	 * Removes the savings of some specific communities in the output of the graph analysis solution.
	 * 
	 * @param graphName name of the graph whose communities must be deleted
	 */
	public void deleteSpecificCommunities(String graphName);
}
