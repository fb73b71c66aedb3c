package com.fenrerex.mediacentric.snacore.utils;

import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class implements VertexToValue, a Map which associate vertices (ids) to values.
 */
public class VertexToValue<V extends Comparable<V>> extends HashMap<Long, V>{

	/**
	 * Constructor of an empty VertexToValue.
	 */
	public VertexToValue() {
		super();
	}

	/**
	 * Constructor of an empty VertexToValue with the given initial capacity.
	 */
	public VertexToValue(int size) {
		super(size);
	}

	/**
	 * Copy constructor
	 *
	 * @param otherVtV other VertexToValue that need to be copied
	 */
	public VertexToValue(VertexToValue<V> otherVtV) {
		super(otherVtV);
	}

	/**
	 * Remove the value of the given Vertex.
	 *
	 * @param u the vertex which value will be deleted
	 */
	public void delValue(Vertex u) {
		this.remove(u.getID());
	}

	/**
	 * Get the vertex with highest value.
	 *
	 * @return the first vertex found which has the highest value, 0 if there is none
	 */
	public long getNodeWithHighestValue() {
		// Sorts the whole map only to read the first entry. An empty map gives 0, the same result
		// as a vertex whose ID is 0.
		List<Long> greatestNodes = this.getNodesWithHighestValues(this.size());
		if(greatestNodes.isEmpty()) {
			return 0;
		}
		return greatestNodes.get(0);
	}

	/**
	 * Get the nodes which value is at least the threshold.
	 *
	 * @param threshold minimum value the nodes must have
	 * @return a list of nodes (ids) by descending order of values.
	 */
	public List<Long> getNodesWithHigherValues(V threshold) {
		// The comparator reads values from this map, so the map must not change while sortedValues
		// is in use. Null values fail in the comparison.
		SortedMap<Long, V> sortedValues = new TreeMap<>(new DecreasingOrderOfValues<>(this));
		sortedValues.putAll(this);
    	List<Long> nodesWithHigherValues = new ArrayList<>(sortedValues.keySet());
    	int nbNodesToGet = 0;
    	// Stops at the first value below the threshold, since the order is decreasing; a value
    	// equal to the threshold counts. For example, {1: 0.9, 2: 0.4, 3: 0.4, 4: 0.1} with
    	// threshold 0.4 gives [1, 2, 3].
    	while(nbNodesToGet < sortedValues.size()
    			&& sortedValues.get(nodesWithHigherValues.get(nbNodesToGet)).compareTo(threshold) >= 0) {
    		nbNodesToGet++;
    	}
    	return nodesWithHigherValues.subList(0, nbNodesToGet);
    }

	/**
	 * Get the <code>nbMaxNodes</code> nodes with highest values.
	 *
	 * @param nbMaxNodes maximum number of nodes to get
	 * @return a list of nodes (ids) by descending order of values.
	 */
	public List<Long> getNodesWithHighestValues(int nbMaxNodes) {
		SortedMap<Long, V> sortedValues = new TreeMap<>(new DecreasingOrderOfValues<>(this));
		sortedValues.putAll(this);
    	List<Long> nodesWithHighestValues = new ArrayList<>(sortedValues.keySet());
    	// A negative nbMaxNodes makes subList throw.
    	if(nbMaxNodes < sortedValues.size()) {
    		return nodesWithHighestValues.subList(0, nbMaxNodes);
    	} else { // nbMaxNodes is greater than the full list size
    		return nodesWithHighestValues;
    	}
    }

	/**
	 * Get the value of the given Vertex.
	 *
	 * @param u the vertex which value we want
	 * @return the value attached to the given Vertex.
	 */
	public V getValue(Vertex u) {
		// Returns null for a vertex that was never set.
		return get(u.getID());
	}

	/**
	 * Set the value of a Vertex.
	 *
	 * @param u the vertex which value is to be set
	 * @param val the value to set to u
	 */
	public void setValue(Vertex u, V val) {
		// Keyed by getID, so distinct Vertex objects with the same ID share one entry.
		put(u.getID(), val);
	}

}
