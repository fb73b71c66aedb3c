package com.fenrerex.mediacentric.snacore.centrality;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.utils.DecreasingOrderOfValues;
import com.fenrerex.mediacentric.snalib.GlobalTools;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Influence score based on the earliest time value among a vertex's neighbors, scaled by how many
 * updates happened at that time.
 */
public class FirstTimeCentrality implements CentralityParameter {

	//attributes
	
	private Graph graphPrime; //graphPrime used for selecting the linked nodes while the graph is used for their computation.
	private String name;
	private String timeAttr;
	
	//generators
	
	public FirstTimeCentrality(Graph graph, String timeField) {
		name = "FirstTime";
		// graphPrime supplies the counts of the links, while the graph passed to centrality()
		// supplies their time values.
		graphPrime = graph;
		timeAttr = timeField;
	}
	
	//methods

	@Override
	public double centrality(Graph graph, Vertex u) {
		
		Double oldestFirstTime = 0.0;
		double maxCount = 1.0;
		
		// A vertex with no neighbors keeps oldestFirstTime at 0.0 and therefore scores 0.
		if(graph.nbNeighbors(u) > 0) { //influencer is a sending node
			//get the neighbors with their associated weights (= dates for a hypergraph)
			Map<Vertex, Double> timeWeightedNeighbors = graph.weightedNeighbors(u);
			
			// Ordered by decreasing value, so lastKey() is the neighbor with the smallest time
			// value, which is the oldest one.
			SortedMap<Vertex, Double> sortedTimeWeightedNeighbors = new TreeMap<Vertex, Double>(new DecreasingOrderOfValues(timeWeightedNeighbors));
			sortedTimeWeightedNeighbors.putAll(timeWeightedNeighbors);
			
			Vertex oldestNeighbor = sortedTimeWeightedNeighbors.lastKey(); //get the oldest neighbor
			oldestFirstTime = sortedTimeWeightedNeighbors.get(oldestNeighbor); //get the oldest first time between the neighbors
			
			//get all the oldest neighbors, those sharing the oldest time value
			Set<Vertex> oldestNeighbors = new HashSet<>(timeWeightedNeighbors.keySet());
			oldestNeighbors.removeIf(v -> !timeWeightedNeighbors.get(v).equals(timeWeightedNeighbors.get(oldestNeighbor)));
			
			//compute the maximum count of updates of a time value between the oldest neighbors
			Map<Vertex, Double> countWeightedNeighbors = graphPrime.weightedNeighbors(u);
			maxCount = countWeightedNeighbors.get(oldestNeighbor); //initialize with count of oldest neighbor
			oldestNeighbors.remove(oldestNeighbor); //already counted
			for(Vertex otherOldestNeigh : oldestNeighbors) {
				//check if the count of an oldest neighbor is greater than the current maximum
				double count = countWeightedNeighbors.get(otherOldestNeigh);
				if(count > maxCount) {
					maxCount = count;
				}
			}
			
			// When the time value is 1.0, the vertex's own time attribute is used instead, and the
			// count becomes the maximum over all neighbors, not only the oldest ones.
			if(oldestFirstTime.equals(1.0)) { //in the case of a social graph, dates of relationships are not registered, hence the oldest neighbor has weight 1.
				//consider that the weight for each neighbor is 1, then consider the date of first publication of u as its oldest neighbor weight.
				Object rawFirstPubli = u.getAttribute(timeAttr);
				oldestFirstTime = GlobalTools.transformWeight(rawFirstPubli);
				maxCount = Collections.max(countWeightedNeighbors.values());
			}
		}
		
		//compute the FirstTime code for the user
		if(oldestFirstTime.equals(0.0)) {
			return 0.0;
		}else {
			// Example: an oldest time of 4.0 with a maximum count of 3 gives 0.75. Earlier times
			// and more updates both raise the score.
			return (1.0/oldestFirstTime)*maxCount;
		}
	}

	@Override
	public String getName() {
		return name;
	}
}
