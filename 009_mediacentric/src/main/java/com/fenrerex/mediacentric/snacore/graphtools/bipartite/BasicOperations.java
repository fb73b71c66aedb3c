package com.fenrerex.mediacentric.snacore.graphtools.bipartite;

import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

import java.util.Map;
import java.util.Set;

/**
 * Provides activities related to basic bipartite graph operations.
 * In the descriptions and comments we call <i>X</i> and <i>Y</i> the
 * first and second parts of vertices defined in the context of
 * bipartite graphs and related implementations.
 */
public interface BasicOperations
{
  /**
   * Adds a new vertex to the first part of vertices in this
   * bipartite graph.
   *
   * @param u
   *          the vertex that must added
   */
  void addVertexToX(Vertex u);

  /**
   * Adds a new vertex to the second part of vertices in this
   * bipartite graph. Graph objects are assumed to be
   * sufficiently defined to enable unique identification of new nodes.
   * 
   * @param u
   *          the vertex that must added
   */
  void addVertexToY( Vertex u );

  /**
   * Gets the most popular vertex in the first part of vertices in this
   * bipartite graph. "Popularity" is considered to be related to
   * the number of adjacent links associated to a vertex (degree) and their
   * respective weight.
   *
   * @return the most popular vertex in the first row of vertices
   */
  Vertex getMostCentralVertexInX();

  /**
   * Gets the most popular vertex in the second part of vertices in this
   * bipartite graph. "Popularity" is considered to be related to
   * the number of adjacent links associated to a vertex (degree) and their
   * respective weight.
   *
   *
   * @return the most popular vertex of the second row of vertices
   */
  Vertex getMostCentralVertexInY();

  /**
   * Gets the number of vertices in the first part of vertices in this
   * bipartite graph.
   * 
   * @return the number of vertices in X
   */
  int getNbVerticesInX();

  /**
   * Gets the number of vertices in the second part of vertices in this
   * bipartite graph.
   * 
   * @return the number of vertices in Y
   */
  int getNbVerticesInY();

  /**
   * Gets the vertices in the first part of vertices in this
   * bipartite graph.
   * 
   * @return the set of vertices in X
   */
  Set<Vertex> getX();

  /**
   * Gets the vertices in the first part of vertices in this
   * bipartite graph together with their related node sizes
   * that can be different from 1.
   * 
   * @return mapping between vertices in X and their size
   */
  Map<Vertex, Integer> getXWithSizes();

  /**
   * Gets the vertices in the second part of vertices in this
   * bipartite graph.
   * 
   * @return the set of vertices in Y
   */
  Set<Vertex> getY();

  /**
   * Gets the vertices in the second part of vertices in this
   * bipartite graph together with their related node sizes
   * that can be different from 1.
   * 
   * @return mapping between vertices in Y and their size
   */
  Map<Vertex, Integer> getYWithSizes();

  /**
   * Removes a vertex from the first part of vertices in this
   * bipartite graph. The frequency of associated interactions are
   * updated consequently.
   * 
   * @pre the vertex is already in the first part of vertices
   * @param u
   *          a vertex
   */
  void removeVertexFromX( Vertex u );

  /**
   * Removes a vertex from the second part of vertices in this
   * bipartite graph. The frequency of associated interactions are
   * updated consequently.
   * 
   * @pre the vertex is already in the second part of vertices
   * @param u
   *          a vertex
   */
  void removeVertexFromY( Vertex u );
}
