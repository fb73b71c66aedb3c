/*
 * Flattens the agent's shared state for polling. sync returns a sorted map of service statuses
 * (prefix s_), routine outputs (prefix r_) and each scraper serialized to JSON. nsync returns one
 * pipe-separated text line built from statuses and routine outputs only.
 */
package com.fenrerex.mediacentric.servicesagent.rest;

import com.fenrerex.mediacentric.servicesagent.AppServer;
import com.fenrerex.mediacentric.servicescommon.core.ScraperInstance;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.PermitAll;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/sync")
@DeclareRoles("admin")
@PermitAll
public class SyncResource {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(SyncResource.class);

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized Map<String, String> sync() {
        // A TreeMap keeps keys sorted, so r_ entries come first, then s_, then scraper_ ("s_"
        // sorts before "scraper_" because '_' is lower than 'c').
        final Map<String, String> results = new TreeMap<>();
        final ObjectMapper mapper = new ObjectMapper();

        for (final Map.Entry<String, Integer> result : AppServer.getInstance().STATUSES.entrySet()) {
            results.put("s_" + result.getKey(), String.valueOf(result.getValue()));
        }

        for (final Map.Entry<String, Object> result : AppServer.getInstance().ROUTINES_OUTPUTS.entrySet()) {
            results.put("r_" + result.getKey(), result.getValue().toString());
        }
        for (final Map.Entry<Integer, ScraperInstance> entry : AppServer.getInstance().getScrapers().entrySet()) {
            try {
                final String jsonScraper = mapper.writeValueAsString(entry.getValue());
                results.put(String.format("scraper_%s_%d", entry.getValue().getHost(), entry.getValue().getPort()), jsonScraper);
            }
            catch (final JsonProcessingException ex) {
                LOGGER.warn("unable to output scraper instance in JSON format", ex);
            }
        }
        return results;
    }

    @GET
    @Path("/nrpe")
    @Produces(MediaType.TEXT_PLAIN)
    public synchronized String nsync() {
        String results = "";

        for (final Map.Entry<String, Integer> result : AppServer.getInstance().STATUSES.entrySet()) {
            // A separator is added only between entries, so statuses web=0 and db=1 give
            // "s_web(0)|s_db(1)", and empty maps give "".
            if (!results.isEmpty()) results = results.concat("|");
            results = results.concat("s_" + result.getKey() + "(" + String.valueOf(result.getValue()) + ")");
        }

        for (final Map.Entry<String, Object> result : AppServer.getInstance().ROUTINES_OUTPUTS.entrySet()) {
            if (!results.isEmpty()) results = results.concat("|");

            String tmp = result.getValue().toString();
            // Double quotes are stripped from routine output, so a value printed as "ok" in quotes
            // becomes r_name(ok).
            tmp = tmp.replace("\"", "");

            results = results.concat("r_" + result.getKey() + "(" + tmp + ")");
        }

        return results;
    }
}
