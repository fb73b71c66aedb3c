package com.fenrerex.mediacentric.snacore.graphtools;

import com.fenrerex.mediacentric.snacore.graphtools.atomic.Link;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

/**
 * The objects of the class GraphBasicOperations are allowed to perform basic operations on graphs (adding vertices/links, remove vertices)
 */
public interface GraphBasicOperations extends SimpleGraphBasicOperations, WeightedGraphBasicOperations {

	/**
	 * Getter for the name of the graph
	 * 
	 * @return the name of the graph
	 */
	public String getName();


	/**
	 * Tells whether there is no vertex in the graph
	 * 
	 * @return true if the graph is empty (i.e., it contains no vertices), false otherwise
	 */
	public boolean isEmpty();


	/**
	 * Removes link l from graph
	 * 
	 * @param l a link
	 */
	public void removeLink(Link l);


	/**
	 * Removes a directed link u->v or an undirected link u-v from graph
	 * 
	 * @param u
	 * @param v
	 * @param isDirected
	 */
	public void removeLink(Vertex u, Vertex v, boolean isDirected);


	/**
	 * Removes some vertex from graph
	 * 		 Removes u from its neighbors list
	 * 		 Removes u as key in the neigbhors map
	 * 
	 * @param u the vertex to remove from graph
	 */
	public void removeVertex(Vertex u);


	/**
	 * Updates the name of the graph
	 * 
	 * @param name	the new name for the graph
	 */
	public void setName(String name);


	/**
	 * Gives the general information about graph
	 * 
	 * @return the pretty representation of graph
	 */
	public String toString();

}
