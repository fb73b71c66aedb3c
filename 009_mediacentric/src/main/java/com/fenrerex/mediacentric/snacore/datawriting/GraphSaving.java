package com.fenrerex.mediacentric.snacore.datawriting;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;

/**
 * This interface defines the main methods a class has to implement
 * in order to store in a persistent way all the graph of the output of the graph analysis solution.
 * 
 *
 */
public interface GraphSaving {
	
	/**
	 * Saves the graph in the given folder.
	 * 
	 * @param graph graph to save in the specified folder
	 * @param folder name of the folder where the graph must be saved
	 * @throws InterruptedGraphSavingException 
	 */
	public void saveGraph(Graph graph, String folder) throws InterruptedGraphSavingException;
}
