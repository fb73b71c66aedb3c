package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snacore.analysis.MostImportantSearchingTool;
import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedCentralNodesSearchingException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.Properties;
import com.fenrerex.mediacentric.snaplugins.management.DAOMetaInfo;
import com.fenrerex.mediacentric.snaplugins.reading.GraphsLoader;
import com.fenrerex.mediacentric.snaplugins.utils.InputOutputProcessing;
import com.fenrerex.mediacentric.snaplugins.utils.MediaCentricGraphDB;

import java.util.ArrayList;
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
 * This class is a web service which finds the central nodes in a community or in a whole graph.
 *
 */
@Path("/centralnodes")
public class CentralNodesSearchingWS {
    /** The logger of this class */
    private static final Logger LOGGER = LoggerFactory.getLogger(CentralNodesSearchingWS.class);

    /** The graph database */
    private MediaCentricGraphDB graphDB;
    /** The tool for most important nodes searching */
    private MostImportantSearchingTool mostImportantSearchingTool;

    /**
     * Instantiate a service for most central nodes searching in a community or in a whole graph.
     * @param database the graph database
     */
    public CentralNodesSearchingWS(@Context GraphDatabaseService database) {
        graphDB = new MediaCentricGraphDB(database);
        MetaInfoManagement manager = new DAOMetaInfo(database);
        mostImportantSearchingTool = new MostImportantSearchingTool(new GraphsLoader(database, manager), manager);
    }

    /**
     * Find the central nodes in a community using the specified centrality function.
     * @param input the necessary fields configuring the central nodes searching step
     * @param callback the function of the jsonP security mechanism
     * @return A HTTP message with the central nodes if the community has been properly processed, FORBIDDEN if the
     * processing of the graph is forbidden and NOT MODIFIED if the searching has been interrupted
     */
    @Path("/comm")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response centralNodesInCommComputing(String input, @QueryParam("callback") String callback) {
        Map<String, Object> jsonResponse = new HashMap<>();

        StringBuilder commsNameBuilder = new StringBuilder();
        StringBuilder commIdBuilder = new StringBuilder();
        Map<String, StringBuilder> argsMap = new HashMap<>();
        argsMap.put("comms_name", commsNameBuilder);
        argsMap.put("comm_id", commIdBuilder);
        Map<String, Object> relsConfig = new HashMap<>();

        Response resp = InputOutputProcessing.processRequiredFields(input, relsConfig, argsMap, callback, LOGGER);
        Object respEntity = resp.getEntity();
        if (respEntity instanceof String)
            return resp;
        Map<String, Object> parameters = (Map<String, Object>) respEntity;

        String commsName = commsNameBuilder.toString();
        String commID = commIdBuilder.toString();

        List<String> nodesAttributes = new ArrayList<>();
        List<String> nodesKeyFields = new ArrayList<>();
        StringBuilder relWeightAttrBuilder = new StringBuilder();
        Map<String, Object> indirectRelsConfig = new HashMap<>();
        StringBuilder cleanBipCoeffThresholdBuilder = new StringBuilder();
        Map<String, Object> coeffProps = new HashMap<>();

        Map<String, Object> function = new HashMap<>();
        InputOutputProcessing.processOptionalFields(parameters, nodesAttributes, nodesKeyFields, relWeightAttrBuilder,
                                                    indirectRelsConfig, cleanBipCoeffThresholdBuilder, coeffProps,
                                                    Collections.singletonMap("centrality_function", function));

        String relWeightAttribute = relWeightAttrBuilder.toString();
        int nbMaxNodes = (int) parameters.getOrDefault("nb_max_nodes", Properties.DefaultValues.NB_MAX_CENTRAL_NODES);
        double cleanBipartiteCoeffThreshold = GlobalTools.transformWeight(cleanBipCoeffThresholdBuilder.toString());

        LOGGER.info("BEGIN central nodes searching on " + commsName + "_" + commID);
        try {
            List<Long> centralNodesIDs = mostImportantSearchingTool.getMostCentralNodesInCommunity(commsName, commID, function,
                    nbMaxNodes, nodesAttributes, relWeightAttribute, relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps);
            jsonResponse.put("central_nodes", graphDB.getAllPropertiesOfNodes(GlobalTools.getGraphName(commsName), centralNodesIDs));

            LOGGER.info("END central nodes searching on " + commsName + "_" + commID);
            return InputOutputProcessing.processResults(jsonResponse, callback, LOGGER);
        } catch (ForbiddenGraphProcessingException forbiddenProcExc) {
            return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, forbiddenProcExc, false, Response.Status.FORBIDDEN);
        } catch (InterruptedCentralNodesSearchingException cancelProcExc) {
            return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, cancelProcExc, false, Response.Status.NOT_MODIFIED);
        }
    }

    /**
     * Find the central nodes in a whole graph using the specified centrality function.
     * @param input the necessary fields configuring the central nodes searching step
     * @param callback the function of the jsonP security mechanism
     * @return A HTTP message with the central nodes if the whole graph has been properly processed, FORBIDDEN if the
     * processing of the graph is forbidden and NOT MODIFIED if the searching has been interrupted
     */
    @Path("/graph")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response centralNodesInGraphComputing(String input, @QueryParam("callback") String callback) {
        Map<String, Object> jsonResponse = new HashMap<>();

        StringBuilder graphNameBuilder = new StringBuilder();
        Map<String, Object> relsConfig = new HashMap<>();

        Response resp = InputOutputProcessing.processRequiredFields(input, relsConfig,
                Collections.singletonMap("graph_name", graphNameBuilder), callback, LOGGER);
        Object respEntity = resp.getEntity();
        if (respEntity instanceof String)
            return resp;
        Map<String, Object> parameters = (Map<String, Object>) respEntity;

        String graphName = graphNameBuilder.toString();

        List<String> nodesAttributes = new ArrayList<>();
        List<String> nodesKeyFields = new ArrayList<>();
        StringBuilder relWeightAttrBuilder = new StringBuilder();
        Map<String, Object> indirectRelsConfig = new HashMap<>();
        StringBuilder cleanBipCoeffThresholdBuilder = new StringBuilder();
        Map<String, Object> coeffProps = new HashMap<>();

        Map<String, Object> function = new HashMap<>();
        InputOutputProcessing.processOptionalFields(parameters, nodesAttributes, nodesKeyFields, relWeightAttrBuilder,
                                                    indirectRelsConfig, cleanBipCoeffThresholdBuilder, coeffProps,
                                                    Collections.singletonMap("centrality_function", function));

        String relWeightAttribute = relWeightAttrBuilder.toString();
        double cleanBipartiteCoeffThreshold = GlobalTools.transformWeight(cleanBipCoeffThresholdBuilder.toString());
        int nbMaxNodes = (int) parameters.getOrDefault("nb_max_nodes", Properties.DefaultValues.NB_MAX_CENTRAL_NODES);

        LOGGER.info("BEGIN central nodes searching on " + graphName);
        try {
            List<Long> centralNodesIDs = mostImportantSearchingTool.getMostCentralNodesInGraph(graphName, function,
                    nbMaxNodes, nodesAttributes, relWeightAttribute, relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps);
            jsonResponse.put("central_nodes", graphDB.getAllPropertiesOfNodes(graphName, centralNodesIDs));

            LOGGER.info("END central nodes searching on " + graphName);
            return InputOutputProcessing.processResults(jsonResponse, callback, LOGGER);
        } catch (ForbiddenGraphProcessingException forbiddenProcExc) {
            return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, forbiddenProcExc, false, Response.Status.FORBIDDEN);
        } catch (InterruptedCentralNodesSearchingException cancelProcExc) {
            return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, cancelProcExc, false, Response.Status.NOT_MODIFIED);
        }
    }
}
