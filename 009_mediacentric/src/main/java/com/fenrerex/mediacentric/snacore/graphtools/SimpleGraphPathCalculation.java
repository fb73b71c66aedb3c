package com.fenrerex.mediacentric.snacore.graphtools;

import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

import java.util.Map;
import java.util.Queue;

/**
 * The objects of the class SimpleGraphPathCalculation are allowed to perform paths calculation on simple graphs (geodesic distance, shortest paths)
 * A simple graph is a graph in which vertices and links are unweighted
 */
public interface SimpleGraphPathCalculation {

	/**
	 * Computes the distance between u and v
	 * 
	 * @param u starting vertex
	 * @param v ending vertex
	 * @return the distance between u and v
	 * @throws InterruptedGraphDistancesComputingException 
	 */
	public int distance(Vertex u, Vertex v) throws InterruptedGraphDistancesComputingException;


	/**
	 * Computes the distances between u and all the vertices in the graph
	 * 
	 * @param u source vertex to compute the distances from
	 * @return a map from each vertex in graph to the distance between this vertex and u 
	 * @throws InterruptedGraphDistancesComputingException 
	 */
	public Map<Long, Integer> distancesWith(Vertex u) throws InterruptedGraphDistancesComputingException;


	/**
	 * Returns the shortest path queue between vertex us and vb
	 * 
	 * @param us starting vertex
	 * @param vb ending vertex
	 * @return the queue of the shortest path between us and vb
	 * @throws InterruptedGraphDistancesComputingException 
	 */
	public Queue<Vertex> shortestPath(Vertex us, Vertex vb) throws InterruptedGraphDistancesComputingException;


	/**
	 * Returns the shortest paths from us to all the vertices in graph
	 * 
	 * @param us source vertex to compute the shortest paths from
	 * @return a map from each vertex in graph to the queue of the shortest path to this vertex
	 * @throws InterruptedGraphDistancesComputingException 
	 */
	public Map<Long, Queue<Vertex>> shortestPathsFrom(Vertex us) throws InterruptedGraphDistancesComputingException;
	
}
