/*
 * Scores each vertex by its unweighted count of neighbors in the graph passed to centrality, under
 * the name Degree.
 */
package com.fenrerex.mediacentric.snacore.centrality;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

public class DegreeCentrality implements CentralityParameter {

	//attributes
	
	private String name;

	
	//generators
	
	public DegreeCentrality() {
		name = "Degree";
	}
	
	
	//methods

	@Override
	public double centrality(Graph graph, Vertex u) {
		// An isolated vertex scores 0.
		return graph.nbNeighbors(u);
	}
	
	@Override
	public String getName() {
		return name;
	}
}
