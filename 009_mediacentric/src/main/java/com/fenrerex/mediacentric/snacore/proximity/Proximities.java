package com.fenrerex.mediacentric.snacore.proximity;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.utils.VertexToValue;

import java.util.List;

/**
 * This class implements Proximities, a Map which associate vertices to the proximities values.
 */
public class Proximities extends VertexToValue<Double>{

	/**
	 * Constructor of Proximities, initializing all the values to 0 except for the starting vertex
	 *
	 * @param graph the graph
	 * @param src the vertex of which proximities are calculated
	 */
	public Proximities(Graph graph, Vertex src) {
		// Gives every vertex an explicit 0, so getValue never returns null for a graph vertex when
		// neighbour products are computed.
		graph.getVertices().stream().forEach(u ->
			this.setValue(u, Double.valueOf(0))
		);
		// Set after the loop, so the source ends at 1 even though the loop zeroed it.
		this.setValue(src, Double.valueOf(1));
	}

	/**
	 * Copy constructor
	 *
	 * @param otherProxs other proximities that need to be copied
	 */
	public Proximities(Proximities otherProxs) {
		super(otherProxs);
	}

	/**
	 * Get the closest vertices by descending order.
	 *
	 * @param limitNodes maximum number of vertices to get.
	 * @param threshold minimum proximity a vertex must have to be present in the resulting list.
	 * @return a list of vertices (ids)
	 */
	public List<Long> getClosestNodes(int limitNodes, double threshold) {
		// The threshold is inclusive, and the list is in decreasing order, so truncating keeps the
		// highest values. With values 0.9, 0.4, 0.4, 0.1, threshold 0.4 and limit 2, the first two
		// nodes are returned.
		List<Long> nodesWithHigherValues = this.getNodesWithHigherValues(threshold);
		int highestNodesListSize = nodesWithHigherValues.size();
		// A negative limitNodes makes subList throw.
		if(limitNodes < highestNodesListSize) {
			return nodesWithHigherValues.subList(0, limitNodes);
		} else {
			return nodesWithHigherValues.subList(0, highestNodesListSize);
		}
	}

}
