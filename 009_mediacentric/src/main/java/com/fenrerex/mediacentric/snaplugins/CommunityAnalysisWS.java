package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snacore.analysis.CommunityAnalysisTool;
import com.fenrerex.mediacentric.snacore.communitydetection.criteria.QualityFunction;
import com.fenrerex.mediacentric.snacore.datawriting.GraphCleaning;
import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedCommunityDetectionException;
import com.fenrerex.mediacentric.snacore.management.InterruptedCoresComputingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedEgoCommsComputingException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snacore.utils.MessagesProcessing;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.Properties;
import com.fenrerex.mediacentric.snaplugins.management.DAOMetaInfo;
import com.fenrerex.mediacentric.snaplugins.reading.GraphsLoader;
import com.fenrerex.mediacentric.snaplugins.utils.InputOutputProcessing;
import com.fenrerex.mediacentric.snaplugins.writing.GraphsCleaner;
import com.fenrerex.mediacentric.snaplugins.writing.ResultsSavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.neo4j.graphdb.GraphDatabaseService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the WebServices for the operation of communities detection
 */

@Path("/communities")
public class CommunityAnalysisWS {
	/**
	 * The logger
	 */
	private final static Logger LOGGER = LoggerFactory.getLogger(CommunityAnalysisWS.class);
	/**
	 * The graph cleaner
	 */
	private GraphCleaning cleaner;
	/**
	 * The community analysis tool
	 */
	private CommunityAnalysisTool communityAnalysisTool;


	/**
	 * This constructor needs to have the graph database service
	 * (automatically injected via the @context annotation).
	 * It creates the meta-information manager, the community analysis tool
	 * (with its results savior and graphs loader) and the graph cleaner.
	 * @param database the database service
	 */
	public CommunityAnalysisWS(@Context GraphDatabaseService database) {

		// One meta-information manager is shared by the results savior, the graphs loader and the
		// analysis tool, so all three read and write the same metadata.
		MetaInfoManagement manager = new DAOMetaInfo(database);
		this.communityAnalysisTool = new CommunityAnalysisTool(new ResultsSavior(database, manager), new GraphsLoader(database, manager), manager);
		this.cleaner = new GraphsCleaner(database);
		
	}


	/**
	 * This method launches the detection of the optimal communities partition
	 * of a graph persisted in the Neo4j database.
	 * @param input the string representation of the JSON object with graph name information
	 * @param callback the callback JSON field (useful for cross domain requests)
	 * @return a Response object containing the result message
	 */
	@Path("/commsdetect")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public Response communityDetection(String input, @QueryParam("callback") String callback) {

		// CHECKS THAT THE REQUIRED FIELDS ARE THERE AND LEGAL
		StringBuilder graphNameBuilder = new StringBuilder();
		// relsConfig and graphNameBuilder are output arguments: processRequiredFields fills them
		// in place while parsing the input.
		Map<String, Object> relsConfig = new HashMap<>();

		// The returned Response also carries the result. A String entity is a ready-made error
		// answer. Any other entity is the map of parsed parameters.
		Response resp = InputOutputProcessing.processRequiredFields(input, relsConfig, Collections.singletonMap("graph_name", graphNameBuilder), callback, LOGGER);
		
		Object respEntity = resp.getEntity();
		// A String entity means a required field is missing or illegal, and the error response is
		// sent back unchanged.
		if(respEntity instanceof String)
			return resp;
		// This is an unchecked cast. Any entity that is not a String is taken to be the map of
		// parsed JSON fields.
		Map<String, Object> parameters = (Map) respEntity;
		String graphName = graphNameBuilder.toString();


		// CHECKS THAT THE OPTIONAL FIELDS ARE LEGAL AND GIVE DEFAULT VALUES OTHERWISE
		List<String> nodesAttributes = new ArrayList<>();
		// The empty collections and builders below are filled in place by processOptionalFields.
		List<String> nodesKeyFields = new ArrayList<>();
		StringBuilder relWeightAttrBuilder = new StringBuilder();
		Map<String, Object> indirectRelsConfig = new HashMap<>(); 
		StringBuilder cleanBipCoeffThresholdBuilder = new StringBuilder();
		Map<String, Object> coeffProps = new HashMap<>();
		Map<String, Object> crit = new HashMap<>();

		// Only the "Louvain_criterion" object is requested here, and it is written into crit.
		InputOutputProcessing.processOptionalFields(parameters, nodesAttributes, nodesKeyFields, relWeightAttrBuilder,
 			indirectRelsConfig, cleanBipCoeffThresholdBuilder, coeffProps, Collections.singletonMap("Louvain_criterion", crit));

		String relWeightAttribute = relWeightAttrBuilder.toString();
		// The threshold arrives as text in the builder and is turned into a double by
		// transformWeight.
		double cleanBipartiteCoeffThreshold = GlobalTools.transformWeight(cleanBipCoeffThresholdBuilder.toString());
		QualityFunction criterion = MessagesProcessing.processLouvainCriterion(crit);
		// The defaults are a size of 4 and a density of 1.0. The size cast unboxes, so a supplied
		// size must already be an Integer; the density may be any number.
		int minCommSize = (int) parameters.getOrDefault("min_comm_size", Properties.DefaultValues.MIN_SIZE_OF_COMM);
		double minCommDensity = ((Number) parameters.getOrDefault("min_comm_density", Properties.DefaultValues.MIN_DENSITY_OF_COMM)).doubleValue();


		// LAUNCHES THE DETECTION OF COMMUNITIES

		LOGGER.info("BEGIN community detection on " + graphName);
		// The label depends only on the graph name. Each run replaces the previous communities of
		// that graph, and coresComputing builds the same label, so it replaces them too.
		String graphCommsName = GlobalTools.constructCommsLabel(graphName);

	    // previously computed communities of this graph are deleted before the new computation
		try {

			// Deleting first keeps old and new partitions from coexisting under one label. As a
			// result, the previous partition is gone even if this run is later interrupted.
			this.cleaner.deleteSpecificCommunities(graphCommsName);

			String commsName = this.communityAnalysisTool.computeCommunities(graphName, criterion, minCommSize, minCommDensity,
				nodesAttributes, nodesKeyFields, relWeightAttribute, relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps);

			// Metadata is updated only after a successful computation; any exception skips it.
			this.communityAnalysisTool.updateGraphMetadata(graphName);
			LOGGER.info("END community detection on " + graphName);
			
			return InputOutputProcessing.processResult("The communities " + commsName + " for the graph " 
				+ graphName + " have been computed", callback);
		}
		catch(ForbiddenGraphProcessingException forbiddenProcExc) {
			
			// Only the forbidden and interrupted cases are answered here. Any other exception
			// leaves the method.
			return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, forbiddenProcExc, false, Response.Status.FORBIDDEN);
		}
		catch(InterruptedCommunityDetectionException cancelProcExc) {

			// deletes the partial result communities of the interrupted detection
			LOGGER.trace("DELETING nodes of {}", graphCommsName);
			// Partial communities written before the interruption are removed, so no communities
			// remain under this label. The client receives 304 NOT_MODIFIED.
			this.cleaner.deleteSpecificCommunities(graphCommsName);

			return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, cancelProcExc, false, Response.Status.NOT_MODIFIED);
		}

	}


	/**
	 * This method launches the detection of the consensual communities
	 * in a graph persisted in the Neo4j database.
	 * @param input the string representation of the JSON object with graph name information
	 * @param callback the callback JSON field (useful for cross domain requests)
	 * @return a Response object containing the result message
	 */
	@Path("/corescomputing")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public Response coresComputing(String input, @QueryParam("callback") String callback) {

		// CHECKS THAT THE REQUIRED FIELDS ARE THERE AND LEGAL
		StringBuilder graphNameBuilder = new StringBuilder();
		// Filled in place by processRequiredFields, as in communityDetection.
		Map<String, Object> relsConfig = new HashMap<>();

		Response resp = InputOutputProcessing.processRequiredFields(input, relsConfig, Collections.singletonMap("graph_name", graphNameBuilder), callback, LOGGER);
		
		Object respEntity = resp.getEntity();
		// A String entity is an error answer for a missing or illegal required field.
		if(respEntity instanceof String)
			return resp;
		Map<String, Object> parameters = (Map) respEntity;
		String graphName = graphNameBuilder.toString();


		// CHECKS THAT THE OPTIONAL FIELDS ARE LEGAL AND GIVE DEFAULT VALUES OTHERWISE
		List<String> nodesAttributes = new ArrayList<>();
		List<String> nodesKeyFields = new ArrayList<>();
		StringBuilder relWeightAttrBuilder = new StringBuilder();
		Map<String, Object> indirectRelsConfig = new HashMap<>(); 
		StringBuilder cleanBipCoeffThresholdBuilder = new StringBuilder();
		Map<String, Object> coeffProps = new HashMap<>();
		// Receives the "cores_parameters" object instead of a Louvain criterion.
		Map<String, Object> coresParams = new HashMap<>();

		InputOutputProcessing.processOptionalFields(parameters, nodesAttributes, nodesKeyFields, relWeightAttrBuilder,
 			indirectRelsConfig, cleanBipCoeffThresholdBuilder, coeffProps, Collections.singletonMap("cores_parameters", coresParams));

		String relWeightAttribute = relWeightAttrBuilder.toString();
		double cleanBipartiteCoeffThreshold = GlobalTools.transformWeight(cleanBipCoeffThresholdBuilder.toString());
		// Cores reuse the "min_comm_size" and "min_comm_density" fields, with the same defaults of
		// 4 and 1.0 and the same reading.
		int minCoreSize = (int) parameters.getOrDefault("min_comm_size", Properties.DefaultValues.MIN_SIZE_OF_COMM);
		double minCoreDensity = ((Number) parameters.getOrDefault("min_comm_density", Properties.DefaultValues.MIN_DENSITY_OF_COMM)).doubleValue();


		// LAUNCHES THE DETECTION OF COMMUNITIES
		LOGGER.info("BEGIN cores computing on " + graphName);
		// This is the same label as in communityDetection, so the cores and the communities of one
		// graph overwrite each other.
		String graphCoresName = GlobalTools.constructCommsLabel(graphName);

	    // previously computed communities of this graph are deleted before the new computation
		try {

			// Clearing the label first means a later interruption leaves the graph with neither
			// old nor new results under it.
			this.cleaner.deleteSpecificCommunities(graphCoresName);

			String coresName = this.communityAnalysisTool.computeCores(graphName, coresParams, minCoreSize, minCoreDensity, 
				nodesAttributes, nodesKeyFields, relWeightAttribute, relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps);
			// Metadata is updated only when computeCores returns normally.
			this.communityAnalysisTool.updateGraphMetadata(graphName);
			LOGGER.info("END cores computing on " + graphName);
			
			return InputOutputProcessing.processResult("The consensual communities " + coresName + " for the graph " 
				+ graphName + " have been computed", callback);
		}
		catch(ForbiddenGraphProcessingException forbiddenProcExc) {
			
			return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, forbiddenProcExc, false, Response.Status.FORBIDDEN);
		}
		catch(InterruptedCoresComputingException cancelProcExc) {
			
			LOGGER.trace("DELETING nodes of {}", graphCoresName);
			// Removes the partial cores and answers 304 NOT_MODIFIED.
			this.cleaner.deleteSpecificCommunities(graphCoresName);

			return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, cancelProcExc, false, Response.Status.NOT_MODIFIED);
		}

	}	


	/**
	 * This method launches the detection of the optimal ego-centered communities of a given node (whose key
	 * field value is passed in the path of the request)
	 * @param nodeKeyValue the key field value of the node around whom communities are computed
	 * @param input the string representation of the JSON object with graph name information
	 * @param callback the callback JSON field (useful for cross domain requests)
	 * @return a Response object containing the result message
	 */
	@Path("/egocomms/{nodeKeyValue}")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public Response egoCenteredCommsComputing(@PathParam("nodeKeyValue") String nodeKeyValue,
		String input, @QueryParam("callback") String callback) {

		// CHECKS THAT THE REQUIRED FIELDS ARE THERE AND LEGAL
		StringBuilder graphNameBuilder = new StringBuilder();
		Map<String, Object> relsConfig = new HashMap<>();

		// Same request parsing as communityDetection. The node key value comes from the path, not
		// from the JSON body.
		Response resp = InputOutputProcessing.processRequiredFields(input, relsConfig, Collections.singletonMap("graph_name", graphNameBuilder), callback, LOGGER);
		
		Object respEntity = resp.getEntity();
		if(respEntity instanceof String)
			return resp;
		Map<String, Object> parameters = (Map) respEntity;
		String graphName = graphNameBuilder.toString();


		// CHECKS THAT THE OPTIONAL FIELDS ARE LEGAL AND GIVE DEFAULT VALUES OTHERWISE
		List<String> nodesAttributes = new ArrayList<>();
		List<String> nodesKeyFields = new ArrayList<>();
		StringBuilder relWeightAttrBuilder = new StringBuilder();
		Map<String, Object> indirectRelsConfig = new HashMap<>(); 
		StringBuilder cleanBipCoeffThresholdBuilder = new StringBuilder();
		Map<String, Object> coeffProps = new HashMap<>();
		Map<String, Object> crit = new HashMap<>();

		InputOutputProcessing.processOptionalFields(parameters, nodesAttributes, nodesKeyFields, relWeightAttrBuilder,
 			indirectRelsConfig, cleanBipCoeffThresholdBuilder, coeffProps, Collections.singletonMap("Louvain_criterion", crit));

		String relWeightAttribute = relWeightAttrBuilder.toString();
		double cleanBipartiteCoeffThreshold = GlobalTools.transformWeight(cleanBipCoeffThresholdBuilder.toString());
		QualityFunction criterion = MessagesProcessing.processLouvainCriterion(crit);
		int minCommSize = (int) parameters.getOrDefault("min_comm_size", Properties.DefaultValues.MIN_SIZE_OF_COMM);
		double minCommDensity = ((Number) parameters.getOrDefault("min_comm_density", Properties.DefaultValues.MIN_DENSITY_OF_COMM)).doubleValue();


		// LAUNCHES THE DETECTION
		LOGGER.info("BEGIN ego-centered communities computing for the node " + nodeKeyValue + " in graph " + graphName);
		// The label includes the node key value. Ego results for different nodes of one graph stay
		// apart, while a new run for the same node replaces the old one.
		String graphCommsName = GlobalTools.constructEgoCommsLabel(graphName, nodeKeyValue);

		try {
			
			// Only this node's previous ego communities are deleted; the graph-wide communities
			// keep their own label.
			this.cleaner.deleteSpecificCommunities(graphCommsName);

			String commsName = this.communityAnalysisTool.computeEgoCenteredCommunities(graphName, nodeKeyValue, criterion, minCommSize, minCommDensity,
				nodesAttributes, nodesKeyFields, relWeightAttribute, relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps);
			this.communityAnalysisTool.updateGraphMetadata(graphName);
			LOGGER.info("END ego-centered communities computing for the node " + nodeKeyValue + " in graph " + graphName);
			
			return InputOutputProcessing.processResult("The ego-centered communities " + commsName + " for the node " 
				+ nodeKeyValue + " in graph " + graphName + " have been computed", callback);

		}
		catch(ForbiddenGraphProcessingException forbiddenProcExc) {
			
			return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, forbiddenProcExc, false, Response.Status.FORBIDDEN);
		}
		catch(InterruptedEgoCommsComputingException cancelProcExc) {
			
			LOGGER.info("DELETING nodes of {}", graphCommsName);
			// Removes the partial ego communities of this node only and answers 304 NOT_MODIFIED.
			this.cleaner.deleteSpecificCommunities(graphCommsName);
			
			return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, cancelProcExc, false, Response.Status.NOT_MODIFIED);

		}
		
	}



	/**
	 * This method launches the computing of the optimal ego-centered cores of a given node (whose key
	 * field value is passed in the path of the request)
	 * @param nodeKeyValue the key field value of the node around whom the consensual communities
	 * are computed
	 * @param input the string representation of the JSON object with graph name information
	 * @param callback the callback JSON field (useful for cross domain requests)
	 * @return a Response object containing the result message
	 */
	@Path("/egocores/{nodeKeyValue}")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public Response egoCenteredCoresComputing(@PathParam("nodeKeyValue") String nodeKeyValue,
		String input, @QueryParam("callback") String callback) {

		// CHECKS THAT THE REQUIRED FIELDS ARE THERE AND LEGAL
		StringBuilder graphNameBuilder = new StringBuilder();
		Map<String, Object> relsConfig = new HashMap<>();

		Response resp = InputOutputProcessing.processRequiredFields(input, relsConfig, Collections.singletonMap("graph_name", graphNameBuilder), callback, LOGGER);
		
		Object respEntity = resp.getEntity();
		if(respEntity instanceof String)
			return resp;
		Map<String, Object> parameters = (Map) respEntity;
		String graphName = graphNameBuilder.toString();


		// CHECKS THAT THE OPTIONAL FIELDS ARE LEGAL AND GIVE DEFAULT VALUES OTHERWISE
		List<String> nodesAttributes = new ArrayList<>();
		List<String> nodesKeyFields = new ArrayList<>();
		StringBuilder relWeightAttrBuilder = new StringBuilder();
		Map<String, Object> indirectRelsConfig = new HashMap<>(); 
		StringBuilder cleanBipCoeffThresholdBuilder = new StringBuilder();
		Map<String, Object> coeffProps = new HashMap<>();
		// Receives the "cores_parameters" object.
		Map<String, Object> coresParams = new HashMap<>();

		InputOutputProcessing.processOptionalFields(parameters, nodesAttributes, nodesKeyFields, relWeightAttrBuilder,
 			indirectRelsConfig, cleanBipCoeffThresholdBuilder, coeffProps, Collections.singletonMap("cores_parameters", coresParams));

		String relWeightAttribute = relWeightAttrBuilder.toString();
		double cleanBipartiteCoeffThreshold = GlobalTools.transformWeight(cleanBipCoeffThresholdBuilder.toString());
		int minCoreSize = (int) parameters.getOrDefault("min_comm_size", Properties.DefaultValues.MIN_SIZE_OF_COMM);
		double minCoreDensity = ((Number) parameters.getOrDefault("min_comm_density", Properties.DefaultValues.MIN_DENSITY_OF_COMM)).doubleValue();


		// LAUNCHES THE DETECTION
		LOGGER.info("BEGIN ego-centered cores computing for the node " + nodeKeyValue + " in graph " + graphName);
		// This is the same label as in egoCenteredCommsComputing for the same node, so a node's
		// ego cores and ego communities replace each other.
		String graphCoresName = GlobalTools.constructEgoCommsLabel(graphName, nodeKeyValue);

		try {

			// Clearing first means an interrupted run leaves nothing under this node's label.
			this.cleaner.deleteSpecificCommunities(graphCoresName);

			String coresName = this.communityAnalysisTool.computeEgoCenteredCores(graphName, nodeKeyValue, coresParams, minCoreSize, minCoreDensity,
				nodesAttributes, nodesKeyFields, relWeightAttribute, relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps);
			this.communityAnalysisTool.updateGraphMetadata(graphName);
			LOGGER.info("END ego-centered cores computing for the node " + nodeKeyValue + " in graph " + graphName);
			
			return InputOutputProcessing.processResult("The ego-centered cores " + coresName + " for the node " 
				+ nodeKeyValue + " in graph " + graphName + " have been computed", callback);

		}
		catch(ForbiddenGraphProcessingException forbiddenProcExc) {
			
			return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, forbiddenProcExc, false, Response.Status.FORBIDDEN);
		}
		catch(InterruptedEgoCommsComputingException cancelProcExc) {
			
			// Cancelling ego cores is signalled by the ego communities exception type. The partial
			// cores are deleted and 304 is returned.
			LOGGER.trace("DELETING nodes of {}", graphCoresName);
			this.cleaner.deleteSpecificCommunities(graphCoresName);

			return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, cancelProcExc, false, Response.Status.NOT_MODIFIED);
		}

	}

}
