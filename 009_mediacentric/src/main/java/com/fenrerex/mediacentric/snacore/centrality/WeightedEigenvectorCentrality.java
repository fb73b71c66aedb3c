package com.fenrerex.mediacentric.snacore.centrality;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

public class WeightedEigenvectorCentrality implements CentralityParameter {

	//constants
	
	private final static int MAX_NB_RUNS = 100;
	

	//attributes
	
	private String name;
	private Centralities wevCentralities;
	
	
	//generators
	
	public WeightedEigenvectorCentrality(Graph graph) {
		// Power iteration as in EigenvectorCentrality, with each contribution multiplied by the
		// link weight. Runs are not rescaled, and no sum is kept for normalization.
		name = "WeightEigenvector";
		
		//init the map of nodes eigenvector centralities
		wevCentralities = new Centralities(graph, 1.0);
		
		//compute the weighted eigenvector centrality for each node
		for(int i=0; i < MAX_NB_RUNS; i++) {
			//execute one run
			
			//reset the auxiliary values
			Centralities auxValues = new Centralities((graph));	
			
			//for this run: add to each node the previous eigenvector centrality of all its neighbors
			graph.getVertices().stream().forEach(u -> {
												 //get the paste eigenvector centrality of u
												 double evCentralityU = wevCentralities.getValue(u);
												 
												 //add this value to all its neighbors
												 graph.weightedNeighbors(u)
												 	  .entrySet()
												 	  .stream()
												 	  .forEach(wNeigh -> {
												 						   Vertex v = wNeigh.getKey();
												 						   Double weightUV = wNeigh.getValue();
												 						   double auxValueV = auxValues.getValue(v); //get the old auxiliary variable for v
												 						   // Example: if u's previous score is 3.0 and the link
												 						   // weight is 0.5, v gains 1.5 in this run.
												 						   auxValues.setValue(v, auxValueV + evCentralityU*weightUV); //add the eigenvector centality of its neighbor 'u' to its auxiliary variable
												 					   	  });
												 });
			
			//reset (update) the eigenvector centralities values
			wevCentralities = auxValues;
		}
	}
	
	
	//methods
	
	@Override
	public double centrality(Graph graph, Vertex u) {
		//the score of u is normalized by dividing by the maximum weight times the number of nodes
		return wevCentralities.getValue(u) / (graph.getMaxWeight()*(new Double(graph.getNbVertices())));
	}
	
	@Override
	public String getName() {
		return name;
	}
}
