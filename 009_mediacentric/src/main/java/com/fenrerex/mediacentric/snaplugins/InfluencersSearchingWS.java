package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snacore.analysis.MostImportantSearchingTool;
import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedInfluencersSearchingException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snaplugins.management.DAOMetaInfo;
import com.fenrerex.mediacentric.snaplugins.reading.GraphsLoader;
import com.fenrerex.mediacentric.snaplugins.utils.InputOutputProcessing;
import com.fenrerex.mediacentric.snaplugins.utils.MediaCentricGraphDB;

import java.util.Collections;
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

/**
 * Webservice used to compute the graph indicators
 */
@Path("/influencers")
public class InfluencersSearchingWS {

    /** Logger of that wrapper */
    private static final Logger LOGGER = LoggerFactory.getLogger(InfluencersSearchingWS.class);

    private MediaCentricGraphDB graphDB;
    // Tools to compute the most influential actors on the wrapped graph
    private MostImportantSearchingTool mostImportantSearchingTool;

    /**
     * Instantiates a new instance of the {@link InfluencersSearchingWS} class
     * @param database  DB of the cypher queries
     */
    public InfluencersSearchingWS(@Context GraphDatabaseService database) {
        this.graphDB = new MediaCentricGraphDB(database);

        MetaInfoManagement manager = new DAOMetaInfo(database);
        this.mostImportantSearchingTool = new MostImportantSearchingTool(new GraphsLoader(database, manager),
                manager);
    }

    /**
     * To compute the most influential actors in community.
     * @param input
     *      The JSON input to configure the search of influential actors.
     * @param callback
     *      The JSON callback parameter to avoid CORS violations.
     * @return
     *      The most influential actors in the input community.
     */
    @Path("/comm")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response influencersInCommComputing(
            String input,
            @QueryParam("callback") String callback)
    {
        // Variables initialization
        Map<String,Object>  jsonResponse = new HashMap<>();
        // JSON Parsing
        StringBuilder commsNameBuilder = new StringBuilder();
        StringBuilder commIdBuilder =  new StringBuilder();
        Map<String,StringBuilder> argsMap = new HashMap<>();
        argsMap.put("comms_name", commsNameBuilder);
        argsMap.put("comm_id", commIdBuilder);
        Map<String,Object> relsConfig = new HashMap<>();
        Response resp = InputOutputProcessing.processRequiredFields(
                input,
                relsConfig,
                argsMap,
                callback,
                LOGGER);
        Object respEntity = resp.getEntity();
        if(respEntity instanceof String) {
            return resp;
        }

        // Default fields
        Map<String, Object> parameters = (Map<String, Object>)respEntity;
        String commsName = commsNameBuilder.toString();
        String  commID = commIdBuilder.toString();
        String  nodesTimeAttribute = (String)parameters.getOrDefault("nodes_time_attribute", "MC_tech_first_publication");
        String relTimeAttribute = (String)parameters.getOrDefault("rel_time_attribute", "MC_tech_first_time");
        String  relWeightAttribute = (String)parameters.getOrDefault("rel_weight_attribute", "count");
        int nbMaxNodes = (Integer)parameters.getOrDefault("nb_max_nodes",10);

        LOGGER.info("BEGIN influencers searching on " + commsName + "_" + commID);
        // Core of the web service
        try {
            List<Long> mostInfluentialNodesIDs = this.mostImportantSearchingTool.getMostInfluentialNodesInCommunity(
                    commsName,
                    commID,
                    relsConfig,
                    nodesTimeAttribute,
                    relTimeAttribute,
                    relWeightAttribute,
                    nbMaxNodes);
            jsonResponse.put(
                    "influencers",
                    this.graphDB.getAllPropertiesOfNodes(GlobalTools.getGraphName(commsName), mostInfluentialNodesIDs));
            // The response to return
            LOGGER.info("END influencers searching on " + commsName + "_" + commID);
            return InputOutputProcessing.processResults(jsonResponse, callback,LOGGER);
        } catch(ForbiddenGraphProcessingException forbiddenProcExc) { // Processing of exception
            return InputOutputProcessing.constructHttpResponse(
                    "", callback, LOGGER, forbiddenProcExc, false, Response.Status.FORBIDDEN);
        } catch(InterruptedInfluencersSearchingException cancelProcExc) { // Processing of exception
            return InputOutputProcessing.constructHttpResponse(
                    "", callback, LOGGER, cancelProcExc, false, Response.Status.NOT_MODIFIED);
        }
    }

    /**
     * To compute the most influential actors in graph.
     * @param input
     *      The JSON input to configure the search of influential actors.
     * @param callback
     *      The JSON callback parameter to avoid CORS violations.
     * @return
     *      The most influential actors in the input graph.
     */
    @Path("/graph")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response influencersInGraphComputing(
            String input,
            @QueryParam("callback") String callback)
    {
        // Variables initialization
        Map<String,Object>  jsonResponse = new HashMap<>();
        // JSON Parsing
        StringBuilder   graphNameBuilder = new StringBuilder();
        Map<String,Object> relsConfig = new HashMap<>();
        Response resp = InputOutputProcessing.processRequiredFields(
                input,
                relsConfig,
                Collections.singletonMap("graph_name", graphNameBuilder),
                callback,
                LOGGER);
        Object respEntity = resp.getEntity();
        if(respEntity instanceof String) {
            return resp;
        }

        // Default fields
        Map<String, Object> parameters = (Map<String, Object>)respEntity;
        String  graphName = graphNameBuilder.toString();
        String nodesTimeAttribute = (String)parameters.getOrDefault(
                "nodes_time_attribute",
                "MC_tech_first_publication");
        String relTimeAttribute = (String)parameters.getOrDefault("rel_time_attribute", "MC_tech_first_time");
        String  relWeightAttribute = (String)parameters.getOrDefault("rel_weight_attribute", "count");
        int nbMaxNodes = (Integer)parameters.getOrDefault("nb_max_nodes",10);

        LOGGER.info("BEGIN influencers searching on " + graphName);
        // Core of the web service
        try {
            List<Long> mostInfluentialNodesIDs = this.mostImportantSearchingTool.getMostInfluentialNodesInGraph(
                    graphName,
                    relsConfig,
                    nodesTimeAttribute,
                    relTimeAttribute,
                    relWeightAttribute,
                    nbMaxNodes);
            jsonResponse.put(
                    "influencers",
                    this.graphDB.getAllPropertiesOfNodes(graphName, mostInfluentialNodesIDs));
            // The response to return
            LOGGER.info("END influencers searching on " + graphName);
            return InputOutputProcessing.processResults(jsonResponse, callback,LOGGER);
        } catch(ForbiddenGraphProcessingException forbiddenProcExc) { // Processing of exception
            return InputOutputProcessing.constructHttpResponse(
                    "", callback, LOGGER, forbiddenProcExc, false, Response.Status.FORBIDDEN);
        } catch(InterruptedInfluencersSearchingException cancelProcExc) { // Processing of exception
            return InputOutputProcessing.constructHttpResponse(
                    "", callback, LOGGER, cancelProcExc, false, Response.Status.NOT_MODIFIED);
        }
    }
}
