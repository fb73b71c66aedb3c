package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snacore.datareading.GraphQuerying;
import com.fenrerex.mediacentric.snaplugins.reading.GraphsRequester;
import com.fenrerex.mediacentric.snaplugins.utils.InputOutputProcessing;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.neo4j.graphdb.GraphDatabaseService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the available (aka filled) graphs in database
 */
@Path("/graphslist")
public class GraphsListWS {

    /** Logger used by GraphsListWS */
    private static final Logger LOGGER = LoggerFactory.getLogger(GraphsListWS.class);

    /** Graphs requesting manager */
    private GraphQuerying requester;

    /** Instantiates a new instance of the {@link GraphsListWS} class
     * @param database  Query wrapper for the GraphDB */
    public GraphsListWS(@Context GraphDatabaseService database) {
        this.requester = new GraphsRequester(database);
    }

    /**
     * List the available graphs in DB depending on the query parameters.<br />
     * Optional parameters are: <br />
     * - callback a callback parameter to avoid CORS constraints
     * @param uriInfo   Query parameters
     * @return  The JSON Response resulting of the execution of this WS. It consists of the list of graphs and can
     *      optionally wrapped by a valid JavaScript function name (needed to avoid CORS violations).
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response execute (@Context UriInfo uriInfo)
    {
        // 0. Variables initialisation
        Map<String,Object>  jsonResponse = new HashMap<>();

        // Exploitation of the query parameters
        MultivaluedMap<String,String> queryParams = uriInfo.getQueryParameters();
        String  callback = queryParams.getFirst("callback");
        String  propertyKey = "";
        String propertyValue = null;
        for(String queryParam : queryParams.keySet()) {
            if(!"callback".equals(queryParam)) {
                propertyKey = queryParam;
                propertyValue = queryParams.getFirst(propertyKey);
            }
        }
        LOGGER.info("BEGIN getting graphs list");
        if(propertyValue == null) {
            jsonResponse.put("graphs_list", this.requester.getNonEmptyGraphs());
        } else {
            LOGGER.trace("Using the following filter: {}={}", propertyKey, propertyValue);
            jsonResponse.put("graphs_list", this.requester.getNonEmptyGraphs(propertyKey, propertyValue));
        }
        LOGGER.info("END getting graphs list");
        return InputOutputProcessing.processResults(jsonResponse, callback, LOGGER);
    }
}
