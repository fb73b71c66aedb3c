/*
 * Exposes manager endpoints under /scrapers that relay scraper operations to agents on port 8383.
 * create asks AppServer.getScraperAgent for the least-loaded scraping-enabled agent and forwards
 * the request body there. status collects each scraping agent's raw status text into a JSON object
 * keyed by host. stop forwards a stop request for a scraper identified by its port, but only to
 * hosts listed in the configuration. Every endpoint answers in plain text and returns an empty
 * string when it cannot produce a result.
 */
package com.fenrerex.mediacentric.servicesmanager.rest;

import com.fenrerex.mediacentric.servicescommon.core.AgentConfiguration;
import com.fenrerex.mediacentric.servicescommon.core.OptionKey;
import com.fenrerex.mediacentric.servicesmanager.AppServer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.PermitAll;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This resource allows to create facebook scrapers on the chosen agent and
 * returns the corresponding management URL for the one that has been created
 */
@Path("/scrapers")
@DeclareRoles("admin")
@PermitAll
public class ScraperManagementResource {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(ScraperManagementResource.class);

    public ScraperManagementResource() {

    }

    @POST
    @Path("/create")
    @Produces(MediaType.TEXT_PLAIN)
    public synchronized String createScraper(Map<String, Object> bodyParams) {

        // Agent selection holds AppServer's monitor while it polls every scraping-enabled agent,
        // so this call can take as long as those polls.
        AgentConfiguration agent = AppServer.getInstance().getScraperAgent();
        if (Objects.isNull(agent)) {
            // no agent available for a new scraper
            return "";
        }

        Client client = ClientBuilder.newClient();
        WebTarget webTarget = client.target("http://" + agent.getHost() + ":8383").path("scrapers/create");
        Response response;
        try {
            Entity<String> body;
            // A null or empty body is sent as "{}", so the agent always receives a JSON object;
            // otherwise Jackson serialises the map as given.
            if ((bodyParams != null) && (!bodyParams.isEmpty())) {
                ObjectMapper objectMapper = new ObjectMapper();
                body = Entity.entity(objectMapper.writeValueAsString(bodyParams), MediaType.APPLICATION_JSON_TYPE);
            } else {
                body = Entity.json("{}");
            }
            // Only JsonProcessingException is caught here, so a connection failure from post
            // propagates to Jersey after the finally block has closed the client.
            response = webTarget.request().post(body);

            if (Objects.nonNull(response)) {
                String responseString = response.readEntity(String.class);
                if (Objects.nonNull(responseString)) {
                    LOGGER.info("obtained scraper management URL : {}", responseString.trim());
                    // The trimmed reply body is taken as the new scraper's management URL and
                    // returned unchanged to the caller.
                    return responseString.trim();
                }
            }
        } catch (JsonProcessingException ex) {
            LOGGER.error("Exception caught while creating a new scraper", ex);
        } finally {
            // Runs on the early return with the URL as well as on the fall-through paths.
            client.close();
        }
        return "";
    }

    @GET
    @Path("/status")
    @Produces(MediaType.TEXT_PLAIN)
    public synchronized String scrapers() {

        Client client = ClientBuilder.newClient();
        // INDENT_OUTPUT makes the returned JSON pretty-printed.
        ObjectMapper mapper = (new ObjectMapper()).enable(SerializationFeature.INDENT_OUTPUT);
        // Example result: {"hostA" : "<raw status text>"}; each value is the agent's reply stored
        // as a JSON string, not parsed.
        Map<String, String> results = new HashMap<>();

        for (AgentConfiguration agent : AppServer.getInstance().getConfiguration().getAgents()) {
            if (StringUtils.equalsIgnoreCase(agent.getOption(OptionKey.facebook_enable_scraping), "true")) {
                WebTarget webTarget = client.target("http://" + agent.getHost() + ":8383").path("scrapers/status");
                Response response;
                try {
                    response = webTarget.request().get();
    
                    if (Objects.nonNull(response)) {
                        String responseString = response.readEntity(String.class);
                        LOGGER.info("RAW AGENT RESPONSE : {}", responseString);
                        if (Objects.nonNull(responseString)) {
                            // Keyed by host, so two configured agents with the same host leave
                            // only the later reply.
                            results.put(agent.getHost(), responseString);
                        }
                    } else {
                        LOGGER.warn("NULL response received...");
                    }
                } catch (Exception ex){
                    // An unreachable agent is simply absent from the result, and the remaining
                    // agents are still queried.
                    LOGGER.error("exception caught while contacting agent '{}' ex = {}",agent.getHost(), ex);                            
                    // agent is probably down => we skip it
                }
            }
        }

        client.close();

        try {
            return mapper.writeValueAsString(results);
        } catch (JsonProcessingException ex) {
            LOGGER.info("Exception caught while serializing scrapers results", ex);
            return "";
        }
    }

    @POST
    @Path("/{host}/{port}/stop")
    @Produces(MediaType.TEXT_PLAIN)
    public synchronized String stopScraper(@PathParam("host") String host,
            @PathParam("port") Integer port) {
        // The host must exactly match a configured agent host before any outbound call is made; an
        // unknown host returns "" without contacting anything.
        if (!isConfiguredAgentHost(host)) {
            LOGGER.warn("Host {} is not a configured agent, scraper {} not stopped", host, port);
            return "";
        }
        Client client = ClientBuilder.newClient();
        String responseString = null;
        try {
            WebTarget webTarget = client.target(String.format("http://%s:8383",host)).path(String.format("scrapers/%s/stop",port));
            Entity<String> body = Entity.text("");
            Response response = webTarget.request().post(body);
            if (Objects.nonNull(response)) {
                responseString = response.readEntity(String.class);
            }
        } catch (ProcessingException ex) {
            LOGGER.error("exception caught while contacting agent '{}'", host, ex);
        } finally {
            client.close();
        }
        // A missing, empty or whitespace-only reply is reported as "", the same as a failure.
        if(StringUtils.isNotBlank(responseString)){
            LOGGER.info("Scraper {} stopped on host {}",port,host);
            return responseString;
        }
        return "";
    }

    /**
     * StringUtils.equals is null-safe and case-sensitive, so "Agent1" does not match a configured
     * "agent1".
     */
    private boolean isConfiguredAgentHost(String host) {
        if (host == null) {
            return false;
        }
        for (AgentConfiguration agent : AppServer.getInstance().getConfiguration().getAgents()) {
            if (StringUtils.equals(agent.getHost(), host)) {
                return true;
            }
        }
        return false;
    }
}
