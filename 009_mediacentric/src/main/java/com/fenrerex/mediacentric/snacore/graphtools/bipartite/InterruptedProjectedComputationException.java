package com.fenrerex.mediacentric.snacore.graphtools.bipartite;

import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;

/**
 * Exception thrown when the projection computation has been interrupted at
 * some point. It can be caused by a cancellation of the whole social 
 * interaction network analysis.
 */
public class InterruptedProjectedComputationException
  extends CanceledGraphAnalysisException
{
  /**
   * Exceptions are Serializable. This fixed id keeps serialized instances of this class compatible
   * as long as it is unchanged.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Instantiates a new interrupted projected computation.
   */
  public InterruptedProjectedComputationException()
  {
    super( "The projected computation has been interrupted" );
  }

  /**
   * Instantiates a new interrupted projected computation.
   *
   * @param graphName
   *          the graph name
   */
  public InterruptedProjectedComputationException( String graphName )
  {
    // graphName is concatenated as given, so null appears as "null" in the message.
    super( "The projected computation of bipartite graph " + graphName + " has been interrupted" );
  }

  /**
   * Instantiates a new interrupted projected computation.
   *
   * @param cause
   *          the original cause embedded in that one.
   */
  public InterruptedProjectedComputationException( Throwable cause )
  {
    // The cause is passed to the superclass constructor.
    super( "The projected computation has been interrupted", cause );
  }

  /**
   * Instantiates a new interrupted projected computation.
   *
   * @param graphName
   *          the graph name
   * @param cause
   *          the original cause embedded in that one.
   */
  public InterruptedProjectedComputationException( String graphName, Throwable cause )
  {
    super( "The projected computation of bipartite graph " + graphName + " has been interrupted", cause );
  }

}
