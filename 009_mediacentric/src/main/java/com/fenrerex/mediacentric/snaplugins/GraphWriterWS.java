package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snacore.datawriting.GraphWriting;
import com.fenrerex.mediacentric.snacore.management.CanceledGraphCreationException;
import com.fenrerex.mediacentric.snacore.management.ForbiddenGraphProcessingException;
import com.fenrerex.mediacentric.snacore.management.MetaInfoManagement;
import com.fenrerex.mediacentric.snaplugins.management.DAOMetaInfo;
import com.fenrerex.mediacentric.snaplugins.utils.InputOutputProcessing;
import com.fenrerex.mediacentric.snaplugins.writing.GraphsWriter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.neo4j.graphdb.GraphDatabaseService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This endpoint (&lt;server_address&gt;/storegraph) will be used to get the documents (containing
 * information about people or companies, etc) and their relations/links and to add them into the database.
 *
 */
@Path("/storegraph")
public class GraphWriterWS {
    private final static Logger LOGGER = LoggerFactory.getLogger(GraphWriterWS.class);

    private MetaInfoManagement manager;
    private GraphWriting writer;

    /** Constructor which initializes the fields
     *
     * @param database: a reference to the GraphDatabaseService which stores the graphs
     */
    public GraphWriterWS(@Context GraphDatabaseService database) {
        this.manager = new DAOMetaInfo(database);
        this.writer = new GraphsWriter(database, manager);
    }

    /** @PUT endpoint which aims at creating nodes and links from a JSON document and storing them into a network
     * (identified by the parameter {graphName}).
     * Can be called under this form: http://root_url/pluginname/storegraph/identifier
     *
     * @param graphName: The graph identifier/name where the documents will be saved/stored
     * @param input: The JSON input which contains the entities and their links
     * @param callback: The specified callback/id to make the request asynchronous
     * @return According to the used callback, the result of the request won't be returned the same way:
     * <ul>
     *     <li>an HTTP Response if there is no specified callback</li>
     *     <li>a string stored/associated to this callback (simulation of an asynchronous request)</li>
     * </ul>
     */
    @PUT
    @Path("/{graphName}")
    @Consumes("application/json")
    @Produces("text/plain")
    public Response execute(@PathParam("graphName") String graphName, String input, @QueryParam("callback") String callback) {
        int nbNodesStored, nbRelsStored;
        ObjectMapper mapper;
        Map<String, Object> graph;
        String response = "";
        // Jackson maps the body to a plain Map, so the top level must be a JSON object. Malformed
        // JSON or a non-object body ends in 415 before the graph status is touched.
        try {
            mapper = new ObjectMapper();

            // Convertion des paramètres d'entrée en une MAP stockant les documents -regroupés par type- et leurs relations
            graph = mapper.readValue(input, Map.class);
        } catch (IOException jsonExc) {
            return InputOutputProcessing.constructHttpResponse("A problem during the parsing of the input JSON has been encountered",
                    callback, LOGGER, jsonExc, true, Response.Status.UNSUPPORTED_MEDIA_TYPE);
        }

        try {
            // Les noeuds sont-ils bien formatés ?
            Object rawNodes = graph.get("nodes");
            // A missing or non-object "nodes" value marks the graph "error_processing" before the
            // 415 reply.
            if (!(rawNodes instanceof Map)) {
                manager.modifyGraphStatusOrAddMeta(graphName, "error_processing");
                return InputOutputProcessing.constructHttpResponse("Nodes are missing or corrupted", callback, LOGGER,
                        true, Response.Status.UNSUPPORTED_MEDIA_TYPE);
            }
            Map<String, Object> nodes = (Map<String, Object>) rawNodes;
            // Without "nodes_key_fields", every node type is keyed on "name".
            Map<String, String> nodesKeyFields = (Map<String, String>) graph.getOrDefault("nodes_key_fields", new HashMap<>());

            // Nodes are written before "relations" is even checked. A request with valid nodes and
            // bad relations therefore leaves those nodes stored while the graph is marked
            // "error_processing".
            nbNodesStored = storeNodes(graphName, nodes, nodesKeyFields);
            // The reply text is built in two halves and is returned only when both steps succeed,
            // for example "A total of 12 nodes and 7 relations have been stored in the database".
            response = response + "A total of " + nbNodesStored + " nodes ";

            // Les relations sont-elles bien formatées ?
            Object rawRels = graph.get("relations");
            if (!(rawRels instanceof Map)) {
                manager.modifyGraphStatusOrAddMeta(graphName, "error_processing");
                return InputOutputProcessing.constructHttpResponse("Relations are missing or corrupted", callback, LOGGER,
                        true, Response.Status.UNSUPPORTED_MEDIA_TYPE);
            }
            Map<String, Object> relations = (Map<String, Object>) rawRels;
            Map<String, Object> endpointsTypes = (Map<String, Object>) graph.getOrDefault("endpoints_types", new HashMap<>());

            nbRelsStored = storeRelations(graphName, relations, endpointsTypes);
            response = response + "and " + nbRelsStored + " relations have been stored in the database";
        } catch (ForbiddenGraphProcessingException forbiddenProcExc) {
            return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, forbiddenProcExc, false,
                    Response.Status.FORBIDDEN);
        } catch (CanceledGraphCreationException cancelProcExc) {
            return InputOutputProcessing.constructHttpResponse("", callback, LOGGER, cancelProcExc, false,
                    Response.Status.NOT_MODIFIED);
        }

        return InputOutputProcessing.processResult(response, callback);
    }

    /** Méthode qui stocke dans la base de données n'importe quelle nature de noeud
     *
     * @param graphName: Graph identifier/name where the nodes have to be created
     * @param nodes: Map which contains the nodes in a JSON format
     *                E.g.
     *                  {
     *                      "doc_type_1":
     *                      [
     *                          {"name": "NODE_1_DOC_TYPE_1", "time": 1410468316, "url": "https://www.google.fr/"},
     *                          [...],
     *                          {"name": "NODE_N_DOC_TYPE_1", "time": 1411468316, "url": "https://www.qwant.com/"}
     *                      ],
     *                      [...],
     *                      "doc_type_N":
     *                          [[...]]
     *                  }
     * @param nodesKeyFields: Map which gives, for each node type, the field used as key ("name" by default)
     * @return Number of nodes which have been stored in the graph
     */
    public int storeNodes(String graphName, Map<String, Object> nodes, Map<String, String> nodesKeyFields)
            throws CanceledGraphCreationException {
        // Counts add up across all node types: 3 stored of one type and 5 of another return 8. An
        // empty map returns 0 without calling the writer.
        int nbNodesStored = 0;

        for (Map.Entry<String, Object> nodesSet : nodes.entrySet()) {
            String nodeType = nodesSet.getKey();
            List<Object> nodesList = (List<Object>) nodesSet.getValue();
            // A type that has no entry in nodesKeyFields uses "name" as its key field.
            String keyField = nodesKeyFields.getOrDefault(nodeType, "name");

            nbNodesStored += writer.storeNodes(graphName, nodeType, keyField, nodesList);
            LOGGER.info("{} nodes (of type {}) have been stored in the database", nbNodesStored, nodeType);
        }

        return nbNodesStored;
    }

    /** Méthode qui stocke dans la base de données n'importe quelle nature de relation
     *
     * @param graphName: Graph identifier/name where the relations have to be created
     * @param relations: Map which contains the relations in a JSON-like format
     *                E.g.
     *                  {
     *                      "relation_1":
     *                      {
     *                          "NODE_X_URL_1": {"NODE_X_NAME_1": {"publish": 30}, [...], "NODE_X_NAME_N": {"social": 3}}
     *                          [...],
     *                          "NODE_Y_URL_1": {"NODE_Z_NAME_1": 10}
     *                      }
     *                      [...],
     *                      "relation_N":
     *                      {
     *                          "NODE_Y_URL_1": 5, [...], "NODE_Y_URL_N": 4
     *                      }
     *                  }
     * @param endpointsTypes: Map which indicates the type of the source and destination nodes of each relation.
     *                        Map which contains (for each relation):
     *                          <ul>
     *                              <li>the type of the source nodes (among the nodes list)</li>
     *                              <li>the type of the destination nodes (among the nodes list)</li>
     *                              <li>if the relation is either directed (->) or undirected (-)</li>
     *                          </ul>
     * @return Number of relations which have been stored in the graph
     */
    public int storeRelations(String graphName, Map<String, Object> relations, Map<String, Object> endpointsTypes)
            throws CanceledGraphCreationException {
        // Counts add up across all relation types, and an empty map returns 0 without calling the
        // writer.
        int nbRelsStored = 0;

        for (Map.Entry<String, Object> relsSet : relations.entrySet()) {
            String relName = relsSet.getKey();
            // A relation with no entry in endpointsTypes is still stored. Its src and dest fall
            // back to empty strings, and it is treated as directed.
            Map<String, Object> relEndpointsTypes = (Map<String, Object>) endpointsTypes.getOrDefault(relName, new HashMap<>());
            String srcType = relEndpointsTypes.getOrDefault("src", "").toString();
            String destType = relEndpointsTypes.getOrDefault("dest", "").toString();
            // A relation is undirected only when "directed" is explicitly false; a missing flag
            // means directed.
            Boolean directed = (Boolean) relEndpointsTypes.getOrDefault("directed", true);
            Map<String, Object> relationsMap = (Map<String, Object>) relsSet.getValue();

            nbRelsStored += writer.storeRelations(graphName, relName, directed, srcType, destType, relationsMap);
            LOGGER.info("{} relations (of type {}) have been stored in the database",
                    nbRelsStored, relName);
        }

        return nbRelsStored;
    }
}
