package com.fenrerex.mediacentric.snacore.centrality;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.InterruptedGraphDistancesComputingException;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snalib.GlobalTools;

public class WeightedClosenessCentrality implements CentralityParameter {

	//attributes
	
	private String name;
	
	
	//generators
	
	public WeightedClosenessCentrality() {
		name = "WeightCloseness";
	}

	
	//methods

	@Override
	public double centrality(Graph graph, Vertex u) throws InterruptedCentralitiesComputingException {
		double code = 0.0; //centrality value for the vertex
		double sumDists = 0.0; //the sum of distances of u from all the others vertices
		
		try {
			//compute the distances between u and all the other nodes
			for(Double dist : graph.weightedDistancesWith(u).values()) {
				// Weighted distances are summed, so link weights affect the result, unlike
				// ClosenessCentrality.
				sumDists += dist;
			}
		}catch(InterruptedGraphDistancesComputingException interruptGraphDistExc) {
			String graphName = GlobalTools.getGraphName(graph.getName());
			// The interruption is rethrown as a centrality interruption, keeping the graph name
			// and the original cause.
			throw new InterruptedCentralitiesComputingException(graphName, interruptGraphDistExc);
		}
		
		// Evaluates as maxWeight × (nbVertices − 1). For example, a maximum weight of 2.0 with 5
		// vertices gives a numerator of 8.0.
		double degMax = graph.getMaxWeight()*(graph.getNbVertices()-1); //the normalization numerator based on the maximum weight
		
		//compute the closeness: normalized inverse of the sum of distances to other nodes
		//if sum of distances to other nodes is 0 => disconnected graph and closeness is 0 too
		if(sumDists != 0.0) {
			code = degMax/sumDists;
		}
		
		return code;
	}
	
	@Override
	public String getName() {
		return name;
	}
}
