package com.fenrerex.mediacentric.snacore.centrality;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

public class EigenvectorCentrality implements CentralityParameter {

	//constants

	private final static int MAX_NB_RUNS = 100;
	
	
	//attributes
	
	private String name;
	private Centralities evCentralities;
	private double sumValues;
	
	
	//generators
	
	public EigenvectorCentrality(Graph graph) {
		// Power iteration: each run gives every vertex the sum of its neighbors' previous scores.
		// Values are rescaled by their maximum after each run, so only their ratios carry meaning.
		name = "Eigenvector";
		
		//init the map of nodes eigenvector centralities
		evCentralities = new Centralities(graph, 1.0);
		
		//compute the eigenvector centrality for each node
		for(int i=0; i < MAX_NB_RUNS; i++) {
			//execute one run
			
			//reset the auxiliary values
			Centralities auxValues = new Centralities(graph);
			
			//for this run: add to each node the previous eigenvector centrality of all its neighbors
			graph.getVertices().stream().forEach(u -> {
												 //get the paste eigenvector centrality of u
												 double evCentralityU = evCentralities.getValue(u);
												 
												 //add this value to all its neighbors
												 graph.neighbors(u)
												 	  .stream()
												 	  .forEach(v -> {
												 					 double auxValueV = auxValues.getValue(v); //get the old auxiliary variable for v
																	 // Because u's value is pushed to each neighbor, a
																	 // vertex with no neighbors falls to 0 after the
																	 // first run.
																	 auxValues.setValue(v, auxValueV + evCentralityU); //add the eigenvector centality of its neighbor 'u' to its auxiliary variable
												 					});
												 });
			
			//rescale the values of this run by their maximum to keep them finite
			double runMax = graph.getVertices().stream().mapToDouble(auxValues::getValue).max().orElse(0.0);
			if (runMax > 0.0) {
				graph.getVertices().stream().forEach(v -> auxValues.setValue(v, auxValues.getValue(v) / runMax));
			}
			
			//reset (update) the eigenvector centralities values
			evCentralities = auxValues;
		}
		
		//compute normalization denominator
		sumValues = 0.0;
		// A lambda cannot assign a local variable, so the sum is accumulated in the field.
		// Dividing by it makes the scores of all vertices add up to 1.
		evCentralities.values().stream().forEach(val -> sumValues += val);
	}
	
	
	//methods

	@Override
	public double centrality(Graph graph, Vertex u) {
		//the score of u is normalized by dividing by the sum of the eigenvector scores of the nodes
		return evCentralities.getValue(u) / sumValues;
	}
	
	@Override
	public String getName() {
		return name;
	}
}
