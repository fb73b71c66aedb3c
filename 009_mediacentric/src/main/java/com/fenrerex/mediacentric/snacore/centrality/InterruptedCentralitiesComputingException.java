/*
 * Signals that computing node centralities was interrupted; because it extends
 * CanceledGraphAnalysisException, any handler for that type also catches it. The constructors
 * differ only in whether the message names the graph and whether a cause is chained.
 */
package com.fenrerex.mediacentric.snacore.centrality;

import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;

public class InterruptedCentralitiesComputingException extends CanceledGraphAnalysisException {

	private static final long serialVersionUID = 1L;

	//generators
	
	public InterruptedCentralitiesComputingException() {
		
		super("The computing of the nodes centralities has been interrupted");
	}
	
	public InterruptedCentralitiesComputingException(String graphName) {
		
		super("The computing of the nodes centralities for the graph "+graphName+" has been interrupted");
	}
	
	public InterruptedCentralitiesComputingException(Throwable cause) {
		
		super("The computing of the nodes centralities has been interrupted", cause);
	}
	
	/**
	 * The closeness criteria use this form to wrap an interrupted distance computation.
	 */
	public InterruptedCentralitiesComputingException(String graphName, Throwable cause) {
		
		super("The computing of the nodes centralities for the graph "+graphName+" has been interrupted", cause);
	}
}
