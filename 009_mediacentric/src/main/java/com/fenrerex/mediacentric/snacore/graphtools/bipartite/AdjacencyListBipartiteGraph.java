package com.fenrerex.mediacentric.snacore.graphtools.bipartite;

import com.fenrerex.mediacentric.snacore.communitydetection.Partition;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Link;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Adjacency list implementation of the abstract {@link BipartiteGraph}.
 */
public class AdjacencyListBipartiteGraph extends BipartiteGraph {

  /**
   * The adjacency list. Maps each vertex to their related neighbors with the
   * weights of the related links.
   */
  private Map<Long, Map<Vertex, Double>> adjacencyList;


  /**
   * Instantiates a new unnamed bipartite graph based on an input
   * {@link BipartiteGraph} instance.
   *
   * @param bipartiteGraph
   *          the source bipartite graph
   */
  public AdjacencyListBipartiteGraph( BipartiteGraph bipartiteGraph )
  {
    super( bipartiteGraph );
    adjacencyList = new HashMap<Long, Map<Vertex,Double>>();
    getVertices().stream()
    	.forEach( u -> { 
	      Map<Vertex,Double> links = new HashMap<Vertex,Double>( bipartiteGraph.weightedNeighbors( u ) );
        adjacencyList.put( u.getID(), links );
    	} );
  }

  /**
   * Instantiates a new unnamed bipartite graph.
   *
   * @param manager
   *        the management system of auxiliary graph analysis information.
   */
  public AdjacencyListBipartiteGraph( MetaInfoManagement manager )
  {
    this( "", manager );
  }
  
  /**
   * Instantiates a new named bipartite graph.
   *
   * @param name
   *          the graph name
   * @param manager
   *          the management system of auxiliary graph analysis information
   */
  public AdjacencyListBipartiteGraph( String name, MetaInfoManagement manager )
  {
    super( name, manager );
    adjacencyList = new HashMap<Long, Map<Vertex,Double>>();
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.BipartiteGraph#addNeighbor(com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex, com.fenrerex.mediacentric.snacore.graphtools.atomic.Link, double)
   */
  @Override
  protected void addNeighbor( Vertex u, Link l, double weight )
  {
    // addLink calls this once per endpoint, so each link is stored in both directions. A new link
    // of weight 2.0 adds 2 to nbLinks and 4.0 to sumWeights.
    Map<Vertex,Double> links = adjacencyList.get( u.getID() );
    if( links == null )
      links = new HashMap<Vertex,Double>();

  	double oldWeight = 0.0;
    Vertex v = l.getOtherEndpoint(u);
  	// A repeated link accumulates weight: an existing 2.0 plus 3.0 stores 5.0 and leaves nbLinks
  	// unchanged. maxWeight is compared with the accumulated total.
  	if( links.containsKey( v ) )
      oldWeight = links.get( v );
  	else
      nbLinks++;

  	links.put( v, weight + oldWeight );
    // Needed because a freshly created map is not yet in adjacencyList.
    adjacencyList.put( u.getID(), links );
    sumWeights += weight;
    if( weight + oldWeight > maxWeight )
    	maxWeight = weight + oldWeight;
  }

	@Override
	protected void removeNeighborOf(Vertex u, Vertex v)
	{
		Map<Vertex,Double> wNeighborsOfU = adjacencyList.get(u.getID());
		if( wNeighborsOfU != null )
		{
			// Only the u-to-v direction is removed, and the counters are adjusted for that one
			// direction.
			Double weight = wNeighborsOfU.remove( v );
			if( weight != null )
			{
				sumWeights -= weight;
				nbLinks--;
				updateMaxWeight(); 
			}
		}
	}

	@Override
	protected void removeNeighborhood( Vertex u )
	{
    boolean newMaxWeight = false;

    // Iterates u's live map, so it.remove() edits adjacencyList directly.
    Set<Map.Entry<Vertex, Double>> neighborsU = weightedNeighbors( u ).entrySet();
    Iterator<Map.Entry<Vertex, Double>> it = neighborsU.iterator();
    while( it.hasNext() )
    {
    	Map.Entry<Vertex, Double> neigh = it.next();

    	Vertex v = neigh.getKey();
    	Double weight = neigh.getValue();

      it.remove();
      nbLinks--;
      sumWeights -= weight;

      // Drops the mirrored v-to-u entry, which is counted separately in nbLinks and sumWeights.
      if( weightedNeighbors( v ).remove( u ) != null )
      {
        nbLinks--;
        sumWeights -= weight;
      }

      if( weight.equals( maxWeight ) )
      	newMaxWeight = true;
    }

    // The maximum is rescanned once after the loop rather than on each removed link.
    if( newMaxWeight )
    	updateMaxWeight();

    // Drops u's entry, which is now empty.
    adjacencyList.remove( u.getID() );
	}

  @Override
  protected void updateMaxWeight()
  {
    maxWeight = 0.0;
    getVertices().stream()
      .forEach( u -> weightedNeighbors( u ).entrySet().stream()
          .map( Map.Entry::getValue )
          .filter( weight -> weight > maxWeight )
          .forEach( weight -> maxWeight = weight ) );
  }

  /* (non-Javadoc)
   * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.BipartiteGraph#getRelatedWeightedLinksOf(com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex)
   */
  @Override
  public Map<Link, Double> getRelatedWeightedLinksOf(Vertex u)
  {
    Map<Link,Double> weightedLinks = new HashMap<Link, Double>();

    weightedNeighbors( u ).entrySet().stream()
    	.forEach( neigh -> {
        // Keys are directed u-to-neighbor links, so a link and its reverse stay distinct keys
        // here.
        weightedLinks.put( new Link( u, neigh.getKey(), true ), neigh.getValue() );
    	} );
      
  	return weightedLinks;
  }

	@Override
  public double getWeight( Link l )
	{
		// Looks only in the first endpoint's map. An absent link weighs 0.0.
		return weightedNeighbors( l.getU() ).getOrDefault( l.getV(), 0.0 );
	}
  
	/*
	 * (non-Javadoc)
	 * @see com.fenrerex.mediacentric.snacore.graphtools.bipartite.BipartiteGraph#inducedSubgraph(com.fenrerex.mediacentric.snacore.communitydetection.Partition, int)
	 */
	@Override
  public BipartiteGraph inducedSubgraph( Partition partition, int commID )
	{
    // The subgraph is named after this graph and the community, for example "g_3" for community 3.
    String graphName = name + "_" + Integer.toString( commID );
	  BipartiteGraph bipartiteSubGraph = new AdjacencyListBipartiteGraph( graphName, manager );
	  
		// Links are walked from their X endpoint only, so each one is added once.
		getX().stream()
	    .filter( u -> partition.getComm( u ) == commID )
	    .forEach( u -> weightedNeighbors( u ).entrySet().stream()
        .forEach( wNeigh -> {
          Vertex v = wNeigh.getKey();
          // A link is kept only when both endpoints belong to commID.
          if( partition.getComm( v ) == commID )
            bipartiteSubGraph.addLink( new Link( u, v, true ), wNeigh.getValue() );
        } ) );
		
		return bipartiteSubGraph;
	}

  @Override
	public Map<Vertex, Double> weightedNeighbors( Vertex u )
	{
		// For an unknown vertex this returns a new empty map that is not stored, so writes to it
		// are lost.
		return adjacencyList.getOrDefault( u.getID(), new HashMap<>() );
	}
}
