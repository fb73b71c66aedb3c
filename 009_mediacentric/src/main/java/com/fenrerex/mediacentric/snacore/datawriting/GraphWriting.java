package com.fenrerex.mediacentric.snacore.datawriting;

import java.util.List;
import java.util.Map;

/**
 * This interface defines the main methods a class has to implement
 * in order to store in a persistent way all the graph of the output of the graph analysis solution.
 * 
 *
 */
public interface GraphWriting {
	
	/**
	 * Stores a layer's vertices in the persistent output of the graph analysis solution.
	 * 
	 * @param nodes vertices of the graph to analyze
	 * @param layerLabel name for the layer that must be associated to the graph
	 * @param vertexName name for nodes of the graph
	 * @param vertexKey name for attribute name of vertices
	 * @return int the number of updated nodes
	 * @throws InterruptedGraphWritingException 
	 */
	public int storeNodes(String nodes, String layerLabel, String vertexName, List<Object> vertexKey)
			throws InterruptedGraphWritingException;
	
	/**
	 * Stores the links of a layer in the persistent output of the graph analysis solution.
	 * 
	 * @param relations representation of the links of the graph
	 * @param label name for the layer that must be associated to the graph
	 * @param specificType specific label for the type of layer
	 * @param vertex1Label name for vertices of the first type involved in the relation of the graph
	 * @param vertex2Label name for vertices of the second type involved in the relation of the graph
	 * @param typeLabel name of the type of the relation to be created
	 * @return int the number of updated relations
	 * @throws InterruptedGraphWritingException
	 */
	public int storeRelations(String relations, String label, boolean specificType, String vertex1Label, String vertex2Label, 
			Map<String,Object> typeLabel) throws InterruptedGraphWritingException;
}
