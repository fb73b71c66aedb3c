package com.fenrerex.mediacentric.snacore.graphtools;

import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

import java.util.Map;
import java.util.Queue;

/**
 * Interface for the calculation of weighted connected paths.
 */
public interface WeightedGraphPathCalculation
{
  /**
   * Computes the geodesic distance between two vertices.
   *
   * @param u
   *          the first endpoint vertex
   * @param v
   *          the second endpoint vertex
   * @return the geodesic distance of u and v (distance between u and v using the graph)
   * @throws InterruptedGraphDistancesComputingException
   *           when the graph analysis has been canceled
   */
  double weightedDistance( Vertex u, Vertex v )
    throws InterruptedGraphDistancesComputingException;

  /**
   * Computes the geodesic distances from a vertex to all other connected vertices
   * in the graph.
   *
   * @param u
   *          the vertex
   * @return the map with IDs of reachable vertices from u and their related distances
   * @throws InterruptedGraphDistancesComputingException
   *           when the graph analysis has been canceled
   */
  Map<Long, Double> weightedDistancesWith( Vertex u )
    throws InterruptedGraphDistancesComputingException;

  /**
   * Retrieves the shortest path from u to v in the graph or null if none exists.
   *
   * @param u
   *          the first endpoint vertex
   * @param v
   *          the second endpoint vertex
   * @return an ordered queue representing the shortest path from u to v if it exists
   * or null
   * @throws InterruptedGraphDistancesComputingException
   *           when the graph analysis has been canceled
   */
  Queue<Vertex> weightedShortestPath( Vertex u, Vertex v )
    throws InterruptedGraphDistancesComputingException;

  /**
   * Retrieves the shortest paths from u to other vertices in the graph.
   *
   * @param u
   *          the vertex related to the shortest paths
   * @return a map of ordered queues representing the shortest paths from u to v and
   * identified by the related vertex ID
   * @throws InterruptedGraphDistancesComputingException
   *           when the graph analysis has been canceled
   */
  Map<Long, Queue<Vertex>> weightedShortestPathsFrom( Vertex u )
    throws InterruptedGraphDistancesComputingException;
}
