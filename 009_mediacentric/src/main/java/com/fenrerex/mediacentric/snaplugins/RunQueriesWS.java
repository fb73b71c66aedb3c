/*
 * Runs stored Cypher queries by name over HTTP POST. The JSON body maps each query name to its
 * parameter map. Each name is checked to stay inside the queries folder, and its file is read into
 * a list of statements. Every statement is run against the injected graph database with that
 * parameter map, and the results are gathered per name into a JSON reply with an optional
 * callback. A rejected name or a failed read turns the whole request into a 500 reply.
 */
package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snaplugins.utils.CypherQueriesProcessor;
import com.fenrerex.mediacentric.snaplugins.utils.IOQueriesFiles;
import com.fenrerex.mediacentric.snaplugins.utils.InputOutputProcessing;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.neo4j.graphdb.GraphDatabaseService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/runqueries")
public class RunQueriesWS {

    private static final Logger LOGGER = LoggerFactory.getLogger(RunQueriesWS.class);
    private CypherQueriesProcessor cypherExecutor;
    /**
     * SaveQueryWS reads the same property with the same default, so the queries it writes are the
     * ones read here.
     */
    private static final String QUERIES_FOLDER = System.getProperty("sna.queries.dir", "/opt/neo4j/sna_queries/");
    private IOQueriesFiles queriesDAO = new IOQueriesFiles(QUERIES_FOLDER);

    public RunQueriesWS(@Context GraphDatabaseService database) throws IOException {
        this.cypherExecutor = new CypherQueriesProcessor(database);
    }

    /**
     * Resolves the name against the absolute, normalized folder and normalizes the result. For
     * example, "../x" lands outside the folder and is rejected, "" lands on the folder itself and
     * is rejected, and "a/../b" becomes folder/b and is accepted. An InvalidPathException is
     * rethrown as IOException so the caller's single catch handles both.
     */
    private static void checkQueryName(String name) throws IOException {
        try {
            java.nio.file.Path base = Paths.get(QUERIES_FOLDER).toAbsolutePath().normalize();
            java.nio.file.Path target = base.resolve(name).normalize();
            if (!target.startsWith(base) || target.equals(base)) {
                throw new IOException("Invalid query name: " + name);
            }
        } catch (InvalidPathException ipExc) {
            throw new IOException("Invalid query name: " + name, ipExc);
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response execute(String input, @QueryParam("callback") String callback) {
        Response resp = InputOutputProcessing.processRequiredFields(input, null, callback, LOGGER);
        Object respEntity = resp.getEntity();
        // A String entity is an error reply already built by processRequiredFields, so it is
        // returned unchanged.
        if (respEntity instanceof String) {
            return resp;
        }

        Map<String, Object> queries = (Map<String, Object>) respEntity;

        Map<String, Object> queriesResults = new HashMap();
        try {
            // HashMap order, so names run in no set order; one IOException on any name drops every
            // result gathered so far.
            for (Map.Entry<String, Object> query : queries.entrySet()) {
                String queryName = query.getKey();
                checkQueryName(queryName);
                List<String> queryContent = queriesDAO.readQueries(queryName);

                List<Object> queryResults = new ArrayList<>();
                // An empty file still puts an empty list under its name.
                if (!queryContent.isEmpty()) {
                    Map<String, Object> queryParams = (Map)query.getValue();
                    queryContent.forEach((atomicQuery) -> {
                        // Holds one result per statement, in the order the file gave them.
                        queryResults.add(cypherExecutor.runQuery(atomicQuery, queryParams));
                    });
                }
                queriesResults.put(queryName, queryResults);
            }
        } catch (IOException ioExc) {
            return InputOutputProcessing.constructHttpResponse("The Cypher query has not been loaded", callback, LOGGER, ioExc,
                    true, Response.Status.INTERNAL_SERVER_ERROR);
        }

        return InputOutputProcessing.processResults(queriesResults, callback, LOGGER);
    }
}
