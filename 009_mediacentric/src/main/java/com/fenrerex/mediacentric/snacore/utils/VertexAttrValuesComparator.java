/*
 * Orders vertices by ascending value, looking each one up by its ID in a map held by reference, so
 * later changes to that map change the ordering.
 */
package com.fenrerex.mediacentric.snacore.utils;

import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

import java.util.Comparator;
import java.util.Map;

public class VertexAttrValuesComparator<V extends Comparable<V>> implements Comparator<Vertex> {

	/*
	 * ATTRIBUTES
	 */

	private Map<Long, V> values;

	/*
	 * CONSTRUCTOR
	 */

	public VertexAttrValuesComparator(Map<Long, V> attrValues) {
        values = attrValues;
    }

	/*
	 * METHODS
	 */

	@Override
    public int compare(Vertex u, Vertex v) {
    	V valU = values.get(u.getID());
    	V valV = values.get(v.getID());
    	// If u's ID is missing from the map, valU is null and this call throws
    	// NullPointerException.
    	return valU.compareTo(valV);
    }

}
