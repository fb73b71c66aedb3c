package com.fenrerex.mediacentric.snacore.graphtools.bipartite;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.commonneighbors.Coefficient;

/**
 * Provides activities related to bipartite graph projection or classical operations
 * on projected graphs.
 */
public interface ProjectedOperations
{
  /**
   * Retrieves the the {@code nbMax} or less most popular vertices having
   * a defined {@code coeffThreshold} percentage of the global interactions
   * weight amount in the first part of vertices and
   * removes these vertices from this bipartite graph with
   * their related adjacent links.
   * 
   * @param nbMax
   *          the maximum number of vertices to clean
   * @param coeffThreshold
   *          the percentage of the global interactions weight amount that a popular
   *          vertex must overcome
   */
  void cleanPopularVerticesInX( int nbMax, double coeffThreshold );

  /**
   * Retrieves the the {@code nbMax} (or less) most popular vertices having
   * a defined {@code coeffThreshold} percentage of the global interactions
   * weight amount in the second part of vertices and
   * removes these vertices from this bipartite graph with
   * their related adjacent links.
   * 
   * @param nbMax
   *          the maximum number of vertices to clean
   * @param coeffThreshold
   *          the percentage of the global interactions weight amount that a popular
   *          vertex must overcome
   */
  void cleanPopularVerticesInY( int nbMax, double coeffThreshold );

  /**
   * Computes the projected graph on vertices in the first part of vertices
   * of this bipartite graph. The projection's coefficient or affinity
   * between two vertices in the first part of vertices is defined by {@code coeff}.
   * This ends up on the projected graph building if and only if the projection
   * coefficient exceeds a defined {@code threshold}.
   *
   * @param coeff
   *          the type of coefficient used in the projection
   * @param threshold
   *          the value that the computed projection coefficient
   *          under the non-relevant link
   * @return the projected graph
   * @throws InterruptedProjectedComputationException
   *           when the graph analysis has been canceled
   */
  Graph computeProjectedOnX( Coefficient coeff, double threshold )
     throws InterruptedProjectedComputationException;

  /**
   * Computes the projected graph on vertices in the second part of vertices
   * of this bipartite graph. The projection's coefficient or affinity
   * between two vertices in the second part of vertices is defined by {@code coeff}.
   * This ends up on the projected graph building if and only if the projection
   * coefficient exceeds a defined {@code threshold}.
   *
   * @param coeff
   *          the type of coefficient used in the projection
   * @param threshold
   *          the value that the computed projection coefficient
   *          under the non-relevant link
   * @return the projected graph
   * @throws InterruptedProjectedComputationException
   *           when the graph analysis has been canceled
   */
  Graph computeProjectedOnY( Coefficient coeff, double threshold )
     throws InterruptedProjectedComputationException;

}
