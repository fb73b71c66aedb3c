package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snacore.analysis.GraphsExactComparisonTool;
import com.fenrerex.mediacentric.snacore.datawriting.GraphCleaning;
import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedGraphsComparisonException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snacore.management.SchemaManagement;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snaplugins.management.DAOMetaInfo;
import com.fenrerex.mediacentric.snaplugins.management.DAOSchemaManager;
import com.fenrerex.mediacentric.snaplugins.reading.GraphsLoader;
import com.fenrerex.mediacentric.snaplugins.utils.InputOutputProcessing;
import com.fenrerex.mediacentric.snaplugins.writing.GraphsCleaner;
import com.fenrerex.mediacentric.snaplugins.writing.ResultsSavior;

import java.util.ArrayList;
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
 * Web service to compute the asymmetric difference between 2 graphs.
 */
@Path(value="/graphsdiff")
public class GraphsDiffWS {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GraphsDiffWS.class);
	
	/** Database metadata management */
	private MetaInfoManagement manager;
	/** Tool to clean graphs */
	private GraphCleaning cleaner;
	/** Tool to compute the difference between both graphs */
	private GraphsExactComparisonTool graphsDiffTool;
	
	/**
	 * Constructor.
	 * Initialize the different management and tools required 
	 * to clean, read and save the graphs
	 * 
	 * @param database 	database
	 */
	public GraphsDiffWS(@Context GraphDatabaseService database) {
		SchemaManagement schemaManager = new DAOSchemaManager(database);
		manager = new DAOMetaInfo(database);
		cleaner = new GraphsCleaner(database, schemaManager);
		// This tool is built without the timestamp argument that the comparison service passes.
		graphsDiffTool = new GraphsExactComparisonTool(new ResultsSavior(
				database, manager, schemaManager), new GraphsLoader(
						database, manager), manager);
	}

    /**
     * Compute the asymmetric difference between 2 graphs, after deleting
     * any previously computed difference between them.
     * 
     * @param inputParametersInJSON	the data parameters of the graphs (in JSON)
     * @param callback	the name of the request callback
	 * @return	a message of success or failure
     */
	@POST
	@Consumes("application/json")
	@Produces("text/plain")
    public Response execute(String inputParametersInJSON, 
    		@QueryParam("callback") String callback) {
		//Fields that MUST be passed as parameters of the request
		StringBuilder firstGraphNameBuilder = new StringBuilder();
		StringBuilder secondGraphNameBuilder = new StringBuilder();
		Map<String, StringBuilder> argsMap = new HashMap<>();
		argsMap.put("first_graph_name", firstGraphNameBuilder);
		argsMap.put("second_graph_name", secondGraphNameBuilder);
		// Here the relations are collected as a list, not as a configuration map, and they go
		// straight to computeGraphsDiff.
		List<String> relations = new ArrayList<>();
		Response resp = InputOutputProcessing.processRequiredFields(inputParametersInJSON, 
				relations, argsMap, callback, LOGGER);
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
		@SuppressWarnings("unchecked")
		List<String> nodesKeyFields = (List<String>) parameters
		.getOrDefault("nodes_key_fields", new ArrayList<>());
		// When absent, the weight attribute defaults to "count". A non-string value makes the cast
		// throw ClassCastException.
		String relWeightAttribute = (String)parameters
				.getOrDefault("rel_weight_attribute", "count");
		//Computation of the graphs difference
		LOGGER.info("BEGIN graphs difference computing between " + firstGraphName + " and " + secondGraphName);
		// The label is built from both names in request order, since the difference is asymmetric.
		String graphsDiffName = GlobalTools.constructDiffLabel(firstGraphName, secondGraphName);
		try {
			LOGGER.trace("DELETING previous nodes of " + graphsDiffName);
			// Both the stored nodes and the metadata of any earlier difference are removed, so a
			// rerun replaces it instead of adding to it.
			cleaner.deleteGraph(graphsDiffName);
			manager.deleteGraphInfo(graphsDiffName);
			graphsDiffTool.computeGraphsDiff(firstGraphName, 
					secondGraphName, nodesKeyFields, relations, relWeightAttribute);
			LOGGER.info("END graphs difference computing between " + firstGraphName + " and " + secondGraphName);
			
			// The success message is plain text, to match the text/plain this endpoint produces.
			return InputOutputProcessing.processResult("The asymmetric difference between graphs " + 
					firstGraphName + " and " + secondGraphName + " has been computed", callback);
		}
		catch (ForbiddenGraphProcessingException forbiddenProcExc) {
			return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, 
					forbiddenProcExc, false, Response.Status.FORBIDDEN);
		}
		catch (InterruptedGraphsComparisonException cancelProcExc){
			LOGGER.trace("DELETING nodes of {}", graphsDiffName); 
			// An interrupted computation has its partial nodes and metadata removed. The caller
			// gets 304.
			cleaner.deleteGraph(graphsDiffName);
			manager.deleteGraphInfo(graphsDiffName);
			return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, 
					cancelProcExc, false, Response.Status.NOT_MODIFIED);
		}
    }

}
