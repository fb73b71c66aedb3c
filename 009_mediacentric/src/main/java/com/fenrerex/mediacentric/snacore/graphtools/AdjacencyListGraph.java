package com.fenrerex.mediacentric.snacore.graphtools;

import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.HashIDVertex;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Link;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * This class represents a graph by using an Adjacency List data structure 
 * to store the edges/links of the graph. It is designed in order to deal with dense 
 * graphs to reduce the number of useless operations needed in case of denser neighborhoods.
 * 
 * The nodes are considered unlabeled and the graph is considered from the local view
 * of a given UserID: its neighbor user idz are those for which the graph stores the list
 * of neighbors, and neighbors of the neighbors are stored only if a Link has existence between
 * them: the graph is not connected and a DFS from a given node lists its spanning tree.
 * 
 * Nevertheless the data structure remains generic enough in order to be used in different
 * situations.
 * 
 * @see AdjacencyLinksListGraph
 * 
 *
 */
public class AdjacencyListGraph extends Graph {	
	
	/** Adjacency List Map structure in order to store the links of the graph */
	private Map<Long, Map<Vertex, Double>> adjacencyList;
	
	
	/**
	 * Constructs a new empty graph with an Adjacency List data structure
	 * and no manager for meta-information access.
	 */
	public AdjacencyListGraph() {
		this("", null);
	}
	
	/**
	 * Constructs a graph by wrapping the one specified as parameter.
	 * 
	 * @param graph  graph that underlies this newly constructed graph
	 */
	public AdjacencyListGraph(Graph graph) {
		super(graph);
		adjacencyList = new HashMap<>();
		getVertices().stream().forEach(u -> {
			// Each vertex gets its own HashMap copied from the wrapped graph's neighbors. The
			// Vertex keys are shared.
			Map<Vertex, Double> links = new HashMap<>(graph.weightedNeighbors(u));
			adjacencyList.put(u.getID(), links);
		});
	}
	
	/**
	 * Constructs a new empty graph with an Adjacency List data structure with a given 
	 * manager for meta-information queries access.
	 * 
	 * @param manager  manager of the database of meta-information of the graph
	 */
	public AdjacencyListGraph(MetaInfoManagement manager) {
		this("", manager);
	}
	
	/**
	 * Constructs a new empty graph with an Adjacency List data structure with a given manager for meta-information queries 
	 * access and a given name for the graph.
	 * 
	 * @param name  name of the graph
	 * @param manager  manager of the database of meta-information of the graph
	 */
	public AdjacencyListGraph(String name, MetaInfoManagement manager) {
		super(name, manager);
		adjacencyList = new HashMap<>();
	}

	@Override
	protected void addNeighbor(Vertex u, Link l, double weight) {
		Map<Vertex, Double> links = adjacencyList.get(u.getID());
		if (links == null) { 
			// A new map is stored only by the put below.
			links = new HashMap<>(); // no list entry yet for this node
		}
		double oldWeight = 0;
		// Keyed by the other endpoint, so a repeated link to the same neighbor sums its weights
		// and is counted once. Adding 2 then 3 stores 5.
		Vertex v = l.getOtherEndpoint(u);
		if (links.containsKey(v)) {
			oldWeight = links.get(v);
		} else {
			nbLinks++;
		}
		links.put(v, weight+oldWeight);
		adjacencyList.put(u.getID(), links); // update Map
		sumWeights += weight;
		if (weight + oldWeight > maxWeight) {
			maxWeight = weight + oldWeight;
		}
	}

	@Override
	protected void removeNeighborOf(Vertex u, Vertex v) {
		Map<Vertex, Double> wNeighborsOfU = adjacencyList.get(u.getID());
		if (wNeighborsOfU != null) { // vertex exists
			Double weight = wNeighborsOfU.remove(v);
			if (weight != null) { // link existed
				sumWeights -= weight;
				nbLinks--;
				updateMaxWeight();
			}
		}
	}
	
	@Override
	protected void removeNeighborhood(Vertex u) {
		// Counts are taken while u's entry still exists.
		nbLinks -= nbNeighbors(u);
		sumWeights -= weightedDegree(u);
		// weightedNeighbors returns the stored map for vertices with an entry, so the removals
		// below edit the graph. For other vertices it returns a new empty map.
		adjacencyList.remove(u.getID()); // deletes entry of u
		/* removes also all references to itself in the Maps */
		getVertices().stream().map(v -> weightedNeighbors(v).remove(u))
		.filter(Objects::nonNull)
		.map(weight -> {nbLinks--; return weight;})
		.forEach(weight -> sumWeights -= weight);

		updateMaxWeight(); // not always needed but good for safety
	}
	
	@Override
	protected void updateMaxWeight() {
		// Recomputes maxWeight from the stored link weights.
		maxWeight = 0;
		getVertices().stream().forEach(u -> weightedNeighbors(u).entrySet().stream()
				.map(Map.Entry::getValue)
				.filter(weight -> weight > maxWeight)
				.forEach(weight -> maxWeight = weight));
		
	}

	@Override
	public Graph constructMetaGraph(Partition partition) throws CanceledGraphAnalysisException {
		Graph metaGraph = new AdjacencyListGraph(this.name, this.manager);
		Map<Integer, Vertex> groupVertices = new HashMap<>();
		for (Vertex u : getVertices()) {
			int groupID = partition.getComm(u);
			if (!groupVertices.containsKey(groupID)) {
				// Group vertices are HashIDVertex here, while AdjacencyLinksListGraph uses
				// HashNameVertex.
				Vertex group = new HashIDVertex(groupID);
				groupVertices.put(groupID, group);
				metaGraph.addVertex(group);
			}
		}
		this.constructMetaGraph(metaGraph, groupVertices, partition);
		return metaGraph;
	}
	
	@Override
	public Map<Link, Double> getRelatedWeightedLinksOf(Vertex u) {
		// Built fresh on each call, so changes to the returned map do not reach the graph.
		Map<Link, Double> weightedLinks = new HashMap<>();
		weightedNeighbors(u).entrySet().stream()
		.forEach(neigh -> weightedLinks.put(new Link(u, neigh.getKey(), true), neigh.getValue()));
		return weightedLinks;
	}

	@Override
	public double getWeight(Link l) {
		// Looks in U's neighbor map for V. A missing link yields 0.0.
		return weightedNeighbors(l.getU()).getOrDefault(l.getV(), 0.0D);
	}

	@Override
	public Graph inducedSubgraph(Partition partition, int groupID) {
		String graphName = name + "_" + Integer.toString(groupID);
		Graph subGraph = new AdjacencyListGraph(graphName, manager);
		getVertices().stream()
		.filter(u -> partition.getComm(u) == groupID)
		.forEach(u -> weightedNeighbors(u).entrySet().stream()
				.forEach(wNeigh -> {
					Vertex v = wNeigh.getKey();
					if (partition.getComm(v) == groupID) {
						subGraph.addLink(new Link(u, v, true), wNeigh.getValue()); 
					}
				})
		);
		return subGraph;
	}

	@Override
	public Map<Vertex, Double> weightedNeighbors(Vertex u) {
		// Returns the stored map itself. A vertex with no entry gets a new map that is not stored.
		return adjacencyList.getOrDefault(u.getID(), new HashMap<>());
	}
	
}
