package com.fenrerex.mediacentric.servicesagent;

import com.fenrerex.mediacentric.servicesagent.rest.RestActions;
import com.fenrerex.mediacentric.servicescommon.controllers.InitController;
import com.fenrerex.mediacentric.servicescommon.controllers.ServiceController;
import com.fenrerex.mediacentric.servicescommon.core.AgentConfiguration;
import com.fenrerex.mediacentric.servicescommon.core.OptionKey;
import com.fenrerex.mediacentric.servicescommon.core.ScraperInstance;
import com.fenrerex.mediacentric.servicescommon.core.Service;
import com.fenrerex.mediacentric.servicescommon.rest.requests.ScraperStatusEnum;
import com.fenrerex.mediacentric.servicescommon.routines.AbstractRoutine;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Core : Main class for Agent core launch.
 */
public class AppServer {
    /**
     * Singleton instance.
     */
    private static final AppServer INSTANCE = new AppServer();
    /**
     * Logger instance.
     */
    private static final transient Logger LOGGER = LoggerFactory.getLogger(AppServer.class);
    /**
     * Notification exchange name (core).
     */
    public final String NOTIFICATION_EXCHANGE_NAME = "core_notifications";
    /**
     * Notification queue name (core).
     */
    public final String NOTIFICATION_QUEUE_NAME = "core_notifications_queue";
    /**
     * Notification key name (core).
     */
    public final String NOTIFICATION_KEY_NAME = "core_notifications_key";
    /**
     * Agent configuration.
     */
    private AgentConfiguration mConfiguration;
    /**
     * Map containing service controllers.
     */
    public final Map<String, ServiceController> SERVICES = Collections.synchronizedMap(new HashMap<>());
    /**
     * Map containing available routines.
     */
    public final Map<String, AbstractRoutine> ROUTINES = Collections.synchronizedMap(new HashMap<>());
    /**
     * Map containing services / routines execution statuses.
     */
    public final Map<String, Integer> STATUSES = Collections.synchronizedMap(new HashMap<>());
    /**
     * Map containing routine execution results (JSON for services rest API).
     */
    public final Map<String, Object> ROUTINES_OUTPUTS = Collections.synchronizedMap(new HashMap<>());
    /**
     * Scheduler for scheduled behaviour.
     */
    private final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1);
    /**
     * Schedule period.
     */
    public Integer mRefreshPeriod = 30;
    /**
     * Service timeout.
     */
    public Integer mServiceTimeout = 30;
    /**
     * Scraper base port.
     */
    public final Integer SCRAPER_BASE_PORT = 9000;
    /**
     * Liveness interface.
     */
    public String mNetworkLiveness = "";
    /**
     * Liveness url.
     */
    public String mNetworkCheckUrl = "";
    /**
     * Liveness first synchronization status.
     */
    public Boolean mNetworkFirstSync = true;
    /**
     * Configuration status : true if loaded, false otherwise.
     */
    public Boolean mConfigured = false;
    /**
     * Option : Facebook advanced scraping enabled.
     */
    private Boolean mFacebookScraping = false;
    /**
     * Option : Parallel scrapers to start.
     */
    private Integer mFacebookMaxScrapers = 1;
    /**
     * Internal map containing scrapers currently running.
     */
    private final SortedMap<Integer, ScraperInstance> mScrapers = Collections.synchronizedSortedMap(new TreeMap<>());

    /**
     * Binds every interface on port 8383.
     */
    public static final String BASE_URI = "http://0.0.0.0:8383/";
    private static HttpServer mServer;

    /**
     * Private constructor.
     */
    private AppServer() {
    }

    /**
     * Returns singleton instance.
     *
     * @return singleton
     */
    public static AppServer getInstance() {
        return INSTANCE;
    }

    /**
     * Starts Grizzly HTTP server exposing JAX-RS resources defined in this application.
     */
    public static HttpServer startServer() {
        // JAX-RS resources are scanned from the rest package; Jackson handles JSON bodies.
        final ResourceConfig rc = new ResourceConfig().packages("com.fenrerex.mediacentric.servicesagent.rest").register(JacksonFeature.class);
        return GrizzlyHttpServerFactory.createHttpServer(URI.create(BASE_URI), rc);
    }

    /**
     * Main method.
     *
     * @param args arguments
     * @throws Exception if an error occurs during server creation.
     */
    public static void main(String[] args) throws Exception {
        // Only the HTTP server starts here; services and scheduling begin once loadConfiguration
        // succeeds.
        mServer = startServer();
        // keep the main thread alive so the JVM does not exit while the server runs
        Thread.currentThread().join();
    }

    /**
     * Bean getter AgentConfiguration.
     *
     * @return agent configuration
     */
    public AgentConfiguration getConfiguration() {
        return mConfiguration;
    }

    /**
     * Initialize services : configure agent instance.
     */
    private synchronized void initializeServices() {
        // taking max services refresh value
        if (mConfiguration.getRefresh() > mRefreshPeriod) {
            // Refresh can only raise the default of 30 s, never lower it: a configured 10 gives
            // 30, a configured 60 gives 60.
            mRefreshPeriod = mConfiguration.getRefresh();
        }
        // taking max services timeout value
        if (mConfiguration.getTimeout() > mServiceTimeout) {
            mServiceTimeout = mConfiguration.getTimeout();
        }

        // service execution timeout is kept shorter than the refresh period
        Integer execTimeout = mRefreshPeriod - 5;

        // instantiating all known services from xml model
        ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("spring/services.xml");
        Map<String, Service> coreServices = applicationContext.getBeansOfType(Service.class);

        // loading routines registered as beans
        applicationContext = new ClassPathXmlApplicationContext("spring/routines.xml");
        Map<String, AbstractRoutine> coreRoutines = applicationContext.getBeansOfType(AbstractRoutine.class);
        LOGGER.info("core routines loaded : " + coreRoutines.size());
        // filling internal SERVICES maps
        for (String serviceId : mConfiguration.getServices()) {
            // An ID present in both bean files is registered as a service only, never as a
            // routine.
            if (coreServices.containsKey(serviceId)) {
                Service service = coreServices.get(serviceId);
                LOGGER.info("registering new service : " + serviceId);
                // Controllers get refresh minus 5 seconds as execution timeout, e.g. 30 gives 25,
                // so a service run ends before the next cycle.
                SERVICES.put(serviceId, new InitController(serviceId, service.getServiceName(), execTimeout));
            } else if (coreRoutines.containsKey(serviceId)) {
                AbstractRoutine routine = coreRoutines.get(serviceId);
                LOGGER.info("registering new routine : " + serviceId);
                ROUTINES.put(serviceId, routine);
            } else {
                LOGGER.warn("skipping invalid routine / service ID : {}", serviceId);
            }
        }
    }

    /**
     * Load agent configuration.
     *
     * @param configuration configuration
     * @return true if everything is loaded properly, false otherwise
     */
    public synchronized Boolean loadConfiguration(AgentConfiguration configuration) {
        if (Objects.isNull(configuration)) {
            return false;
        }
        // Configuration is one-shot: any second call returns false, even with an identical
        // configuration.
        if (mConfigured) {
            LOGGER.info("agent instance already configured...");
            return false;
        }
        mConfiguration = configuration;
        if (mConfiguration != null) {
            LOGGER.info("loaded agent configuration : " + mConfiguration.getId());
            LOGGER.info("registered services : " + mConfiguration.getServices().size());

            // initialize core services
            initializeServices();
            // Options must load before the task is scheduled: the first cycle runs immediately,
            // and scraper discovery reads the max scrapers value set here.
            loadOptions();

            // loading internal network check url for immediate use
            mNetworkCheckUrl = mConfiguration.getNetworkCheckUrl();

            // initialize scheduled task
            initializeScheduleTask();

            // Set only after everything above has run, so an exception before this point leaves
            // the agent unconfigured and a later call is not refused.
            mConfigured = true;
        }
        return mConfigured;
    }

    /**
     * Load internal agent configuration options.
     */
    private void loadOptions() {
        Map<OptionKey, String> options = mConfiguration.getOptions();
        if (Objects.isNull(options)) {
            return;
        }
        // loading facebook scraping option
        if (options.containsKey(OptionKey.facebook_enable_scraping)) {
            String scrapingEnabled = options.getOrDefault(OptionKey.facebook_enable_scraping, "false");
            // Only "true" in any case enables scraping; "yes" or "1" disable it.
            mFacebookScraping = scrapingEnabled.equalsIgnoreCase("true");
            if (mFacebookScraping) {
                // loading max scrapers
                String maxScrapers = options.getOrDefault(OptionKey.facebook_max_scrapers, "1");
                try {
                    mFacebookMaxScrapers = Integer.valueOf(maxScrapers);
                } catch (java.lang.NumberFormatException ex) {
                    LOGGER.warn("non parseable option : {}, value = {}", OptionKey.facebook_max_scrapers.toString(), maxScrapers);
                }
                LOGGER.info("facebook scraping has been enabled, max local scrapers = {}", mFacebookMaxScrapers);
            }
        }
    }

    /**
     * Helper : Initialize scheduled task.
     */
    private void initializeScheduleTask() {
        final Runnable refreshStates = new Runnable() {
            @Override
            public void run() {
                LOGGER.info("[scheduled_task] - begin :: refresh routines & services");

                // Built from the current configuration at each cycle.
                RestActions restActions = new RestActions(mConfiguration);
                // executing services
                for (Map.Entry<String, ServiceController> entry : AppServer.this.SERVICES.entrySet()) {
                    LOGGER.debug("executing service : {}", entry.getKey());
                    AppServer.this.STATUSES.put(entry.getKey(), entry.getValue().status());
                    LOGGER.debug("executing service : {} - DONE", entry.getKey());
                }
                // executing routines
                for (Map.Entry<String, AbstractRoutine> entry : AppServer.this.ROUTINES.entrySet()) {
                    // checking jumping cycles states
                    if (!entry.getValue().checkCyclesJump()) {
                        // The critical-error check below still runs on cycles this routine skips.
                        LOGGER.info("executing routine : {}", entry.getKey());
                        // Outputs are overwritten only when the routine runs; a skipped cycle
                        // keeps the previous output visible to the REST API.
                        AppServer.this.ROUTINES_OUTPUTS.put(entry.getKey(), entry.getValue().execute());
                        LOGGER.info("executing routine : {} - DONE", entry.getKey());
                    }
                    // check for critical errors and notify manager.
                    if (entry.getValue().needCriticalNotification(mConfiguration.getCriticalErrorInterval())) {
                        LOGGER.info("routine : {} : CRITICAL ERROR : sending order to manager", entry.getKey());
                        // ack critical error only when it has been sent successfully,
                        // otherwise it stays pending for the next cycle
                        if (restActions.sendCritical(entry.getValue().getCriticalError())) {
                            entry.getValue().ackCriticalError();
                        }
                    }
                }
                // checking scrapers
                checkScrapers();
                LOGGER.info("[scheduled_task] - end");
            }
        };
        // The first cycle runs at once (delay 0), then every mRefreshPeriod seconds. The pool has
        // one thread, so cycles never overlap; a slow cycle delays the next instead. An exception
        // escaping run() cancels all later cycles.
        SCHEDULER.scheduleAtFixedRate(refreshStates, 0, mRefreshPeriod, TimeUnit.SECONDS);
    }

    private void checkScrapers() {
        List<Integer> offlineInstances = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();

        // Discovery runs only when the registry is empty, for example after a core restart.
        // Scrapers started elsewhere are not found while any entry is registered.
        if (mScrapers.isEmpty()) {
            LOGGER.info("[checkScrapers] :: discovering live instances");
            // Try to discover scrapers already launched on this host (case of core restart for example)
            discoverLiveScrapers();
        }

        LOGGER.info("[checkScrapers] :: browsing registered instances");
        for (Map.Entry<Integer, ScraperInstance> entry : mScrapers.entrySet()) {
            Integer instanceId = entry.getKey();
            ScraperInstance scraperInstance = entry.getValue();

            // ignore scrapers still initializing, they are checked at next schedule
            if (scraperInstance.getProcessState() == 0) {
                LOGGER.info("ignoring initializing scraper on port {}, awaiting next schedule", scraperInstance.getPort());
                continue;
            }

            String scraperUrl = String.format("http://%s:%d/scraper", scraperInstance.getHost(), scraperInstance.getPort());
            Client client = ClientBuilder.newClient();
            WebTarget target = client.target(scraperUrl).path("statistics");

            try {
                // A failed request marks the instance offline. This includes a refused connection
                // or a non-2xx reply, which JAX-RS get(String.class) raises as an exception. A
                // body that fails to parse keeps the entry but sets it to FAILED; a null body
                // changes nothing.
                String response = target.request().get(String.class);
                if (response != null) {
                    try {
                        ScraperInstance statistics = mapper.readValue(response, ScraperInstance.class);
                        // refreshing local statuses
                        scraperInstance.setStatus(statistics.getStatus());
                        scraperInstance.setUptime(statistics.getUptime());
                        scraperInstance.setAvatarId(statistics.getAvatarId());
                        LOGGER.info("[checkScrapers] :: scraper status for {} {} has been updated to {}", scraperInstance.getHost(), scraperInstance.getPort(), ScraperStatusEnum.fromInt(scraperInstance.getStatus()));
                    } catch (IOException ex) {
                        LOGGER.error("[checkScrapers] :: exception caught while verifying scraper {}, ex = {}", instanceId, ex);
                        // force status to FAILED
                        scraperInstance.setStatus(ScraperStatusEnum.FAILED.getStatus());
                    }
                }
            } catch (Exception ex) {
                LOGGER.error("[checkScrapers] :: exception caught while retrieving scraper status, marking it as offline", ex);
                offlineInstances.add(instanceId);
            }
            // One client per scraper, closed after each check.
            client.close();
        }
        // removing offline instances from map keys
        for (Integer instanceId : offlineInstances) {
            mScrapers.remove(instanceId);
            // Registry keys are ports, so this ID is the scraper's port.
            LOGGER.info("[checkScrapers] :: scraper registered on port {} has been unregistered", instanceId);
        }
    }

    /**
     * Explore scrapers already started previously. (avoiding multiples scrapers)
     */
    private void discoverLiveScrapers() {
        Integer loopCounter = 0;

        while (loopCounter < getMaxScrapers()) {
            // Probes ports 9000 up to 9000 + max - 1; with a max of 3 that is 9000, 9001 and 9002.
            Integer scraperPort = SCRAPER_BASE_PORT + loopCounter++;
            Integer response = -1;
            // check connection
            String scraperUrl = String.format("http://%s:%d/scraper/status", mConfiguration.getHost(), scraperPort);
            HttpURLConnection con = null;
            try {
                URL url = new URL(scraperUrl);
                con = (HttpURLConnection)url.openConnection();
                con.setRequestMethod("GET");
                // Connect and read each allow 3 s, so an unresponsive port can hold the cycle
                // about 6 s; with a max of 3, about 18 s.
                con.setConnectTimeout(3000);
                con.setReadTimeout(3000);
                response = con.getResponseCode();
            }
            catch (IOException e) {
                LOGGER.info("no scraper found on port {} ", scraperPort);
            } finally {
                if (Objects.nonNull(con)) {
                    con.disconnect();
                }
            }
            // scraper already running on verified port , adding local instance to internal collection
            if (response == 200) {
                LOGGER.info("registering scraper found on port {}", scraperPort);
                ScraperInstance si = new ScraperInstance();
                si.setPort(scraperPort);
                si.setHost(mConfiguration.getHost());
                // State 1 marks an already running process. That makes the entry checked by
                // checkScrapers and eligible for reuse in getUnassociatedScraper.
                si.setProcessState(1);
                mScrapers.put(scraperPort, si);
            }
        }
    }

    /**
     * Bean getter : isScrapingEnabled.
     *
     * @return Facebook scraping activation status using options
     */
    public Boolean isScrapingEnabled() {
        return mFacebookScraping;
    }

    /**
     * Bean getter : getScrapers.
     *
     * @return Map containing all running scrapers
     */
    public synchronized Map<Integer, ScraperInstance> getScrapers() {
        // Returns the live synchronized map, not a copy; callers iterating it must synchronize on
        // it.
        return mScrapers;
    }

    /**
     * Bean getter : max scrapers.
     *
     * @return Maximum configured scrapers
     */
    public synchronized Integer getMaxScrapers() {
        return mFacebookMaxScrapers;
    }

    /**
     * Count active scrapers. Scrapers that are offline, running and without any avatar association are not counted.
     *
     * @return number of active scrapers in the registry map
     */
    public synchronized Integer countActiveScrapers() {
        int nb = 0;
        for (Map.Entry e : mScrapers.entrySet()) {
            ScraperInstance sce = (ScraperInstance) e.getValue();
            // Same idle predicate as getUnassociatedScraper: OFFLINE, state 1, no avatar (null or
            // 0). Keep both in step.
            if (Objects.equals(sce.getStatus(), ScraperStatusEnum.OFFLINE.getStatus()) && sce.getProcessState() == 1 && (sce.getAvatarId() == null || sce.getAvatarId() == 0)) {
                continue;
            }
            nb++;
        }
        return nb;
    }

    /**
     * Helper : check if scraper slots are left to register new scraper or to associate with an un used one.
     *
     * @return true if we can register or reuse scraper, false otherwise
     */
    public Boolean scraperSlotsAvailable() {
        // registered scrapers count < max scrapers
        if (mScrapers.size() < mFacebookMaxScrapers) {
            return true;
        } else {
            // verifying if we can associate to an already running scraper
            return getUnassociatedScraper() != null;
        }
    }

    /**
     * Get the first un associated scraper from the internal components.
     * A scraper is available for association if the status is OFFLINE and the processState is 1 (already running) and avatarId is null or 0
     *
     * @return un associated scraper
     */
    public ScraperInstance getUnassociatedScraper() {
        for (Map.Entry e : mScrapers.entrySet()) {
            ScraperInstance sce = (ScraperInstance) e.getValue();
            LOGGER.debug("getUnassociatedScraper : scraper port {} status {} processState {}", sce.getPort(), sce.getStatus(), sce.getProcessState());
            if (Objects.equals(sce.getStatus(), ScraperStatusEnum.OFFLINE.getStatus()) && sce.getProcessState() == 1 && (sce.getAvatarId() == null || sce.getAvatarId() == 0)) {
                LOGGER.debug(" => is available");
                return sce;
            }
        }
        return null;
    }

    /**
     * Register new scraper and associate it with first free port available.
     *
     * @return ScraperInstance not associated to any avatar if slots are left, null otherwise
     */
    public ScraperInstance registerScraper() {
        // Reusing an idle scraper is preferred to taking a new port, even when free ports remain.
        ScraperInstance scraper = getUnassociatedScraper();
        if (scraper != null) {
            LOGGER.debug("Found unassociatedScraper port {} processState {}", scraper.getPort(), scraper.getProcessState());
            return scraper;
        }
        scraper = new ScraperInstance();
        // getting next scraper available port
        Integer scraperPort = getAvailablePort();
        if (scraperPort == -1) {
            LOGGER.error("unable to find a port available for a new scraper instance");
            return null;
        }
        scraper.setPort(scraperPort);
        scraper.setHost(mConfiguration.getHost());
        // adding scraper to registry
        mScrapers.put(scraper.getPort(), scraper);
        LOGGER.info("new scraper registered for host '{}', reachable on port '{}'", scraper.getHost(), scraper.getPort());
        return scraper;
    }

    /**
     * Returns available port 900x
     * @return Integer containing port or -1 if nothing is found
     */
    private Integer getAvailablePort() {
        Integer loopCounter = 0;

        while (loopCounter < getMaxScrapers()) {
            Integer scraperPort = SCRAPER_BASE_PORT + loopCounter++;
            if(!mScrapers.containsKey(scraperPort)) {
                LOGGER.info("scraper port '{}' is available", scraperPort);
                return scraperPort;
            }
        }
        return -1;
    }

    /**
     * Bean getter : getScrapersStatus.
     *
     * @return Collection containing registered scraper instances
     */
    public synchronized Collection<ScraperInstance> getScrapersStatus() {
        // This is a view backed by the registry, so it changes as scrapers are added or removed.
        return mScrapers.values();
    }

    /**
     * Public method : sendNotification.
     * Send notification message using RabbitMQ Exchange .
     *
     * @param message  notification message
     * @param summary  notification summary
     * @param severity notification severity
     * @return message sent ok ? true : false
     */
    public synchronized boolean sendNotification(String message, String summary, String severity) {
        boolean processOk = false;
        Connection connection = null;

        try {
            // connecting to RabbitMQ with configured credentials
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(mConfiguration.getRabbitmqHost());
            factory.setPort(mConfiguration.getRabbitmqPort());
            factory.setUsername(mConfiguration.getRabbitmqUsername());
            factory.setPassword(mConfiguration.getRabbitmqPassword());
            factory.setVirtualHost(mConfiguration.getRabbitmqVirtualHost());

            connection = factory.newConnection();
            Channel channel = connection.createChannel();
            // Declares a durable direct exchange; repeating the declaration with the same
            // arguments has no effect. The queue is not declared here, so binding fails with an
            // IOException if it does not already exist.
            channel.exchangeDeclare(NOTIFICATION_EXCHANGE_NAME, "direct", true);
            channel.queueBind(NOTIFICATION_QUEUE_NAME, NOTIFICATION_EXCHANGE_NAME, NOTIFICATION_KEY_NAME);

            Map<String, Object> props = new HashMap<>();
            props.put("notif_summary", summary);
            props.put("notif_severity", severity);
            props.put("notif_component", "system");
            // Epoch milliseconds.
            props.put("notif_timestamp", (new Date()).getTime());

            // creating headers
            AMQP.BasicProperties.Builder basicPropertiesBuilder = new AMQP.BasicProperties.Builder();
            basicPropertiesBuilder.headers(props);
            // With mandatory false, a message matching no binding is dropped without an error. The
            // body uses the platform default charset.
            channel.basicPublish(NOTIFICATION_EXCHANGE_NAME, NOTIFICATION_KEY_NAME, false, basicPropertiesBuilder.build(), message.getBytes());

            // closing connection / channel
            channel.close();
            connection.close();
            // True only after publish and both closes succeed; an IOException at any step returns
            // false.
            processOk = true;
        } catch (IOException ex) {
            LOGGER.error("Exception caught while sending rabbitmq message", ex);
        } finally {
            if (connection != null && connection.isOpen()) {
                connection.abort();
            }
        }

        return processOk;
    }
}
