package com.fenrerex.mediacentric.webcrawler.shodan.integration.diff;

import java.util.HashMap;

public interface IDiff<T> {

    /**
     * Maps a field name to its old/new pair, and an empty map means no difference. Because this is
     * a HashMap, entries come back in no set order.
     */
    public static class DiffResult extends HashMap<String, DiffResult.Node> {

        public static class Node {

            private final Object baseContent;
            private final Object newContent;

            public Node(Object baseContent, Object newContent) {
                this.baseContent = baseContent;
                this.newContent = newContent;
            }

            public Object getBaseContent() {
                return baseContent;
            }

            public Object getNewContent() {
                return newContent;
            }
        }

        public boolean containDiff() {
            return !isEmpty();
        }

        /**
         * Add a new difference
         *
         * @param key the fieldname
         * @param baseContent the base value
         * @param newContent the new value
         */
        public void appendDifference(String key, Object baseContent, Object newContent) {
            // A key already present is replaced, so only the last pair recorded for a field is
            // kept.
            put(key, new Node(baseContent, newContent));
        }

    }

    /**
     * @param baseObject base object
     * @param newObject new object
     * @return List of differences between the two objects with value of the baseObject (old value) and the newObject
     * (new value)
     */
    DiffResult diff(T baseObject, T newObject);

}
