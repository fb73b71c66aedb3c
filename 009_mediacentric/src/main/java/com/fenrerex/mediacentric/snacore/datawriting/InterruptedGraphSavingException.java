/*
 * Signals that saving a graph was interrupted, typed as a CanceledGraphCreationException so
 * handlers of canceled graph creation also catch it; the constructors pick a graph-named message
 * and an optional cause.
 */
package com.fenrerex.mediacentric.snacore.datawriting;

import com.fenrerex.mediacentric.snacore.management.CanceledGraphCreationException;

public class InterruptedGraphSavingException extends CanceledGraphCreationException {
	
	private static final long serialVersionUID = 1L;
	
	public InterruptedGraphSavingException() {
		super("The saving of the graph has been interrupted");
	}
	
	public InterruptedGraphSavingException(String graphName) {
		super("The saving of the graph " + graphName + " has been interrupted");
	}
	
	public InterruptedGraphSavingException(Throwable e) {
		super("The saving of the graph has been interrupted", e);
	}
	
	public InterruptedGraphSavingException(String graphName, Throwable e) {
		// Passes the cause to the parent constructor along with the graph-named message.
		super("The saving of the graph " + graphName + " has been interrupted", e);
	}
	
}
