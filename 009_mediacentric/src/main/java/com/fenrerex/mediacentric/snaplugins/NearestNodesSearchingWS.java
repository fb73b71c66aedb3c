package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snacore.analysis.MostImportantSearchingTool;
import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedNearestNodesSearchingException;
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
 * Web Service devoted to the search of the most similar nodes of a request node.
 */
@Path( "/nearestnodes" )
public class NearestNodesSearchingWS
{
    /**
     * Class Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger( NearestNodesSearchingWS.class );


    /**
     * Service for a standard treatment of data stored in graph databases.
     */
    private MediaCentricGraphDB graphDB;


    /**
     * Tool devoted to the search of the most similar nodes of a request node.
     */
    private MostImportantSearchingTool mostImportantSearchingTool;


    /**
     * Default constructor.
     *
     * @param database the database in which to access the stored graph and meta-data
     */
    public NearestNodesSearchingWS( @Context GraphDatabaseService database )
    {
        // One DAOMetaInfo instance is shared by the GraphsLoader and the searching tool, so both
        // work through the same meta-information manager.
        this.graphDB = new MediaCentricGraphDB( database );
        MetaInfoManagement manager = new DAOMetaInfo( database );
        this.mostImportantSearchingTool = new MostImportantSearchingTool( new GraphsLoader( database, manager ),
                                                                          manager );
    }


    /**
     * Computes the nearest nodes related to a request node, according to a given proximity measure.
     *
     * @param nodeKeyValue the value of the key property of the request node depending on which the nearest nodes
     *                     are searched
     * @param input a JSON string containing:
     *              graph_name: the name of the graph in which the search is done;
     *              proximity_function: JSON object defining the used proximity measure and its parameters;
     *              nb_max_nodes: maximum number of nearest nodes to return (default 10);
     *              min_prox_value: minimum value of proximity to the request node of a node to put in the
     *              suggestions (default 0.2).
     *
     * @param callback the name of the callback function in which the results have to be sent to the client-side
     *
     * @return a response containing the properties of the found nearest nodes
     */
    @POST
    @Path( "/{nodeKeyValue}" )
    @Consumes( MediaType.APPLICATION_JSON )
    @Produces( MediaType.APPLICATION_JSON )
    public Response execute( @PathParam( "nodeKeyValue" ) String nodeKeyValue,
                             String input,
                             @QueryParam( "callback" ) String callback )
    {
        Map<String, Object> jsonResponse = new HashMap<>();

        // processRequiredFields fills this in place under the JSON key "graph_name". It fills
        // relsConfig the same way.
        StringBuilder graphNameBuilder = new StringBuilder();
        Map<String, Object> relsConfig = new HashMap<>();

        Response resp = InputOutputProcessing.processRequiredFields( input, relsConfig,
                                                                     Collections.singletonMap( "graph_name",
                                                                                               graphNameBuilder ),
                                                                     callback, LOGGER );
        // processRequiredFields signals failure with a Response whose entity is a String, and that
        // response is returned unchanged. On success the entity is the parsed parameter map, hence
        // the unchecked cast below.
        Object respEntity = resp.getEntity();

        if ( respEntity instanceof String )
            return resp;

        Map<String, Object> parameters = (Map<String, Object>) respEntity;

        String graphName = graphNameBuilder.toString();

        List<String> nodesAttributes = new ArrayList<>();
        StringBuilder relWeightAttrBuilder = new StringBuilder();
        List<String> nodesKeyFields = new ArrayList<>();
        Map<String, Object> indirectRelsConfig = new HashMap<>();

        StringBuilder cleanBipCoeffThresholdBuilder = new StringBuilder();
        Map<String, Object> coeffProps = new HashMap<>();

        Map<String, Object> function = new HashMap<>();

        // Every list, builder and map above is an output filled from the parameters. The
        // "proximity_function" object ends up in function, which the search then uses as its
        // proximity measure.
        InputOutputProcessing.processOptionalFields( parameters, nodesAttributes, nodesKeyFields, relWeightAttrBuilder,
                                                     indirectRelsConfig, cleanBipCoeffThresholdBuilder, coeffProps,
                                                     Collections.singletonMap( "proximity_function", function ) );
        String relWeightAttribute = relWeightAttrBuilder.toString();

        double cleanBipartiteCoeffThreshold = GlobalTools.transformWeight( cleanBipCoeffThresholdBuilder.toString() );

        // The defaults of 10 nodes and a minimum proximity of 0.2 apply only when the key is
        // absent from the body.
        int nbMaxNodes = (int) parameters.getOrDefault( "nb_max_nodes", Properties.DefaultValues.NB_MAX_NEAREST_NODES );
        double minProxValue = ((Number) parameters.getOrDefault( "min_prox_value", Properties.DefaultValues.MIN_PROX_VALUE )).doubleValue();

        LOGGER.info( "BEGIN nearest nodes of " + nodeKeyValue + " searching on graph " + graphName );

        List<Long> nearestNodesIDs;

        try
        {
            // Two exceptions become responses with an empty message: a forbidden graph gives 403,
            // and an interrupted search gives 304. This method stores nothing itself, so neither
            // branch cleans up.
            nearestNodesIDs = this.mostImportantSearchingTool.computeNearestNodes( graphName, nodeKeyValue, function,
                    nbMaxNodes, minProxValue, nodesAttributes, nodesKeyFields, relWeightAttribute, relsConfig,
                    indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps );
        }
        catch ( ForbiddenGraphProcessingException forbiddenProcExc )
        {
            return InputOutputProcessing.constructHttpResponse( "", callback, LOGGER, forbiddenProcExc, false,
                                                                Response.Status.FORBIDDEN );
        }
        catch ( InterruptedNearestNodesSearchingException cancelProcExc )
        {
            return InputOutputProcessing.constructHttpResponse( "", callback, LOGGER, cancelProcExc, false,
                                                                Response.Status.NOT_MODIFIED );
        }

        // The search returns only node IDs. Their full property maps are read from the same graph
        // to build the response.
        jsonResponse.put( "nearest_nodes", this.graphDB.getAllPropertiesOfNodes( graphName, nearestNodesIDs ) );

        LOGGER.info( "END nearest nodes of " + nodeKeyValue + " searching on graph " + graphName );

        return InputOutputProcessing.processResults( jsonResponse, callback, LOGGER );
    }
}
