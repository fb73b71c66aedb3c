package com.fenrerex.mediacentric.snacore.graphtools.bipartite;

import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.AdjacencyListGraph;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Link;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.graphtools.commonneighbors.Coefficient;
import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snalib.GlobalTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements a bipartite network with nodes in a first part <i>X</i> and
 * nodes in a second part <i>Y</i>. Links connect nodes in <i>X</i> to nodes
 * in <i>Y</i>. Nodes have sizes, links have weights, and the vertices in the
 * whole graph (i.e. X and Y) are unique.
 */
public abstract class BipartiteGraph
  extends Graph
  implements BasicOperations, ProjectedOperations
{
  /**
   * Maps vertices in the first part to their sizes.
   */
  protected Map<Vertex, Integer> mapX;
  /**
   * Maps vertices in the second part to their sizes.
   */
  protected Map<Vertex, Integer> mapY;
  /**
   * The number of vertices in the first part of this graph.
   */
  protected int nbVerticesInX;
  /**
   * The number of vertices in the second part of this graph.
   */
  protected int nbVerticesInY;

  /**
   * Instantiates a new named bipartite graph based on an input
   * {@link BipartiteGraph} instance.
   *
   * @param bipartiteGraph
   *          the source bipartite graph
   */
  protected BipartiteGraph( BipartiteGraph bipartiteGraph )
  {
    super( bipartiteGraph );
    this.nbVerticesInX = bipartiteGraph.nbVerticesInX;
    this.nbVerticesInY = bipartiteGraph.nbVerticesInY;
    // LinkedHashMap keeps the insertion order of the source parts. putAll copies entries, not the
    // Vertex objects.
    this.mapX = new LinkedHashMap<Vertex, Integer>();
    this.mapX.putAll( bipartiteGraph.getXWithSizes() );
    this.mapY = new LinkedHashMap<Vertex, Integer>();
    this.mapY.putAll( bipartiteGraph.getYWithSizes() );
  }

  /**
   * Instantiates a new named bipartite graph.
   *
   * @param name
   *          the graph name
   * @param manager
   *          the management system of auxiliary graph analysis information
   */
  protected BipartiteGraph( String name, MetaInfoManagement manager )
  {
    super( name, manager );
    this.nbVerticesInX = 0;
    this.nbVerticesInY = 0;
    this.mapX = new LinkedHashMap<Vertex, Integer>();
    this.mapY = new LinkedHashMap<Vertex, Integer>();
  }

  /**
   * Retrieves the the {@code nbMax} (or less) most popular vertices from {@code mapV}
   * having a defined {@code coeffThreshold} percentage of the global interactions
   * weight amount and removes these vertices from this bipartite graph with
   * their related adjacent links. The size sum is updated taking in
   * the vertices sizes.
   *
   * @param mapV
   *          the vertices-sizes map which is a given part of vertices
   * @param nbMax
   *          the maximum number of vertices to clean
   * @param coeffThreshold
   *          the percentage of the global interactions weight amount that a popular
   *          vertex must overcome
   * @return the number of cleaned vertices
   */
  protected int cleanPopularVerticesIn( Map<Vertex, Integer> mapV, int nbMax, double coeffThreshold )
  {
    // With the adjacency-list implementation each link weight is counted twice in sumWeights, so
    // halving gives the total link weight. For example, 0.1 * 200 / 2 = 10 means a vertex needs a
    // weighted degree above 10. The threshold is fixed before any removal.
    double threshold = coeffThreshold*sumWeights/2.0;
    int count = 0;
    boolean popular = true;

    // The loop checks its limits first, so with nbMax <= 0 no vertex is removed. The
    // loop stops when no vertex exceeds the threshold, nbMax is reached, or mapV is empty.
    while( popular && count < nbMax && mapV.size() > 0 )
    {
      Vertex mostPopular = getMostPopularVertexIn( mapV.keySet() );

      if( mostPopular != null && weightedDegree( mostPopular ) > threshold )
      {
        Integer size = removeVertexIn( mapV, mostPopular );
        if( size != null )
        {
          count++;
          // Only sumSizes is updated here. Callers subtract the returned count from their part's
          // vertex counter.
          sumSizes -= size;
        }
      }
      else
      {
        popular = false;
      }

    }

    return count;
  }

  /**
   * Computes the associated projected graph of a given part of vertices in
   * this bipartite graph.
   *
   * @param graph
   *          the projected graph instance computed in the procedure
   * @param setV
   *          the first or second vertices set
   * @param coeff
   *          the type of coefficient used in the projection
   * @param threshold
   *          the value that the computed projection coefficient
   *          under the non-relevant link
   * @throws InterruptedProjectedComputationException
   *           when the (projected) graph analysis has been canceled
   */
  protected void computeProjected( Graph graph, Set<Vertex> setV, Coefficient coeff, double threshold )
    throws InterruptedProjectedComputationException
  {
    String graphName = GlobalTools.getGraphName( this.name );

    List<Vertex> nodes = new ArrayList<Vertex>( setV );
    int nbNodes = nodes.size();

    // Only pairs with i < j are visited, so each unordered pair is evaluated once: 100 nodes give
    // 4950 coefficient calls.
    for( int i = 0; i < nbNodes; i++ )
    {
      Vertex u = nodes.get(i);
      // Each node is added even with no qualifying link, so isolated vertices stay in the
      // projection.
      graph.addVertex( u );

      for( int j = i+1; j < nbNodes; j++ )
      {
        Vertex v = nodes.get(j);

        double commonNeighborsCoeff = coeff.value( this, u, v );

        // The test is strict: a coefficient equal to threshold adds no link.
        if( commonNeighborsCoeff > threshold )
          graph.addLink( new Link( u, v ), commonNeighborsCoeff );
      }

      // Cancellation is checked once per outer row, not once per pair.
      if( !manager.verifyGraphStatus( graphName ) )
        throw new InterruptedProjectedComputationException( graphName );
    }
  }

  /**
   * Gets the most popular vertex in the set of vertices {@code setV}.
   * "Popularity" is considered to be related to the number of adjacent
   * links associated to a vertex (degree) and their
   * respective weight. Returns null if no vertex has a positive weighted degree.
   *
   * @pre the set of vertices is part of either a first or a second part
   * @param setV
   *          the set of vertices
   * @return the most popular vertex in setV
   */
  protected Vertex getMostPopularVertexIn( Set<Vertex> setV )
  {
    // Starting at 0.0 means vertices of zero weighted degree are never chosen. Ties keep the first
    // vertex in iteration order.
    double maxValue = 0.0;
    Vertex mostConnectedVertex = null;

    for( Vertex u : setV )
    {
      double wDegreeU = weightedDegree( u );
      if( wDegreeU > maxValue )
      {
        mostConnectedVertex = u;
        maxValue = wDegreeU;
      }
    }

    return mostConnectedVertex;
  }

  /**
   * Removes the vertex from the set of vertices {@code mapV} and its related
   * number of adjacent links (and their weights).
   * Definitively, the vertex is removed from the whole bipartite graph.
   * The associated vertex size that was kept in the mapped entry is returned.
   *
   * @pre the set of vertices is part of either a first or a second part
   * @pre the vertex is effectively in the set of vertices to build the graph
   * @param mapV
   *          the vertices mapping between their sizes inside a part of vertices
   * @param u
   *          the vertices to remove
   * @return the size of the removed vertex before removal
   */
  protected Integer removeVertexIn( Map<Vertex, Integer> mapV, Vertex u )
  {
  	// Links are removed even when u is not in mapV, in which case null is returned.
  	removeNeighborhood( u );

    return mapV.remove( u );
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.Graph#addLink(com.fenrerex.mediacentric.snacore.graphtools.atomic.Link, double)
   */
  @Override
  public void addLink( Link l, double weight )
  {
    Vertex u = l.getU();
    Vertex v = l.getV();
    // The first endpoint always goes to X and the second to Y. Each add checks only its own part.
    this.addVertexToX( u );
    this.addVertexToY( v );
    this.addNeighbor( u, l, weight );
    this.addNeighbor( v, l, weight );
  }

  /**
   * Adds a new vertex a priori to the first part of vertices in this
   * bipartite graph. Graph objects are assumed to be
   * sufficiently defined to enable unique identification of new nodes.
   *
   * @param u
   *          the vertex that must added
   * @deprecated
   */
  @Deprecated
  @Override
  public void addVertex( Vertex u )
  {
    this.addVertexToX( u );
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.BasicOperations#addVertexToX(com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex)
   */
  @Override
  public void addVertexToX( Vertex u )
  {
    // A vertex already present keeps its size and counters.
    if( !mapX.containsKey( u ) )
    {
      int sizeOfU = 1;
      Object rawSize = u.getAttribute( "size" );
      if( rawSize != null )
        sizeOfU = (int) rawSize;

      mapX.put( u, sizeOfU );
      sumSizes += sizeOfU;

      nbVerticesInX++;
    }
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.BasicOperations#addVertexToY(com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex)
   */
  @Override
  public void addVertexToY( Vertex u )
  {
    if( !mapY.containsKey( u ) )
    {
      int sizeOfU = 1;
      Object rawSize = u.getAttribute( "size" );
      if( rawSize != null )
        sizeOfU = (int) rawSize;

      mapY.put( u, sizeOfU );
      sumSizes += sizeOfU;

      nbVerticesInY++;
    }
  }

  @Override
  public void assignSize( Vertex u, int size )
  {
    if( mapX.containsKey( u ) )
    {
      sumSizes -= mapX.get( u );
      mapX.put( u, size );
    }
    else
    {
      // A vertex not in X is assumed to be in Y. One in neither part makes get return null, and
      // unboxing it throws NullPointerException.
      sumSizes -= mapY.get( u );
      mapY.put( u, size );
    }

    sumSizes += size;
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.ProjectedOperations#cleanPopularVerticesInX(int, double)
   */
  @Override
  public void cleanPopularVerticesInX( int nbMax, double coeffThreshold )
  {
    // getXWithSizes returns mapX itself, so the removals edit mapX directly.
    int nbCleaned = cleanPopularVerticesIn( getXWithSizes(), nbMax, coeffThreshold );
    nbVerticesInX -= nbCleaned;
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.ProjectedOperations#cleanPopularVerticesInY(int, double)
   */
  @Override
  public void cleanPopularVerticesInY( int nbMax, double coeffThreshold )
  {
    int nbCleaned = cleanPopularVerticesIn( getYWithSizes(), nbMax, coeffThreshold );
    nbVerticesInY -= nbCleaned;
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.ProjectedOperations#computeProjectedOnX(com.fenrerex.mediacentric.snacore.graphtools.commonneighbors.Coefficient, double)
   */
  @Override
  public Graph computeProjectedOnX( Coefficient coeff, double threshold )
    throws InterruptedProjectedComputationException
  {
    Graph graph = new AdjacencyListGraph( name, manager );
    computeProjected( graph, getX(), coeff, threshold );
    return graph;
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.ProjectedOperations#computeProjectedOnY(com.fenrerex.mediacentric.snacore.graphtools.commonneighbors.Coefficient, double)
   */
  @Override
  public Graph computeProjectedOnY( Coefficient coeff, double threshold )
    throws InterruptedProjectedComputationException
  {
    Graph graph = new AdjacencyListGraph( name, manager );
    computeProjected( graph, getY(), coeff, threshold );
    return graph;
  }

  /**
   * @deprecated
   */
  @Deprecated
  @Override
  public BipartiteGraph constructMetaGraph( Partition partition )
    throws CanceledGraphAnalysisException
  {
    // Returns this graph unchanged and ignores the partition.
    return this;
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.BasicOperations#getMostCentralVertexInX()
   */
  @Override
  public Vertex getMostCentralVertexInX()
  {
    return getMostPopularVertexIn( getX() );
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.BasicOperations#getMostCentralVertexInY()
   */
  @Override
  public Vertex getMostCentralVertexInY()
  {
    return getMostPopularVertexIn( getY() );
  }

  /**
   * {@inheritDoc}
   *
   * This is the sum of the number of vertices in the first and in the
   * second part of vertices.
   */
  @Override
  public int getNbVertices()
  {
    return nbVerticesInX + nbVerticesInY;
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.BasicOperations#getNbVerticesInX()
   */
  @Override
  public int getNbVerticesInX()
  {
    return nbVerticesInX;
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.BasicOperations#getNbVerticesInY()
   */
  @Override
  public int getNbVerticesInY()
  {
    return nbVerticesInY;
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.Graph#getSize(com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex)
   */
  @Override
  public int getSize( Vertex u )
  {
    // Same rule as assignSize: an unknown vertex throws NullPointerException on unboxing.
    if( mapX.containsKey( u ) )
      return mapX.get( u );
    else
      return mapY.get( u );
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.Graph#getVerticesWithSizes()
   */
  @Override
  public Map<Vertex, Integer> getVerticesWithSizes()
  {
    // A plain HashMap does not keep the X-then-Y order. A vertex in both parts keeps its Y size.
    Map<Vertex,Integer> localVertices = new HashMap<Vertex, Integer>();
    localVertices.putAll( getXWithSizes() );
    localVertices.putAll( getYWithSizes() );
    return localVertices;
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.Graph#getWeightedLinks()
   */
  @Override
  public Map<Link, Double> getWeightedLinks()
  {
    Map<Link,Double> weightedLinks = new HashMap<Link, Double>();

    // Only X is walked, so each link appears once, keyed from its X endpoint.
    this.getX().stream()
      .forEach( u -> weightedLinks.putAll( getRelatedWeightedLinksOf(u) )  );

  	return weightedLinks;
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.BasicOperations#getX()
   */
  @Override
  public Set<Vertex> getX()
  {
  	// The key set is a live view of mapX. Removing through it bypasses nbVerticesInX and sumSizes.
  	return getXWithSizes().keySet();
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.BasicOperations#getXWithSizes()
   */
  @Override
  public Map<Vertex, Integer> getXWithSizes()
  {
  	return mapX;
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.BasicOperations#getY()
   */
  @Override
  public Set<Vertex> getY()
  {
  	return getYWithSizes().keySet();
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.BasicOperations#getYWithSizes()
   */
  @Override
  public Map<Vertex, Integer> getYWithSizes()
  {
  	return mapY;
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.Graph#isEmpty()
   */
  @Override
  public boolean isEmpty()
  {
  	// Emptiness is based on the counters, not on the maps.
  	return nbVerticesInX == 0 && nbVerticesInY == 0;
  }

  /**
   * Gets the number of self-loops for a vertex.
   * The self-loops are not modeled in bipartite graphs then
   * the returned value is zero.
   *
   * @param u
   *          the vertex
   * @return zero
   * @deprecated
   */
  @Deprecated
  @Override
  public double nbSelfloops( Vertex u )
  {
    return 0;
  }

  /**
   * Removes a vertex a priori from the first part of vertices in
   * this bipartite graph. The frequency of associated interactions are
   * updated consequently.
   *
   * @param u
   *          a vertex
   * @pre the vertex is already in one of the vertices parts
   * @deprecated
   */
  @Deprecated
  @Override
  public void removeVertex(Vertex u)
  {
    removeVertexFromX( u );
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.BasicOperations#removeVertexFromX(com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex)
   */
  @Override
  public void removeVertexFromX(Vertex u)
  {
    Integer size = removeVertexIn( getXWithSizes(), u );
    // Counters change only when the vertex was actually in X.
    if( size != null )
    {
      nbVerticesInX--;
      sumSizes -= size;
    }
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.BasicOperations#removeVertexFromY(com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex)
   */
  @Override
  public void removeVertexFromY(Vertex u)
  {
    Integer size = removeVertexIn( getYWithSizes(), u );
    if( size != null )
    {
      nbVerticesInY--;
      sumSizes -= size;
    }
  }

  @Override
  public String toString()
  {
    return "The bipartite graph " + name + " has "
      + nbVerticesInX +" nodes in the first part, "
      + nbVerticesInY +" nodes in the second part of vertices "
      + "(with sizes sum: "+ sumSizes +") "
      + "and "+ nbLinks +" links (with weights sum: "+ sumWeights +")"
    ;
  }
}
