package com.fenrerex.mediacentric.snacore.graphtools;

import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.HashIDVertex;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Link;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snalib.GlobalTools;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Base for graph types. It keeps the vertex-to-size map and the running totals, and builds the
 * shared algorithms on weightedNeighbors and getRelatedWeightedLinksOf. Outside the constructors,
 * this class never updates nbLinks, sumWeights or maxWeight; link storage goes through the
 * abstract addNeighbor, removeNeighborOf and removeNeighborhood.
 */
public abstract class Graph implements GraphBasicOperations, SimpleGraphPathCalculation, WeightedGraphPathCalculation,
VertexGroupingOperations, NeighborhoodOperations {

	/***** Global graph information **********************************************************************************/
	/**
	 * The manager of the meta-information about the graph
	 */
	protected MetaInfoManagement manager;

	/**
	 * The name of the graph
	 */
	protected String name;

	/**
	 * The number of vertices in the graph
	 */
	protected int nbVertices;

	/**
	 * The number of links in the graph
	 */
	protected int nbLinks;

	/**
	 * The sum of the sizes of all the vertices in the graph
	 */
	protected int sumSizes;

	/**
	 * The sum of all the link weights in the graph
	 */
	protected double sumWeights;

	/**
	 * The maximal weight of some link in the graph
	 */
	protected double maxWeight;

	/**
	 * A map that associates each vertex in graph to its size
	 */
	protected Map<Vertex, Integer> vertices;

	/**
	 * Protected constructor of a graph
	 * Sets all the fields to default values
	 * 
	 * @param name name to assign to the graph
	 * @param manager meta-information manager to assign to the graph
	 */
	protected Graph(String name, MetaInfoManagement manager) {
		this.name = name;
		this.nbVertices = 0;
		this.nbLinks = 0;
		this.sumSizes = 0;
		this.sumWeights = 0;
		this.maxWeight = 0.0;
		this.manager = manager;
		// A LinkedHashMap keeps vertices in insertion order, so getVertices and every loop over it
		// visit vertices in the order they were added. Ties in getMostConnectedVertex go to the
		// earliest vertex.
		vertices = new LinkedHashMap<>();
	}


	/**
	 * Builds a graph with the same global information and vertices as some originGraph
	 * 
	 * @param originGraph the graph to duplicate the global information from
	 */
	protected Graph(Graph originGraph) {
		this.name = originGraph.getName();
		this.nbVertices = originGraph.getNbVertices();
		this.nbLinks = originGraph.getNbLinks();
		this.sumSizes = originGraph.getSumSizes();
		this.sumWeights = originGraph.getSumWeights();
		this.maxWeight = originGraph.getMaxWeight();
		this.manager = originGraph.getManager();
		// This is a new map, so adding or removing vertices here leaves originGraph's map
		// unchanged; the Vertex objects themselves are shared.
		this.vertices = new LinkedHashMap<>();
		this.vertices.putAll(originGraph.getVerticesWithSizes());
	}


	/**
	 * Adds some link to the graph
	 * If the link involves one or two vertices previously unseen, they are added to the graph
	 * Adding a link twice involving the same vertices is equivalent to adding it one time only
	 * 
	 * @param l the link to include in the graph
	 * @param weight a weight for the link
	 */
	@Override
	public void addLink(Link l, double weight){
		Vertex u = l.getU();
		Vertex v = l.getV();

		// The vertices are added if they are not in the graph yet
		addVertex(u);
		addVertex(v);

		// A directed link is registered only under its source u; an undirected one is registered
		// under both ends, mirroring removeLink.
		this.addNeighbor(u, l, weight);
		if (!l.isDirected()){
			this.addNeighbor(v, l, weight);
		}
	}


	/**
	 * Adds the neighbor l to u with weight weight
	 * 
	 * @param u vertex
	 * @param l link to add to neighbors of u
	 * @param weight weight of the new link
	 */
	protected abstract void addNeighbor(Vertex u, Link l, double weight);


	/**
	 * Adds some link to the graph
	 * If the link involves one or two vertices previously unseen, they are added to the graph
	 * Adding a link twice involving the same vertices is equivalent to adding it one time only
	 * 
	 * @param l the link to include in the graph
	 */
	@Override
	public void addLink(Link l) {
		// An unweighted link gets weight 1.
		addLink(l, 1);
	}


	/**
	 * Adds each link in the collection
	 * 
	 * For each link, if one of its vertices is not already in the graph, then this vertex is added to the graph
	 * Note when undirected links are added, both direction u-->v and v-->u are added
	 * 
	 * @param weightedLinks the map from links to weights
	 */
	@Override
	public void addLinks(Map<Link, Double> weightedLinks){
		weightedLinks.entrySet().stream().forEach(wLink -> addLink(wLink.getKey(), wLink.getValue()));
	}


	/**
	 * Adds each link in the collection
	 * 
	 * For each link, if one of its vertices is not already in the graph, then this vertex is added to the graph
	 * Note when undirected links are added, both direction u-->v and v-->u are added
	 * 
	 * @param links the links to add to the graph
	 */
	@Override
	public void addLinks(Set<Link> links) {
		links.stream().forEach(this::addLink);
	}


	/**
	 * Adds some vertex to the graph
	 * 
	 * If the vertex has already been added, this vertex is not added twice
	 * If the vertex has a size attribute, the size of the vertex in the graph is set accordingly
	 * 
	 * @param u the vertex to add
	 */
	@Override
	public void addVertex(Vertex u) {
		// A vertex already present keeps its first size; a size attribute on a later equal vertex
		// is ignored.
		if (!vertices.containsKey(u)){
			int sizeOfU = 1;	// By default, u has a size of 1
			// However, u may have a size attribute
			Object rawSize = u.getAttribute("size");
			if (rawSize != null){
				// The cast unboxes, so the attribute must hold an Integer; a Long or String throws
				// ClassCastException.
				sizeOfU = (int)rawSize;
			}
			vertices.put(u, sizeOfU);
			// Increasing the information about the number of vertices and their sizes in the graph
			sumSizes += sizeOfU;
			nbVertices++;
		}
	}


	/**
	 * Assigns a new size to some vertex in the graph
	 * 
	 * @param u vertex to assign the new size to
	 * @param size the new size of the vertex
	 */
	@Override
	public void assignSize(Vertex u, int size) {
		// The old size is subtracted before it is overwritten so sumSizes stays the sum of the map
		// values. Example: sizes 1 and 3 (sum 4); assigning 5 to the second gives 4-3+5=6. An
		// unknown u throws NullPointerException in getSize.
		sumSizes-=getSize(u);
		vertices.put(u, size);
		sumSizes+=size;
	}


	/**
	 * Computes the collection of vertices that are neighbors of both u and v
	 * 
	 * @param u first vertex
	 * @param v second vertex
	 * @return the intersection of the collection of neighbors of u and the collection of neighbors of v
	 */
	@Override
	public Set<Vertex> commonNeighbors(Vertex u, Vertex v) {
		// neighbors(u) may be a keySet view, so calling retainAll on it directly would remove
		// entries from the map weightedNeighbors(u) returned. Copying first avoids that.
		Set<Vertex> commonNeighbors = new HashSet<>();
		commonNeighbors.addAll(neighbors(u));
		commonNeighbors.retainAll(neighbors(v));
		return commonNeighbors;
	}


	/**
	 * Computes the connected components in graph
	 * 
	 * @return a partition of the vertices of graph that indicates, for each connected component in graph,
	 * the set of vertices that form this connected component
	 * @throws InterruptedDepthFirstSearchException 
	 */
	@Override
	public Partition computeConnectedComponents() throws InterruptedDepthFirstSearchException{
		Set<Vertex> localVertices = getVertices();
		Partition connectedComponent = new Partition(localVertices);
		// Component indices are 0, 1, 2, ... in the order in which getVertices yields the first
		// vertex of each component.
		int currentCC = 0;

		// Applying depth first search on unvisited vertices
		for (Vertex src : localVertices){
			// Vertices already inserted by an earlier search are skipped, so each search starts a
			// new index.
			if (connectedComponent.isLostInSpace(src)) {
				depthFirstSearch(src, connectedComponent, currentCC++);
			}
		}

		return connectedComponent;
	}


	/**
	 * Computes the density of the graph
	 * The density of some graph is the sum of its weights divided by the sum of the sizes of its vertices
	 * 
	 * @return the density of graph
	 */
	@Override
	public double density() {
		double density = 0.0;
		// An empty graph (sumSizes 0) yields 0.0 instead of dividing by zero. Example: weights
		// summing to 6.0 over sizes 1+1+2 give 1.5.
		if (sumSizes>0){
			double n = sumSizes;
			density = sumWeights/n;
		}

		return density;
	}


	/**
	 * Non-recursive implementation of the depth first search algorithm (a popular graph search algorithm)
	 * In order to accelerate computation, a partition associates the indices of visited vertices with a set
	 * of visited vertices
	 * 
	 * @param src starting vertex to start the depth first search from
	 * @param ccPartition partition that records the progress of the depth first search
	 * @param currentCC current index of the done connected component search
	 * @throws InterruptedDepthFirstSearchException  
	 */
	@Override
	public void depthFirstSearch(Vertex src, Partition ccPartition, int currentCC) throws InterruptedDepthFirstSearchException{
		// Status is polled under GlobalTools.getGraphName(name), not the raw name that
		// constructMetaGraph uses.
		String graphName = GlobalTools.getGraphName(name);

		// The implementation of the depth first search resort to a stack containing discovered vertices to visit
		Deque<Long> stack = new ArrayDeque<>();
		// An ID is pushed only when it is not yet gray and turns gray at once, so each ID enters
		// the stack at most once per search.
		Set<Long> grayVertices = new HashSet<>();
		long srcID = src.getID();
		stack.push(srcID);
		grayVertices.add(srcID);

		// The algorithm is simple:
		// Visited vertices are added to the partition
		// Unvisited vertices are added to the stack while discovered vertices are added to grayVertices
		while (!stack.isEmpty()){
			// The stack holds only IDs. u is rebuilt as a HashIDVertex, so the partition and
			// neighbor lookups must match stored vertices by ID.
			Vertex u = new HashIDVertex(stack.pop());	// As this vertex has just been popped from the stack, it is gray
			// A vertex already inserted, for example by an earlier search reaching it through a
			// directed link, is neither reinserted nor expanded.
			if (ccPartition.isLostInSpace(u)){	// The vertex is only needed to be treated if it isn't black
				ccPartition.insert(this, u, currentCC);

				// Note that while there may be several paths to a vertex in the stack, it is not less efficient to check
				// if the vertex has been already added again
				this.neighbors(u).stream()
				.forEach(v -> {
					long vID = v.getID();
					if (!grayVertices.contains(vID)){
						stack.push(vID);
						grayVertices.add(vID);
					}
				});
			}
			// Polled after every pop. A false status stops the search with currentCC only partly
			// filled in the partition.
			if (!manager.verifyGraphStatus(graphName)){
				throw new InterruptedDepthFirstSearchException(graphName);
			}
		}
	}


	/**
	 * Computes the distance between u and v
	 * 
	 * @param u starting vertex
	 * @param v ending vertex
	 * @return the distance between u and v
	 */
	@Override
	public int distance(Vertex u, Vertex v) throws InterruptedGraphDistancesComputingException{
		int distanceToV = 0;

		if (!u.equals(v)){
			// Unboxing throws NullPointerException if v is not in the graph; an unreachable v
			// comes back as nbVertices+1.
			distanceToV = distancesWith(u).get(v.getID());
		}

		return distanceToV;
	}


	/**
	 * Computes the distances between u and all the vertices in the graph
	 * 
	 * @param u source vertex to compute the distances from
	 * @return a map from each vertex in graph to the distance between this vertex and u 
	 */
	@Override
	public Map<Long, Integer> distancesWith(Vertex u) throws InterruptedGraphDistancesComputingException{
		String graphName = GlobalTools.getGraphName(name);

		// nbVertices+1 exceeds any simple path length (at most nbVertices-1 links), so it marks
		// "not reached". Example: with 4 vertices the mark is 5.
		Map<Long, Integer> distancesWithU = new HashMap<>(nbVertices);
		// All the distances are set to an impossible high value
		getVertices().stream()
		.forEach(w -> distancesWithU.put(w.getID(), nbVertices+1));
		// The distance of u with u is 0
		distancesWithU.put(u.getID(), 0);

		// Minimum distances are being calculated for each vertex at each iterative step
		// The distance of u and v is computed using the distance of u and previously computed minimum distances
		for (int i=0 ; i<nbVertices ; i++){
			// getLinks rebuilds the whole link map on each pass.
			getLinks().stream()
			.forEach(l ->{
				long aID = l.getU().getID(), bID = l.getV().getID();
				int distA = distancesWithU.get(aID), distB = distancesWithU.get(bID);
				distancesWithU.put(bID, Math.min(distB, distA+1));
			});
			// Cancellation is checked once per pass, not per link.
			if (!manager.verifyGraphStatus(graphName)){
				throw new InterruptedGraphDistancesComputingException(graphName);
			}
		}

		return distancesWithU;
	}


	/**
	 * Retrieves the set of links contained in the graph
	 * No specific order is guaranteed on the links
	 * Links are created, meaning that they do not come from previous list of links
	 * 
	 * @return a set containing all the distinct links of the graph
	 */
	@Override
	public Set<Link> getLinks() {
		// Built from a fresh map on each call, so changing the returned set does not change the
		// graph.
		return getWeightedLinks().keySet();
	}


	/**
	 * Getter for the meta-information manager of the graph
	 * 
	 * @return the meta-information manager of the graph
	 */
	public MetaInfoManagement getManager() {
		return manager;
	}


	/**
	 * Gives the maximum weight of some link in the graph
	 * 
	 * @return the maximum weight of a link in the graph
	 */
	@Override
	public double getMaxWeight() {
		return maxWeight;
	}


	/**
	 * Computes the most connected vertex in graph
	 * The most connected vertex of some graph is the vertex with the highest weighted degree
	 * 
	 * @return the most connected vertex in graph
	 */
	@Override
	public Vertex getMostConnectedVertex() {
		// Because it starts at 0.0 and compares with strict >, a vertex with weighted degree 0 is
		// never chosen. It returns null when no vertex has positive weighted degree.
		double maxValue = 0.0;
		Vertex mostConnectedVertex = null;

		// We just have to iterate over each vertex to compute its weighted degree
		for (Vertex u : getVertices()) {
			double wDegreeU = weightedDegree(u);
			if (wDegreeU > maxValue) {
				mostConnectedVertex = u;
				maxValue = wDegreeU;
			}
		}
		return mostConnectedVertex;
	}


	/**
	 * Computes the most unweighted connected vertex in graph
	 * The most unweighted connected vertex of some graph is the vertex with the highest degree
	 * 
	 * @return the most unweighted connected vertex in graph
	 */
	@Override
	public Vertex getMostUnweightedConnectedVertex(){
		// It returns null when no vertex has a neighbor; ties keep the earliest vertex.
		int maxValue = 0;
		Vertex mostConnectedVertex = null;

		// We just have to iterate over each vertex to compute its degree
		for (Vertex u : getVertices()) {
			int degreeU = nbNeighbors(u);
			if (degreeU > maxValue) {
				mostConnectedVertex = u;
				maxValue = degreeU;
			}
		}
		return mostConnectedVertex;
	}


	/**
	 * Retrieves the name of the graph
	 * 
	 * @return the name of the graph
	 */
	@Override
	public String getName() {
		return name;
	}


	/**
	 * Retrieves the number of links in the graph
	 * 
	 * @return the number of links in the graph
	 */
	@Override
	public int getNbLinks() {
		return nbLinks;
	}


	/**
	 * Retrieves the number of vertices in the graph
	 * 
	 * @return the number of vertices in the graph
	 */
	@Override
	public int getNbVertices() {
		return nbVertices;
	}


	/**
	 * Computes the collection of links that involve some vertex u in graph
	 * 
	 * @param u vertex
	 * @return the set of links that involve u
	 */
	@Override
	public Set<Link> getRelatedLinksOf(Vertex u){
		return getRelatedWeightedLinksOf(u).keySet();
	}


	/**
	 * Getter for the size of a vertex in the graph
	 * 
	 * @param u the vertex to get the size of
	 * @return the size of u in graph 
	 */
	@Override
	public int getSize(Vertex u) {
		// Unboxing throws NullPointerException for a vertex not in the graph.
		return vertices.get(u);
	}


	/**
	 * Getter for the sum of the sizes of the vertices in the graph
	 * 
	 * @return the sum of the sizes of the vertices in the graph
	 */
	@Override
	public int getSumSizes() {
		return sumSizes;
	}


	/**
	 * Getter for the sum of the weights of the links in the graph
	 * 
	 * @return the sum of the weights of the links in the graph
	 */
	@Override
	public double getSumWeights() {
		return sumWeights;
	}


	/**
	 * Retrieves the collection containing all the distinct vertexes contained in the graph
	 * No order is guaranteed on the vertexes
	 * 
	 * @return the set of vertices in the graph
	 */
	@Override
	public Set<Vertex> getVertices(){
		// This is the key view of the vertices map itself, not a copy.
		return getVerticesWithSizes().keySet();
	}


	/**
	 * Retrieves the map of vertices in graph
	 * The map associates each vertex to its size
	 * 
	 * @return the map containing the vertices of graph
	 */
	@Override
	public Map<Vertex, Integer> getVerticesWithSizes() {
		return vertices;
	}


	/**
	 * Computes the collection of weighted links that involve some vertex of the graph
	 * 
	 * @return the map from each link of the graph to its weight
	 */
	@Override
	public Map<Link, Double> getWeightedLinks(){
		// putAll overwrites on equal keys, so a link reported by both ends keeps the weight seen
		// for the vertex visited last.
		Map<Link, Double> weightedLinks = new HashMap<>();
		getVertices().stream()
		.forEach(u -> weightedLinks.putAll(getRelatedWeightedLinksOf(u)));

		return weightedLinks;
	}


	/**
	 * Tells whether there is no vertex in the graph
	 * 
	 * @return true if the graph is empty (i.e., it contains no vertices), false otherwise
	 */
	@Override
	public boolean isEmpty() {
		return (nbVertices==0);
	}


	/**
	 * Computes the number of vertices that are neighbors of both u and v
	 * 
	 * @param u first vertex
	 * @param v second vertex 
	 * @return the number of neighbors that are both of u and v
	 */
	@Override
	public int nbCommonNeighbors(Vertex u, Vertex v) {
		Set<Vertex> commonNeighbors = commonNeighbors(u, v);
		return commonNeighbors.size();
	}


	/**
	 * Computes the number of neighbors of vertex u
	 * 
	 * @param u the vertex to get neighbors of
	 * @return the number of neighbors of u
	 */
	@Override
	public int nbNeighbors(Vertex u) {
		Set<Vertex> neighborsOfU = neighbors(u);
		return neighborsOfU.size();
	}


	/**
	 * Computes the weight of the self-loops attached to u
	 * 
	 * @param u vertex
	 * @return the weight of the self-loops attached to u
	 */
	@Override
	public double nbSelfloops(Vertex u) {
		double nbSelf = 0.0;

		// Only entries keyed by u itself count; 0.0 when u has no self-loop.
		return weightedNeighbors(u).entrySet().stream()
				.filter(neigh -> u.equals(neigh.getKey()))
				.map(entry -> entry.getValue())
				.reduce(nbSelf, (accumulator, item) -> accumulator + item);
	}


	/**
	 * Computes the number of vertices that are neighbors of u or v 
	 * 
	 * @param u first vertex
	 * @param v second vertex 
	 * @return the number of neighbors that are either of u or v
	 */
	@Override
	public int nbTotalNeighbors(Vertex u, Vertex v) {
		Set<Vertex> totalNeighbors = totalNeighbors(u, v);
		return totalNeighbors.size();
	}


	/**
	 * Gives the collection containing u's neighbors in graph
	 * 
	 * @param u the vertex to get neighbor of
	 * @return the set of neighbors of u
	 */
	@Override
	public Set<Vertex> neighbors(Vertex u) {
		// With neighbors, the result is the key view of weightedNeighbors(u); without them it is a
		// new empty set. Callers that modify it copy first, as commonNeighbors and totalNeighbors
		// do.
		if (!weightedNeighbors(u).isEmpty()){
			return weightedNeighbors(u).keySet();
		}
		return new HashSet<>();
	}


	/**
	 * Removes the link l from graph
	 * 
	 * @param l a link
	 */
	@Override
	public void removeLink(Link l){
		Vertex u = l.getU();
		Vertex v = l.getV();
		
		// A directed link removes only u->v; an undirected one removes both directions, mirroring
		// addLink.
		removeNeighborOf(u, v);
		
		if (!l.isDirected()){
			removeNeighborOf(v, u);
		}
	}
	
	
	/**
	 * Removes b from the neighbors of a
	 * 
	 * @param a vertex
	 * @param b another vertex
	 */
	protected abstract void removeNeighborOf(Vertex a, Vertex b);


	/**
	 * Removes a directed link u->v or an undirected link u-v from graph
	 * 
	 * @param u
	 * @param v
	 * @param isDirected
	 */
	@Override
	public void removeLink(Vertex u, Vertex v, boolean isDirected){
		Link l = new Link(u, v, isDirected);
		removeLink(l);
	}

	
	/**
	 * Removes some vertex from graph
	 * 		 Removes u from its neighbors list
	 * 		 Removes u as key in the neigbhors map
	 * 
	 * @param u the vertex to remove from graph
	 */
	@Override
	public void removeVertex(Vertex u){
		// The neighborhood of u is being removed
		removeNeighborhood(u);

		// remove returns null for an unknown vertex, so the counters change only when u was
		// present.
		Integer size = vertices.remove(u);
		if (size!=null){
			nbVertices--;
			sumSizes-=size;
		}
	}
	
	
	/**
	 * Remove the neighbors of u
	 * 
	 * @param u vertex
	 */
	protected abstract void removeNeighborhood(Vertex u);


	/**
	 * Updates the maximum weight of a link in the graph
	 */
	protected abstract void updateMaxWeight();


	/**
	 * Updates the name of the graph
	 * 
	 * @param newName	the new name for the graph
	 */
	@Override
	public void setName(String newName){
		name = newName;
	}


	/**
	 * Returns the shortest path queue between vertex as and vb
	 * 
	 * @param as starting vertex
	 * @param vb ending vertex
	 * @return the queue of the shortest path between as and vb
	 */
	@Override
	public Queue<Vertex> shortestPath(Vertex as, Vertex vb) throws InterruptedGraphDistancesComputingException{
		Queue<Vertex> shortestPath = new LinkedList<>();
		if (!as.equals(vb)){
			// The queue excludes as and ends with vb. Example: as->x->vb gives [x, vb]. An
			// unreached vb gives an empty queue.
			shortestPath = shortestPathsFrom(as).get(vb.getID());
		}
		
		return shortestPath;
	}


	/**
	 * Returns the shortest paths from us to all the vertices in graph
	 * 
	 * @param us source vertex to compute the shortest paths from
	 * @return a map from each vertex in graph to the queue of the shortest path to this vertex 
	 */
	@Override
	public Map<Long, Queue<Vertex>> shortestPathsFrom(Vertex us) throws InterruptedGraphDistancesComputingException{
		String graphName = GlobalTools.getGraphName(name);
		Map<Long, Queue<Vertex>> shortestPathsFromU = new HashMap<>(nbVertices);
		Map<Long, Integer> distancesWithU = new HashMap<>(nbVertices);
		// All the distances are set to an impossible high value
		getVertices().stream()
		.map(v -> {distancesWithU.put(v.getID(), nbVertices+1);
						// map is used only for its side effect of setting the not-reached mark
						// before forEach creates the empty queues.
						return v;
		})
		.forEach(v ->{
			// ... and a queue containing all the vertices of the shortest paths is created for each  vertex(it will not be filled yet)
			shortestPathsFromU.put(v.getID(), new LinkedList<>());
		});
		// The starting vertex offers the only distance to be 0
		distancesWithU.put(us.getID(), 0);

		for (int i=0 ; i<nbVertices ; i++){
			getLinks().stream()
			.forEach(l -> {
				Vertex a = l.getU(), b = l.getV();
				long aID = a.getID(), bID = b.getID();
				int distA = distancesWithU.get(aID), distB = distancesWithU.get(bID);
				// If the current minimal distance between a and us, plus 1, is lower than the minimal distance between b and u,
				// then the distance between b and us is updated
				if (distB > distA+1){
					// When the shortest distance between b and us is found, the shortest path queue will be that of a, plus b at the end  
					distancesWithU.put(bID, distA+1);
					// b gets a copy of a's queue; sharing it would let a later update of a's path
					// change b's path. Strict > keeps the first path found on ties.
					Queue<Vertex> spA = shortestPathsFromU.get(aID);
					Queue<Vertex> spB = new LinkedList<>(spA);
					spB.offer(b);
					shortestPathsFromU.put(bID, spB);
				}
			});
			if (!manager.verifyGraphStatus(graphName)){
				throw new InterruptedGraphDistancesComputingException(graphName);
			}
		}
		return shortestPathsFromU;
	}


	/**
	 * Gives the general information about graph
	 * 
	 * @return the pretty representation of graph
	 */
	@Override
	public String toString() {
		return "The graph " + name + " has " + nbVertices + " nodes (with sizes sum: " +sumSizes+")"+
				" and " + nbLinks + " links (with weights sum: " +sumWeights+")";
	}


	/**
	 * Computes the collection of vertices that are neighbors of u or v
	 * 
	 * @param u first vertex
	 * @param v second vertex
	 * @return the union of the collection of neighbors of u and the collection of neighbors of v
	 */
	@Override
	public Set<Vertex> totalNeighbors(Vertex u, Vertex v) {
		Set<Vertex> totalNeighbors = new HashSet<>();
		totalNeighbors.addAll(neighbors(u));
		totalNeighbors.addAll(neighbors(v));
		return totalNeighbors;
	}


	/**
	 * Computes the weighted degree of some vertex u
	 * The weighted degree of a vertex is the sum of the weights of its links
	 * 
	 * @param u a vertex
	 * @return the weighted degree of u
	 */
	@Override
	public double weightedDegree(Vertex u){
		// Sums every neighbor entry, self-loops included; 0.0 for an isolated vertex.
		double wDegree = 0.0;
		return weightedNeighbors(u).entrySet().stream()
		.map(neigh_weight -> neigh_weight.getValue())
		.reduce(wDegree, (accumulator, item) -> accumulator + item);
	}


	/**
	 * Computes the weighted distance between u and v
	 * 
	 * @param u starting vertex
	 * @param v ending vertex
	 * @return the weighted distance between u and v
	 */
	@Override
	public double weightedDistance(Vertex u, Vertex v) throws InterruptedGraphDistancesComputingException{
		double distanceToV = 0;

		if (!u.equals(v)){
			// Unboxing throws NullPointerException if v is not in the graph.
			distanceToV = weightedDistancesWith(u).get(v.getID());
		}

		return distanceToV;
	}


	/**
	 * Computes the weighted distances between u and all the vertices in the graph
	 * 
	 * @param u source vertex to compute the distances from
	 * @return a map from each vertex in graph to the weighted distance between this vertex and u 
	 */
	@Override
	public Map<Long, Double> weightedDistancesWith(Vertex u) throws InterruptedGraphDistancesComputingException{
		String graphName = GlobalTools.getGraphName(name);

		Map<Long, Double> weightedDistancesWithU = new HashMap<>(nbVertices);
		// All the distances are set to an impossible high value
		getVertices().stream()
		.forEach(w -> weightedDistancesWithU.put(w.getID(), Double.POSITIVE_INFINITY));
		// The distance of u with u is 0
		weightedDistancesWithU.put(u.getID(), 0.0);

		// Minimum distances are being calculated for each vertex at each iterative step
		// The distance of u and v is computed using the distance of u and previously computed minimum distances
		for (int i=0 ; i<nbVertices ; i++){
			getLinks().stream()
			.forEach(l ->{
				long aID = l.getU().getID(), bID = l.getV().getID();
				double distA = weightedDistancesWithU.get(aID), distB = weightedDistancesWithU.get(bID);
				// A link's cost is the inverse of its weight, so heavier links are shorter.
				// Example: weights 2 and 4 along a path cost 0.5+0.25=0.75.
				weightedDistancesWithU.put(bID, Math.min(distB, distA+1/getWeight(l)));
			});
			if (!manager.verifyGraphStatus(graphName)){
				throw new InterruptedGraphDistancesComputingException(graphName);
			}
		}
		// Vertices never reached keep the nbVertices+1 mark, as in distancesWith
		weightedDistancesWithU.replaceAll((id, dist) -> dist.isInfinite() ? nbVertices+1.0 : dist);
		return weightedDistancesWithU;
	}


	/**
	 * Returns the weighted shortest path queue between vertex as and vb
	 * 
	 * @param as starting vertex
	 * @param vb ending vertex
	 * @return the queue of the weighted shortest path between as and vb
	 */
	@Override
	public Queue<Vertex> weightedShortestPath(Vertex as, Vertex vb) throws InterruptedGraphDistancesComputingException{
		Queue<Vertex> shortestPath = new LinkedList<>();
		if (!as.equals(vb)){
			shortestPath = weightedShortestPathsFrom(as).get(vb.getID());
		}

		return shortestPath;
	}


	/**
	 * Returns the weighted shortest paths from us to all the vertices in graph
	 * 
	 * @param us source vertex to compute the shortest paths from
	 * @return a map from each vertex in graph to the queue of the weighted shortest path to this vertex 
	 */
	@Override
	public Map<Long, Queue<Vertex>> weightedShortestPathsFrom(Vertex us) throws InterruptedGraphDistancesComputingException{
		String graphName = GlobalTools.getGraphName(name);
		Map<Long, Queue<Vertex>> weightedShortestPathsFromU = new HashMap<>(nbVertices);
		Map<Long, Double> weightedDistancesWithU = new HashMap<>(nbVertices);
		// All the distances are set to an impossible high value
		getVertices().stream()
		.map(v -> {weightedDistancesWithU.put(v.getID(), Double.POSITIVE_INFINITY);
						return v;
		})
		.forEach(v ->{
			// ... and a queue containing all the vertices of the shortest paths is created for each  vertex(it will not be filled yet)
			weightedShortestPathsFromU.put(v.getID(), new LinkedList<>());
		});
		// The starting vertex offers the only distance to be 0
		weightedDistancesWithU.put(us.getID(), 0.0);
		// Paths are computed according to the possible distances
		for (int i=0; i<nbVertices; i++){
			getLinks().stream().forEach(l -> {
				Vertex a = l.getU(), b = l.getV();
				long aID = a.getID(), bID = b.getID();
				double distA = weightedDistancesWithU.get(aID), distB = weightedDistancesWithU.get(bID);
				double weightOnLink = getWeight(l);
				// If the current minimal distance between a and us, plus the inverse of the link weight, is lower than
				// the minimal distance between b and us, then the distance between b and us is updated
				if (distB > distA+1/weightOnLink){
					// When the shortest distance between b and us is found, the shortest path queue will be that of a, plus b at the end
					weightedDistancesWithU.put(bID, distA+1/weightOnLink);
					Queue<Vertex> spA = weightedShortestPathsFromU.get(aID);
					Queue<Vertex> spB = new LinkedList<>(spA);
					spB.offer(b);
					weightedShortestPathsFromU.put(bID, spB);
				}
			});
			if (!manager.verifyGraphStatus(graphName)){
				throw new InterruptedGraphDistancesComputingException(graphName);
			}
		}
		return weightedShortestPathsFromU;
	}


	/**
	 * The method building the meta-graph corresponding to this graph according to given partition
	 * 
	 * @param metaGraph the meta-graph to complete
	 * @param mapCommMetaVertex map storing correspondences between com and meta-vertex
	 * @param partition the partition to use to build the meta-graph
	 * @throws CanceledGraphAnalysisException
	 */
	protected void constructMetaGraph(Graph metaGraph, Map<Integer, Vertex> mapCommMetaVertex, Partition partition) throws CanceledGraphAnalysisException{
		// Retrieving the links from the graph
		for (Vertex u : getVertices()) {
			// Map.get returns null when the community has no entry in mapCommMetaVertex.
			Vertex cu = mapCommMetaVertex.get(partition.getComm(u));
			weightedNeighbors(u).entrySet().stream()
			.forEach(wNeigh -> {
				Vertex cv = mapCommMetaVertex.get(partition.getComm(wNeigh.getKey()));
				// Every neighbor entry becomes a meta-link in its own direction only (the entry of
				// the other direction adds the reverse); neighbors in the same community join cu
				// to itself.
				metaGraph.addLink(new Link(cu, cv, true), wNeigh.getValue());
			});
			// The raw name is used here, unlike the distance and search methods.
			if (!manager.verifyGraphStatus(name)){
				throw new CanceledGraphAnalysisException(name);
			}
		}
		
		// Adds size attribute to each vertex in metaGraph according to the quantity of vertices in the represented community
		for(Map.Entry<Integer, Vertex> groupMap : mapCommMetaVertex.entrySet()){
			int groupID = groupMap.getKey();
			Vertex group = groupMap.getValue();
			// The new size of the vertex is the number of nodes in this meta-vertex
			int groupSize = partition.getSizeOfComm(groupID);
			// This replaces the default size given when addLink first created the meta-vertex.
			metaGraph.assignSize(group, groupSize);
			// The density is the ratio of the sum of weights on the number of nodes
			Graph subGraph = inducedSubgraph(partition, groupID);
			// Internal weight per member. Example: 3 members with internal weight 6 give 2.0.
			// The subgraph holds each internal link once per direction, hence the half.
			// Double division by a zero groupSize yields Infinity or NaN, not an exception.
			double groupDensity = subGraph.getSumWeights() / 2 / groupSize;
			// The attribute is set on the Vertex object that metaGraph holds as its key.
			group.addAttribute("density", groupDensity);
			// The name and type attribute meta-vertex take of its most connected internal node
			Vertex mostConnected = subGraph.getMostConnectedVertex();
			// This is null when no member has positive weighted degree; the group then gets no
			// name or type attribute.
			if (mostConnected!=null){
				group.addAttribute("name", mostConnected.getName());
				group.addAttribute("type", mostConnected.getType());
			}
			if (!manager.verifyGraphStatus(name)){
				throw new CanceledGraphAnalysisException(name);
			}
		}
	}

}
