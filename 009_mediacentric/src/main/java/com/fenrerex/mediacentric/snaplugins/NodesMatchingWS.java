package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snacore.analysis.BasicAnalysisTool;
import com.fenrerex.mediacentric.snacore.analysis.CentralitiesComputingTool;
import com.fenrerex.mediacentric.snacore.analysis.CommunityAnalysisTool;
import com.fenrerex.mediacentric.snacore.analysis.GraphsExactComparisonTool;
import com.fenrerex.mediacentric.snacore.datawriting.GraphCleaning;
import com.fenrerex.mediacentric.snacore.datawriting.SimilaritiesSaving;
import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedCentralNodesSearchingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedCoresComputingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedEgoCommsComputingException;
import com.fenrerex.mediacentric.snacore.management.InterruptedGraphsComparisonException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snacore.management.SchemaManagement;
import com.fenrerex.mediacentric.snacore.utils.MessagesProcessing;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.Properties;
import com.fenrerex.mediacentric.snaplugins.management.DAOMetaInfo;
import com.fenrerex.mediacentric.snaplugins.management.DAOSchemaManager;
import com.fenrerex.mediacentric.snaplugins.reading.GraphsLoader;
import com.fenrerex.mediacentric.snaplugins.reading.GraphsRequester;
import com.fenrerex.mediacentric.snaplugins.utils.InputOutputProcessing;
import com.fenrerex.mediacentric.snaplugins.writing.GraphsCleaner;
import com.fenrerex.mediacentric.snaplugins.writing.ResultsSavior;

import java.util.ArrayList;
import java.util.Date;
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
 * Web Service devoted to the matching of nodes that represent the same entities.
 */
@Path( "/nodesmatching" )
public class NodesMatchingWS
{
    /**
     * Class Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger( NodesMatchingWS.class );


    /**
     * The tool for the basic analysis of graphs.
     */
    private BasicAnalysisTool basicAnalysisTool;


    /**
     * The tool for the computation of nodes' centralities.
     */
    private CentralitiesComputingTool centralitiesComputingTool;


    /**
     * The tool for the cleaning of the database.
     */
    private GraphCleaning cleaner;


    /**
     * The tool for community analyses.
     */
    private CommunityAnalysisTool communityAnalysisTool;


    /**
     * The tool for an exact comparison of graphs.
     */
    private GraphsExactComparisonTool graphsComparisonTool;


    /**
     * Service for the saving of computed similarity scores indicating if two nodes are similar in similar graphs.
     */
    private SimilaritiesSaving similaritiesSavior;


    /**
     * Default constructor.
     *
     * @param database the database in which to access the stored graph and meta-data
     */
    public NodesMatchingWS( @Context GraphDatabaseService database )
    {
        // The basic analysis reads through a GraphsRequester. The other tools go through a
        // GraphsLoader tied to the meta-information manager.
        this.basicAnalysisTool = new BasicAnalysisTool( new GraphsRequester( database ) );

        // This time is taken once per instance and given to the three tools below, so they all
        // receive the same value. The similarity saves in the methods use a fresh time instead.
        long currentTime = new Date().getTime();

        MetaInfoManagement manager = new DAOMetaInfo( database );
        SchemaManagement schemaManager = new DAOSchemaManager( database );
        this.cleaner = new GraphsCleaner( database, schemaManager );

        GraphsLoader graphLoader = new GraphsLoader( database, manager );
        // A single ResultsSavior is both this class's SimilaritiesSaving and the result writer of
        // the three tools. It is built over the same manager and schema manager they use.
        ResultsSavior resultsSavior = new ResultsSavior( database, manager, schemaManager );
        this.similaritiesSavior = resultsSavior;

        this.centralitiesComputingTool = new CentralitiesComputingTool( resultsSavior, graphLoader, manager,
                                                                        currentTime );
        this.communityAnalysisTool = new CommunityAnalysisTool( resultsSavior, graphLoader, manager, currentTime );
        this.graphsComparisonTool = new GraphsExactComparisonTool( resultsSavior, graphLoader, manager, currentTime );
    }


    /**
     * Computes if a node represents the same entity as another one, by computing the similarity between the
     * ego-centered consensual communities surrounding them in their respective graphs.
     *
     * @param firstNodeKeyValue the key property value of the first node in its graph
     * @param secondNodeKeyValue the key property value of the second node in its graph
     * @param input a JSON object containing the following keys:
     *              first_graph_name: the name of the graph of the first node, in this server;
     *              second_graph_name: the name of the graph of the second node, in this server;
     *              and the optional fields about the relationships and nodes' properties to be considered.
     *
     * @param callback the name of the callback function in which the results have to be sent to the client-side
     *
     * @return a response containing the computed similarity value
     */
    @Path( "/check/{firstNodeKeyValue}/{secondNodeKeyValue}" )
    @POST
    @Consumes( MediaType.APPLICATION_JSON )
    @Produces( MediaType.APPLICATION_JSON )
    public Response check( @PathParam( "firstNodeKeyValue" ) String firstNodeKeyValue,
                           @PathParam( "secondNodeKeyValue" ) String secondNodeKeyValue,
                           String input,
                           @QueryParam( "callback" ) String callback )
    {
        Map<String, Object> jsonResponse = new HashMap<>();

        StringBuilder firstGraphNameBuilder = new StringBuilder();
        StringBuilder secondGraphNameBuilder = new StringBuilder();
        // The keys are the JSON field names. processRequiredFields writes each value into the
        // matching builder, and the graph names below are read from them.
        Map<String, StringBuilder> argsMap = new HashMap<>();
        argsMap.put( "first_graph_name", firstGraphNameBuilder );
        argsMap.put( "second_graph_name", secondGraphNameBuilder );

        Map<String, Object> relsConfig = new HashMap<>();

        Response resp = InputOutputProcessing.processRequiredFields( input, relsConfig, argsMap, callback, LOGGER );
        Object respEntity = resp.getEntity();

        // A String entity means processRequiredFields already built the error response. Any other
        // entity is the parsed parameter map.
        if ( respEntity instanceof String )
            return resp;

        Map<String, Object> parameters = (Map<String, Object>) respEntity;

        String firstGraphName = firstGraphNameBuilder.toString();
        String secondGraphName = secondGraphNameBuilder.toString();

        List<String> nodesAttributes = new ArrayList<>();
        List<String> nodesKeyFields = new ArrayList<>();
        StringBuilder relWeightAttrBuilder = new StringBuilder();
        Map<String, Object> indirectRelsConfig = new HashMap<>();

        StringBuilder cleanBipCoeffThresholdBuilder = new StringBuilder();
        Map<String, Object> coeffProps = new HashMap<>();

        InputOutputProcessing.processOptionalFields( parameters, nodesAttributes, nodesKeyFields, relWeightAttrBuilder,
                                                     indirectRelsConfig, cleanBipCoeffThresholdBuilder, coeffProps );
        String relWeightAttribute = relWeightAttrBuilder.toString();

        double cleanBipartiteCoeffThreshold = GlobalTools.transformWeight( cleanBipCoeffThresholdBuilder.toString() );

        // parameters of community computing of each of the considerated surroundings of the two nodes
        int minCoreSize = Properties.DefaultValues.NodesMatching.MIN_SIZE_OF_COMM;
        // These settings, together with coresParams, are used unchanged for both nodes. That way
        // both ego-centered communities are built alike and can be compared. The proposal service
        // uses a size of 4 and a density of 1 instead.
        double minCoreDensity = Properties.DefaultValues.NodesMatching.MIN_DENSITY_OF_COMM;

        Map<String, Object> coresParams = new HashMap<>();
        coresParams.put( "type", "ClassicalCores" );
        coresParams.put( "threshold", Properties.DefaultValues.NodesMatching.CORES_THRESHOLD );
        coresParams.put( "nb_runs", Properties.DefaultValues.NodesMatching.CORES_NB_RUNS );

        LOGGER.info( "BEGIN nodes matching check between " + firstNodeKeyValue + " in graph " + firstGraphName +
                     " and " + secondNodeKeyValue + " in graph " + secondGraphName );

        // These labels tie the steps together: the same names are cleared, filled by
        // computeEgoCenteredCores and then handed to compareGraphs. All steps must derive them
        // from the same graph name and key value.
        String firstEgoCoresName = GlobalTools.constructEgoCommsLabel( firstGraphName, firstNodeKeyValue );
        String secondEgoCoresName = GlobalTools.constructEgoCommsLabel( secondGraphName, secondNodeKeyValue );

        try
        {
            LOGGER.trace( "DELETING previous ego-centered consensual communities " + firstEgoCoresName + " and "
                          + secondEgoCoresName );

            // Clearing first stops communities left under the same label by an earlier check from
            // mixing with the new ones.
            this.cleaner.deleteSpecificCommunities( firstEgoCoresName );
            this.cleaner.deleteSpecificCommunities( secondEgoCoresName );

            // we compute the ego-centered consensual cores surrounding both nodes
            LOGGER.trace( "COMPUTING ego-centered consensual communities of nodes " + firstNodeKeyValue + " and "
                          + secondNodeKeyValue + " in resp. graphs " + firstGraphName + " and " + secondGraphName );

            // The second node is processed only once the first call returns. An interruption in
            // either call skips the remaining steps and lands in the cancellation branch.
            this.communityAnalysisTool.computeEgoCenteredCores( firstGraphName, firstNodeKeyValue, coresParams,
                                    minCoreSize, minCoreDensity, nodesAttributes, nodesKeyFields, relWeightAttribute,
                                    relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps );
            this.communityAnalysisTool.computeEgoCenteredCores( secondGraphName, secondNodeKeyValue, coresParams,
                                    minCoreSize, minCoreDensity, nodesAttributes, nodesKeyFields, relWeightAttribute,
                                    relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold, coeffProps );

            // then, we compute and store the similarity score between both ego-centered communities
            double graphsSimilarity =
                this.graphsComparisonTool.compareGraphs( firstEgoCoresName, secondEgoCoresName, nodesKeyFields,
                                                         MessagesProcessing.constructRelationsList( relsConfig ),
                                                         MessagesProcessing.constructRelationsList( indirectRelsConfig ),
                                                         relWeightAttribute );

            // The score is saved with the graphs and nodes in path order, tagged "Max
            // Jaccard/NMI", and stamped with the time of saving rather than the constructor time.
            this.similaritiesSavior.saveNodesSimilarity( firstGraphName, secondGraphName, firstNodeKeyValue,
                                                         secondNodeKeyValue, graphsSimilarity, "Max Jaccard/NMI",
                                                         new Date().getTime() );

            jsonResponse.put( "similarity_score", graphsSimilarity );
        }
        catch ( ForbiddenGraphProcessingException forbiddenProcExc )
        {
            // A forbidden graph gives 403 with an empty message. Unlike cancellation, this branch
            // removes no communities.
            return InputOutputProcessing.constructHttpResponse( "", callback, LOGGER, forbiddenProcExc, false,
                                                                Response.Status.FORBIDDEN );
        }
        // in the case of a demand for cancellation, we delete the computed communities
        catch ( InterruptedEgoCommsComputingException | InterruptedGraphsComparisonException cancelProcExc )
        {
            // Both labels are cleared even when the interruption came before the second
            // computation. Whatever was already stored under either name is removed.
            LOGGER.trace( "DELETING ego-centered consensual communities " + firstEgoCoresName + " and "
                          + secondEgoCoresName );

            this.cleaner.deleteSpecificCommunities( firstEgoCoresName );
            this.cleaner.deleteSpecificCommunities( secondEgoCoresName );

            // Cancellation is reported as 304 with an empty message, after the cleanup above.
            return InputOutputProcessing.constructHttpResponse( "", callback, LOGGER, cancelProcExc, false,
                                                                Response.Status.NOT_MODIFIED );
        }

        LOGGER.info( "END nodes matching check between " + firstNodeKeyValue + " in graph " + firstGraphName +
                     " and " + secondNodeKeyValue + " in graph " + secondGraphName );

        return InputOutputProcessing.processResults( jsonResponse, callback, LOGGER );
    }


    /**
     * Selects potential similar nodes of a request node in a graph, after the computation of the communities and
     * centralities of this graph, and saves them in the database.
     *
     * @param nodeKeyValue the value of the key property of the request node
     * @param input a JSON object containing the key graph_name (the name of the graph to search in), the optional key
     *              nb_max_nodes (maximum number of nodes to return, default 10), and the optional fields about the
     *              relationships and nodes' properties to be considered
     * @param callback the name of the callback function in which the results have to be sent to the client-side
     * @return a response containing the list of the potential similar nodes
     */
    @Path( "/proposal/{nodeKeyValue}" )
    @POST
    @Consumes( MediaType.APPLICATION_JSON )
    @Produces( MediaType.APPLICATION_JSON )
    public Response proposal( @PathParam( "nodeKeyValue" ) String nodeKeyValue,
                              String input,
                              @QueryParam( "callback" ) String callback )
    {
        Map<String, Object> jsonResponse = new HashMap<>();

        StringBuilder graphNameBuilder = new StringBuilder();
        Map<String, StringBuilder> argsMap = new HashMap<>();
        argsMap.put( "graph_name", graphNameBuilder );

        Map<String, Object> relsConfig = new HashMap<>();

        Response resp = InputOutputProcessing.processRequiredFields( input, relsConfig, argsMap, callback, LOGGER );
        Object respEntity = resp.getEntity();

        if ( respEntity instanceof String )
        {
            return resp;
        }

        Map<String, Object> parameters = (Map<String, Object>) respEntity;

        String graphName = graphNameBuilder.toString();

        List<String> nodesAttributes = new ArrayList<>();
        List<String> nodesKeyFields = new ArrayList<>();
        StringBuilder relWeightAttrBuilder = new StringBuilder();
        Map<String, Object> indirectRelsConfig = new HashMap<>();

        StringBuilder cleanBipCoeffThresholdBuilder = new StringBuilder();
        Map<String, Object> coeffProps = new HashMap<>();

        InputOutputProcessing.processOptionalFields( parameters, nodesAttributes, nodesKeyFields, relWeightAttrBuilder,
                                                     indirectRelsConfig, cleanBipCoeffThresholdBuilder, coeffProps );
        String relWeightAttribute = relWeightAttrBuilder.toString();

        int nbMaxNodes = (int) parameters.getOrDefault( "nb_max_nodes", Properties.DefaultValues.NodesMatching.NB_MAX_NODES );

        double cleanBipartiteCoeffThreshold = GlobalTools.transformWeight( cleanBipCoeffThresholdBuilder.toString() );

        // parameters of community computing
        int minCoreSize = Properties.DefaultValues.MIN_SIZE_OF_COMM;
        // These values are stricter than in the check service: cores need at least 4 nodes and a
        // density of 1.
        double minCoreDensity = Properties.DefaultValues.MIN_DENSITY_OF_COMM;

        LOGGER.info( "BEGIN potential similar nodes of " + nodeKeyValue + " searching in graph " + graphName );

        try
        {
            LOGGER.trace( "DELETING previous communities of graph " + graphName );

            // All communities of the graph are cleared before recomputing, so earlier cores are
            // not kept beside the new ones.
            this.cleaner.deleteCommunitiesOfGraph( graphName );

            // we compute the consensual cores and the centralities of the graph, and store them in the database
            this.communityAnalysisTool.computeCores( graphName, null, minCoreSize, minCoreDensity, nodesAttributes,
                                    nodesKeyFields, relWeightAttribute, relsConfig, indirectRelsConfig,
                                    cleanBipartiteCoeffThreshold, coeffProps );

            // Centralities are computed after the cores, with the same relationship and node
            // settings. Both steps must finish before the potential similar nodes are read.
            this.centralitiesComputingTool.computeCentralitiesInGraph( graphName, null, nodesAttributes,
                                                                       relWeightAttribute, relsConfig,
                                                                       indirectRelsConfig,
                                                                       cleanBipartiteCoeffThreshold, coeffProps );

            LOGGER.trace( "GETTING potential similar nodes of " + nodeKeyValue );

            // we obtain the potential similar nodes
            List<String> potentialSimilarNodes =
                this.basicAnalysisTool.getPotentialSimilarNodes( graphName, nodeKeyValue,
                                                                 "account",
                                MessagesProcessing.constructRelationsList( relsConfig, indirectRelsConfig ) );

            // The full candidate list is saved before truncation; only the response is limited to
            // nbMaxNodes.
            this.similaritiesSavior.saveSimilarNodes( graphName, nodeKeyValue, potentialSimilarNodes,
                                                      "Similar nodes proposal", new Date().getTime() );

            // Example: 25 candidates with nbMaxNodes 10 return the first 10, while 3 candidates
            // return all 3.
            int indexMax = potentialSimilarNodes.size();

            // we only return the number of nodes that we want in return at most
            if ( indexMax > nbMaxNodes )
                indexMax = nbMaxNodes;

            jsonResponse.put( "similar_nodes", potentialSimilarNodes.subList( 0, indexMax ) );
        }
        catch ( ForbiddenGraphProcessingException forbiddenProcExc )
        {
            return InputOutputProcessing.constructHttpResponse( "", callback, LOGGER, forbiddenProcExc, false,
                                                                Response.Status.FORBIDDEN );
        }
        // in the case of a demand for cancellation, we delete the computed communities
        catch ( InterruptedCoresComputingException | InterruptedCentralNodesSearchingException cancelProcExc )
        {
            LOGGER.trace( "DELETING communities of graph " + graphName );

            // The whole graph's communities are cleared, including cores that computeCores
            // finished before a later centrality search was interrupted.
            this.cleaner.deleteCommunitiesOfGraph( graphName );

            // Cancellation is reported as 304 with an empty message, after the graph's communities
            // are cleared.
            return InputOutputProcessing.constructHttpResponse( "", callback, LOGGER, cancelProcExc, false,
                                                                Response.Status.NOT_MODIFIED );
        }

        LOGGER.info( "END potential similar nodes of " + nodeKeyValue + " searching in graph " + graphName );

        return InputOutputProcessing.processResults( jsonResponse, callback, LOGGER );
    }
}
