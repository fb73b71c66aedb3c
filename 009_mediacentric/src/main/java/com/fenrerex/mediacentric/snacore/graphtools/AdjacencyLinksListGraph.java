package com.fenrerex.mediacentric.snacore.graphtools;

import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.HashNameVertex;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Link;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * This class represents a graph by using an Adjacency Links List data 
 * structure to store the edges/links of the graph. It is designed in order 
 * to deal with really large graphs sparse graphs to reduce memory space and 
 * the number of useless operations needed in standard queries. 
 * 
 * The nodes are considered unlabeled and the graph is considered from the 
 * local view of a given UserID: its neighbor user idz are those for which 
 * the graph stores the list of neighbors, and neighbors of the neighbors 
 * are stored only if a Link has existence between them: the graph is not 
 * connected and a DFS from a given node lists its spanning tree.
 * 
 * Nevertheless the data structure remains generic enough in order to be 
 * used in different situations.
 * 
 * @see AdjacencyListGraph
 * 
 *
 */
public class AdjacencyLinksListGraph extends Graph {
	
	/** Adjacency Links List Map structure in order to store the links of the graph */
	private Map<Long, Map<Link, Double>> adjacencyLinksList;
	
	
	/**
	 * Constructs a new empty graph with an Adjacency Links List data structure
	 * no manager for meta-information access.
	 */
	public AdjacencyLinksListGraph() {
		this("", null);
	}
	
	/**
	 * Constructs a graph by wrapping the one specified as parameter.
	 * 
	 * @param graph  graph that underlies this newly constructed graph
	 */
	public AdjacencyLinksListGraph(Graph graph) {
		super(graph); // constructor both attributes and vertices sets
		adjacencyLinksList = new HashMap<>();
		getVertices().stream().forEach(u -> {
			// Each vertex gets its own HashMap, so adding or removing links here does not change
			// the maps of the wrapped graph. The Link keys themselves are shared.
			Map<Link, Double> links = new HashMap<>(graph.getRelatedWeightedLinksOf(u));
			adjacencyLinksList.put(u.getID(), links);
		});
	}
	
	/**
	 * Constructs a new empty graph with an Adjacency Links List data structure
	 * with a given manager for meta-information queries access.
	 * 
	 * @param manager  manager of the database of meta-information of the graph
	 */
	public AdjacencyLinksListGraph(MetaInfoManagement manager) {
		this("", manager);
	}
	
	/**
	 * Constructs a new empty graph with an Adjacency Links List data structure with a given manager for meta-information queries 
	 * access and a given name for the graph.
	 * 
	 * @param name  name of the graph
	 * @param manager  manager of the database of meta-information of the graph
	 */
	public AdjacencyLinksListGraph(String name, MetaInfoManagement manager) {
		super(name, manager);
		adjacencyLinksList = new HashMap<>();
	}

	@Override
	protected void addNeighbor(Vertex u, Link l, double weight) {
		Map<Link, Double> links = adjacencyLinksList.get(u.getID());
		// A new map is not yet in adjacencyLinksList; only the put below stores it.
		if (links == null) { // no list entry yet for this node
			links = new HashMap<>();
		}
		double oldWeight = 0;
		// A repeated link adds to the stored weight and is counted once. Adding weight 2 then 3
		// stores 5, raises nbLinks by 1 and raises sumWeights by 5.
		if (links.containsKey(l)) { // edge previously added
			oldWeight = links.get(l);
		} else {
			nbLinks++;
		}
		links.put(l, weight+oldWeight);
		adjacencyLinksList.put(u.getID(), links); // update Map
		sumWeights += weight;
		if (weight + oldWeight > maxWeight) {
			maxWeight = weight + oldWeight;
		}
	}

	@Override
	protected void removeNeighborOf(Vertex u, Vertex v) {
		// The entry is found only if this new Link is equal to the key stored under u.
		Link l = new Link(u, v);
		Map<Link, Double> wNeighborsOfU = adjacencyLinksList.get(u.getID());
		if (wNeighborsOfU != null) { // vertex exists
			Double weight = wNeighborsOfU.remove(l);
			
			if (weight != null) {
				sumWeights -= weight;
				nbLinks--;
				updateMaxWeight();
			}
		}
	}
	
	@Override
	protected void removeNeighborhood(Vertex u) {
		// Counts are taken while u's entry still exists, before it is dropped below.
		nbLinks -= nbNeighbors(u);
		sumWeights -= weightedDegree(u);
		// The removals below only take effect for vertices that have an entry, since
		// getRelatedWeightedLinksOf then returns the stored map. Otherwise it returns a new empty
		// map.
		adjacencyLinksList.remove(u.getID()); // deletes entry of u
		/* removes also all references to itself in the Maps */
		getVertices().stream().map(v -> getRelatedWeightedLinksOf(v).remove(new Link(v, u)))
		.filter(Objects::nonNull)
		.map(weight -> {nbLinks--; return weight;})
		.forEach(weight -> sumWeights -= weight);
		
		updateMaxWeight(); // not always needed but good for safety
	}
	
	@Override
	protected void updateMaxWeight() {
		// Recomputes maxWeight from the stored link weights.
		maxWeight = 0;
		getVertices().stream().forEach(u -> getRelatedWeightedLinksOf(u).entrySet().stream()
				.map(Map.Entry::getValue)
				.filter(weight -> weight > maxWeight)
				.forEach(weight -> maxWeight = weight));
	}
	
	@Override
	public Graph constructMetaGraph(Partition partition) throws CanceledGraphAnalysisException {
		Graph metaGraph = new AdjacencyLinksListGraph(this.name, this.manager);
		Map<Integer, Vertex> groupVertices = new HashMap<>();
		for (Vertex u: getVertices()) {
			// One meta vertex is made per distinct community ID, on its first occurrence. Links
			// between groups are added by the overload called below.
			int groupID = partition.getComm(u);
			if (!groupVertices.containsKey(groupID)) {
				Vertex group = new HashNameVertex(groupID);
				groupVertices.put(groupID, group);
				metaGraph.addVertex(group);
			}
		}
		this.constructMetaGraph(metaGraph, groupVertices, partition);
		return metaGraph;
	}

	@Override
	public Map<Link, Double> getRelatedWeightedLinksOf(Vertex u) {
		// Returns the stored map itself, so callers' changes alter the graph. For a vertex with no
		// entry it returns a new map that is not stored.
		return adjacencyLinksList.getOrDefault(u.getID(), new HashMap<>());
	}

	@Override
	public double getWeight(Link l) {
		// Looks only in the map of the link's U endpoint. A link stored only under the other
		// endpoint yields 0.0.
		return getRelatedWeightedLinksOf(l.getU()).getOrDefault(l, 0.0D);
	}
	
	@Override
	public Graph inducedSubgraph(Partition partition, int groupID) {
		// For name "g" and groupID 3, the subgraph is named "g_3".
		String graphName = name + "_" + Integer.toString(groupID);
		Graph subGraph = new AdjacencyLinksListGraph(graphName, manager);
		getVertices().stream()
		.filter(u -> partition.getComm(u) == groupID)
		.forEach(u -> weightedNeighbors(u).entrySet().stream()
				.forEach(wNeigh -> {
					Vertex v = wNeigh.getKey();
					// Keeps only links with both endpoints in the group.
					if (partition.getComm(v) == groupID) {
						subGraph.addLink(new Link(u, v, true), wNeigh.getValue());
					}
				})
		);
		return subGraph;
	}

	@Override
	public Map<Vertex, Double> weightedNeighbors(Vertex u) {
		Map<Vertex, Double> weightedNeighbors = new HashMap<>();
		Map<Link, Double> weightedLinks = getRelatedWeightedLinksOf(u);
		weightedLinks.entrySet().stream().forEach(wLink -> {
			Link l = wLink.getKey();
			// If several links lead to the same neighbor, the last one iterated sets its weight.
			Vertex v = l.getOtherEndpoint(u);
			weightedNeighbors.put(v, wLink.getValue());
		});
		return weightedNeighbors;
	}
	
}
