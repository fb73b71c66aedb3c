/*
 * Serves GET /services/ircdockers, returning as JSON the list of strings from a new
 * IrcDockerStatus built for each request, so no state is kept.
 */
package com.fenrerex.mediacentric.servicesagent.rest;

import com.fenrerex.mediacentric.servicesagent.core.docker.IrcDockerStatus;

import java.util.List;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.PermitAll;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/services")
@DeclareRoles("admin")
@PermitAll
public class IrcDockersInfoResource {

    @GET
    @Path("/ircdockers")
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> getIrcDockersStatus() {
        return new IrcDockerStatus().getStatus();
    }
}
