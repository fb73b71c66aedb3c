package com.fenrerex.mediacentric.snacore.centrality;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.utils.VertexToValue;

/**
 * Maps every vertex present in the graph at construction time to a value, starting at 0.0 or at
 * initVal.
 */
public class Centralities extends VertexToValue<Double> {

	//generators
	
	public Centralities(Graph graph) {
		//init the map of nodes centralities
		graph.getVertices().stream().forEach(u -> setValue(u, 0.0));
	}
	
	public Centralities(Graph graph, double initVal) {
		//init the map of nodes centralities
		graph.getVertices().stream().forEach(u -> setValue(u, initVal));
	}
}
