/*
 * Fans out a sync request to every configured agent on port 8383 and gathers the replies. /sync
 * returns a JSON object mapping agent id to the agent's raw reply text. /sync/nrpe returns one
 * plain-text string that concatenates host{reply} for each agent. An unreachable agent still
 * appears in each result, with "" or NULL respectively.
 */
package com.fenrerex.mediacentric.servicesmanager.rest;

import com.fenrerex.mediacentric.servicescommon.core.AgentConfiguration;
import com.fenrerex.mediacentric.servicesmanager.AppServer;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.PermitAll;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/sync")
@DeclareRoles("admin")
@PermitAll
public class SyncResource {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(SyncResource.class);

    public SyncResource() {

    }

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized Map<String, String> sync() {
        Client client = ClientBuilder.newClient();
        // LinkedHashMap keeps agents in configuration order in the JSON output; agents sharing an
        // id leave only the later reply.
        Map<String, String> hosts = new LinkedHashMap<>();
        for (AgentConfiguration agent : AppServer.getInstance().getConfiguration().getAgents()) {
            WebTarget webTarget = client.target("http://" + agent.getHost() + ":8383").path("sync");
            try {
                Response response = webTarget.request().get();
                // The body is stored whatever the HTTP status, so an agent's error page would
                // appear here as its value.
                hosts.put(agent.getId(), response.readEntity(String.class));
            } catch (Exception ex) {
                LOGGER.error("Error caught while invoking URI : {}, ex = {}", webTarget.getUri().toString(), ex);
                hosts.put(agent.getId(), "");
            }
        }
        client.close();
        return hosts;
    }

    @GET
    @Path("/nrpe")
    @Produces(MediaType.TEXT_PLAIN)
    public synchronized String nsync() {
        Client client = ClientBuilder.newClient();
        String results = "";
        for (AgentConfiguration agent : AppServer.getInstance().getConfiguration().getAgents()) {
            WebTarget webTarget = client.target("http://" + agent.getHost() + ":8383").path("sync/nrpe");
            try {
                Response response = webTarget.request().get();

                // Example: hosts a and b replying OK and CRIT give "a{OK}b{CRIT}"; a successful
                // entry gets no separator.
                results = results.concat(agent.getHost() + "{" + response.readEntity(String.class) + "}");
            } catch (Exception ex) {
                LOGGER.error("Error caught while invoking URI : {}, ex = {}", webTarget.getUri().toString(), ex);
                // A failed agent becomes host{NULL} followed by a newline, and the loop continues
                // with the next agent.
                results = results.concat(agent.getHost() + "{" + "NULL" + "}" + "\n");
            }
        }
        client.close();
        return results;
    }

}
