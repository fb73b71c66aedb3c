package com.fenrerex.mediacentric.snacore.utils;

import java.util.Comparator;
import java.util.Map;

/**
 * This class implements the Comparator interface to compare two keys of a map with the specific order : decreasing values.
 *
 * @param <K> the key type
 * @param <V> the value type of the map
 */
public class DecreasingOrderOfValues<K extends Comparable<K>, V extends Comparable<V>> implements Comparator<K> {

    /*
     * ATTRIBUTES
     */

    /** Map to sort. */
    private Map<K, V> mapToSort;

    /*
     * CONSTRUCTOR
     */

    /**
     * Constructor, requiring the map to sort as a parameter
     *
     * @param mapToSort Map to sort
     */
    public DecreasingOrderOfValues(Map<K, V> mapToSort) {
        // The map is kept by reference, so changing its values after sorting leaves an existing
        // TreeMap out of order.
        this.mapToSort = mapToSort;
    }

    /*
     * FUNCTION IMPLEMENTATION OF COMPARATOR
     */

    /**
     * Compare two keys of the map.
     *
     * @param aKey the key of the first value to compare
     * @param bKey the key of the second value to compare
     * @return a positive value if the first value is lower than the second, a negative value if it
     *     is greater; equal values are ordered by their keys
     */
    @Override
    public int compare(K aKey, K bKey) {
        // Both keys must be in the map; a missing key gives null here and the comparison fails.
        final V aVal = this.mapToSort.get(aKey);
        final V bVal = this.mapToSort.get(bKey);
        final int diff = bVal.compareTo(aVal);
        // Ties fall back to the key, so distinct keys never compare equal; otherwise a TreeMap
        // would drop one of them. For example, {5: 0.3, 7: 0.3, 2: 0.9} sorts as 2, 5, 7.
        if (diff == 0) return aKey.compareTo(bKey); // aVal == bVal
        return diff;
    }
}
