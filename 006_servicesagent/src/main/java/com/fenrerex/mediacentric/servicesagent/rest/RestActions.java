/*
 * Reports a critical error from this agent to the manager. The base URL is built once from the
 * configuration's manager host and port. Each sendCritical call opens its own client, posts a JSON
 * object with the agent id and the message to services/critical, and closes the client.
 */
package com.fenrerex.mediacentric.servicesagent.rest;

import com.fenrerex.mediacentric.servicescommon.core.AgentConfiguration;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestActions {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(RestActions.class);
    private final AgentConfiguration configuration_;
    private final String             managerUrl_;

    public RestActions(final AgentConfiguration configuration) {
        configuration_ = configuration;
        managerUrl_    = "http://" + configuration_.getManagerHost() + ":" + configuration_.getManagerPort();
    }

    public boolean sendCritical(final String msg) {
        final Client client = ClientBuilder.newClient();
        // Connect and read timeouts are 5000 ms each, so an unreachable manager blocks the caller
        // for a bounded time.
        client.property("jersey.config.client.connectTimeout", 5000);
        client.property("jersey.config.client.readTimeout",    5000);

        final WebTarget target = client.target(managerUrl_).path("services/critical");
        target.request().header("Content-Type", "text/plain");

        final JSONObject json = new JSONObject();
        json.put("host",  configuration_.getId());
        json.put("error", msg);

        boolean result;
        try {
            final Response response = target.request().post(Entity.entity(json.toString(), "application/json"));
            LOGGER.info("CRITICAL Msg sent to url " + managerUrl_ + " : " + msg + " - RESPONSE : {}", response.getEntity().toString());
            // Returns true only for a 2xx status; an exception from the post or the logging falls
            // to the catch and returns false.
            result = response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL;
        }
        catch (final Exception ex) {
            LOGGER.error("Error caught while invoking URI : {}, ex = {}", target.getUri().toString(), ex);
            result = false;
        }

        // The client is closed on both paths because every exception is caught above.
        client.close();
        return result;
    }
}
