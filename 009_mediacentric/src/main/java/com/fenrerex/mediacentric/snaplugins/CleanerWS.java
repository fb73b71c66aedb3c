package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snacore.datawriting.GraphCleaning;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snaplugins.management.DAOMetaInfo;
import com.fenrerex.mediacentric.snaplugins.utils.InputOutputProcessing;
import com.fenrerex.mediacentric.snaplugins.writing.GraphsCleaner;

import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.neo4j.graphdb.GraphDatabaseService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a web service for deleting the data, analysis details and/or communities of a graph.
 */
@Path("/clean")
public class CleanerWS {
    private static final Logger LOGGER = LoggerFactory.getLogger(CleanerWS.class);

    private GraphCleaning cleaner;
    private MetaInfoManagement manager;

    /**
     * Instantiate a service to delete the data of a graph.
     * @param database the graph database
     */
    public CleanerWS(@Context GraphDatabaseService database) {
        cleaner = new GraphsCleaner(database);
        manager = new DAOMetaInfo(database);
    }

    /**
     * Delete the communities of a graph and remove its analysis date.
     * @param graphName the graph name
     * @param callback the function of the jsonP security mechanism
     * @return the success message
     */
    @DELETE
    @Path("/comms/{graphName}")
    @Produces({"text/plain"})
    public Response cleanCommunities(@PathParam("graphName") String graphName, @QueryParam("callback") String callback) {
        LOGGER.info("BEGIN " + graphName + " communities deleting");
        cleaner.deleteCommunitiesOfGraph(graphName);
        manager.removeAnalysisDate(graphName);
        LOGGER.info("END " + graphName + " communities deleting");
        return InputOutputProcessing.processResult("The communities of " + graphName + " have been deleted", callback);
    }

    /**
     * Delete a graph and its communities including meta information.
     * @param graphName the graph name
     * @param callback the function of the jsonP security mechanism
     * @return the success message
     */
    @DELETE
    @Path("/graph/{graphName}")
    @Produces({"text/plain"})
    public Response cleanGraph(@PathParam("graphName") String graphName, @QueryParam("callback") String callback) {
        LOGGER.info("BEGIN " + graphName + " total deleting (graph and communities)");
        cleaner.deleteCommunitiesOfGraph(graphName);
        cleaner.deleteGraph(graphName);
        manager.deleteGraphInfo(graphName);
        LOGGER.info("END " + graphName + " total deleting");
        return InputOutputProcessing.processResult("The graph " + graphName + " has been deleted", callback);
    }

    /**
     * Delete specific communities.
     * @param commsName the communities to delete
     * @param callback the function of the jsonP security mechanism
     * @return the success message
     */
    @DELETE
    @Path("/specificcomms/{commsName}")
    @Produces({"text/plain"})
    public Response cleanSpecificCommunities(@PathParam("commsName") String commsName, @QueryParam("callback") String callback) {
        LOGGER.info("BEGIN " + commsName + " deleting");
        cleaner.deleteSpecificCommunities(commsName);
        LOGGER.info("END " + commsName + " deleting");

        return InputOutputProcessing.processResult("The communities " + commsName + " has been deleted", callback);
    }
}
