/*
 * Serves HTTP endpoints under /export that turn a named graph, or the affiliations of a numeric
 * feed, into a map with nodes_key, nodes and relations entries built by an ImporterExporter over
 * the injected Neo4j database. The two POST endpoints read an optional JSON body for nodes_key and
 * export_directory and build the map through the private helpers. They then write the map with
 * Jackson as a timestamped .json file, set its POSIX permissions and return a text message naming
 * the path. The GET endpoint returns the same graph map directly as JSON. Parse and write failures
 * in the POST endpoints become UNSUPPORTED_MEDIA_TYPE responses through InputOutputProcessing,
 * with the optional callback passed along.
 */
package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snacore.datareading.GraphExporting;
import com.fenrerex.mediacentric.snaplugins.access.ImporterExporter;
import com.fenrerex.mediacentric.snaplugins.utils.InputOutputProcessing;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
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
 * A web service to export graphs
 */
@Path("/export")
public class GraphsExportWS {

    private static final Logger LOGGER = LoggerFactory.getLogger(GraphsExportWS.class);
    /**
     * Source of node and relation data for every endpoint, typed by the GraphExporting interface
     * but built here as an ImporterExporter.
     */
    private final GraphExporting exportTool;
    /**
     * One Jackson mapper serves both for reading request bodies into maps and for writing the
     * export files.
     */
    private final ObjectMapper mapper;

    public GraphsExportWS(@Context GraphDatabaseService database) {
        this.exportTool = new ImporterExporter(database);
        this.mapper = new ObjectMapper();
    }

    /**
     * nodes_key records which node property identifies nodes, and the same key is passed to the
     * link export, so the relations in the result refer to nodes by that property.
     */
    private Map<String, Object> exportFeedAffiliations(int feedId, String nodesKey) {

        Map<String, Object> feedAffiliationsExport = new HashMap<>();
        feedAffiliationsExport.put("nodes_key", nodesKey);

        List<Map<String, Object>> feedAffiliations = this.exportTool.exportFeedAffiliations(feedId);
        LOGGER.info("GET {} feed_{} affiliations to export", feedAffiliations.size(), feedId);
        feedAffiliationsExport.put("nodes", feedAffiliations);

        LOGGER.info("GET feed_{} affiliations relations to export", feedId);
        feedAffiliationsExport.put("relations", this.exportTool.exportFeedAffiliationsLinks(feedId, nodesKey));

        return feedAffiliationsExport;

    }

    /**
     * Same layout as the feed export plus graph_name; GraphsImportWS reads graph_name back to swap
     * that label for the target graph's name when importing.
     */
    private Map<String, Object> exportGraph(String graphName, String nodesKey) {

        Map<String, Object> graphExport = new HashMap<>();
        graphExport.put("nodes_key", nodesKey);
        graphExport.put("graph_name", graphName);

        List<Map<String,Object>> graphVertices = this.exportTool.exportVertices(graphName);
        LOGGER.info("GET {} {} nodes to export", graphVertices.size(), graphName);
        graphExport.put("nodes", graphVertices);

        LOGGER.info("GET {} relations to export", graphName);
        graphExport.put("relations", this.exportTool.exportLinks(graphName, nodesKey));

        return graphExport;

    }

    /**
     * Body fields are optional: nodes_key defaults to affiliation_id, and the export directory
     * defaults as described below.
     */
    @POST
    @Path("/affiliations/{feedId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public Response exportFeedAffiliations(
            @PathParam("feedId") int feedId,
            String input,
            @QueryParam("callback") String callback) {

        LOGGER.info("BEGIN feed_{} affiliations export", feedId);

        // An empty map lets a missing or empty body fall through to the defaults below, since
        // getOrDefault only reads from it.
        Map<String,Object> parameters = Collections.emptyMap();
        if(Objects.nonNull(input) && !input.isEmpty()) {
            try {
                // Any JSON object parses into a raw Map; malformed JSON throws and returns early
                // with UNSUPPORTED_MEDIA_TYPE.
                parameters = this.mapper.readValue(input, Map.class);
            } catch(IOException jsonExc) {
                LOGGER.info("END feed_{} affiliations export", feedId);
                return InputOutputProcessing.constructHttpResponse(
                        "A problem during the parsing of the input JSON has been encountered",
                        callback,
                        LOGGER,
                        jsonExc,
                        true,
                        Response.Status.UNSUPPORTED_MEDIA_TYPE);
            }
        }
        // Default need fields
        String nodesKey = parameters.getOrDefault("nodes_key", "affiliation_id").toString();
        // Directory precedence is the body field, then the sna.export.dir system property, then
        // /var/lib/neo4j/import; toString also accepts non-string JSON values.
        String exportDirectory = parameters.getOrDefault("export_directory", System.getProperty("sna.export.dir", "/var/lib/neo4j/import")).toString();

        try {
            Map<String, Object> graphExport = this.exportFeedAffiliations(feedId, nodesKey);
            LOGGER.debug("WRITE resulting graph export to directory {}", exportDirectory);
            // A new SimpleDateFormat per request, because instances are not thread-safe; the
            // pattern gives a 14-digit local timestamp, so exports of the same feed get names that
            // differ per second.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String dateExport = sdf.format(new Date());
            // Owner and group read and write, others read only, i.e. rw-rw-r-- (octal 664).
            Set<PosixFilePermission> permissions = new HashSet<>();
            permissions.add(PosixFilePermission.OWNER_WRITE);
            permissions.add(PosixFilePermission.OWNER_READ);
            permissions.add(PosixFilePermission.GROUP_READ);
            permissions.add(PosixFilePermission.GROUP_WRITE);
            permissions.add(PosixFilePermission.OTHERS_READ);
            // For feed 42 the name is 42_Affiliation-<14-digit timestamp>.json, resolved under the
            // export directory.
            String exportFileName =
                    Paths.get(feedId + "_Affiliation"+"-" + dateExport + ".json")
                            .toString();
            java.nio.file.Path resExportPath =
                    Paths.get(exportDirectory, exportFileName);
            //Write JSON file
            this.mapper.writeValue(resExportPath.toFile(), graphExport);
            // Runs after writeValue so the file exists; if it fails, the written file stays but
            // the catch below reports an error.
            Files.setPosixFilePermissions(resExportPath,permissions);
            LOGGER.info("END feed_{} affiliations export", feedId);
            return InputOutputProcessing.processResult(
                    String.format("Affiliations of feed %d exported in JSON file %s", feedId, resExportPath.toString()),
                    callback);
        } catch(IOException jsonExc) {
            // Reached by failures of the file write or of setting permissions.
            LOGGER.info("END feed_{} affiliations export", feedId);
            return InputOutputProcessing.constructHttpResponse(
                    "A problem during the generation of the JSON has been encountered",
                    callback,
                    LOGGER,
                    jsonExc,
                    true,
                    Response.Status.UNSUPPORTED_MEDIA_TYPE);

        }
    }

    /**
     * Same flow as the feed export, but the file name comes from the graphName path segment and
     * nodes_key defaults to name.
     */
    @POST
    @Path("/{graphName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public Response exportGraphInFile(
            @PathParam("graphName") String graphName,
            String input,
            @QueryParam("callback") String callback) {

        LOGGER.info("BEGIN {} export", graphName);

        Map<String,Object> parameters = Collections.emptyMap();
        if(Objects.nonNull(input) && !input.isEmpty()) {
            try {
                parameters = this.mapper.readValue(input, Map.class);
            } catch(IOException jsonExc) {
                LOGGER.info("END {} export", graphName);
                return InputOutputProcessing.constructHttpResponse(
                        "A problem during the parsing of the input JSON has been encountered",
                        callback,
                        LOGGER,
                        jsonExc,
                        true,
                        Response.Status.UNSUPPORTED_MEDIA_TYPE);
            }
        }
        // Default need fields
        String nodesKey = parameters.getOrDefault("nodes_key", "name").toString();
        String exportDirectory = parameters.getOrDefault("export_directory", System.getProperty("sna.export.dir", "/var/lib/neo4j/import")).toString();

        try {
            Map<String, Object> graphExport = this.exportGraph(graphName, nodesKey);
            LOGGER.debug("WRITE resulting graph export to directory {}", exportDirectory);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String dateExport = sdf.format(new Date());
            Set<PosixFilePermission> permissions = new HashSet<>();
            permissions.add(PosixFilePermission.OWNER_WRITE);
            permissions.add(PosixFilePermission.OWNER_READ);
            permissions.add(PosixFilePermission.GROUP_READ);
            permissions.add(PosixFilePermission.GROUP_WRITE);
            permissions.add(PosixFilePermission.OTHERS_READ);
            java.nio.file.Path exportFilePath = Paths.get(graphName + "-" + dateExport + ".json");
            // graphName comes from the URL, so the built name must be one relative path element; a
            // name like a/b gives two elements and throws, which the catch below turns into an
            // UNSUPPORTED_MEDIA_TYPE response.
            if(exportFilePath.isAbsolute() || exportFilePath.getNameCount() != 1) {
                throw new IOException("Invalid export file name for graph " + graphName);
            }
            String exportFileName = exportFilePath.toString();
            java.nio.file.Path resExportPath =
                    Paths.get(exportDirectory, exportFileName);
            //Write JSON file
            this.mapper.writeValue(resExportPath.toFile(), graphExport);
            Files.setPosixFilePermissions(resExportPath,permissions);
            LOGGER.info("END {} export", graphName);
            return InputOutputProcessing.processResult(
                    String.format("Graph %s exported in JSON file %s", graphName, resExportPath.toString()),
                    callback);
        } catch(IOException jsonExc) {
            LOGGER.info("END {} export", graphName);
            return InputOutputProcessing.constructHttpResponse(
                    "A problem during the generation of the JSON has been encountered",
                    callback,
                    LOGGER,
                    jsonExc,
                    true,
                    Response.Status.UNSUPPORTED_MEDIA_TYPE);

        }
    }

    /**
     * Writes no file: the map from exportGraph goes straight into the JSON response, and nodesKey
     * is the second path segment, so GET /export/g/name keys nodes by their name property.
     */
    @GET
    @Path("/{graphName}/{nodesKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportGraphOnline(
            @PathParam("graphName") String graphName,
            @PathParam("nodesKey") String nodesKey,
            @QueryParam("callback") String callback) {

        LOGGER.info("BEGIN {} export", graphName);
        Map<String, Object> graphExport = this.exportGraph(graphName, nodesKey);
        LOGGER.info("END {} export", graphName);
        return InputOutputProcessing.processResults(
                graphExport,
                callback,
                LOGGER);
    }

}
