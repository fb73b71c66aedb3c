package com.fenrerex.mediacentric.snacore.proximity;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

public abstract class ProximitiesComputer implements ProximitiesComputation {

	/*
	 * ATTRIBUTES
	 */

	/** Name of the Proximity function to use. */
	protected String functionName;

	/** The graph of which are computed the proximities. */
	protected Graph graph;

	/** Proximities */
	protected Proximities proxXt;

	/*
	 * CONSTRUCTOR
	 */

	/**
	 * Constructor of the class
	 *
	 * @param graph the graph
	 * @param src nearest nodes source
	 */
	protected ProximitiesComputer(Graph graph, Vertex src) {
		this.graph = graph;
		// Built only once. computeNodesProximities updates it in place, so getProximities returns
		// the live object, and a second run starts from the previous results. functionName stays
		// null unless a subclass sets it.
		this.proxXt = new Proximities(this.graph, src);
	}

	/*
	 * GETTERS
	 */

	/**
	 * Getter of the function name
	 *
	 * @return the function name
	 */
	@Override
	public String getFunctionName() {
		return this.functionName;
	}

	/**
	 * Getter of the proximities
	 *
	 * @return the proximities
	 */
	@Override
	public Proximities getProximities() {
		return this.proxXt;
	}

}
