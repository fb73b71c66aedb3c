package com.fenrerex.mediacentric.snacore.proximity;

import com.fenrerex.mediacentric.snacore.management.InterruptedNearestNodesSearchingException;

/**
 * Thrown after a run of CarryOverOpinionComputing when the manager no longer validates the graph.
 * Because it extends the nearest-nodes interruption exception, callers that catch that type catch
 * this one too.
 */
public class InterruptedProximitiesComputationException extends InterruptedNearestNodesSearchingException {

	/*
	 * ATTRIBUTES
	 */

	private static final long serialVersionUID = 1L;

	/*
	 * CONSTRUCTORS
	 */

	/**
	 * Constructor of the class
	 *
	 */
	public InterruptedProximitiesComputationException() {
		super();
	}

	/**
	 * Constructor of the class
	 *
	 * @param graphName name of the graph
	 */
	public InterruptedProximitiesComputationException(String graphName) {
		super(graphName);
	}

	/**
	 * Constructor of the class
	 *
	 * @param cause the throwable source of the exception
	 */
	public InterruptedProximitiesComputationException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor of the class
	 *
	 * @param graphName name of the graph
	 * @param cause     the throwable source of the exception
	 */
	public InterruptedProximitiesComputationException(String graphName, Throwable cause) {
		super(graphName, cause);
	}

}
