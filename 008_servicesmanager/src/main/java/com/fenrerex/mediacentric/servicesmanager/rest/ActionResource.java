package com.fenrerex.mediacentric.servicesmanager.rest;

import com.fenrerex.mediacentric.servicescommon.core.AgentConfiguration;
import com.fenrerex.mediacentric.servicescommon.shell.Shell;
import com.fenrerex.mediacentric.servicesmanager.AppServer;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.PermitAll;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This resource is used to trigger a manager-side action on a service on an
 * agent, this action with be asychronous from the client point of view
 */
@Path("/services")
@DeclareRoles("admin")
@PermitAll
public class ActionResource {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(ActionResource.class);

    public ActionResource() {

    }

    /**
     * Triggers an action on a dedicated service, IDs of corresponding elements
     * are given in the request. The action runs on every agent whose services
     * include the service.
     * 
     * @param idService Service ID
     * @param idAction  Action ID
     * @return 0 when the action succeeded on these agents, else the first agent
     *         error code (1 when no agent runs the service or an agent is unreachable)
     */
    @GET
    @Path("/{idService}/{idAction}")
    @Produces(MediaType.TEXT_PLAIN)
    public synchronized Integer triggerAction(@PathParam("idService") String idService,
            @PathParam("idAction") String idAction) {
        Integer rc = 1;
        Client client = ClientBuilder.newClient();
        for (AgentConfiguration agent : AppServer.getInstance().getConfiguration().getAgents()) {
            if (agent.getServices().contains(idService)) {
                WebTarget webTarget = client.target("http://" + agent.getHost() + ":8383").path("services")
                        .path(idService).path(idAction);
                try {
                    rc = Integer.valueOf(webTarget.request().get(String.class).trim());
                } catch (Exception ex) {
                    LOGGER.error("Error caught while invoking URI : {}, ex = {}", webTarget.getUri().toString(), ex);
                    rc = 1;
                }
                if (rc != 0) {
                    break;
                }
            }
        }
        client.close();
        return rc;
    }

    @POST
    @Path("/critical")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public synchronized Integer critical(Map<String, String> data) {
        String host = data.get("host");
        String error = data.get("error");
        if ((host != null) && (error != null)) {
            LOGGER.error("Received CRITICAL ERROR : host(" + host + ") error(" + error + ")");
        } else {
            LOGGER.error("Received CRITICAL ERROR : " + data.values().toString());
        }
        if (error == null) {
            error = "";
        }

        // executing shell for interruption
        if (executeInterruption(error)) {
            return 200;
        }
        return 500;
    }

    private boolean executeInterruption(String error) {
        String bin = AppServer.getInstance().getConfiguration().getInterruptionBin();
        if (bin.isEmpty()) {
            LOGGER.error("interruption command could not be loaded from configuration");
            return false;
        } else {
            File f = new File(bin);
            if (!f.exists()) {
                LOGGER.error("interruption command could not be found (" + bin + ")");
                return false;
            }
        }
        try {
            // escape single quotes so the message stays a single quoted shell argument
            String quotedError = error.replace("'", "'\\''");
            String[] cmdOutput = Shell.commandCall(bin + " -m '" + quotedError + "'");
            if (!cmdOutput[cmdOutput.length - 1].isEmpty()) {
                Integer returncode = Integer.valueOf(cmdOutput[cmdOutput.length - 1]);
                if (returncode == 0) {
                    LOGGER.info("interruption command : execution returned " + returncode);
                    return true;
                } else {
                    LOGGER.error("interruption command : execution returned " + returncode);
                    return false;
                }
            } else {
                LOGGER.error("interruption command : no execution return code, something went wrong ...");
                return false;
            }
        } catch (IOException ex) {
            LOGGER.error("interruption command : could not understand command line result");
            return false;
        }
    }

}
