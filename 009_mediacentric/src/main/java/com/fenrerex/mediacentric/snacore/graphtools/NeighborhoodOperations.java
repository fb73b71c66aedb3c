package com.fenrerex.mediacentric.snacore.graphtools;

import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

import java.util.Set;

/**
 * The objects of the class NeighborhoodOperations are allowed to perform operations involving
 * the neighborhood of two different vertices
 */
public interface NeighborhoodOperations {

	/**
	 * Computes the collection of vertices that are neighbors of both u and v
	 * 
	 * @param u first vertex
	 * @param v second vertex
	 * @return the intersection of the collection of neighbors of u and the collection of neighbors of v
	 */
	public Set<Vertex> commonNeighbors(Vertex u, Vertex v);


	/**
	 * Computes the number of vertices that are neighbors of both u and v
	 * 
	 * @param u first vertex
	 * @param v second vertex 
	 * @return the number of neighbors that are both of u and v
	 */
	public int nbCommonNeighbors(Vertex u, Vertex v);


	/**
	 * Computes the number of vertices that are neighbors of u or v
	 * 
	 * @param u first vertex
	 * @param v second vertex 
	 * @return the number of neighbors that are either of u or v
	 */
	public int nbTotalNeighbors(Vertex u, Vertex v);

	
	/**
	 * Computes the union of u's neighbors and v's neighbors
	 * 
	 * @param u first vertex
	 * @param v second vertex
	 * @return the collection of vertices that are neighbors of either u or v
	 */
	public Set<Vertex> totalNeighbors(Vertex u, Vertex v);

}
