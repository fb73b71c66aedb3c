/*
 * Exposes GET endpoints that either read a service's cached status code or run a named action on
 * its controller, using the SERVICES and STATUSES maps held by the AppServer singleton. The
 * single-service form returns that service's code unchanged. The "all" form repeats the same
 * lookup for every registered service and folds the codes into one summary value.
 */
package com.fenrerex.mediacentric.servicesagent.rest;

import com.fenrerex.mediacentric.servicesagent.AppServer;
import com.fenrerex.mediacentric.servicescommon.controllers.ServiceController;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.PermitAll;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/services")
@DeclareRoles("admin")
@PermitAll
public class ActionResource {

	private static final transient Logger LOGGER = LoggerFactory.getLogger(ActionResource.class);
	
	@GET
	@Path("/{idService}/{idAction}")
	@Produces(MediaType.TEXT_PLAIN)
	public synchronized Integer triggerAction(@PathParam("idService") String idService, @PathParam("idAction") String idAction) {
		// An unknown service id yields 1, the same code the aggregate endpoint counts as a
		// failure.
		if(AppServer.getInstance().SERVICES.containsKey(idService)) {
			Integer rc;
			
			// "status" is matched case-insensitively and only reads the cached value, so the
			// controller is not invoked; any other action name goes to the controller.
			if(idAction.equalsIgnoreCase("status")) {
				rc = AppServer.getInstance().STATUSES.get(idService);
                LOGGER.info("accessing local status map for service : {}, status = {}", idService, rc);
			} else {
			    ServiceController controller = AppServer.getInstance().SERVICES.get(idService);
			    rc = controller.executeAction(idAction);
                LOGGER.info("accessing controller action '{}' for service : {}, status = {}", idAction, idService, rc);
			}
			
			return rc;
		}
		
		return 1;
	}
	
	@GET
	@Path("/all/{idAction}")
	@Produces(MediaType.TEXT_PLAIN)
	public synchronized Integer triggerAction(@PathParam("idAction") String idAction) {
		int total = 0;
		int ret_1 = 0;
		
		for(String idS : AppServer.getInstance().SERVICES.keySet()) {
			total++;
			
			Integer rc;
			
			if(idAction.equalsIgnoreCase("status")) {
				rc = AppServer.getInstance().STATUSES.get(idS);
			} else {
			    ServiceController controller = AppServer.getInstance().SERVICES.get(idS);
			    rc = controller.executeAction(idAction);
			}
			
			LOGGER.info("allservices " + idAction + " " + idS + " : " + rc);
			
			// Only a code of exactly 1 counts as failed, so other nonzero codes count as
			// successes: codes 0, 1 and 3 give ret_1 = 1 and total = 3, so the result is 2.
			if(rc == 1) ret_1++;
		}

		// 0 when no service failed, 1 when all failed, 2 otherwise
		if(ret_1 == 0) {
			// With no registered services, total and ret_1 are both 0, so this branch returns 0.
			return 0;
		} else if(ret_1 == total) {
			return 1;
		} else {
			return 2;
		}
	}
}
