package com.fenrerex.mediacentric.snacore.graphtools.atomic;

/**
 * Defines a link in a graph.
 */
public class Link
  extends GraphElement
  implements Comparable<Link>
{
  /**
   * Whether or not this link is directed.
   */
  private boolean directed;
  /**
   * One endpoint vertex
   */
  private Vertex u;
  /**
   * The other endpoint vertex
   */
  private Vertex v;

  /**
   * Instantiates a new non directed link.
   *
   * @param u
   *          the first endpoint vertex
   * @param v
   *          the second endpoint vertex
   */
  public Link( Vertex u, Vertex v )
  {
    this( u, v, false );
  }

	/**
	 * Instantiates a new link.
	 *
	 * @param u
	 *          the first endpoint vertex
	 * @param v
	 *          the second endpoint vertex
	 * @param directed
	 *          whether or not this link is directed
	 */
	public Link( Vertex u, Vertex v, boolean directed )
	{
		this.u = u;
		this.v = v;
		this.directed = directed;
	}
	
  /* (non-Javadoc)
   *
   * A non directed link is considered as equal to its reverse. While two other
   * equal links are expected to have the same orientation.
   *
   * @see java.lang.Comparable#compareTo(com.fenrerex.mediacentric.snacore.graphtools.atomic.Link)
   */
  @Override
  public int compareTo( Link l )
  {
    // Returns 0 without ordering only when both links are undirected and this link's endpoints are
    // the other's reversed, so (a,b) equals (b,a). Every other pair, including two identical
    // undirected links, goes through strictCompareTo.
    if( this.directed || (l.isDirected() || !u.equals( l.v ) || !v.equals( l.u )) )
      return this.strictCompareTo( l );
    else
      return 0;
  }

  /**
   * Gives a notion of order between links by comparing their first endpoints,
   * then their second endpoints.
   *
   * @param l
   *          the link in comparison with this current link
   * @return a negative, positive or 0 integer according to comparison results
   * of respective links
   */
  private int strictCompareTo( Link l )
  {
    // Orders by first endpoint, then by second endpoint. Orientation is never consulted here.
    if( u.equals( l.u ) )
      return v.compareTo( l.v );
    else
      return u.compareTo( l.u );
  }

  /* (non-Javadoc)
   *
   * As for comparing ('compareTo' method) two non directed links are equal if they
   * are respectively identical or symmetric.
   *
   */
  @Override
  public boolean equals( Object o )
  {
    if( this == o )
      return true;
    if( o == null )
      return false;
    // Requires the exact same class, so an instance of a Link subclass never equals a plain Link.
    if( this.getClass() == o.getClass() )
      return this.compareTo( (Link) o ) == 0;
    return false;
  }

  /**
   * Gets the other endpoint of this link. If the given vertex is not the
   * second endpoint, the second endpoint is returned.
   *
   * @param u
   *          one of this link two endpoints
   * @return the other endpoint related to u
   */
  public Vertex getOtherEndpoint( Vertex u )
  {
    Vertex n = this.getV();

    // If u is neither endpoint, the second endpoint is returned.
    if( n.equals( u ) )
      n = this.getU();

    return n;
  }

  /**
   * Gets one of the endpoint.
   *
   * @return one of the endpoint of the link
   */
  public Vertex getU()
  {
	  return u;
  }

  /**
   * Gets the other endpoint.
   *
   * @return the other endpoint of the link
   */
  public Vertex getV()
  {
	  return v;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
  	// The sum is symmetric, so (a,b) and (b,a) hash alike, as equals requires for undirected
  	// links.
  	return u.hashCode() + v.hashCode();
  }

  /**
   * Gives the information about links orientation.
   *
   * @return true if it is directed
   */
  public boolean isDirected()
  {
    return directed;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
  	if( directed ) return "[" + u + "," + v + "]";
  	else return "(" + u + "," + v + ")";
  }
}
