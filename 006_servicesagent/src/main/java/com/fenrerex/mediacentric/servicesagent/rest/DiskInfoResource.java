/*
 * Serves GET /services/df, returning as JSON the list of strings from a new DiskStats built for
 * each request.
 */
package com.fenrerex.mediacentric.servicesagent.rest;

import com.fenrerex.mediacentric.servicesagent.core.disk.DiskStats;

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
public class DiskInfoResource {

    @GET
    @Path("/df")
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> getDiskStats() {
        return new DiskStats().genDiskStats();
    }
}
