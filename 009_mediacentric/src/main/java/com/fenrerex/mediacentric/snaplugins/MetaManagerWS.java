package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snaplugins.management.DAOMetaInfo;
import com.fenrerex.mediacentric.snaplugins.utils.InputOutputProcessing;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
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
 * Web Service that can modify the meta-information about a graph, e.g. to manually {@link #cancelGraphProcessing}.
 */
@Path("/metamanager")
public class MetaManagerWS
{
    /**
     * Class Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger( MetaManagerWS.class );


    /**
     * Service for the management of graphs' meta-information.
     */
    private MetaInfoManagement manager;


    /**
     * Default constructor.
     *
     * @param database the database in which to access the stored meta-data
     */
    public MetaManagerWS( @Context GraphDatabaseService database )
    {
        // Each instance builds its own DAOMetaInfo over the injected database and keeps no other
        // state.
        this.manager = new DAOMetaInfo( database );
    }


    /**
     * Sets the status of a graph request to "canceled_processing" in this server.
     *
     * @param graphName the name of the request's graph in this server
     * @param callback the name of the callback function in which the results have to be sent to the client-side
     * @return a response indicating if the status of this graph could be updated
     */
    @PUT
    @Path( "/cancelgraphprocessing/{graphName}" )
    @Produces( MediaType.TEXT_PLAIN )
    public Response cancelGraphProcessing( @PathParam( "graphName" ) String graphName,
                                           @QueryParam( "callback" ) String callback )
        throws ForbiddenGraphProcessingException
    {
        // The status is stored as the string "canceled_processing". A false return becomes a 500
        // response. A ForbiddenGraphProcessingException is not caught here, so it leaves the
        // method as declared.
        if ( this.manager.modifyGraphStatusOrAddMeta( graphName, "canceled_processing" ) )
        {
            String response = "The status of the graph " + graphName + " has been modified to canceled";
            LOGGER.debug( response );
            return InputOutputProcessing.processResult( response, callback );
        }
        else
            return InputOutputProcessing.constructHttpResponse( "The status of the graph " + graphName
                + " cannot be modified to canceled", callback, LOGGER, true,
                                                                Response.Status.INTERNAL_SERVER_ERROR );
    }


    /**
     * If the graph required to be constructed is not already in the database, we create its meta-information with
     * the given parameters of the request.
     * Otherwise, we update its meta-data and set its status to "ongoing_creation".
     *
     * @param graphName the name of the request's graph in this server
     * @param input a JSON string containing the meta-information about the graph
     * @param callback the name of the callback function in which the results have to be sent to the client-side
     * @return a response indicating if the graph has been properly initialized in this server's database
     */
    @PUT
    @Path( "/constructgraph/{graphName}" )
    @Consumes( MediaType.APPLICATION_JSON )
    @Produces( MediaType.TEXT_PLAIN )
    public Response constructGraph( @PathParam( "graphName" ) String graphName, String input,
                                    @QueryParam( "callback" ) String callback )
    {
        // Exactly one of the two messages below is appended before the response is sent. The
        // update-failure path returns early, so this empty start value is never sent as is.
        String response = "";

        Map<String, Object> parameters;

        try
        {
            ObjectMapper mapper = new ObjectMapper();

            // The body must be a JSON object, read into an untyped map. Any IOException from
            // parsing is answered with 415 before the database is touched.
            parameters = mapper.readValue( input, Map.class );
        }
        catch ( IOException jsonExc )
        {
            return InputOutputProcessing.constructHttpResponse( "A problem during the parsing of the input JSON has "
                + "been encountered", callback, LOGGER, jsonExc, true, Response.Status.UNSUPPORTED_MEDIA_TYPE );
        }

        // if the graph has not already been computed in the database
        if ( this.manager.createGraphInfo( graphName, parameters ) )
            response += "The graph " + graphName + " was not already in the database";

        // If the graph is already in the database, we modify all fields.
        else
        {
            // The status is forced only when the graph already exists, and it overwrites any
            // "status" sent in the body. It is put before the update so that it is written with
            // the other fields. On creation, the body is stored as sent.
            parameters.put( "status", "ongoing_creation" );

            if ( this.manager.updateGraphInfo( graphName, parameters, "creation_date" ) )
            {
                response += "The meta-data of the graph " + graphName + " have been updated";
            }
            else
            {
                // A failed update ends the request with a 500, and no success message is logged.
                return InputOutputProcessing.constructHttpResponse( "The meta-data of the graph " + graphName
                    + " cannot be updated", callback, LOGGER, true, Response.Status.INTERNAL_SERVER_ERROR );
            }
        }

        LOGGER.debug( response );

        return InputOutputProcessing.processResult( response, callback );
    }


    /**
     * Sets the status of the given graph to "ready" in this server.
     *
     * @param graphName the name of the request's graph in this server
     * @param callback the name of the callback function in which the results have to be sent to the client-side
     * @return a response indicating if the status of this graph could be set to "ready"
     */
    @PUT
    @Path( "/setgraphtoready/{graphName}" )
    public Response setGraphToReady( @PathParam( "graphName" ) String graphName,
                                     @QueryParam( "callback" ) String callback )
        throws ForbiddenGraphProcessingException
    {
        // The stored value is "graph_ready"; the quoted "ready" below is only message text.
        if ( this.manager.modifyGraphStatusOrAddMeta( graphName, "graph_ready" ) )
        {
            String response = "The status of the graph " + graphName + " is now set to \"ready\"";
            LOGGER.debug( response );
            return InputOutputProcessing.processResult( response, callback );
        }
        else
            return InputOutputProcessing.constructHttpResponse( "The meta-data of the graph " + graphName
                + " cannot be modified or added", callback, LOGGER, true, Response.Status.INTERNAL_SERVER_ERROR );
    }
}
