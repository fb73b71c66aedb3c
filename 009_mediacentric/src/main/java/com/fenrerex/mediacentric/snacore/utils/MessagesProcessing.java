package com.fenrerex.mediacentric.snacore.utils;

import com.fenrerex.mediacentric.snacore.centrality.BetweennessCentrality;
import com.fenrerex.mediacentric.snacore.centrality.CentralityParameter;
import com.fenrerex.mediacentric.snacore.centrality.ClosenessCentrality;
import com.fenrerex.mediacentric.snacore.centrality.DegreeCentrality;
import com.fenrerex.mediacentric.snacore.centrality.EigenvectorCentrality;
import com.fenrerex.mediacentric.snacore.centrality.InterruptedCentralitiesComputingException;
import com.fenrerex.mediacentric.snacore.centrality.VertexAttributeCentrality;
import com.fenrerex.mediacentric.snacore.centrality.WeightedClosenessCentrality;
import com.fenrerex.mediacentric.snacore.centrality.WeightedDegreeCentrality;
import com.fenrerex.mediacentric.snacore.centrality.WeightedEigenvectorCentrality;
import com.fenrerex.mediacentric.snacore.centrality.betweenness.BetweennessOperations;
import com.fenrerex.mediacentric.snacore.centrality.betweenness.BoundedLengthBetweenness;
import com.fenrerex.mediacentric.snacore.centrality.betweenness.ShortestPathBetweenness;
import com.fenrerex.mediacentric.snacore.centrality.betweenness.ShortestPathWithEndpoints;
import com.fenrerex.mediacentric.snacore.centrality.betweenness.WeightedGraphBetweenness;
import com.fenrerex.mediacentric.snacore.communitydetection.MainCores;
import com.fenrerex.mediacentric.snacore.communitydetection.criteria.BalancedModularity;
import com.fenrerex.mediacentric.snacore.communitydetection.criteria.DeviationToIndetermination;
import com.fenrerex.mediacentric.snacore.communitydetection.criteria.DeviationToUniformity;
import com.fenrerex.mediacentric.snacore.communitydetection.criteria.MichalskiGoldberg;
import com.fenrerex.mediacentric.snacore.communitydetection.criteria.Modularity;
import com.fenrerex.mediacentric.snacore.communitydetection.criteria.OwsinskiZadrozny;
import com.fenrerex.mediacentric.snacore.communitydetection.criteria.QualityFunction;
import com.fenrerex.mediacentric.snacore.communitydetection.criteria.ShiMalik;
import com.fenrerex.mediacentric.snacore.communitydetection.criteria.ZahnCondorcet;
import com.fenrerex.mediacentric.snacore.graphtools.Graph;
import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snacore.graphtools.commonneighbors.Attachment;
import com.fenrerex.mediacentric.snacore.graphtools.commonneighbors.ClassicalSum;
import com.fenrerex.mediacentric.snacore.graphtools.commonneighbors.Coefficient;
import com.fenrerex.mediacentric.snacore.graphtools.commonneighbors.CosineJaccard;
import com.fenrerex.mediacentric.snacore.graphtools.commonneighbors.DeltaWeight;
import com.fenrerex.mediacentric.snacore.graphtools.commonneighbors.Jaccard;
import com.fenrerex.mediacentric.snacore.graphtools.commonneighbors.OverlapJaccard;
import com.fenrerex.mediacentric.snacore.proximity.CarryOverOpinionComputing;
import com.fenrerex.mediacentric.snacore.proximity.ProximitiesComputation;
import com.fenrerex.mediacentric.snalib.Properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This interface provides static functions to manage external messages requiring different
 * behaviors for the application (computing centralities, community detection, etc.).
 *
 *
 */
public interface MessagesProcessing {

	/**
	 * Process the betweenness method given in parameters
	 *
	 * @param params method name and additional parameters
	 * @param graph the graph which betweenness will be calculated
	 * @return new BetweennessCentrality with the needed Betweenness kind
	 * @throws InterruptedCentralitiesComputingException
	 */
	public static BetweennessCentrality processBetweenness(Map<String, Object> params, Graph graph) throws InterruptedCentralitiesComputingException {
		// Weighted betweenness is the default for null params, a missing type or an unknown type.
		BetweennessOperations betweennessKind = new WeightedGraphBetweenness(graph);
		// Used only by BoundedLength. Only an Integer "bound" replaces it, so a Long or Double
		// value is ignored and 6 remains.
		int bound = Properties.DefaultValues.MAX_PATH_SIZE_BETWEENNESS;
		if (params != null) {
			// A non-String type throws ClassCastException. A key that is present with a null value
			// yields null, and the switch then throws NullPointerException.
			String type = (String) params.getOrDefault("type", "");
			switch(type) {
				case "BoundedLength" :
					Object rawBound = params.get("bound");
					if (rawBound instanceof Integer) {
						bound = (Integer) rawBound;
					}
					betweennessKind = new BoundedLengthBetweenness(graph, bound);
					break;
				case "Classical" :
					betweennessKind = new ShortestPathBetweenness(graph);
					break;
				case "WithEndpoints" :
					betweennessKind = new ShortestPathWithEndpoints(graph);
					break;
				case "Weighted" :
					betweennessKind = new WeightedGraphBetweenness(graph);
					break;
			}
		}

		return new BetweennessCentrality(betweennessKind);
	}

	/**
	 * Process the vertex attribute method given in parameters
	 *
	 * @param params method name and additional parameters
	 * @return new VertexAttributeCentrality with the needed key
	 * @throws InterruptedCentralitiesComputingException
	 */
	public static VertexAttributeCentrality processVertexAttribute(Map<String, Object> params) throws InterruptedCentralitiesComputingException {
		String nodesKey;
		// The "density" attribute is used unless a non-empty nodes_key is given.
		VertexAttributeCentrality vertexAttrCentrality = new VertexAttributeCentrality("density");
		if (params != null) {
			nodesKey = (String) params.getOrDefault("nodes_key", "");
			if (!nodesKey.isEmpty()) {
				vertexAttrCentrality = new VertexAttributeCentrality(nodesKey);
			}
		}
		return vertexAttrCentrality;
	}

	/**
	 * Construct a MainCores object using the parameters included in keywords
	 *
	 * @param keywords the keywords which contain the parameters to use.
	 * @param graph the graph to proceed
	 * @return a MainCores
	 */
	public static MainCores constructMainCoresObject(Map<String, Object> keywords, Graph graph) {

		// Plain MainCores is kept for null keywords or an unknown type.
		MainCores cmObject = new MainCores(graph);
		if (keywords != null) {
			String coresType = (String) keywords.getOrDefault("type", "");
			// Read for every type, including unknown ones; any number is accepted.
			double coresThreshold = ((Number) keywords.getOrDefault("threshold", Properties.DefaultValues.CORES_THRESHOLD)).doubleValue();
			switch(coresType) {
				case "ClassicalCores" : {
					// Only an Integer is accepted for nb_runs; when the key is absent, 25 is used.
					int coresNbRuns = (int) keywords.getOrDefault("nb_runs", Properties.DefaultValues.CORES_NB_RUNS);
					@SuppressWarnings("unchecked")
					Map<String, Object> coresCrit = (Map<String, Object>) keywords.get("Louvain_criterion");
					if(coresCrit != null) {
						QualityFunction coresCriterion = processLouvainCriterion(coresCrit);
						cmObject = new MainCores(graph, coresCriterion, coresNbRuns, coresThreshold);
					} else {
						cmObject = new MainCores(graph, coresNbRuns, coresThreshold);
					}
					break;
				}
				case "QualityFunctionsCores" : {
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> coresCrits = (List<Map<String, Object>>) keywords.getOrDefault("quality_functions", new ArrayList<>());
					List<QualityFunction> coresCriteria = new ArrayList<>();
					coresCrits.stream().forEach(crit -> coresCriteria.add(processLouvainCriterion(crit)));
					cmObject = new MainCores(graph, coresCriteria, coresThreshold);
					break;
				}
			}
		}

		return cmObject;
	}

	/**
	 * Construct a list of relations required to proceed a community detection.
	 *
	 * @param relsConfigs configs of the categories containing the relations needed.
	 * @return a list of relations
	 */
	@SuppressWarnings("unchecked")
	public static List<String> constructRelationsList(Map<String, Object>... relsConfigs) {
		List<String> relations = new ArrayList<>();
		// Keys are concatenated in argument order and duplicates are kept. No arguments give an
		// empty list, and a null config throws.
		for(Map<String, Object> relsConf : relsConfigs) {
			relations.addAll(relsConf.keySet());
		}
		return relations;
	}

	/**
	 * Process the centrality function given in parameters
	 *
	 * @param params contains the name of the function to process
	 * @param graph the graph which centralities will be calculated (in case a Eigenvector
	 *                    with the reverse iterative method is requested
	 * @return the centrality function to make the measurement from
	 * @throws InterruptedCentralitiesComputingException in case the process is interrupted
	 */
	public static CentralityParameter processCentralityFunction(Map<String, Object> params, Graph graph) throws InterruptedCentralitiesComputingException {
		// Eigenvector on the given graph is the default for null params or an unknown name.
		CentralityParameter centralityFunc = new EigenvectorCentrality(graph);
		if (params != null) {
			String name = (String) params.getOrDefault("name", "");
			switch(name) {
				case "Betweenness" :
					// The same map is passed on, so "type" and "bound" sit beside "name".
					centralityFunc = processBetweenness(params, graph);
					break;
				case "Closeness" :
					centralityFunc = new ClosenessCentrality();
					break;
				case "Degree" :
					centralityFunc = new DegreeCentrality();
					break;
				case "Eigenvector" :
					centralityFunc =  new EigenvectorCentrality(graph);
					break;
				case "VertexAttribute" :
					centralityFunc =  processVertexAttribute(params);
					break;
				case "WeightCloseness" :
					centralityFunc = new WeightedClosenessCentrality();
					break;
				case "WeightDegree" :
					centralityFunc = new WeightedDegreeCentrality();
					break;
				case "WeightEigenvector" :
					centralityFunc =  new WeightedEigenvectorCentrality(graph);
					break;
			}
		}
		return centralityFunc;
	}

	/**
	 * Process the coefficient given in parameters
	 *
	 * @param params contains the name of the coefficient to process
	 * @return the coefficient to make the measurement from
	 */
	public static Coefficient processCommonNeighborsCoeff(Map<String, Object> params) {
		// Jaccard is the default for null params or an unknown name.
		Coefficient coeff = new Jaccard();
		if (params != null) {
			String name = (String) params.getOrDefault("name", "");
			switch(name) {
				case "Attachment" :
					coeff = new Attachment();
					break;
				case "ClassicalSum" :
					coeff = new ClassicalSum();
					break;
				case "CosineJaccard" :
					coeff = new CosineJaccard();
					break;
				case "DeltaWeight" :
					coeff = new DeltaWeight();
					break;
				case "Jaccard" :
					coeff = new Jaccard();
					break;
				case "OverlapJaccard" :
					coeff = new OverlapJaccard();
					break;
			}
		}
		return coeff;
	}


	/**
	 * Process the quality function given in parameters
	 *
	 * @param params contains the criterion to process
	 * @return the quality function to make the measurement from
	 */
	public static QualityFunction processLouvainCriterion(Map<String, Object> params) {
		// BalancedModularity is the default for null params or an unknown name.
		QualityFunction criterion = new BalancedModularity();
		if (params != null) {
			String name = (String) params.getOrDefault("name", "");
			switch(name) {
				case "BalancedModularity" :
					criterion = new BalancedModularity();
					break;
				case "DeviationToIndetermination" :
					criterion = new DeviationToIndetermination();
					break;
				case "DeviationToUniformity" :
					criterion =  new DeviationToUniformity();
					break;
				case "Goldberg" :
					criterion = new MichalskiGoldberg();
					break;
				case "Modularity" :
					criterion =  new Modularity();
					break;
				case "ZahnCondorcet" :
					criterion =  new ZahnCondorcet();
					break;
				case "OwsinskiZadrozny":
					// Only a Double replaces 0.5, so an integer alpha is ignored.
					Object rawAlpha = params.get("alpha");
					double alpha = Properties.DefaultValues.ALPHA_OWZAD;
					if (rawAlpha instanceof Double) {
						alpha = (Double) rawAlpha;
					}
					criterion = new OwsinskiZadrozny(alpha);
					break;
				case "ShiMalik":
					// Only an Integer replaces 0.
					Object rawKappaMin = params.get("kappa_min");
					int kappaMin = 0;
					if (rawKappaMin instanceof Integer) {
						kappaMin = (Integer) rawKappaMin;
					}
					criterion = new ShiMalik(kappaMin);
					break;
			}
		}
		return criterion;
	}

	/**
	 * Process the nearest nodes function given in parameters
	 *
	 * @param params contains the name of the function to process
	 * @param graph the currently loaded graph
	 * @param src source of proximities
	 * @return the nearest nodes method to make the measurement from
	 */
	public static ProximitiesComputation processProximitiesComputer(Map<String, Object> params, Graph graph, Vertex src) {
		// Every name yields CarryOverOpinionComputing. A matching name just builds a second
		// instance, and each construction fills a Proximities over all vertices.
		ProximitiesComputation proxComputer = new CarryOverOpinionComputing(graph, src);
		if (params != null) {
			String name = (String) params.getOrDefault("name", "");
			switch(name) {
				case "CarryoverOpinion" :
					proxComputer = new CarryOverOpinionComputing(graph, src);
					break;
			}
		}
		return proxComputer;
	}

}
