/*
 * Scores each vertex by its weighted degree, under the name WeightDegree; MainCentrality falls
 * back to it when no criterion is given.
 */
package com.fenrerex.mediacentric.snacore.centrality;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

public class WeightedDegreeCentrality implements CentralityParameter {

	//attributes
	
	private String name;

	
	//generators
	
	public WeightedDegreeCentrality() {
		name = "WeightDegree";		
	}
	
	
	//methods

	@Override
	public double centrality(Graph graph, Vertex u) {
		// This reads the graph passed in, not a stored one.
		return graph.weightedDegree(u);
	}
	
	@Override
	public String getName() {
		return name;
	}
}
