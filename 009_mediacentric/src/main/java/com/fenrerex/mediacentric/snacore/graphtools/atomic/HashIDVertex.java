package com.fenrerex.mediacentric.snacore.graphtools.atomic;

/**
 * A vertex identified by its id: two instances with the same id are the same
 * vertex, whatever their attributes.
 */
public class HashIDVertex extends Vertex
{
  /**
   * Instantiates a vertex with an explicit id.
   *
   * @param id the vertex id
   */
  public HashIDVertex( long id )
  {
    super( id );
  }

  @Override
  public boolean equals( Object u )
  {
    return u instanceof Vertex && ((Vertex) u).getID() == id;
  }

  @Override
  public int hashCode()
  {
    return Long.hashCode( id );
  }

  @Override
  public int compareTo( Vertex u )
  {
    return Long.compare( id, u.getID() );
  }
}
