/*
 * Adapts a BetweennessOperations object to CentralityParameter: the constructor computes every
 * betweenness score once, and centrality then only reads the stored score of u.
 */
package com.fenrerex.mediacentric.snacore.centrality;

import com.fenrerex.mediacentric.snacore.centrality.betweenness.BetweennessOperations;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

public class BetweennessCentrality implements CentralityParameter {

	//attributes
	
	private BetweennessOperations centralities;
	private String name;
	
	
	//generators
	
	public BetweennessCentrality(BetweennessOperations specificity) throws InterruptedCentralitiesComputingException {
		name = specificity.getType()+"Betweenness";
		centralities = specificity;
		// This runs eagerly, so an interruption surfaces from the constructor; the graph passed to
		// centrality is never consulted.
		centralities.computeBetweennessCentralities();
	}

	
	//methods

	@Override
	public double centrality(Graph graph, Vertex u) {
		return centralities.getBetweennessCentrality(u);
	}
	
	@Override
	public String getName() {
		return name;
	}
}
