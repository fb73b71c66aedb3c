package com.fenrerex.mediacentric.snacore.graphtools.atomic;

/**
 * A vertex identified by its name (see {@link Vertex#getName()}): vertices of
 * different graphs holding the same name are the same vertex.
 */
public class HashNameVertex extends Vertex
{
  /**
   * Instantiates a vertex with an explicit id.
   *
   * @param id the vertex id, its name while no <i>name</i> attribute is set
   */
  public HashNameVertex( long id )
  {
    super( id );
  }

  @Override
  public boolean equals( Object u )
  {
    return u instanceof Vertex && getName().equals( ((Vertex) u).getName() );
  }

  @Override
  public int hashCode()
  {
    return getName().hashCode();
  }

  @Override
  public int compareTo( Vertex u )
  {
    return getName().compareTo( u.getName() );
  }
}
