package com.fenrerex.mediacentric.snacore.centrality;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.InterruptedGraphDistancesComputingException;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snalib.GlobalTools;

public class ClosenessCentrality implements CentralityParameter {

	//attributes
	
	private String name;
	
	
	//generators
	
	public ClosenessCentrality() {
		name = "Closeness";
	}

	
	//methods

	@Override
	public double centrality(Graph graph, Vertex u) throws InterruptedCentralitiesComputingException {
		double code = 0.0; //centrality value for the vertex
		double sumDists = 0.0; //the sum of distances of all the others vertices from u
		
		try {
			//compute the distances between u and all the other nodes
			for(Integer dist : graph.distancesWith(u).values()) {
				// Distances are hop counts, so every link counts as 1 whatever its weight.
				sumDists += dist;
			}
		}catch(InterruptedGraphDistancesComputingException interruptGraphDistExc) {
			String graphName = GlobalTools.getGraphName(graph.getName());
			// The interruption is rethrown as a centrality interruption, keeping the graph name
			// and the original cause.
			throw new InterruptedCentralitiesComputingException(graphName, interruptGraphDistExc);
		}
		
		// Example: with 5 vertices at distances 1, 1, 2 and 2, the sum is 6 and the closeness is
		// 4/6 ≈ 0.67. The value is 1.0 only when every other vertex is adjacent.
		double degMax = graph.getNbVertices()-1; //the number of the other vertices (sum of distances when all are at distance 1)
		
		//compute the closeness: 1 / mean distance to other nodes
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
