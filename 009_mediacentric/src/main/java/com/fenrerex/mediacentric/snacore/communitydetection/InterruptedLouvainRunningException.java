/*
 * Exception that LouvainCore throws when a graph's status check fails during a pass, or when a
 * cancelled meta-graph build is wrapped; every constructor just forwards its arguments to the
 * superclass.
 */
package com.fenrerex.mediacentric.snacore.communitydetection;

import com.fenrerex.mediacentric.snacore.management.InterruptedCommunityDetectionException;

public class InterruptedLouvainRunningException extends InterruptedCommunityDetectionException
{
	
	private static final long serialVersionUID = 1L;

	
	public InterruptedLouvainRunningException()
	{
		super();
	}


	/**
	 * The graph name is the one value passed when a pass finds the graph no longer valid.
	 */
	public InterruptedLouvainRunningException (final String graphName)
	{
		super(graphName);
	}

	
	public InterruptedLouvainRunningException (final Throwable cause)
	{
		super(cause);
	}

	
	public InterruptedLouvainRunningException (final String graphName, final Throwable cause)
	{
		super(graphName, cause);
	}

}
