package com.fenrerex.mediacentric.snacore.proximity;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

/**
 * Spreads proximity from the source as an iterated weighted average of neighbour values. After
 * each run the values are rescaled so the source stays at 1 and the smallest positive value drops
 * to 0.
 */
public class CarryOverOpinionComputing extends ProximitiesComputer {

	/** Maximum number of runs of the algorithm. */
	private static final int MAX_NB_RUNS = 150;

	/** Precision accepted in the result. */
	private static final double PRECISION = 1e-7;

	/*
	 * CONSTRUCTOR
	 */

	/**
	 * Constructor of the class
	 *
	 * @param graph the graph
	 * @param src   source of proximities
	 */
	public CarryOverOpinionComputing(Graph graph, Vertex src) {
		super(graph, src);
		this.functionName = "CarryoverOpinion";
	}

	/*
	 * FUNCTIONS
	 */

	/**
	 * Compute the proximities of a node with other ones
	 *
	 * @param src  starting node
	 * @return the number of runs of the algorithm
	 * @throws InterruptedProximitiesComputationException if the process is interrupted before the end
	 */
	@Override
	public int computeNodesProximities(final Vertex src) throws InterruptedProximitiesComputationException {
		int nbRuns = 0;
		double maxDiff;
		do {
			// Every average below reads only this snapshot, so the order in which vertices are
			// visited does not change the result.
			final Proximities previousXt = new Proximities(this.proxXt);
			maxDiff = 0;
			// Starting at 1 means only positive values below 1 can lower it; vertices still at 0
			// are ignored.
			double minXt = 1;
			for (final Vertex u : this.graph.getVertices()) {
				double proxU = 0;
				proxU = this.graph.weightedNeighbors(u).entrySet().stream().map(wNeigh -> {
                    final Vertex v = wNeigh.getKey();
                    Double weight = wNeigh.getValue();
                    weight *= previousXt.getValue(v);
                    return weight;
                }).reduce(proxU, (accumulator, item) -> accumulator + item);
				proxU /= this.graph.weightedDegree(u);
				this.proxXt.setValue(u, proxU);
				if (minXt > proxU && proxU > 0) {
					minXt = proxU;
				}
			}
			// Pins the argument vertex; its starting value of 1 came from the constructor's src.
			this.proxXt.setValue(src, 1D);
			final double oppMinXt = 1 - minXt;
			for (final Vertex u : this.graph.getVertices()) {
				final double proxU = this.proxXt.getValue(u);
				if (proxU > 0) {
					// Maps [minXt, 1] onto [0, 1]. With minXt 0.2, a value of 0.6 becomes 0.5, the
					// source stays at 1 and the minimum becomes 0.
					final double rescaled = oppMinXt > 0 ? (proxU - minXt) / oppMinXt : proxU;
					this.proxXt.setValue(u, rescaled);
					// Convergence compares the rescaled value against the previous run.
					final double diff = Math.abs(rescaled - previousXt.getValue(u));
					if (diff > maxDiff) {
						maxDiff = diff;
					}
				}
			}
			nbRuns++;
			// Checked after every run, so the loop aborts once the manager stops accepting the
			// graph.
			if (!this.graph.getManager().verifyGraphStatus(this.graph.getName())) throw new InterruptedProximitiesComputationException(this.graph.getName());
		} while ((maxDiff > PRECISION) && (nbRuns < MAX_NB_RUNS));
		return nbRuns;
	}

}
