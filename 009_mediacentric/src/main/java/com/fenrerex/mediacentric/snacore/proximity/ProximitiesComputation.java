package com.fenrerex.mediacentric.snacore.proximity;

import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

/**
 * Interface for Proximities Computing of the network
 */
public interface ProximitiesComputation {

	/**
	 * Compute proximities of nodes of the current graph compared to a specified node
	 *
	 * @param src source node
	 * @return the number of runs of the algorithm
	 * @throws InterruptedProximitiesComputationException if the process is interrupted before the end
	 */
	public int computeNodesProximities(Vertex src) throws InterruptedProximitiesComputationException;

	/**
	 * Getter of the function name
	 *
	 * @return the function name
	 */
	public String getFunctionName();

	/**
	 * Getter of the proximities
	 *
	 * @return the proximities
	 */
	public Proximities getProximities();

}
