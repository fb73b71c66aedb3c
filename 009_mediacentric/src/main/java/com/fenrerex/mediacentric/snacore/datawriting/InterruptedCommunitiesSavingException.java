/*
 * Signals that saving communities was interrupted, typed as a CanceledGraphAnalysisException; the
 * constructors differ only in whether the message names the graph and whether a cause is chained.
 */
package com.fenrerex.mediacentric.snacore.datawriting;

import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;

public class InterruptedCommunitiesSavingException extends CanceledGraphAnalysisException {
	
	private static final long serialVersionUID = 1L;
	
	public InterruptedCommunitiesSavingException() {
		super("The saving of the communities has been interrupted");
	}
	
	public InterruptedCommunitiesSavingException(String graphName) {
		// String concatenation turns a null graphName into the text null.
		super("The saving of the communities for the graph " + graphName + " has been interrupted");
	}
	
	public InterruptedCommunitiesSavingException(Throwable e) {
		super("The saving of the communities has been interrupted", e);
	}
	
	public InterruptedCommunitiesSavingException(String graphName, Throwable e) {
		super("The saving of the communities for the graph " + graphName + " has been interrupted", e);
	}
	
}
