package com.fenrerex.mediacentric.snacore.graphtools;

import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;

/**
 * Exception thrown when distances in a graph were under computing and then stopped before the computing completed
 */
public class InterruptedGraphDistancesComputingException extends CanceledGraphAnalysisException {

	/**
	 * Thrown by the distance and shortest-path loops when verifyGraphStatus returns false. A
	 * handler for CanceledGraphAnalysisException also catches it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Builds an exception indicating that the distances computing has been interrupted
	 */
	public InterruptedGraphDistancesComputingException(){
		super("The computing of the graph distances has been interrupted");
	}

	/**
	 * Builds an exception indicating that the distances computing in graph graphName has been interrupted
	 * 
	 * @param graphName name of the graph to compute the distances of
	 */
	public InterruptedGraphDistancesComputingException(String graphName) {
		// The graph name only enters the message; no field keeps it for callers to read.
		super("The computing of the distances in graph "+graphName+" has been interrupted");
	}

	/**
	 * Builds an exception indicating that the distances computing has been interrupted,
	 * with a reference to the Throwable cause
	 * 
	 * @param cause the reference to the Throwable
	 */
	public InterruptedGraphDistancesComputingException(Throwable cause){
		super("The computing of the graph distances has been interrupted", cause);
	}

	/**
	 * Builds an exception indicating that the distances computing in graph graphName has been interrupted,
	 * with a reference to the Throwable cause
	 * 
	 * @param graphName name of the graph to compute the distances of
	 * @param cause the reference to the Throwable
	 */
	public InterruptedGraphDistancesComputingException(String graphName, Throwable cause){
		super("The computing of the distances in graph "+graphName+" has been interrupted", cause);
	}
}
