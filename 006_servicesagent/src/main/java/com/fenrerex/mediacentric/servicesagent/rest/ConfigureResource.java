/*
 * Accepts a PUT to /configure whose body is deserialized into an AgentConfiguration, passes it to
 * the AppServer singleton and returns the Boolean result as plain text.
 */
package com.fenrerex.mediacentric.servicesagent.rest;

import com.fenrerex.mediacentric.servicesagent.AppServer;
import com.fenrerex.mediacentric.servicescommon.core.AgentConfiguration;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.PermitAll;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/configure")
@DeclareRoles("admin")
@PermitAll
public class ConfigureResource {

	private static final transient Logger LOGGER = LoggerFactory.getLogger(ConfigureResource.class);
	
	@PUT
	@Path("/")
	@Produces(MediaType.TEXT_PLAIN)
	public synchronized Boolean configure(final AgentConfiguration configuration) {
		LOGGER.info("configuration received for this agent");
		
		// Whether the configuration is accepted, and any checking of it, is decided by
		// loadConfiguration; this method only logs receipt.
		return AppServer.getInstance().loadConfiguration(configuration);
	}
}
