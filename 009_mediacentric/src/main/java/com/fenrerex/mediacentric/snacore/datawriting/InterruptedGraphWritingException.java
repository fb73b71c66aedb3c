/*
 * Signals that writing a graph was interrupted, the exception thrown by storeNodes and
 * storeRelations; it extends CanceledGraphCreationException, and the constructors only vary the
 * message and whether a cause is passed on.
 */
package com.fenrerex.mediacentric.snacore.datawriting;

import com.fenrerex.mediacentric.snacore.management.CanceledGraphCreationException;

public class InterruptedGraphWritingException extends CanceledGraphCreationException {
	
	private static final long serialVersionUID = 1L;
	
	public InterruptedGraphWritingException() {
		super("The writing of the graph has been interrupted");
	}
	
	public InterruptedGraphWritingException(String graphName) {
		// A null graphName shows up as null in the message.
		super("The writing of the graph " + graphName + " has been interrupted");
	}
	
	public InterruptedGraphWritingException(Throwable e) {
		super("The writing of the graph has been interrupted", e);
	}
	
	public InterruptedGraphWritingException(String graphName, Throwable e) {
		super("The writing of the graph " + graphName + " has been interrupted", e);
	}
	
}
