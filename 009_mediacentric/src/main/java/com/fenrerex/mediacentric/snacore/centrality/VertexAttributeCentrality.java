/*
 * Scores each vertex by reading one of its stored attributes instead of using graph structure; the
 * attribute name is fixed at construction.
 */
package com.fenrerex.mediacentric.snacore.centrality;

import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;

import java.util.Objects;

public class VertexAttributeCentrality implements CentralityParameter {

	//attributes
	
	private String name;
	private String attribute;
	
	
	//generators
	
	public VertexAttributeCentrality(String attributeToUse) {
		name = "VertexAttribute";
		attribute = attributeToUse;
	}
	
	
	//methods

	@Override
	public double centrality(Graph graph, Vertex u) {
		Object value = u.getAttribute(attribute);
		// Only a Double counts; a missing attribute or any other type, even Integer, yields 0.
		if(Objects.nonNull(value) && (value instanceof Double)) {
			return (double )value;
		}else {
			return 0;
		}
	}
	
	@Override
	public String getName() {
		return name;
	}
}
