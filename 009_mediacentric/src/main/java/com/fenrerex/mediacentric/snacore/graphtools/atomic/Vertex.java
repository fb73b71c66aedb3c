package com.fenrerex.mediacentric.snacore.graphtools.atomic;

/**
 * Defines a vertex in a {@link Graph}.
 * Each vertex can be uniquely identified inside a graph by its <i>id</i>.
 * When this base class is used to describe a graph node, the previous <i>id</i>
 * is used to build its default name.
 * This default name can be changed by using the attribute named <i>name</i> 
 */
public abstract class Vertex 
  extends GraphElement
  implements Comparable<Vertex>
{
  /**
   * A naive static variable set as the instances counter. It is used to assign
   * implicitly and automatically a unique ID to each new vertex.
   */
  private static long nbCreatedVertices = 0;
  /**
   * The vertex id.
   */
  protected long id;
  
  /**
   * Instantiates a new vertex identified by its explicit identifier.
   *
   * @param id
   *          the identifier of the vertex.
   */
  protected Vertex( long id )
  {
    this.id = id;
  }
  
  /**
   * Instantiates a new vertex. It is identified by an ID automatically set
   * from the counter of created vertices.
   */
  protected Vertex()
  {
    // Process-wide counter shared by every Vertex subclass. The explicit-id constructor does not
    // advance it.
    this.id = nbCreatedVertices++;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public abstract boolean equals( Object u );
  
  /**
   * Gets the vertex id. 
   *
   * @return the unique ID of this vertex.
   */
  public long getID()
  {
    return id;
  }  
  
  /**
   * Gets the vertex name identified as its attribute named <i>name</i>. 
   * or, otherwise, if no such attribute exists, the ID as string.
   *
   * @return the vertex name as the attribute named <i>name</i> associated to 
   * this vertex.
   */
  public String getName()
  {
  	Object name = getAttribute( "name" );
  	// The "name" attribute is cast to String, so a non-String value throws ClassCastException.
  	if( name != null ) return (String)name;
    else return Long.toString( id );
  }

  /**
   * Gets the vertex type name identified as its attribute named <i>type</i>. 
   * or, otherwise, if no such attribute exists, an empty string.
   *
   * @return the vertex type name as the attribute named <i>type</i> associated to 
   * this vertex.
   */
  public String getType()
  {
    Object type = getAttribute( "type" );
    // Same cast rule as getName. An absent "type" yields "".
    if( type != null ) return (String)type;
    else return "";
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public abstract int hashCode();

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // Vertices are printed by name, so two vertices sharing a "name" attribute print identically.
    return getName();
  }
}
