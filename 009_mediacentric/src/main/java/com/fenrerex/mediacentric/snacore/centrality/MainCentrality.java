package com.fenrerex.mediacentric.snacore.centrality;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

/**
 * Pairs one graph with one criterion and keeps a score for each vertex, computed on demand.
 */
public class MainCentrality {
	
	//attributes

	private CentralityParameter criterion;
	private Graph graph;
	private Centralities centralities;				 //the nodes' centrality associated
	
	
	//generators
	
	public MainCentrality(Graph graph) {
		 // Weighted degree is the default criterion.
		 this(graph, new WeightedDegreeCentrality());
	}
	
	public MainCentrality(Graph graph, CentralityParameter criterion) {
		this.graph = graph;									//init the graph on which the centralities computations will be done
		this.criterion = criterion; 						//init the criterion for accessing to their centrality values
		// Every vertex starts at 0.0. Until computeNodesCentralities() has run, getCentralities()
		// returns only zeros. If that method is interrupted, the vertices already visited keep
		// their new values.
		centralities = new Centralities(graph);
	}
	
	
	//methods
	
	/**
	 * Compute the nodes' centrality on the underlying graph stored by this object.
	 * @throws InterruptedCentralitiesComputingException 
	 */
	public void computeNodesCentralities() throws InterruptedCentralitiesComputingException {
		
		//for all the nodes of the graph: compute the centrality value of the user 
		//with the respect to its centrality in the graph
		for(Vertex u : graph.getVertices()) {
			//compute the centrality code for the node u
			double val = criterion.centrality(graph, u);
			
			//add the centrality value of the user to the map of centralities
			centralities.setValue(u, val);
		}
	}
	
	
	//getters
	
	/**
	 * Returns the centralities of the nodes in the graph.
	 * @return
	 * 		the centralities
	 */
	public Centralities getCentralities() {
		
		// Returns the stored object itself, so changes made by a caller are seen by later reads.
		return centralities;
	}
	
	/**
	 * Returns the name of the criterion for which
	 * the nodes centralities are computed.
	 * @return
	 * 		the criterion name
	 */
	public String getCriterionName() {
		
		return criterion.getName();
	}
}
