package com.fenrerex.mediacentric.snacore.centrality;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

/**
 * Scores one vertex at a time. MainCentrality calls it once for each vertex of the graph and
 * stores the returned value.
 */
public interface CentralityParameter {

	/**
	 * Returns the vertex's centrality.
	 * @param graph
	 * 		the graph used for the computations
	 * @param u
	 * 		the vertex of interest
	 * @return
	 * 		the code centrality
	 * @throws InterruptedCentralitiesComputingException 
	 */
	public double centrality(Graph graph, Vertex u) throws InterruptedCentralitiesComputingException;
	
	/**
	 * Returns the name of the parameter
	 * @return
	 * 		the name
	 */
	public String getName();
}
