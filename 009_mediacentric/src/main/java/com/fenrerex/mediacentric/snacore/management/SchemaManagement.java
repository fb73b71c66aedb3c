package com.fenrerex.mediacentric.snacore.management;

/**
 * Schema database abstraction to implement
 * for graph and vertex labels.
 * 
 * Schema management concerns attributes shared
 * by all graphs on all vertices.
 */
public interface SchemaManagement {
    /**
     * Creates a constraint on the specified vertex property
     * key and vertex type to sustain notably the uniqueness
     * of this property value in the database.
     * @param key Key property identifier.
     * @param vertexLabel Vertex label.
     */
    public void createConstraintOn(String key, String vertexLabel);

    /**
     * Creates an index on the specified vertex property
     * key and vertex type to enable efficient
     * indexing on this property values.
     * @param key Key property identifier.
     * @param vertexLabel Vertex label.
     */
    public void createIndexOn(String key, String vertexLabel);

    /**
     * Drops all constraints of the specified vertex type.
     * @param vertexLabel Vertex label.
     */
    public void dropConstraintsOf(String vertexLabel);

    /**
     * Drops all indexes of the specified vertex type.
     * @param vertexLabel Vertex label.
     */
    public void dropIndexesOf(String vertexLabel);
}
