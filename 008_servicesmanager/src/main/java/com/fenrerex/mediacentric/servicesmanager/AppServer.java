/*
 * Boots the manager process. main loads a Spring XML configuration into the singleton and PUTs
 * each agent's configuration to that agent on port 8383. It then starts a single-threaded
 * scheduler that repeats the push every mRefreshPeriod seconds, and finally starts a Grizzly HTTP
 * server serving Jersey resources from the rest package with Jackson JSON support. The loaded
 * ManagerConfiguration is the shared state that REST resources read through
 * getInstance().getConfiguration(). getScraperAgent polls scraping-enabled agents for their
 * scraper counts to choose where a new scraper goes, and each outbound call builds its own JAX-RS
 * client.
 */
package com.fenrerex.mediacentric.servicesmanager;

import com.fenrerex.mediacentric.servicescommon.core.AgentConfiguration;
import com.fenrerex.mediacentric.servicescommon.core.ManagerConfiguration;
import com.fenrerex.mediacentric.servicescommon.core.OptionKey;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * This class starts the appserver and loads the manager configuration.
 * It also pushes the configuration to the agent(s) when the agent(s) are up
 */
public class AppServer {

    /**
     * Created eagerly during class initialisation, so getInstance needs no locking and every
     * caller shares this one instance and its configuration.
     */
    private static final AppServer INSTANCE = new AppServer();
    private static final transient Logger LOGGER = LoggerFactory.getLogger(AppServer.class);
    private ManagerConfiguration mConfiguration;
    /**
     * One worker thread, so scheduled sync runs execute one after another and never overlap each
     * other.
     */
    private final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1);
    /**
     * Read only when startScheduledTasks runs, as both the initial delay and the period in
     * seconds, so changing it later does not alter a schedule already started.
     */
    public Integer mRefreshPeriod = 30; // every 30 sec, sync agents

    public static final String BASE_URI = "http://0.0.0.0:8282/";
    /**
     * Assigned once in main to keep a reference to the running server.
     */
    private static HttpServer mServer;

    /**
     * Private constructor
     */
    private AppServer() {
    }

    /**
     * Getter to get single instance of the manager
     * 
     * @return instance
     */
    public static AppServer getInstance() {
        return INSTANCE;
    }


    /**
     * The package scan registers every JAX-RS resource class under the rest package, and
     * JacksonFeature lets returned maps be written as JSON; createHttpServer starts listening
     * before it returns.
     */
    public static HttpServer startServer() {
        final ResourceConfig rc = new ResourceConfig().packages("com.fenrerex.mediacentric.servicesmanager.rest")
                .register(JacksonFeature.class);

        return GrizzlyHttpServerFactory.createHttpServer(URI.create(BASE_URI), rc);
    }

    /**
     * Entry point for the application, loads configuration and starts the http
     * server
     * 
     * @param args command arguments
     * @throws Exception any exception raised while starting the app
     */
    public static void main(String[] args) throws Exception {
        // Configuration must be loaded before scheduling and before the server starts, because the
        // resources call getConfiguration().getAgents() without a null check; loading also pushes
        // to each agent synchronously, so startup waits on every agent call in turn.
        AppServer.getInstance().loadConfiguration();
        AppServer.getInstance().startScheduledTasks();

        mServer = startServer();
    }

    /**
     * Loads the manager configuration
     */
    private void loadConfiguration() {
        // loading configuration
        ApplicationContext applicationContext;
        // A file at this absolute path takes precedence over the bundled classpath copy; the
        // "file:" prefix makes ClassPathXmlApplicationContext resolve it from the filesystem
        // instead of the classpath.
        File configFile = new File("/opt/fenrerex/mediacentric/conf/config.manager.xml");
        if (configFile.exists()) {
            applicationContext = new ClassPathXmlApplicationContext("file:" + configFile.getAbsolutePath());
            LOGGER.info("loading local XML file : " + configFile.getAbsolutePath());
        } else {
            applicationContext = new ClassPathXmlApplicationContext("spring/config.manager.xml");
            LOGGER.info("loading internal XML file (fallback)");
        }
        // getBean with a required type throws when no bean named "configuration" of type
        // ManagerConfiguration exists, so the load fails rather than leaving the field unset.
        mConfiguration = applicationContext.getBean("configuration", ManagerConfiguration.class);

        if (mConfiguration != null) {
            LOGGER.info("loaded configuration : " + mConfiguration.getId());
            LOGGER.info("registered agents : " + mConfiguration.getAgents().size());
            for (AgentConfiguration agentConfiguration : mConfiguration.getAgents()) {
                LOGGER.info("agent --> ID =  " + agentConfiguration.getId() + ", host = "
                        + agentConfiguration.getHost() + ", description = " + agentConfiguration.getDescription());
                LOGGER.info("services enabled : {}", agentConfiguration.getServices().toString());
                // Each agent gets one push at load time; a failure is only logged here, and the
                // scheduled task retries it every period.
                pushConfiguration(agentConfiguration);
            }
        }
    }

    /**
     * Gets the configuration
     * 
     * @return the configuration
     */
    public synchronized ManagerConfiguration getConfiguration() {
        return mConfiguration;
    }

    /**
     * Executes a PUT request on handled agent, if it's up and running
     * 
     * @param configuration agent configuration
     * @return True if the operation is successful, False instead
     */
    private synchronized Boolean pushConfiguration(AgentConfiguration configuration) {
        Client client = ClientBuilder.newClient();
        WebTarget webTarget = client.target("http://" + configuration.getHost() + ":8383").path("configure");
        Boolean result = false;

        try {
            ObjectMapper mapper = new ObjectMapper();
            // The whole AgentConfiguration is serialised by Jackson and sent as the JSON body of
            // the PUT.
            Entity<String> Json = Entity.entity(mapper.writeValueAsString(configuration), MediaType.APPLICATION_JSON_TYPE);
            Response response = webTarget.request().put(Json);
            // if the agent answered with a successful status, then we are good ..
            if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                LOGGER.info("agent '{}' successfully configured", configuration.getHost());
                result = true;
            } else {
                LOGGER.error("agent '{}' rejected configuration, status = {}", configuration.getHost(),
                        response.getStatus());
            }
            response.close();
        } catch (JsonProcessingException ex) {
            // issue with (de)serialization
            LOGGER.error("exception caught while configuring agent", ex);
        } catch (Exception ex) {
            // issue with client connection
            LOGGER.error("exception caught while contacting agent, is it up and running ?", ex);
        }

        // Reached whether the call succeeded or one of the catch blocks ran, since both catch
        // blocks fall through to here.
        client.close();
        return result;
    }

    /**
     * Gets a Facebook Scraper Agent (which can be used to create another scraper if it's
     * not overwhelmed)
     * 
     * @return The selected Facebook Scraper Agent if any, NULL otherwise
     */
    public synchronized AgentConfiguration getScraperAgent() {
        Client client = ClientBuilder.newClient();
        // TreeMap keeps active-scraper counts in ascending order, so its first entry is the
        // least-loaded group; each list keeps agents in configuration order, so ties go to the
        // earlier agent.
        Map<Integer, List<AgentConfiguration>> selectedAgents = new TreeMap<>();

        for (AgentConfiguration agent : mConfiguration.getAgents()) {
            // Only agents whose facebook_enable_scraping option equals "true", ignoring case, are
            // polled; the others are never candidates.
            if (StringUtils.equalsIgnoreCase(agent.getOption(OptionKey.facebook_enable_scraping), "true")) {
                WebTarget webTarget = client.target("http://" + agent.getHost() + ":8383").path("scrapers/count");
                Response response;
                try {
                    response = webTarget.request().get();

                    if (Objects.nonNull(response)) {
                        String responseString = response.readEntity(String.class);
                        if (Objects.nonNull(responseString)) {
                            LOGGER.info("counters for agent '{}' : {}", agent.getHost(), responseString);
                            // The agent is expected to answer "active/max"; for example " 2/5 "
                            // trims to "2/5" and splits into ["2","5"]. Any reply that does not
                            // split into exactly two parts is ignored.
                            String[] stats = responseString.trim().split("/");
                            if (stats.length == 2) {
                                Integer activeScrapers = Integer.valueOf(stats[0]);
                                Integer maxScrapers = Integer.valueOf(stats[1]);

                                // An agent with zero active scrapers is returned at once, and the
                                // client is closed first because this early return skips the close
                                // at the end.
                                switch (activeScrapers) {
                                    case 0:
                                        // selecting this one, can't find a better !
                                        client.close();
                                        LOGGER.info("selected agent : {}", agent.getHost());
                                        return agent;
                                    default:
                                        // there are some active scrapers, the selected
                                        // agent will be the one with the least number of them
                                        if (activeScrapers < maxScrapers) {
                                            if (!selectedAgents.containsKey(activeScrapers)) {
                                                selectedAgents.put(activeScrapers, new ArrayList<>());
                                            }
                                            selectedAgents.get(activeScrapers).add(agent);
                                        }
                                }
                            }
                        }
                    }
                } catch (NumberFormatException | javax.ws.rs.ProcessingException ex) {
                    // A non-numeric count or a connection failure skips only this agent, and the
                    // loop goes on with the next one.
                    LOGGER.error("Exception caught while creating a new scraper", ex);
                }
            }
        }
        client.close();
        if (!selectedAgents.isEmpty()) {
            // Example: replies A "2/5", B "1/4" and C "1/3" build {1:[B,C], 2:[A]}, and B, the
            // first agent with the lowest count, is chosen.
            Map.Entry<Integer, List<AgentConfiguration>> entry = selectedAgents.entrySet().iterator().next();
            if (Objects.nonNull(entry.getValue())) {
                AgentConfiguration agent = entry.getValue().get(0);
                LOGGER.info("agent on host '{}' has been selected, activeScrapers = {}", agent.getHost(),
                        entry.getKey());
                return agent;
            }
        }
        // Returned when no scraping agent answered with spare capacity; callers treat null as no
        // agent available.
        return null;
    }

    /**
     * Starts the task scheduler
     */
    public synchronized void startScheduledTasks() {
        // schedule agents sync
        Runnable syncConfigurations = new Runnable() {
            @Override
            public void run() {
                LOGGER.info("[scheduled_task] - syncing agent(s) configuration(s)");
                // The task reads the field directly on the scheduler thread, and the null check
                // skips the cycle if no configuration was loaded.
                if (AppServer.this.mConfiguration != null) {
                    for (AgentConfiguration agentConfiguration : AppServer.this.mConfiguration.getAgents()) {
                        LOGGER.info("syncing agent on host '{}'", agentConfiguration.getHost());
                        // pushConfiguration is synchronized on this AppServer, so during each
                        // push, getConfiguration and getScraperAgent calls from request threads
                        // wait.
                        pushConfiguration(agentConfiguration);
                    }
                }
            }
        };
        // Example with the default: the first sync runs 30 s after this call, then every 30 s; at
        // a fixed rate a slow run delays the next one rather than running beside it.
        this.SCHEDULER.scheduleAtFixedRate(syncConfigurations, this.mRefreshPeriod, this.mRefreshPeriod,
                TimeUnit.SECONDS);
    }
}
