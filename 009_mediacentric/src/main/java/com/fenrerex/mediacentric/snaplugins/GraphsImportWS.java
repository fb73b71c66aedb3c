/*
 * Serves POST /import/{graphName}, loading a graph in the JSON layout written by GraphsExportWS
 * into the Neo4j database through an ImporterExporter. The graph comes either from the request
 * body or from a file under the export directory. The endpoint parses the body, picks the graph
 * source and the forbidden keys, and passes both to importInputGraph. That method checks the nodes
 * and relations entries, relabels nodes, then imports nodes and then links. The reply reports
 * success only when both imports succeed; IOExceptions give UNSUPPORTED_MEDIA_TYPE and a path
 * leaving the export directory gives FORBIDDEN.
 */
package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snacore.datawriting.GraphImporting;
import com.fenrerex.mediacentric.snaplugins.access.ImporterExporter;
import com.fenrerex.mediacentric.snaplugins.utils.InputOutputProcessing;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
 * A web service to import graphs
 */
@Path("/import")
public class GraphsImportWS {

    private static final Logger LOGGER = LoggerFactory.getLogger(GraphsImportWS.class);
    /**
     * Typed by the GraphImporting interface but built as an ImporterExporter over the injected
     * database.
     */
    private final GraphImporting importTool;
    private final ObjectMapper mapper;

    public GraphsImportWS(@Context GraphDatabaseService database) {
        this.importTool = new ImporterExporter(database);
        this.mapper = new ObjectMapper();
    }

    /**
     * Returns false without calling the import tool when nodes is not a list or relations is not a
     * map; for example, a body with "nodes": {} fails the first check.
     */
    private boolean importInputGraph(Map<String,Object> graph, String graphName, List<String> forbiddenKeys) {

        // Names the node property used as key during the node import; defaults to name, matching
        // the graph export endpoint.
        String nodesKeyField = graph.getOrDefault("nodes_key", "name").toString();
        boolean nodesImportSuccess = false;
        List<Map<String,Object>> graphVertices;
        Object rawVertices = graph.get("nodes");
        if(!Objects.isNull(rawVertices) && rawVertices instanceof List) {
            graphVertices = (List<Map<String,Object>>) rawVertices;
        } else {
            return false;
        }
        boolean relsImportSuccess = false;
        Map<String,List<Map<String,Object>>> graphLinks;
        Object rawLinks = graph.get("relations");
        if(!Objects.isNull(rawLinks) && rawLinks instanceof Map) {
            graphLinks = (Map<String,List<Map<String,Object>>>) rawLinks;
        } else {
            return false;
        }
        // Nodes exported from another graph take this graph's label in place of that graph's
        Object exportedGraphName = graph.get("graph_name");
        // Each vertex's labels list is edited in place before import: with graph_name old and
        // target new, labels [old, Person] become [new, Person]; a vertex without labels gets an
        // empty list and is left unchanged.
        graphVertices.forEach(vertex -> Collections.replaceAll((List<Object>) vertex.getOrDefault("labels", Collections.emptyList()), exportedGraphName, graphName));
        //Import of the nodes
        nodesImportSuccess =  this.importTool
                .importVertices(graphVertices, graphName, nodesKeyField, forbiddenKeys);
        LOGGER.info("POST {} nodes {}", graphVertices.size(), nodesImportSuccess ? "with success" : "with some failures");

        //Import of the links
        relsImportSuccess = this.importTool
                .importLinks(graphLinks, forbiddenKeys);
        LOGGER.info("POST relations {}", relsImportSuccess ? "with success" : "with some failures");
        return nodesImportSuccess && relsImportSuccess;
    }

    @POST
    @Path("/{graphName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public Response importGraph(
            @PathParam("graphName") String graphName,
            String input,
            @QueryParam("callback") String callback) {

        LOGGER.info("BEGIN {} import", graphName);
        try {
            Map<String, Object> parameters = this.mapper.readValue(input, Map.class);
            Map<String, Object> graphToImport = parameters;
            // path is optional: when empty, the request body itself is the graph; forbidden_keys
            // is always read from the body.
            String graphToImportPath = parameters.getOrDefault("path", "").toString();
            if(!graphToImportPath.isEmpty()) {
                LOGGER.info("We will import graph from file {}", graphToImportPath);
                // The directory is made absolute and normalized, and the resolved file is
                // normalized too, so startsWith compares real path elements: with the default
                // directory, ../etc/x.json becomes /var/lib/neo4j/etc/x.json and gets FORBIDDEN.
                java.nio.file.Path exportDirectory = Paths.get(System.getProperty("sna.export.dir", "/var/lib/neo4j/import")).toAbsolutePath().normalize();
                File graphToImportFile = exportDirectory.resolve(graphToImportPath).normalize().toFile();
                if (!graphToImportFile.toPath().startsWith(exportDirectory)) {
                    return InputOutputProcessing.constructHttpResponse("The file " + graphToImportPath + " is outside the export directory " + exportDirectory,
                            callback, LOGGER, true, Response.Status.FORBIDDEN);
                }
                graphToImport = this.mapper.readValue(graphToImportFile, Map.class);
            }

            // Defaults to an empty list and is passed to both the node and the link import.
            List<String> forbiddenKeys = (List<String>) parameters.getOrDefault("forbidden_keys", Collections.emptyList());
            boolean success = this.importInputGraph(graphToImport, graphName, forbiddenKeys);
            String responseMsg = success ?
                    "Graph " + graphName + " was imported with success" :
                    "Some error occured during graph " + graphName + " import";
            LOGGER.info("END {} import", graphName);
            return InputOutputProcessing.processResult(responseMsg, callback);
        } catch(IOException jsonExc) {
            LOGGER.info("END {} import", graphName);
            return InputOutputProcessing.constructHttpResponse(
                    "A problem during the parsing of the input JSON has been encountered",
                    callback,
                    LOGGER,
                    jsonExc,
                    true,
                    Response.Status.UNSUPPORTED_MEDIA_TYPE);
        }
    }
}
