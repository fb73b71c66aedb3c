package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snacore.analysis.BasicAnalysisTool;
import com.fenrerex.mediacentric.snacore.analysis.MostImportantSearchingTool;
import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedCentralNodesSearchingException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snalib.Properties;
import com.fenrerex.mediacentric.snaplugins.management.DAOMetaInfo;
import com.fenrerex.mediacentric.snaplugins.reading.GraphsLoader;
import com.fenrerex.mediacentric.snaplugins.reading.GraphsRequester;
import com.fenrerex.mediacentric.snaplugins.utils.InputOutputProcessing;
import com.fenrerex.mediacentric.snaplugins.utils.MediaCentricGraphDB;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.neo4j.graphdb.GraphDatabaseService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This endpoint (&lt;server_address&gt;/graphinfo) will be used to get some information related to the documents networks.
 *
 */
@Path("/graphinfo")
public class GraphInfoWS {
    private final static Logger LOGGER = LoggerFactory.getLogger(GraphInfoWS.class);

    private BasicAnalysisTool basicAnalysisTool;
    private MediaCentricGraphDB graphDB;
    private MetaInfoManagement manager;
    private MostImportantSearchingTool mostCentralCommunitiesSearching;

    /** Constructor which initializes the fields
     *
     * @param database: a reference to the GraphDatabaseService which stores the graphs
     */
    public GraphInfoWS(@Context GraphDatabaseService database) {
        this.graphDB = new MediaCentricGraphDB(database);
        this.manager = new DAOMetaInfo(database);
        this.basicAnalysisTool = new BasicAnalysisTool(new GraphsRequester(database));
        this.mostCentralCommunitiesSearching =
                new MostImportantSearchingTool(new GraphsLoader(database), manager);
    }

    /** @GET endpoint which aims at sending the most central document communities of a given nodes/documents network.
     *
     * Can be called by this way: http://HOSTNAME:PORT/&lt;plugin_name&gt;/graphinfo/comms/&lt;graph_name&gt;/
     * &lt;comms_type&gt;/&lt;number_of_communities&gt;.
     *
     * @param graphName: The name (/identifer) of the graph which contains the documents
     * @param commsType: The community detection algorithm which has been used on the graph
     * @param nbMaxComms: The maximum number of communities which has to be returned
     * @param callback: To use this endpoints in asynchronous mode
     * @return Returns a response under this form:
     * {
     *  '&lt;graph_name&gt;_&lt;comms_type&gt;':
     *  {
     *  }
     * }
     */
    @GET
    @Path("/comms/{graphName}/{commsType}/{nbMaxComms}")
    @Produces("application/json")
    public Response communities(@PathParam("graphName") String graphName, @PathParam("commsType") String commsType,
                                @PathParam("nbMaxComms") int nbMaxComms, @QueryParam("callback") String callback) {

        Map<String, Object> jsonResponse = new HashMap<>();
        Response resp;
        List<Long> mostCentralCommsIDs;

        LOGGER.info("BEGIN getting " + commsType + " communities of " + graphName);

        // The status check comes first, so a graph that fails verifyGraphStatus gets 404 before
        // any search starts. A non-numeric nbMaxComms segment is rejected by JAX-RS before this
        // method runs.
        if (!manager.verifyGraphStatus(graphName))
            return InputOutputProcessing.constructHttpResponse("The graph " + graphName +
                                    " doesn't exist on the server (or its treatment has been canceled)",
                            callback, LOGGER, false, Response.Status.NOT_FOUND);

        // This combined name is the graph name for both the search and the property lookup, and it
        // is the only key of the JSON reply. For example, graph "news" with type "louvain" gives
        // "news_louvain".
        String commsName = graphName + "_" + commsType;

        try {
            // The most important communities are ranked by their "density" attribute
            Map<String, Object> centralityFuncParams = new HashMap<>();
            centralityFuncParams.put("name", "VertexAttribute");
            centralityFuncParams.put("nodes_key", "density");
            // Only node IDs come back from the search, and at most nbMaxComms of them are
            // requested. Their properties are read in a second call below.
            mostCentralCommsIDs = mostCentralCommunitiesSearching.getMostCentralNodesInGraph(commsName, centralityFuncParams,
                    nbMaxComms, Collections.singletonList("density"), "weight",
                    Collections.singletonMap("linked_with_comm", 1.0), Collections.emptyMap(),
                    Properties.DefaultValues.CLEAN_BIPARTITE_COEFF_THRESHOLD, Collections.emptyMap());

            jsonResponse.put(commsName, graphDB.getAllPropertiesOfNodes(commsName, mostCentralCommsIDs));
            LOGGER.info("END getting " + commsType + " communities of " + graphName);
            resp = InputOutputProcessing.processResults(jsonResponse, callback, LOGGER);
        } catch (ForbiddenGraphProcessingException forbiddenProcExc) {
            // A forbidden graph maps to 403 and an interrupted search maps to 304, both with an
            // empty message. Every path assigns resp before the return.
            resp = InputOutputProcessing.constructHttpResponse("", callback, LOGGER, forbiddenProcExc, false,
                    Response.Status.FORBIDDEN);
        } catch (InterruptedCentralNodesSearchingException cancelProcExc) {
            resp = InputOutputProcessing.constructHttpResponse("", callback, LOGGER, cancelProcExc, false,
                    Response.Status.NOT_MODIFIED);
        }

        return resp;
    }

    /** Path used to retrieve global information (numbers of nodes, relations, similarities, communities
     * + greatest communities, etc...) from a given graph.
     * Can be called under this form: http://[SERVER]/graphinfo/{graph_name}?callback={callback}.
     * If no callback is specified then it is a synchronous request.
     *
     * @param graphName: Graph identifier/name
     * @param callback: The specified callback/id to make the request asynchronous
     * @return According to callback, the result of the request won't be returned the same way:
     * <ul>
     *     <li>an HTTP Response if there is no specified callback</li>
     *     <li>a string stored/associated to this callback (simulation of an asynchronous request)</li>
     * </ul>
     */
    @GET
    @Path("/{graphName}")
    @Produces("application/json")
    public Response global(@PathParam("graphName") String graphName, @QueryParam("callback") String callback) {

        Map<String,Object> jsonResponse = new HashMap<>();

        LOGGER.info("BEGIN getting some informations about " + graphName);

        // An unknown graph gets 404 here, before any counting work on the database.
        if (!manager.verifyGraphStatus(graphName))
            return InputOutputProcessing.constructHttpResponse("The graph " + graphName +
                            " doesn't exist on the server (or its treatment has been canceled)",
                    callback, LOGGER, false, Response.Status.NOT_FOUND);

        jsonResponse.put("nodes_count", basicAnalysisTool.getNumberOfNodes(graphName));
        jsonResponse.put("links_count", basicAnalysisTool.getNumberOfLinks(graphName));
        // The metadata is returned under "meta_data" and is also checked below to decide whether
        // community data can be read.
        Map<String, Object> graphMetaInfo = manager.getGraphInfo(graphName);
        jsonResponse.put("meta_data", graphMetaInfo);
        List<Map<String, Object>> relatedSimilarities = basicAnalysisTool.getSimilaritiesOf(graphName);
        // The "similarities" key is left out, rather than sent empty, when the graph has none.
        if (!relatedSimilarities.isEmpty())
            jsonResponse.put("similarities", relatedSimilarities);

        // Community data is read only when the metadata holds "analysis_date". "greatest_comms"
        // and "comms_count" are then added together, and only when greatest communities exist.
        // Clients must treat these keys and "similarities" as possibly absent.
        if (graphMetaInfo.containsKey("analysis_date")) {
            Map<String,Object> greatestComms = basicAnalysisTool.getGreatestComms(graphName);
            if (!greatestComms.isEmpty()) {
                jsonResponse.put("greatest_comms", greatestComms);
                jsonResponse.put("comms_count", basicAnalysisTool.getDetailedNumberOfCommunities(graphName));
            }
        }

        LOGGER.info("END getting some informations about " + graphName);
        return InputOutputProcessing.processResults(jsonResponse, callback, LOGGER);
    }
}
