/*
 * Starts, stops and reports scraper processes on this agent over HTTP. Create reserves a slot
 * through AppServer, runs scrap_engine.sh with the core host, scraper host and port and the
 * network check URL, and returns the scraper's management URL. Stop runs the same script with the
 * port and then drops the entry. The shared state is AppServer's scraper map keyed by port. An
 * entry registered by create is removed again whenever the launch cannot go ahead. Both script
 * calls build their command from binPath, which the constructor resolves.
 */
package com.fenrerex.mediacentric.servicesagent.rest;

import com.fenrerex.mediacentric.servicesagent.AppServer;
import com.fenrerex.mediacentric.servicescommon.core.ScraperInstance;
import com.fenrerex.mediacentric.servicescommon.shell.Command;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.PermitAll;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/scrapers")
@DeclareRoles("admin")
@PermitAll
public class ScraperManagementResource {

    private static final transient Logger LOGGER       = LoggerFactory.getLogger(ScraperManagementResource.class);
    /**
     * Directory holding the script; it stays null if the property is unset and the JAR location
     * cannot be converted to a URI.
     */
    private java.nio.file.Path binPath       = null;
    private static final String SCRAP_ENGINE = "scrap_engine.sh";

    public ScraperManagementResource() {
        // scrap_engine.sh sits in the directory set by servicesagent.bin.dir, else beside the running JAR
        if (System.getProperty("servicesagent.bin.dir") != null) {
            // The system property takes precedence, and the return skips the JAR lookup.
            binPath = Paths.get(System.getProperty("servicesagent.bin.dir"));
            return;
        }
        try {
            // Uses the directory that contains the running code source, so
            // /opt/agent/lib/agent.jar gives /opt/agent/lib.
            binPath = java.nio.file.Paths.get(ScraperManagementResource.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        }
        catch (final URISyntaxException ex) {
            LOGGER.error("Failed to retrieve running JAR location: {}", ex.getMessage());
        }
    }

    @POST
    @Path("/create")
    @Produces(MediaType.TEXT_PLAIN)
    public synchronized String createScraper(final Map<String, Object> bodyParams) {
        // An empty string is the failure reply for every early exit of this endpoint.
        if (!AppServer.getInstance().isScrapingEnabled()) {
            LOGGER.error("scraper won't be started, since scraping is disabled on this agent");
            return "";
        }

        // The quota check comes first, but registerScraper can still return null, which is handled
        // the same way.
        if (AppServer.getInstance().scraperSlotsAvailable()) {
            final ScraperInstance scraper = AppServer.getInstance().registerScraper();
            if (Objects.isNull(scraper)) {
                return "";
            }

            if (binPath == null) {
                LOGGER.error("scraper won't be started, {} location is unknown", SCRAP_ENGINE);
                // The registration is undone so the slot is not held by a scraper that never
                // started.
                AppServer.getInstance().getScrapers().remove(scraper.getPort());
                return "";
            }

            if(bodyParams != null && !bodyParams.isEmpty()) {
                // avatar_id must arrive as a JSON integer to pass the cast; if the key is absent,
                // null is set.
                scraper.setAvatarId((Integer)bodyParams.get("avatar_id"));
            }

            // Only a scraper whose process state is 0 is launched; any other state skips straight
            // to returning its URL.
            if (scraper.getProcessState() == 0) {
                final String coreHost = AppServer.getInstance().getConfiguration().getRabbitmqHost();

                // set script path
                final String exePath = Paths.get(binPath.toString(), SCRAP_ENGINE).toString();
                // Each option is joined to its value with no space, so port 9001 becomes "-p9001".
                final Command command = new Command(exePath,
	                "-c" + coreHost,
                        "-h" + scraper.getHost(),
                        "-p" + String.valueOf(scraper.getPort()),
                        "-u" + AppServer.getInstance().mNetworkCheckUrl,
                        "start");

                // Preset to 1 so that an IOException from execute counts as a failed start.
                Integer result = 1;
                try {
                    LOGGER.info("starting scraper on host {} port {} ...", scraper.getHost(), scraper.getPort());
                    LOGGER.info("Execute command {}", command);
                    result = command.execute();
                }
                catch (final IOException e) {
                    LOGGER.error("Error while starting facebook_scraper, {}", e.getMessage());
                    LOGGER.debug("", e);
                }
                // Any nonzero exit code removes the registration and returns an empty string.
                if (result != 0) {
                    LOGGER.error("scraper startup failed on port {} with code {}: {}", scraper.getPort(), result, command.error());
                    AppServer.getInstance().getScrapers().remove(scraper.getPort());
                    return "";
                }
            }
            final String scraperUrl = String.format("http://%s:%d/scraper", scraper.getHost(), scraper.getPort());
            LOGGER.info("scraper started on port {}, scraper management url : {}", scraper.getPort(), scraperUrl);
            // The scraper is marked running both after a successful launch and when the launch was
            // skipped.
            scraper.setProcessState(1);
            return scraperUrl;
        }
        LOGGER.error("scraper won't be started, since agent quota has already been reached");
        return "";
    }

    @GET
    @Path("/count")
    @Produces(MediaType.TEXT_PLAIN)
    public synchronized String countScrapers() {
        if (!AppServer.getInstance().isScrapingEnabled()) {

        }
        // Reply is "active/max", so 2 running out of 5 allowed gives "2/5".
        final Integer maxScrapers = AppServer.getInstance().getMaxScrapers();
        final Integer activeScrapers = AppServer.getInstance().countActiveScrapers();
        return String.format("%d/%d", activeScrapers, maxScrapers);
    }

    @GET
    @Path("/status")
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized Collection<ScraperInstance> getScrapers() {
        LOGGER.debug("In GET scrapers status");
        if (!AppServer.getInstance().isScrapingEnabled()) {
            // When scraping is disabled, an empty set is serialized instead of the scraper list.
            return Collections.EMPTY_SET;
        }

        final Collection<ScraperInstance> values = AppServer.getInstance().getScrapersStatus();

        LOGGER.debug("Got status values (count = {})", values.size());
        // Return result
        return values;
    }

    @POST
    @Path("/{port}/stop")
    @Produces(MediaType.TEXT_PLAIN)
    public synchronized String stopScraper(@PathParam("port") final Integer port) {
        if (!AppServer.getInstance().isScrapingEnabled()) {

        }

        // May be null when no scraper is registered on that port; it is used only for the log
        // line, which then shows "localhost".
        final ScraperInstance scraper = AppServer.getInstance().getScrapers().get(port);
        final String exePath = Paths.get(binPath.toString(), SCRAP_ENGINE).toString();
        // Stopping needs only the port, so the host is not passed to the script.
        final Command command = new Command(exePath,
                "-p" + port,
                "stop");

        Integer result = 1;
        try {
            LOGGER.info("stopping scraper on host {} port {} ...", scraper == null?"localhost":scraper.getHost(), port);
            LOGGER.debug("Execute command {}", command);
            result = command.execute();
        }
        catch (final IOException e) {
            LOGGER.error("Error while starting facebook_scraper, {}", e.getMessage());
            LOGGER.debug("", e);
        }

        if (result == 0) {
            LOGGER.info("scraper stopped on port {}", port);
        }
        else {
            LOGGER.error("scraper stop failed on port {}", port);
        }

        // The entry is removed and "Done" is returned whatever the script's exit code, so a failed
        // stop still frees the port in the map.
        AppServer.getInstance().getScrapers().remove(port);
        return "Done";
    }
}
