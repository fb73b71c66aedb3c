package com.fenrerex.mediacentric.snacore.graphtools;

import com.fenrerex.mediacentric.snacore.graphtools.atomic.Link;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

import java.util.Map;

/**
 * The objects of the class WeightedGraphBasicOperations are allowed to perform basic operations on weighted graphs (adding vertices/links, remove vertices)
 * A weighted graph is a graph in which vertices and links may be weighted
 */
public interface WeightedGraphBasicOperations {

	/**
	 * Adds some link to the graph
	 * If the link involves one or two vertices previously unseen, they are added to the graph
	 * Adding a link twice involving the same vertices is equivalent to adding it one time only
	 * 
	 * @param l the link to include in the graph
	 * @param weight a weight for the link
	 */
	public void addLink(Link l, double weight);


	/**
	 * Adds each link in the collection
	 * For each link, if one of its vertices is not already in the graph, then this vertex is added to the graph
	 * Note when undirected links are added, both direction u-->v and v-->u are added
	 * 
	 * @param weightedLinks the map from links to weights
	 */
	public void addLinks(Map<Link, Double> weightedLinks);


	/**
	 * Assigns a new size to some vertex in the graph
	 * 
	 * @param u vertex to assign the new size to
	 * @param size the new size of the vertex
	 */
	public void assignSize(Vertex u, int size);

	
	/**
	 * Computes the density of the graph
	 * The density of some graph is the sum of its weights divided by the sum of the sizes of its vertices
	 * 
	 * @return the density of graph
	 */
	public double density();


	/**
	 * Returns the maximum weight of some link in the graph
	 * 
	 * @return the maximum weight of a link in the graph
	 */
	public double getMaxWeight();


	/**
	 * Returns the most connected vertex in graph
	 * The most connected vertex of some graph is the vertex with the highest weighted degree
	 * 
	 * @return the most connected vertex in graph
	 */
	public Vertex getMostConnectedVertex();


	/**
	 * Returns the collection of weighted links that involve some vertex u in graph
	 * 
	 * @param u vertex
	 * @return the map from each link involving u to its weight
	 */
	public Map<Link, Double> getRelatedWeightedLinksOf(Vertex u);

	
	/**
	 * Getter for the size of a vertex in the graph
	 * 
	 * @param u the vertex to get the size of
	 * @return the size of u in graph 
	 */
	public int getSize(Vertex u);


	/**
	 * Getter for the sum of the sizes of the vertices in the graph
	 * 
	 * @return the sum of the sizes of the vertices in the graph
	 */
	public int getSumSizes();


	/**
	 * Getter for the sum of the weights of the links in the graph
	 * 
	 * @return the sum of the weights of the links in the graph
	 */
	public double getSumWeights();


	/**
	 * Returns the map of vertices in graph
	 * The map associates each vertex to its size
	 * 
	 * @return the map containing the vertices of graph
	 */
	public Map<Vertex, Integer> getVerticesWithSizes();

	
	/**
	 * Getter for the weight of link l in graph
	 * 
	 * @param l link to get the weight of
	 * @return the weight of l in graph 
	 */
	public double getWeight(Link l);


	/**
	 * Retrieves the set of weighted links contained in the graph
	 * 
	 * @return a map containing all the distinct weighted links of the graph
	 */
	public Map<Link, Double> getWeightedLinks();


	/**
	 * Computes the weight of the self-loops attached to u
	 * 
	 * @param u vertex
	 * @return the weight of the self-loops attached to u
	 */
	public double nbSelfloops(Vertex u);


	/**
	 * Computes the weighted degree of some vertex u
	 * The weighted degree of a vertex is the sum of the weights of its links
	 * 
	 * @param u a vertex
	 * @return the weighted degree of u
	 */
	public double weightedDegree(Vertex u);


	/**
	 * Retrieves the weighted neighbors of u
	 * 
	 * @param u vertex
	 * @return the weighted neighbors of u
	 */
	public Map<Vertex, Double> weightedNeighbors(Vertex u);
}
