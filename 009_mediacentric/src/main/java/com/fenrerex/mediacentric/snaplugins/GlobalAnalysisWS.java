/*
 * Runs a full analysis of a graph stored in Neo4j through one POST endpoint at /globalanalysis.
 * The constructor builds a single metadata manager, schema manager, graph loader and results
 * savior, and shares them between a community tool and a centrality tool. execute validates the
 * JSON body, deletes earlier communities of the graph, then runs in order either cores or Louvain
 * communities, then centralities, then influences, and finally updates the graph metadata. A
 * forbidden graph yields a 403 response; an interruption in any of the four stages deletes the
 * graph's communities and yields a 304 response.
 */
package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snacore.analysis.CentralitiesComputingTool;
import com.fenrerex.mediacentric.snacore.analysis.CommunityAnalysisTool;
import com.fenrerex.mediacentric.snacore.communitydetection.criteria.QualityFunction;
import com.fenrerex.mediacentric.snacore.datareading.TargetedGraphLoading;
import com.fenrerex.mediacentric.snacore.datawriting.GraphCleaning;
import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedCentralNodesSearchingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedCommunityDetectionException;
import com.fenrerex.mediacentric.snacore.management.InterruptedCoresComputingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedInfluencersSearchingException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snacore.management.SchemaManagement;
import com.fenrerex.mediacentric.snacore.utils.MessagesProcessing;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.Properties;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.neo4j.graphdb.GraphDatabaseService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/globalanalysis")
public class GlobalAnalysisWS {
	/**
	 * The logger
	 */
	private final static Logger LOGGER = LoggerFactory.getLogger(GlobalAnalysisWS.class);
	/**
	 * The centralities computing tool
	 */
	private CentralitiesComputingTool centralitiesComputingTool;
	/**
	 * The communities detection tool
	 */
	private CommunityAnalysisTool communityAnalysisTool;
	/**
	 * The graph cleaner
	 */
	private GraphCleaning cleaner;

	/**
	 * This constructor needs to have the graph database service
	 * (automatically injected via the @context annotation).
	 * @param database the database service
	 */
	public GlobalAnalysisWS(@Context GraphDatabaseService database) {

		// Taken once so that both analysis tools receive the same instant.
		long currentTime = (new Date()).getTime();
		MetaInfoManagement manager = new DAOMetaInfo(database);
		SchemaManagement schemaManager = new DAOSchemaManager(database);
		TargetedGraphLoading targetedLoader = new GraphsLoader(database, manager);
		// One savior and one loader serve both tools, so community and centrality results go
		// through the same metadata and schema managers.
		ResultsSavior resultsSavior = new ResultsSavior(database, manager, schemaManager);
		this.communityAnalysisTool = new CommunityAnalysisTool(resultsSavior, targetedLoader, manager, currentTime);
		this.centralitiesComputingTool = new CentralitiesComputingTool(resultsSavior, targetedLoader, manager, currentTime);
		this.cleaner = new GraphsCleaner(database, schemaManager);
		
	}


	/**
	 * This method launches the global analysis of a graph: the (consensual) communities detection,
	 * the centralities computing and the influences computing.
	 * @param input the string representation of the JSON object with graph name information
	 * @param callback the callback JSON field (useful for cross domain requests)
	 * @return a Response object containing the result message
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public Response execute(String input, @QueryParam("callback") String callback) {

		// CHECKS THAT THE REQUIRED FIELDS ARE THERE AND LEGAL
		StringBuilder graphNameBuilder = new StringBuilder();
		Map<String, Object> relsConfig = new HashMap<>();

		// Fills relsConfig and graphNameBuilder as side effects; the response entity is either an
		// error message String or the parsed parameter map.
		Response resp = InputOutputProcessing.processRequiredFields(input, relsConfig, Collections.singletonMap("graph_name", graphNameBuilder), callback, LOGGER);
		
		Object respEntity = resp.getEntity();
		// A String entity means the required fields failed validation, and that error response is
		// returned unchanged.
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
		Map<String, Object> commsProps = new HashMap<>();
		Map<String, Object> centralityFunc = new HashMap<>();
		// commsProps is registered under both "Louvain_criterion" and "cores_parameters", so
		// whichever key the request supplies is read into the same map.
		Map<String, Map<String, Object>> calculusProps = new HashMap<>();
		calculusProps.put("Louvain_criterion", commsProps);
		calculusProps.put("cores_parameters", commsProps);
		calculusProps.put("centrality_function", centralityFunc);
		// The returned flag decides the branch below: true sends commsProps to computeCores, false
		// reads it as a Louvain criterion.
		boolean coresPropsAreHere = InputOutputProcessing.processOptionalFields(parameters, nodesAttributes, nodesKeyFields,
 			relWeightAttrBuilder, indirectRelsConfig, cleanBipCoeffThresholdBuilder, coeffProps, calculusProps);

		String relWeightAttribute = relWeightAttrBuilder.toString();
		double cleanBipartiteCoeffThreshold = GlobalTools.transformWeight(cleanBipCoeffThresholdBuilder.toString()); 
		// The cast unboxes, so a supplied size that is not an Integer throws ClassCastException;
		// the density accepts any Number.
		int minCommSize = (int) parameters.getOrDefault("min_comm_size", Properties.DefaultValues.MIN_SIZE_OF_COMM);
		double minCommDensity = ((Number) parameters.getOrDefault("min_comm_density", Properties.DefaultValues.MIN_DENSITY_OF_COMM)).doubleValue();
		// These two time attributes are used only by the influence computation, which falls back
		// to these names when the request omits them.
		String nodesTimeAttribute = (String) parameters.getOrDefault("nodes_time_attribute", "MC_tech_first_publication");
		String relTimeAttribute = (String) parameters.getOrDefault("rel_time_attribute", "MC_tech_first_time");


		// ANALYSIS

		LOGGER.info("BEGIN global analysis on {}", graphName);


		// Order matters: old communities are removed first so the new run does not mix with them,
		// and metadata is updated only after every stage has succeeded.
		try {

			// previously computed communities of this graph are deleted before the new computation
			this.cleaner.deleteSpecificCommunities(GlobalTools.constructCommsLabel(graphName));
			String groupName;
			if(coresPropsAreHere)
				groupName = this.communityAnalysisTool.computeCores(graphName, commsProps, minCommSize, minCommDensity, nodesAttributes, 
					nodesKeyFields, relWeightAttribute, relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps);
			else {
				// The criterion is parsed only on this branch, since commsProps holds cores
				// parameters on the other.
				QualityFunction criterion = MessagesProcessing.processLouvainCriterion(commsProps);
				groupName = this.communityAnalysisTool.computeCommunities(graphName, criterion, minCommSize, minCommDensity,
					nodesAttributes, nodesKeyFields, relWeightAttribute, relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps);
			}
			// Centralities reuse the request's relationship and bipartite settings, but not its
			// node key fields.
			this.centralitiesComputingTool.computeCentralitiesInGraph(graphName, centralityFunc, nodesAttributes, relWeightAttribute, relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps);


			// Influence computation ignores the request's relsConfig and uses this fixed set:
			// "refers_to" gets -1.0, and the other three types get their default weight factors.
			Map<String, Object> relsConf = new HashMap<>();
			relsConf.put("refers_to", -1.0);
			relsConf.put("retweets", GlobalTools.getDefaultWeightFactor("retweets"));
			relsConf.put("comments", GlobalTools.getDefaultWeightFactor("comments"));
			relsConf.put("likes", GlobalTools.getDefaultWeightFactor("likes"));
			this.centralitiesComputingTool.computeInfluencesInGraph(graphName, relsConf, nodesTimeAttribute, relTimeAttribute, relWeightAttribute);

			this.communityAnalysisTool.updateGraphMetadata(graphName);

			LOGGER.info("END global analysis on {}", graphName);

			// The success message names only the community group, even though centralities and
			// influences were also computed.
			return InputOutputProcessing.processResult("The (consensual) communities " + groupName + " of graph " + graphName + " have been computed", callback);
		}
		catch(ForbiddenGraphProcessingException forbiddenProcExc) {
			
			// The empty first argument leaves the forbidden exception to supply the message.
			return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, forbiddenProcExc, false, Response.Status.FORBIDDEN);
		}
		catch(InterruptedCommunityDetectionException | InterruptedCoresComputingException | InterruptedCentralNodesSearchingException | InterruptedInfluencersSearchingException cancelProcExc) {
			
			// The label is rebuilt here because the try block did not keep it; only communities
			// under this label are deleted, whichever stage was interrupted.
			String graphGroupsName = GlobalTools.constructCommsLabel(graphName);
			LOGGER.trace("DELETING communities {}", graphGroupsName);
			this.cleaner.deleteSpecificCommunities(graphGroupsName);

			// NOT_MODIFIED (304) reports that the interrupted analysis left no new communities.
			return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, cancelProcExc, false, Response.Status.NOT_MODIFIED);
		}


	}


}
