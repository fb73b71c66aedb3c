package com.fenrerex.mediacentric.snacore.graphtools;

import com.fenrerex.mediacentric.snacore.graphtools.atomic.Link;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snalib.GlobalTools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Defines global graph operations involving two graphs, for example
 * similarity operations between them or operations allowing to get
 * more meta-information from the result of the operations made.
 * 
 */
public interface GlobalGraphOperations {
	
	/**
	 * Computes the difference between the first graph and the second 
	 * one that is subtracted to it, represented as an unweighted graph.
	 * 
	 * @param firstGraph  first graph that is subtracted (must contain some same nodes)
	 * @param secondGraph  second graph being subtracted from the first one
	 * @return graph  graph representing the difference between these two graphs
	 */
	public static Graph computeDifference(Graph firstGraph, Graph secondGraph) {
		Graph diffGraph = new AdjacencyLinksListGraph();
		String graphsDiffName = GlobalTools.constructDiffLabel(firstGraph.getName(), secondGraph.getName());
		diffGraph.setName(graphsDiffName);
		Set<Link> firstLinks = firstGraph.getLinks();
		Set<Link> secondLinks = secondGraph.getLinks();
		// Keeps links of the first graph that are absent from the second, as decided by Link
		// equality. Links only in the second graph are ignored.
		firstLinks.stream()
		.filter(l -> !secondLinks.contains(l))
		.forEach(l -> diffGraph.addLink(l));
		return diffGraph;
	}
	
	/**
	 * Computes the Jaccard index between two graphs.
	 * 
	 * @param firstGraph  first graph
	 * @param secondGraph  second graph (must contain some nodes in common)
	 * @return double  Jaccard index with value between 0 and 1
	 */
	public static double computeJaccardIndex(Graph firstGraph, Graph secondGraph) {
		// Vertex Jaccard index |I|/|U|. For {a,b,c} and {b,c,d} it is 2/4 = 0.5. Two empty graphs
		// give 0.
		double jaccardIndex = 0.0D;
		// computes |I|
		Set<Vertex> interVertices = new HashSet<>(firstGraph.getVertices());
		interVertices.retainAll(secondGraph.getVertices());
		double interSize = interVertices.size();
		// computes |U|
		Set<Vertex> unionVertices = new HashSet<>(firstGraph.getVertices());
		unionVertices.addAll(secondGraph.getVertices());
		double unionSize = unionVertices.size();
		if (unionSize > 0.0D) {
			jaccardIndex = interSize/unionSize;
		}
		return jaccardIndex;	
	}
	
	/**
	 * Computes the Jaccard index between two graphs.
	 * 
	 * @param firstGraph  first graph
	 * @param secondGraph  second graph (must contain nodes in common)
	 * @param interSize  size of the intersection between the graphs
	 * @return double  Jaccard index with value between 0 and 1
	 */
	public static double computeJaccardIndex(Graph firstGraph, Graph secondGraph, double interSize) {
		// interSize is taken as given and not checked against the graphs. A value above the union
		// size gives a result above 1.
		double jaccardIndex = 0.0D;
		// computes |U|
		Set<Vertex> unionVertices = new HashSet<>(firstGraph.getVertices());
		unionVertices.addAll(secondGraph.getVertices());
		double unionSize = unionVertices.size();
		if (unionSize > 0.0D) {
			jaccardIndex = interSize/unionSize;
		}
		return jaccardIndex;
	}
	
	/**
	 * Computes the mutual information score between two graphs defined as
	 * MI(S,T) = sum_[i=1:|S|]( sum_[j=1:|T|]( |N_S_i \intersection N_T_j| 
	 * log( N \times |N_S_i \intersection N_T_j| / (|N_S_i| \times |N_T_j| ) ) ) ) 
	 * with I being the intersection between the two graphs (same nodes or identical nodes)
	 * 
	 * @param firstGraph  first graph (must contain some nodes in common)
	 * @param secondGraph  second graph (must contain some nodes in common)
	 * @param n1  number of nodes that must be associated either to nodes in first graph or to nodes of the second one
	 * @param n2  number of nodes of interest not taking into account nodes in I (intersection of the number of nodes of the graphs)
	 * @return double  the mutual information score between both graphs defined above
	 */
	public static double computeMutualInformation(Graph firstGraph, Graph secondGraph, double n1, double n2) {
		double mutualInfo = 0.0D;
		double sizeG1 = firstGraph.getSumSizes();
		double sizeG2 = secondGraph.getSumSizes();
		// computes sizeInter=|I|
		double interSize;
		Set<Vertex> interVertices = new HashSet<>(firstGraph.getVertices());
		interVertices.retainAll(secondGraph.getVertices());
		interSize = interVertices.size();
		// Only one term of the documented sum is computed: interSize * ln(interSize * max(n1, n2)
		// / (sizeG1 * sizeG2)). With interSize 2, max 10 and sizes 4 and 5, this gives 2 * ln(1) =
		// 0. No shared vertex gives 0.
		if (interSize > 0.0D) {
			mutualInfo = interSize*Math.log( ( interSize * Math.max(n1, n2) )/(sizeG1*sizeG2) );
		}
		return mutualInfo;
	}
	
	/**
	 * Computes the mutual information score between two graphs defined as
	 * MI(S,T) = sum_[i=1:|S|]( sum_[j=1:|T|]( |N_S_i \intersection N_T_j| 
	 * log( N \times |N_S_i \intersection N_T_j| / (|N_S_i| \times |N_T_j| ) ) ) ) 
	 * with I being the intersection between the two graphs (same nodes or identical nodes)
	 * 
	 * @param firstGraph  first graph
	 * @param secondGraph  second graph (must contain some nodes in common)
	 * @param interSize  number of nodes in I intersection between the two graphs
	 * @param n1  number of nodes that must be associated either to nodes in first graph or to nodes of the second one
	 * @param n2  number of nodes of interest not taking into account nodes in I (intersection of the number of nodes of the graphs)
	 * @return double  the mutual information score between both graphs defined above
	 */
	public static double computeMutualInformation(Graph firstGraph, Graph secondGraph, double interSize, double n1, double n2) {
		double mutualInfo = 0.0D;
		double sizeG1 = firstGraph.getSumSizes();
		double sizeG2 = secondGraph.getSumSizes();
		// Same single-term formula as above, using a caller-supplied interSize.
		if (interSize > 0.0D) {
			mutualInfo = interSize*Math.log( ( interSize * Math.max(n1, n2) )/(sizeG1*sizeG2) );
		}
		return mutualInfo;
	}
	
	/**
	 * Computes the normalized mutual information score between two graphs defined as
	 * NMI(S,T) = [ MI(S,T) * (-2) ] / [ sum_[i=1:|S|](sizeG1_i*log(sizeG1_i/N1)) + sum_[j=1:|T|](sizeG2_j*log(sizeG2_j/N2)) ]
	 * with I being the intersection between the two graphs (same nodes or identical nodes)
	 * 
	 * @param firstGraph  first graph (must contain some nodes in common)
	 * @param secondGraph  second graph (must contain some nodes in common)
	 * @param n1  number of nodes that must be associated either to nodes in first graph or to nodes of the second one
	 * @param n2  number of nodes of interest not taking into account nodes in I (intersection of the number of nodes of the graphs)
	 * @return double  the normalized mutual information score between both graphs defined above
	 */
	public static double computeNMI(Graph firstGraph, Graph secondGraph, double n1, double n2) {
		double nmi = 0.0D;
		double sizeG1 = firstGraph.getSumSizes();
		double sizeG2 = secondGraph.getSumSizes();
		// Both entropies are computed even when the intersection is empty. They are then unused
		// and the result stays 0.
		double entropy1 = sizeG1 * Math.log(sizeG1/n1);
		double entropy2 = sizeG2 * Math.log(sizeG2/n2);
		double interSize;
		// computes sizeInter=|I|
		Set<Vertex> interVertices = new HashSet<>(firstGraph.getVertices());
		interVertices.retainAll(secondGraph.getVertices());
		interSize = interVertices.size();
		if (interSize > 0.0D) {
			double jointEntropy = interSize*Math.log( ( interSize * Math.max(n1, n2) )/(sizeG1*sizeG2) );
			// For example, a joint term of -4 and entropies summing to 16 give -2 * -4 / 16 = 0.5.
			nmi = -2.0D * jointEntropy / (entropy1+entropy2);
		}
		return nmi;
	}
	
	/**
	 * Computes the difference between the first graph and the second 
	 * one that is subtracted to it, represented as a weighted graph.
	 * 
	 * @param firstGraph  first graph that is subtracted
	 * @param secondGraph  second graph being subtracted from the first one
	 * @return graph  graph representing the difference between these two graphs
	 */
	public static Graph computeWeightedDifference(Graph firstGraph, Graph secondGraph) {
		Graph diffGraph = new AdjacencyLinksListGraph();
		String graphsDiffName = GlobalTools.constructDiffLabel(firstGraph.getName(), secondGraph.getName());
		diffGraph.setName(graphsDiffName);
		Map<Link, Double> firstLinks = firstGraph.getWeightedLinks();
		Map<Link, Double> secondLinks = secondGraph.getWeightedLinks();
		firstLinks.entrySet().stream()
		.forEach(wLink -> {
			Link l = wLink.getKey();
			Double newWeight = wLink.getValue();
			// Links only in the first graph keep their weight. Shared links with different weights
			// get the difference, which may be negative (3 minus 5 gives -2). Equal weights are
			// dropped, as are links only in the second graph.
			if (!secondLinks.containsKey(l)) {
				diffGraph.addLink(l, newWeight);
			} else {
				Double oldWeight = secondLinks.get(l);
				if (!oldWeight.equals(newWeight)) {
					diffGraph.addLink(l, newWeight - oldWeight);
				}
			}
		});
		return diffGraph;
	}
	
	/**
	 * Gets back data and simple statistics about a given Vertex (size and attributes).
	 * 
	 * @return vertexInfos  Map containing the name, the size and the requested attributes of the Vertex, or null if the Vertex is null
	 */
	public static Map<String, Object> getInformationsAboutVertex(Graph graph, Vertex u, String... attributes) {
		Map<String, Object> vertexInfos = null;
		if (u != null) {
			vertexInfos = new HashMap<>();
			vertexInfos.put("name", u.getName());
			vertexInfos.put("size", graph.getSize(u));
			// Attributes are put after "name" and "size", so an attribute with one of those names
			// replaces them.
			for (String attr : attributes) {
				vertexInfos.put(attr, u.getAttribute(attr));
			}
		}
		return vertexInfos;
	}

	/**
	 * Gets the Vertex that has the maximum value of the desired attribute.
	 *  
	 * @return Vertex that has the maximum value of the desired attribute
	 */
	public static Vertex getVertexWithMaxValue(Graph graph, String attribute) {
		Vertex best = null;
		// The start value is negative infinity, so zero and negative values can win too. If no
		// vertex has a usable value, null is returned.
		Number maxValue = Double.NEGATIVE_INFINITY;
		for (Vertex u : graph.getVertices()) {
			Object rawValue = u.getAttribute(attribute);
			if (rawValue != null) {
				// A non-Number attribute value throws ClassCastException. Number types other than
				// Double, Integer and Long are skipped.
				Number value = (Number) rawValue;
				if (value instanceof Double && value.doubleValue()>maxValue.doubleValue()) {
					maxValue = value;
					best = u;
				}
				// Integer and Long candidates are compared against the current maximum truncated
				// to int or long. A Double maximum of 2.7 is beaten by an Integer 3 but not by 2.
				if (value instanceof Integer && value.intValue()>maxValue.intValue()) {
					maxValue = value;
					best = u;
				}
				if (value instanceof Long && value.longValue()>maxValue.longValue()) {
					maxValue = value;
					best = u;
				}
			}
		}
		return best;
	}
	
}
