package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snacore.analysis.CommunityAnalysisTool;
import com.fenrerex.mediacentric.snacore.analysis.GraphsApproximativeComparisonTool;
import com.fenrerex.mediacentric.snacore.analysis.GraphsExactComparisonTool;
import com.fenrerex.mediacentric.snacore.communitydetection.criteria.QualityFunction;
import com.fenrerex.mediacentric.snacore.datawriting.GraphCleaning;
import com.fenrerex.mediacentric.snacore.datawriting.SimilaritiesSaving;
import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedCommunityDetectionException;
import com.fenrerex.mediacentric.snacore.management.InterruptedGraphsComparisonException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snacore.management.SchemaManagement;
import com.fenrerex.mediacentric.snacore.utils.MessagesProcessing;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snaplugins.management.DAOMetaInfo;
import com.fenrerex.mediacentric.snaplugins.management.DAOSchemaManager;
import com.fenrerex.mediacentric.snaplugins.reading.GraphsLoader;
import com.fenrerex.mediacentric.snaplugins.utils.InputOutputProcessing;
import com.fenrerex.mediacentric.snaplugins.writing.GraphsCleaner;
import com.fenrerex.mediacentric.snaplugins.writing.ResultsSavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.neo4j.graphdb.GraphDatabaseService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web service to compare 2 graphs provided with all their communities
 */
@Path(value="/graphscomparison")
public class GraphsComparisonWS {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GraphsComparisonWS.class);
	
	/** Tool to clean the communities and intermediate nodes */
	private GraphCleaning cleaner;
	/** Tool to compute the communities */
	private CommunityAnalysisTool communityAnalysisTool;
	/** Tool to compute an approximative similarity between 2 graphs */
	private GraphsApproximativeComparisonTool graphsApproximativeComparisonTool;
	/** Tool to compute an exact similarity between 2 graphs */
	private GraphsExactComparisonTool graphsExactComparisonTool;
	/** Tool to save the graph similarity */
	private SimilaritiesSaving similaritiesSavior;
	
	/**
	 * Constructor.
	 * Initialize the different management and tools required 
	 * to get, save and compute informations on the graphs
	 * 
	 * @param database 	database
	 */
	public GraphsComparisonWS(@Context GraphDatabaseService database) {
		// One timestamp is taken per request and handed to all three analysis tools, so the
		// communities and both comparisons of a request share the same time value.
		long currentTime = new Date().getTime();
		MetaInfoManagement manager = new DAOMetaInfo(database);
		SchemaManagement schemaManager = new DAOSchemaManager(database);
		cleaner = new GraphsCleaner(database, schemaManager);
		//Reading
		GraphsLoader graphLoader = new GraphsLoader(database, manager);
		//Writing
		ResultsSavior resultsSavior = new ResultsSavior(database, manager, schemaManager);
		// The same ResultsSavior instance serves as the similarity saver and as the writer for
		// every analysis tool built below.
		similaritiesSavior = resultsSavior;
		//Analysis
		communityAnalysisTool = new CommunityAnalysisTool(resultsSavior, 
				graphLoader, manager, currentTime);
		graphsApproximativeComparisonTool = new GraphsApproximativeComparisonTool(
				resultsSavior, graphLoader, manager, currentTime);
		graphsExactComparisonTool = new GraphsExactComparisonTool(resultsSavior, graphLoader, 
				manager, currentTime);
	}

	
	/**
     * Method of this web service which exactly computes and save 
     * in the database the value of similarity between 2 graphs
     * from all their communities.
	 * 
     * @param inputParametersInJSON	the data parameters of the graphs (in JSON)
     * @param callback	the name of the request callback
	 * @return	a message of success or failure
     */
	@Path("/allcomms")
	@POST
	@Consumes("application/json")
	@Produces("application/json")
    public Response allComms(String inputParametersInJSON, 
    		@QueryParam("callback") String callback) {
		Map<String, Object> jsonResponse = new HashMap<>();
		//Fields that MUST be passed as parameters of the request
		StringBuilder firstGraphNameBuilder = new StringBuilder();
		StringBuilder secondGraphNameBuilder = new StringBuilder();
		Map<String, StringBuilder> argsMap = new HashMap<>();
		argsMap.put("first_graph_name", firstGraphNameBuilder);
		argsMap.put("second_graph_name", secondGraphNameBuilder);
		// processRequiredFields also fills this map with the relations configuration, which is
		// later used both for community detection and for the comparison.
		Map<String, Object> relsConfig = new HashMap<>();
		Response resp = InputOutputProcessing.processRequiredFields(inputParametersInJSON, 
				relsConfig, argsMap, callback, LOGGER);
		// A String entity means the required fields could not be processed, and that response is
		// returned unchanged. Any other entity is the parsed parameter map.
		Object respEntity = resp.getEntity();
		if (respEntity instanceof String) {
			//If an error has happened, return the default Response sent
			return resp;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> parameters = (Map<String, Object>)respEntity;
		// The builders are read only after processRequiredFields has run, because it is what
		// writes the graph names into them.
		String firstGraphName = firstGraphNameBuilder.toString();
		String secondGraphName = secondGraphNameBuilder.toString();
		//Fields that MAY be passed as parameters of the request
		List<String> nodesAttributes = new ArrayList<>();
		List<String> nodesKeyFields = new ArrayList<>();
		StringBuilder relWeightAttrBuilder = new StringBuilder();
		Map<String, Object> indirectRelsConfig = new HashMap<>();
		StringBuilder cleanBipCoeffThresholdBuilder = new StringBuilder();
		Map<String, Object> coeffProps = new HashMap<>();
		// Each container is passed in to receive the matching optional field. The same containers
		// are then used for both graphs.
		InputOutputProcessing.processOptionalFields(parameters, nodesAttributes, nodesKeyFields, 
				relWeightAttrBuilder, indirectRelsConfig, cleanBipCoeffThresholdBuilder, 
				coeffProps);
		String relWeightAttribute = relWeightAttrBuilder.toString();
		// The threshold arrives as text and is converted here with the same helper used for
		// weights.
		double cleanBipartiteCoeffThreshold = GlobalTools.transformWeight(cleanBipCoeffThresholdBuilder.toString());
		//Fields that will be set by default
		int minCommSize = 2;
		double minCommDensity = 0.5;
		// Passing null means no request value chooses the Louvain criterion.
		QualityFunction criterion = MessagesProcessing.processLouvainCriterion(null);
		//Compute the communities of the graphs
		LOGGER.info("BEGIN comparison computation between " + firstGraphName + " and " + secondGraphName);
		// The comparison works on these community labels, not on the graph names. The same labels
		// are used for the deletions in the catch block.
		String firstCommsName = GlobalTools.constructCommsLabel(firstGraphName);
		String secondCommsName = GlobalTools.constructCommsLabel(secondGraphName);
		try {
			LOGGER.trace("DELETING previous communities " + firstCommsName + " and " + secondCommsName); 
			// Communities already stored under these labels are deleted first, so the comparison
			// reads only the communities computed below.
			cleaner.deleteSpecificCommunities(firstCommsName);
			cleaner.deleteSpecificCommunities(secondCommsName);
			LOGGER.trace("COMPUTING communities on graphs " + firstGraphName + " and " + secondGraphName);
			communityAnalysisTool.computeCommunities(firstGraphName, criterion, minCommSize, minCommDensity, 
					nodesAttributes, nodesKeyFields, relWeightAttribute, relsConfig, indirectRelsConfig, 
					cleanBipartiteCoeffThreshold, coeffProps);
			communityAnalysisTool.computeCommunities(secondGraphName, criterion, minCommSize, minCommDensity, 
					nodesAttributes, nodesKeyFields, relWeightAttribute, relsConfig, indirectRelsConfig, 
					cleanBipartiteCoeffThreshold, coeffProps);
			// Relation configurations are turned into lists here. The first graph's labels always
			// come first in the argument order.
			double graphsSimilarity = graphsExactComparisonTool.compareGraphs(firstCommsName, secondCommsName, 
					nodesKeyFields, MessagesProcessing.constructRelationsList(relsConfig), 
					MessagesProcessing.constructRelationsList(indirectRelsConfig), relWeightAttribute);
			// The score is saved before the response is built, so it stays stored even if the
			// response cannot be sent.
			similaritiesSavior.saveGraphsSimilarity(firstGraphName, 
					secondGraphName, graphsSimilarity, "Max Jaccard/NMI", new Date().getTime());
			jsonResponse.put("similarity_score", graphsSimilarity);
			LOGGER.info("END comparison computation between on " + firstGraphName + " and " + secondGraphName);
			return InputOutputProcessing.processResults(jsonResponse, callback, LOGGER);
		}
		catch (ForbiddenGraphProcessingException forbiddenProcExc) {
			return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, 
					forbiddenProcExc, false, Response.Status.FORBIDDEN);
		}
		catch (InterruptedCommunityDetectionException | InterruptedGraphsComparisonException cancelProcExc){
			LOGGER.trace("DELETING communities " + firstCommsName + " and " + secondCommsName); 
			cleaner.deleteSpecificCommunities(firstCommsName);
			cleaner.deleteSpecificCommunities(secondCommsName);
			return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, 
					cancelProcExc, false, Response.Status.NOT_MODIFIED);
		}
    }
	
	/**
     * Method of this web service which APPROXIMATIVELY computes and save 
     * in the database the value of similarity between 2 graphs
     * by using a centrality function on their communities.
	 * 
     * @param inputParametersInJSON	the data parameters of the graphs (in JSON)
     * @param callback	the name of the request callback
	 * @return	a message of success or failure
     */
	@Path("/centralcomms")
	@POST
	@Consumes("application/json")
	@Produces("application/json")
    public Response centralComms(String inputParametersInJSON, 
    		@QueryParam("callback") String callback) {
		Map<String, Object> jsonResponse = new HashMap<>();
		//Fields that MUST be passed as parameters of the request
		StringBuilder firstGraphNameBuilder = new StringBuilder();
		StringBuilder secondGraphNameBuilder = new StringBuilder();
		Map<String, StringBuilder> argsMap = new HashMap<>();
		argsMap.put("first_graph_name", firstGraphNameBuilder);
		argsMap.put("second_graph_name", secondGraphNameBuilder);
		Map<String, Object> relsConfig = new HashMap<>();
		Response resp = InputOutputProcessing.processRequiredFields(inputParametersInJSON, 
				relsConfig, argsMap, callback, LOGGER);
		Object respEntity = resp.getEntity();
		if (respEntity instanceof String) {
			//If an error has happened, return the default Response sent
			return resp;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> parameters = (Map<String, Object>)respEntity;
		String firstGraphName = firstGraphNameBuilder.toString();
		String secondGraphName = secondGraphNameBuilder.toString();
		//Fields that MAY be passed as parameters of the request
		List<String> nodesAttributes = new ArrayList<>();
		List<String> nodesKeyFields = new ArrayList<>();
		StringBuilder relWeightAttrBuilder = new StringBuilder();
		Map<String, Object> indirectRelsConfig = new HashMap<>();
		StringBuilder cleanBipCoeffThresholdBuilder = new StringBuilder();
		Map<String, Object> coeffProps = new HashMap<>();
		// This map is filled from the "centrality_function" field and is passed only to the
		// approximate comparison.
		Map<String, Object> function = new HashMap<>(); 
		InputOutputProcessing.processOptionalFields(parameters, nodesAttributes, nodesKeyFields, 
				relWeightAttrBuilder, indirectRelsConfig, cleanBipCoeffThresholdBuilder, 
				coeffProps, Collections.singletonMap("centrality_function", function));
		String relWeightAttribute = relWeightAttrBuilder.toString();
		double cleanBipartiteCoeffThreshold = GlobalTools.transformWeight(cleanBipCoeffThresholdBuilder.toString());
		//Fields that will be set by default
		int minCommSize = 2;
		double minCommDensity = 0.5;
		QualityFunction criterion = MessagesProcessing.processLouvainCriterion(null);
		//Compute the communities of the graphs
		LOGGER.info("BEGIN comparison computation between " + firstGraphName + " and " + secondGraphName);
		String firstCommsName = GlobalTools.constructCommsLabel(firstGraphName);
		String secondCommsName = GlobalTools.constructCommsLabel(secondGraphName);
		try {
			LOGGER.trace("DELETING previous communities " + firstCommsName); 
			// As in allComms, old communities are removed before recomputing so the comparison
			// reads only this run's results.
			cleaner.deleteSpecificCommunities(firstCommsName);
			LOGGER.trace("DELETING previous communities " + secondCommsName); 
			cleaner.deleteSpecificCommunities(secondCommsName);
			LOGGER.trace("COMPUTING communities on graphs " + firstGraphName + " and " + secondGraphName);
			communityAnalysisTool.computeCommunities(firstGraphName, criterion, minCommSize, minCommDensity, 
					nodesAttributes, nodesKeyFields, relWeightAttribute, relsConfig, indirectRelsConfig, 
					cleanBipartiteCoeffThreshold, coeffProps);
			communityAnalysisTool.computeCommunities(secondGraphName, criterion, minCommSize, minCommDensity, 
					nodesAttributes, nodesKeyFields, relWeightAttribute, relsConfig, indirectRelsConfig, 
					cleanBipartiteCoeffThreshold, coeffProps);
			// The approximate comparison takes the centrality function, unlike the exact tool in
			// allComms.
			double graphsSimilarity = graphsApproximativeComparisonTool.compareGraphs(firstCommsName, secondCommsName,
					function, nodesKeyFields, MessagesProcessing.constructRelationsList(relsConfig), 
					MessagesProcessing.constructRelationsList(indirectRelsConfig), relWeightAttribute);
			similaritiesSavior.saveGraphsSimilarity(firstGraphName, 
					secondGraphName, graphsSimilarity, "Max Jaccard/NMI", new Date().getTime());
			jsonResponse.put("similarity_score", graphsSimilarity);
			LOGGER.info("END comparison computation between on " + firstGraphName + " and " + secondGraphName);
			return InputOutputProcessing.processResults(jsonResponse, callback, LOGGER);
		}
		catch (ForbiddenGraphProcessingException forbiddenProcExc) {
			return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, 
					forbiddenProcExc, false, Response.Status.FORBIDDEN);
		}
		catch (InterruptedCommunityDetectionException | InterruptedGraphsComparisonException cancelProcExc){
			// Both labels are cleaned on interruption, matching allComms.
			LOGGER.trace("DELETING communities " + firstCommsName + " and " + secondCommsName); 
			cleaner.deleteSpecificCommunities(firstCommsName);
			cleaner.deleteSpecificCommunities(secondCommsName);
			return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, 
					cancelProcExc, false, Response.Status.NOT_MODIFIED);
		}
    }

}
