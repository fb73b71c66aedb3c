package com.fenrerex.mediacentric.snaplugins.utils;

import java.util.Locale;

import org.neo4j.graphdb.RelationshipType;

/**
 * Types of relations between entities
 */
public enum RelType implements RelationshipType {
	IS_RELATED_TO,
	
	LINKED_WITH_COMM;
	
	/**
	 * Gets properly the name of a given relationship type (in an uppercase used in Neo4j)
	 * 
	 * @param rawRelName the relation name
	 * @return The corresponding Neo4j type
	 */
	public static String getNeo4jRelName(String rawRelName)
	{
		// The ROOT locale keeps the mapping locale-independent. For example "is_related_to"
		// becomes "IS_RELATED_TO", the same type name as the matching enum constant.
		return rawRelName.toUpperCase(Locale.ROOT);
	}

	/**
	 * Gets properly a given relationship type (in an uppercase used in Neo4j)
	 * 
	 * @param relName the relation name
	 * @return The corresponding Neo4j type
	 */
	public static RelationshipType getRelType(String relName)
	{
		return RelationshipType.withName(getNeo4jRelName(relName));
	}
}
