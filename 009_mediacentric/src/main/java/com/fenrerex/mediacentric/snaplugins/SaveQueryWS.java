/*
 * Saves a named Cypher query over HTTP PUT. The JSON body must carry "name" and "content" fields.
 * The name is checked to stay inside the queries folder, then the content is written under that
 * name by IOQueriesFiles. The reply is a plain-text confirmation echoing both, or a 500 reply when
 * the name is rejected or the write fails.
 */
package com.fenrerex.mediacentric.snaplugins;

import com.fenrerex.mediacentric.snaplugins.utils.IOQueriesFiles;
import com.fenrerex.mediacentric.snaplugins.utils.InputOutputProcessing;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/savequery")
public class SaveQueryWS {

    private static final Logger LOGGER = LoggerFactory.getLogger(SaveQueryWS.class);
    private static final String QUERIES_FOLDER = System.getProperty("sna.queries.dir", "/opt/neo4j/sna_queries/");
    private IOQueriesFiles queriesDAO = new IOQueriesFiles(QUERIES_FOLDER);

    public SaveQueryWS() throws IOException { }

    /**
     * Uses the same containment rule as RunQueriesWS, so a name accepted here can also be run
     * there.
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

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public Response execute(String input, @QueryParam("callback") String callback) {
        StringBuilder query_name = new StringBuilder();
        StringBuilder query_content = new StringBuilder();
        // The keys name the required fields, and the builders are read after the call, so
        // processRequiredFields must append the field values into them.
        Map<String, StringBuilder> argsMap = new HashMap();
        argsMap.put("name", query_name);
        argsMap.put("content", query_content);
        Response resp = InputOutputProcessing.processRequiredFields(input, argsMap, callback, LOGGER);
        Object respEntity = resp.getEntity();
        // On an error reply the builders are not read and nothing is saved.
        if (respEntity instanceof String) {
            return resp;
        }

        String name = query_name.toString();
        String content= query_content.toString();
        // Built before the save but logged only once the save succeeds.
        String response = "The Cypher query called " + name + " (" + content + ") has been saved";

        try{
            // The check runs first, so nothing is written for a rejected name.
            checkQueryName(name);
            queriesDAO.printQuery(name, content);
            LOGGER.trace(response);
        } catch (IOException ioExc) {
            return InputOutputProcessing.constructHttpResponse("The Cypher query has not been saved", callback, LOGGER, ioExc,
                    true, Response.Status.INTERNAL_SERVER_ERROR);
        }

        return InputOutputProcessing.processResult(response, callback);
    }
}
