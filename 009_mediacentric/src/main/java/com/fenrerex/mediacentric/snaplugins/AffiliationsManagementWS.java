package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snacore.analysis.AccountsMatchingTool;
import com.fenrerex.mediacentric.snacore.analysis.BasicAnalysisTool;
import com.fenrerex.mediacentric.snacore.analysis.CentralitiesComputingTool;
import com.fenrerex.mediacentric.snacore.analysis.CommunityAnalysisTool;
import com.fenrerex.mediacentric.snacore.analysis.GraphsExactComparisonTool;
import com.fenrerex.mediacentric.snacore.datawriting.GraphCleaning;
import com.fenrerex.mediacentric.snacore.management.CanceledGraphAnalysisException;
import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snacore.management.SchemaManagement;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.Properties;
import com.fenrerex.mediacentric.snalib.profiles.Affiliation;
import com.fenrerex.mediacentric.snaplugins.access.AffiliationsDAO;
import com.fenrerex.mediacentric.snaplugins.management.DAOMetaInfo;
import com.fenrerex.mediacentric.snaplugins.management.DAOSchemaManager;
import com.fenrerex.mediacentric.snaplugins.reading.GraphsLoader;
import com.fenrerex.mediacentric.snaplugins.reading.GraphsRequester;
import com.fenrerex.mediacentric.snaplugins.utils.InputOutputProcessing;
import com.fenrerex.mediacentric.snaplugins.writing.GraphsCleaner;
import com.fenrerex.mediacentric.snaplugins.writing.ResultsSavior;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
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
 * Entry point of the affiliations management web services.
 * 
 */
@Path("/affiliations")
public class AffiliationsManagementWS {
    /**
     * Logger of this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AffiliationsManagementWS.class);

    /**
     * Tool used for searching accounts similar to a given one.
     */
    private AccountsMatchingTool accountsMatchingTool;

    /**
     * Tool used for handling affiliations in database.
     */
    private AffiliationsDAO affiliationsDAO;

    /**
     * An object specialized in graph cleaning.
     */
    private GraphCleaning cleaner;

    /**
     * JSON serializer/deserializer.
     */
    private ObjectMapper mapper;

    /**
     * Constructor of this class.
     * 
     * @param database
     *            The graph database.
     */
    public AffiliationsManagementWS(@Context GraphDatabaseService database) {
        // Initializing
        final long currentTime = new Date().getTime();

        final MetaInfoManagement manager = new DAOMetaInfo(database);

        final SchemaManagement schemaManager = new DAOSchemaManager(database);

        final GraphsLoader graphLoader = new GraphsLoader(database, manager);
        final ResultsSavior resultsSavior = new ResultsSavior(database, manager, schemaManager);

        cleaner = new GraphsCleaner(database, schemaManager);
        this.affiliationsDAO = new AffiliationsDAO(database, schemaManager);

        // Initializing tools
        accountsMatchingTool = new AccountsMatchingTool(new BasicAnalysisTool(new GraphsRequester(database)),
                new CentralitiesComputingTool(resultsSavior, graphLoader, manager, currentTime), cleaner,
                new CommunityAnalysisTool(resultsSavior, graphLoader, manager, currentTime),
                new GraphsExactComparisonTool(resultsSavior, graphLoader, manager, currentTime), affiliationsDAO,
                resultsSavior);

        mapper = new ObjectMapper();
    }

    /**
     * Call this function to connect the given neighbors to the given
     * affiliation.
     * 
     * @param affiliationKey
     *            The associated affiliation key.
     * @param relType
     *            A relationship type.
     * @param direction
     *            A direction.
     * @param input
     *            The input JSON body containing the neighbors to connect.
     * @param callback
     *            If not null, then JSON result will be packaged in a
     *            JSONP-style format with the given callback.
     * @return An HTTP response describing the result of the connection.
     */
    @PUT
    @Path("/addneighbors/{affiliationKey}/{relType}/{direction}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public Response addNeighbors(@PathParam("affiliationKey") final String affiliationKey,
            @PathParam("relType") final String relType, @PathParam("direction") final short direction,
            final String input, @QueryParam("callback") final String callback) {
        try {
            // Getting input parameters
            final Map<String, Object> parameters = mapper.readValue(input, Map.class);

            if (affiliationsDAO.addNeighbors(affiliationKey, relType, direction,
                    (List<String>) parameters.getOrDefault("neighbors", Collections.emptyList()))) {
                return InputOutputProcessing.processResult("The given neighbors of affiliation " + affiliationKey
                        + " has been connected with relation " + relType, callback);
            }

            return InputOutputProcessing.constructHttpResponse(
                    "Some neighbors of affiliation " + affiliationKey + " cannot be connected with relation " + relType,
                    callback, LOGGER, true, Response.Status.NOT_FOUND);
        } catch (IOException jsonExc) {
            return InputOutputProcessing.constructHttpResponse(
                    "A problem during the parsing of the input JSON has been encountered", callback, LOGGER, jsonExc,
                    true, Response.Status.UNSUPPORTED_MEDIA_TYPE);
        }
    }

    /**
     * Call this function to connect the given neighbors to the affiliation
     * having the given field value.
     * 
     * @param field
     *            The field of the affiliation to update.
     * @param value
     *            The value of the affiliation to update.
     * @param relType
     *            A relationship type.
     * @param direction
     *            A direction.
     * @param input
     *            The input JSON body containing the neighbors to connect.
     * @param callback
     *            If not null, then JSON result will be packaged in a
     *            JSONP-style format with the given callback.
     * @return An HTTP response describing the result of the connection.
     */
    @PUT
    @Path("/addneighbors/{field}/{value}/{relType}/{direction}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public Response addNeighbors(@PathParam("field") final String field, @PathParam("value") final String value,
            @PathParam("relType") final String relType, @PathParam("direction") final short direction,
            final String input, @QueryParam("callback") final String callback) {
        try {
            // Getting input parameters
            final Map<String, Object> parameters = mapper.readValue(input, Map.class);

            if (affiliationsDAO.addNeighbors(field, value, relType, direction,
                    (List<String>) parameters.getOrDefault("neighbors", Collections.emptyList()))) {
                return InputOutputProcessing.processResult("The given neighbors of affiliation " + field + ":" + value
                        + " has been connected with relation " + relType, callback);
            }

            return InputOutputProcessing.constructHttpResponse(
                    "Some neighbors of affiliation " + field + ":" + value + " cannot be connected with relation "
                            + relType, callback, LOGGER, true, Response.Status.NOT_FOUND);
        } catch (IOException jsonExc) {
            return InputOutputProcessing.constructHttpResponse(
                    "A problem during the parsing of the input JSON has been encountered", callback, LOGGER, jsonExc,
                    true, Response.Status.UNSUPPORTED_MEDIA_TYPE);
        }
    }

    /**
     * Call this function to delete the given affiliations.
     * 
     * @param input
     *            The input JSON body containing affiliations to delete.
     * @param callback
     *            If not null, then JSON result will be packaged in a
     *            JSONP-style format with the given callback.
     * @return The JSON response containing deleted affiliations.
     */
    @DELETE
    @Path("/clean")
    @Produces(MediaType.APPLICATION_JSON)
    public Response cleanAffiliations(final String input, @QueryParam("callback") final String callback) {
        try {
            // Getting input parameters
            final Map<String, Object> parameters = mapper.readValue(input, Map.class);

            final List<Affiliation> deletedAffiliations = affiliationsDAO.deleteAffiliations(
                    (List<String>) parameters.getOrDefault("affiliations", Collections.emptyList()));

            return InputOutputProcessing.processResults(
                    Collections.singletonMap("cleaned_affiliations", deletedAffiliations), callback, LOGGER);
        } catch (IOException jsonExc) {
            return InputOutputProcessing.constructHttpResponse(
                    "A problem during the parsing of the input JSON has been encountered", callback, LOGGER, jsonExc,
                    true, Response.Status.UNSUPPORTED_MEDIA_TYPE);
        }
    }

    /**
     * Call this function to delete all affiliations in the given feed category.
     * 
     * @param feedId
     *            A feed type id.
     * @param callback
     *            If not null, then JSON result will be packaged in a
     *            JSONP-style format with the given callback.
     * @return The JSON response containing deleted affiliations.
     */
    @DELETE
    @Path("/clean/{feedId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response cleanAffiliations(@PathParam("feedId") final int feedId,
            @QueryParam("callback") final String callback) {
        final List<Affiliation> deletedAffiliations = affiliationsDAO.deleteAffiliations(feedId);

        return InputOutputProcessing.processResults(
                Collections.singletonMap("cleaned_affiliations", deletedAffiliations), callback, LOGGER);
    }

    /**
     * Call this function to delete the isolated affiliations.
     * 
     * @param callback
     *            If not null, then JSON result will be packaged in a
     *            JSONP-style format with the given callback.
     * @return The JSON response containing deleted affiliations.
     */
    @DELETE
    @Path("/cleanisolated")
    @Produces(MediaType.APPLICATION_JSON)
    public Response cleanIsolatedAffiliations(@QueryParam("callback") final String callback) {
        final List<Affiliation> deletedAffiliations = affiliationsDAO.cleanIsolatedAffiliations();

        return InputOutputProcessing.processResults(
                Collections.singletonMap("cleaned_affiliations", deletedAffiliations), callback, LOGGER);
    }

    /**
     * Call this function to create or update the given affiliation.
     * 
     * @param feedId
     *            A feed type id.
     * @param input
     *            The input affiliation.
     * @param callback
     *            If not null, then JSON result will be packaged in a
     *            JSONP-style format with the given callback.
     * @return An HTTP response containing the key of the created affiliation.
     */
    @POST
    @Path("/create/{feedId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public Response createOrUpdateAffiliation(@PathParam("feedId") final int feedId, final String input,
            @QueryParam("callback") final String callback) {
        try {
            final Affiliation affiliation = new Affiliation(input);

            if (affiliationsDAO.createOrUpdateAffiliation(affiliation, feedId)) {
                return InputOutputProcessing.processResult(affiliation.getAffiliationKey(), callback);
            }

            return InputOutputProcessing.constructHttpResponse("The affiliation " + affiliation.getAffiliationKey()
                    + " cannot be added (or updated) to the database", callback, LOGGER, true,
                    Response.Status.NOT_MODIFIED);
        } catch (IOException jsonExc) {
            return InputOutputProcessing.constructHttpResponse(
                    "A problem during the parsing of the input JSON has been encountered", callback, LOGGER, jsonExc,
                    true, Response.Status.UNSUPPORTED_MEDIA_TYPE);
        }
    }

    /**
     * Call this function to get the affiliation associated with the given key.
     * 
     * @param affiliationKey
     *            A key of an affiliation.
     * @param callback
     *            If not null, then JSON result will be packaged in a
     *            JSONP-style format with the given callback.
     * @return An HTTP response containing the retrieved affiliation if any.
     */
    @GET
    @Path("/get/{affiliationKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAffiliation(@PathParam("affiliationKey") final String affiliationKey,
            @QueryParam("callback") final String callback) {
        final Affiliation affiliation = affiliationsDAO.getAffiliation(affiliationKey);

        if (affiliation != null) {
            return InputOutputProcessing.processResults(affiliation, callback, LOGGER);
        }

        return InputOutputProcessing.constructHttpResponse(
                "The affiliation " + affiliationKey + " cannot be retrieved", callback, LOGGER, false,
                Response.Status.NOT_FOUND);
    }

    /**
     * Call this function to get the affiliation associated with the given
     * values.
     * 
     * @param broadcaster
     *            A broadcaster ID.
     * @param account
     *            A unique identifier of an account.
     * @param callback
     *            If not null, then JSON result will be packaged in a
     *            JSONP-style format with the given callback.
     * @return An HTTP response containing the retrieved affiliation if any.
     */
    @GET
    @Path("/get/{broadcaster}/{account}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAffiliation(@PathParam("broadcaster") final String broadcaster,
            @PathParam("account") final String account, @QueryParam("callback") final String callback) {
        final Affiliation affiliation = affiliationsDAO.getAffiliation(broadcaster, account);

        if (affiliation != null) {
            return InputOutputProcessing.processResults(affiliation, callback, LOGGER);
        }

        return InputOutputProcessing.constructHttpResponse(
                "The affiliation " + broadcaster + "_" + account + " cannot be retrieved", callback, LOGGER, false,
                Response.Status.NOT_FOUND);
    }

    /**
     * Call this function to get the affiliation associated with the given
     * values.
     * 
     * @param broadcaster
     *            A broadcaster ID.
     * @param fieldKey
     *            A field key.
     * @param fieldValue
     *            A field value.
     * @param callback
     *            If not null, then JSON result will be packaged in a
     *            JSONP-style format with the given callback.
     * @return An HTTP response containing the retrieved affiliation if any.
     */
    @GET
    @Path("/get/{broadcaster}/{fieldKey}/{fieldValue}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAffiliation(@PathParam("broadcaster") final String broadcaster,
            @PathParam("fieldKey") final String fieldKey, @PathParam("fieldValue") final String fieldValue,
            @QueryParam("callback") final String callback) {
        final Affiliation affiliation = affiliationsDAO.getAffiliation(broadcaster, fieldKey, fieldValue);

        if (affiliation != null) {
            return InputOutputProcessing.processResults(affiliation, callback, LOGGER);
        }

        return InputOutputProcessing.constructHttpResponse("The affiliation " + broadcaster + "_[" + fieldKey + ":"
                + fieldValue + "] cannot be retrieved", callback, LOGGER, false, Response.Status.NOT_FOUND);
    }

    /**
     * Call this function to get the count of the affiliations in the given feed
     * type id.
     * 
     * @param feedId
     *            A feed type id.
     * @param callback
     *            If not null, then JSON result will be packaged in a
     *            JSONP-style format with the given callback.
     * @return The JSON containing count of affiliations in the given feed type
     *         id.
     */
    @Path("/count/{feedId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAffiliationsCount(@PathParam("feedId") final int feedId,
            @QueryParam("callback") final String callback) {
        return InputOutputProcessing
                .processResults(
                        Collections.singletonMap("count",
                                affiliationsDAO.getAffiliationsCount(feedId)), callback, LOGGER);
    }

    /**
     * Call this function to get the isolated affiliations.
     * 
     * @param callback
     *            If not null, then JSON result will be packaged in a
     *            JSONP-style format with the given callback.
     * @return The JSON response containing isolated affiliations.
     */
    @Path("/getisolated")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIsolatedAffiliations(@QueryParam("callback") final String callback) {
        return InputOutputProcessing.processResults(
                Collections.singletonMap("affiliations", affiliationsDAO.getIsolatedAffiliations()), callback, LOGGER);
    }

    /**
     * Getter.
     * 
     * @param affiliationKey
     *            The associated affiliation key.
     * @param relType
     *            A relationship type.
     * @param direction
     *            A direction.
     * @param callback
     *            If not null, then JSON result will be packaged in a
     *            JSONP-style format with the given callback.
     * @return The JSON containing neighbors of the given affiliation.
     */
    @GET
    @Path("/getneighbors/{affiliationKey}/{relType}/{direction}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getNeighbors(@PathParam("affiliationKey") final String affiliationKey,
            @PathParam("relType") final String relType, @PathParam("direction") final short direction,
            @QueryParam("callback") final String callback) {
        final List<Affiliation> neighbors = affiliationsDAO.getNeighborsOf(relType, direction, affiliationKey);

        if (neighbors != null) {
            return InputOutputProcessing.processResults(Collections.singletonMap(relType, neighbors), callback, LOGGER);
        }

        return InputOutputProcessing.constructHttpResponse(
                "The neighbors of affiliation " + affiliationKey + " cannot be retrieved", callback, LOGGER, true,
                Response.Status.NOT_FOUND);
    }

    /**
     * Call this function to compute the similar accounts to the given one.
     * 
     * @param broadcaster
     *            Broadcaster of the given account.
     * @param account
     *            An account name.
     * @param input
     *            The input JSON body containing the matching parameters.
     * @param callback
     *            If not null, then JSON result will be packaged in a
     *            JSONP-style format with the given callback.
     * @return A JSON body containing the similar accounts to the given one.
     */
    @SuppressWarnings("unchecked")
    @Path("/matching/{broadcaster}/{account}")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response matching(@PathParam("broadcaster") final String broadcaster,
            @PathParam("account") final String account, final String input,
            @QueryParam("callback") final String callback) {
        final Map<String, Object> jsonResponse = new HashMap<>();

        // Getting input parameters
        final StringBuilder graphNameBuilder = new StringBuilder();

        final Map<String, StringBuilder> argsMap = new HashMap<>();
        argsMap.put("graph_name", graphNameBuilder);

        final Map<String, Object> relsConfig = new HashMap<>();

        final Response resp = InputOutputProcessing.processRequiredFields(input, relsConfig, argsMap, callback, LOGGER);

        final Object respEntity = resp.getEntity();

        if (respEntity instanceof String) {
            return resp;
        }

        final Map<String, Object> parameters = (Map<String, Object>) respEntity;

        final String graphName = graphNameBuilder.toString();

        // Getting optional input parameters
        final List<String> nodesAttributes = new ArrayList<>();
        final List<String> nodesKeyFields = new ArrayList<>();
        final StringBuilder relWeightAttrBuilder = new StringBuilder();
        final Map<String, Object> indirectRelsConfig = new HashMap<>();
        final StringBuilder cleanBipCoeffThresholdBuilder = new StringBuilder();
        final Map<String, Object> coeffProps = new HashMap<>();

        InputOutputProcessing.processOptionalFields(parameters, nodesAttributes, nodesKeyFields, relWeightAttrBuilder,
                indirectRelsConfig, cleanBipCoeffThresholdBuilder, coeffProps);

        final String relWeightAttribute = relWeightAttrBuilder.toString();

        // Getting other parameters
        final int nbMaxNodes = Properties.DefaultValues.NodesMatching.NB_MAX_NODES;

        final double cleanBipartiteCoeffThreshold = GlobalTools.transformWeight(cleanBipCoeffThresholdBuilder
                .toString());

        // Constructing similar accounts
        LOGGER.info("BEGIN similar accounts of " + account + " searching in graph " + graphName);

        try {
            jsonResponse.put(
                    "similar_nodes",
                    accountsMatchingTool.constructSimilarAccounts(graphName, broadcaster, account, nodesKeyFields,
                            relWeightAttribute, relsConfig, indirectRelsConfig, cleanBipartiteCoeffThreshold,
                            coeffProps, nbMaxNodes));

            LOGGER.info("END similar nodes of " + account + " searching in graph " + graphName);

            return InputOutputProcessing.processResults(jsonResponse, callback, LOGGER);
        } catch (ForbiddenGraphProcessingException forbiddenProcExc) {
            return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, forbiddenProcExc, false,
                    Response.Status.FORBIDDEN);
        } catch (CanceledGraphAnalysisException cancelProcExc) {
            LOGGER.trace("DELETING communities of graph {}", graphName);

            cleaner.deleteCommunitiesOfGraph(graphName);

            LOGGER.info("END similar nodes of " + account + " searching in graph " + graphName);

            return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, cancelProcExc, false,
                    Response.Status.NOT_MODIFIED);
        }
    }

    /**
     * Call this function to find the affiliations with the given keyword.
     * 
     * @param keyword
     *            A keyword used for searching affiliations.
     * @param callback
     *            If not null, then JSON result will be packaged in a
     *            JSONP-style format with the given callback.
     * @return The JSON response containing searched affiliations.
     * @throws UnsupportedEncodingException
     *             If the given encoding is not supported.
     */
    @Path("/search/{keyword}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchAffiliations(@PathParam("keyword") final String keyword,
            @QueryParam("callback") final String callback) throws UnsupportedEncodingException {
        final String valueToSearch = keyword;

        return InputOutputProcessing.processResults(
                Collections.singletonMap("affiliations",
                        affiliationsDAO.searchAffiliations(valueToSearch)), callback, LOGGER);
    }
}
