package com.fenrerex.mediacentric.snacore.graphtools;

import com.fenrerex.mediacentric.snacore.graphtools.atomic.Link;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

import java.util.Set;

/**
 * The objects of the class SimpleGraphBasicOperations are allowed to perform basic operations on simple graphs (adding vertices/links, remove vertices)
 * A simple graph is a graph in which vertices and links are unweighted
 */
public interface SimpleGraphBasicOperations {

	/**
	 * Adds some link to the graph
	 * 
	 * If the link involves one or two vertices previously unseen, they are added to the graph
	 * Adding a link twice involving the same vertices is equivalent to adding it one time only
	 * 
	 * @param l the link to include in the graph
	 */
	public void addLink(Link l);


	/**
	 * Adds each link in the collection to graph
	 * For each link, if one of its vertices is not already in the graph, then this vertex is added to the graph
	 * Note when undirected links are added, both direction u-->v and v-->u are added
	 * 
	 * @param links the links to add to the graph
	 */
	public void addLinks(Set<Link> links);


	/**
	 * Adds some vertex to the graph
	 * 
	 * If the vertex has already been added, this vertex is not added twice
	 * 
	 * @param u the vertex to add
	 */
	public void addVertex(Vertex u);

	
	/**
	 * Computes the density of the graph
	 * 
	 * @return the density of graph
	 */
	public double density();


	/**
	 * Retrieves the set of links contained in the graph
	 * 
	 * No specific order is guaranteed on the links
	 * Links are created, meaning that they do not come from previous list of links
	 * 
	 * @return a set containing all the distinct links of the graph
	 */
	public Set<Link> getLinks();


	/**
	 * Computes the most unweighted connected vertex in graph
	 * The most unweighted connected vertex of some graph is the vertex with the highest degree
	 * 
	 * @return the most unweighted connected vertex in graph
	 */
	public Vertex getMostUnweightedConnectedVertex();


	/**
	 * Retrieves the number of links in the graph
	 * 
	 * @return the number of links in the graph
	 */
	public int getNbLinks();


	/**
	 * Retrieves the number of vertices in the graph
	 * 
	 * @return the number of vertices in the graph
	 */
	public int getNbVertices();


	/**
	 * Computes the collection of links that involve some vertex u in graph
	 * 
	 * @param u the vertex to get the links of
	 * @return the set of links that involve u
	 */
	public Set<Link> getRelatedLinksOf(Vertex u);


	/**
	 * Retrieves the collection containing all the distinct vertexes contained in the graph
	 * 
	 * No order on the vertexes is guaranteed
	 * 
	 * @return the set of vertices in the graph
	 */
	public Set<Vertex> getVertices();


	/**
	 * Computes the number of neighbors of vertex u
	 * 
	 * @param u the vertex to get neighbors of
	 * @return the number of neighbors of u
	 */
	public int nbNeighbors(Vertex u);


	/**
	 * Gives the collection containing u's neighbors in graph
	 * 
	 * @param u the vertex to get neighbor of
	 * @return the set of neighbors of u
	 */
	public Set<Vertex> neighbors(Vertex u);

}
