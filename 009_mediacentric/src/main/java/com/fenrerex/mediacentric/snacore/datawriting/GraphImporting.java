package com.fenrerex.mediacentric.snacore.datawriting;

import java.util.List;
import java.util.Map;

/**
 * This interface defines the main methods a class has to implement
 * in order to import in the graph analysis solution the graph to analyze
 * with other types of access such as programmatic access or use of the REST API.
 *
 */
public interface GraphImporting {
	
	/**
	 * Imports the vertices of the graph along with the attributes with standard types (String, double, int and boolean).
	 * 
	 * @param nodes vertices of the graph to analyze stored in a list as specialized HashMap
	 * @param label name for vertices
	 * @param key name for vertices' key attribute
	 * @param vertexIDsDomains names of the domains from which vertex identifiers have been found
	 * @return true if the importing was successful
	 */
	public boolean importVertices(List<Map<String, Object>> nodes, String label, String key, List<String> vertexIDsDomains);
	
	/**
	 * Imports the links of the graph.
	 * 
	 * @param links representation of the links of the graph as a list containing the relations
	 * @param vertexIDsDomains names of the domains from which vertex identifiers have been found
	 * @return true if the importing was successful
	 */
	public boolean importLinks(Map<String, List<Map<String, Object>>> links, List<String> vertexIDsDomains);
}
