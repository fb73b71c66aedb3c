/*
 * Creates or updates a web-crawl feed backed by a Hornet project, driven by exchange headers. In
 * create mode, buildFeed first checks that the source URL is reachable through a chosen proxy. A
 * positive feed id selects the update path, which reconfigures the existing project; otherwise the
 * URL is cleaned and checked for duplicates, and a new project and entry point are created. The
 * project id is kept as the feed's query text, and later hooks read it back. buildFeedSettings may
 * set the project's percolation whitelist to the feed id before delegating to the base class.
 * updateRoute asks the scheduler to add a route for active feeds.
 */
package com.fenrerex.mediacentric.webcrawler.ws.rest;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.download.DownloadUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.HttpUtils;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.BroadcasterCategory;
import com.fenrerex.mediacentric.coredb.db.Device;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedCategory;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.db.Module;
import com.fenrerex.mediacentric.coredb.db.configuration.Configuration;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.db.utils.FeedCreator;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtended;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtendedContent;
import com.fenrerex.mediacentric.coredb.hornet.HornetController;
import com.fenrerex.mediacentric.coredb.proxy.factory.CompositeProxyFactory;

import java.io.IOException;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HornetFeedCreator extends FeedCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(HornetFeedCreator.class);

    /**
     * Constructor for HornetFeedCreator
     *
     * @param dataManager             : the dataManager
     * @param countryISOCodeFactory : the country ISO code factory
     */
    public HornetFeedCreator(final DataManager dataManager, final CountryISOCodeFactory countryISOCodeFactory ) {
        super(dataManager, countryISOCodeFactory);
    }


    @Override
    protected FeedExtended buildFeed ( ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer ) throws MediaCentricException {

        // Get mandatory headers from exchange
        String pName = exchange.getIn().getHeader("mc_tech_label", String.class);
        String pDescription = exchange.getIn().getHeader("mc_doc_description", String.class);
        String pSourceUrl = exchange.getIn().getHeader("mc_tech_source", "", String.class);
        // A missing feed id becomes -1, which selects the create path below.
        Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", -1, Integer.class);

        // Get optional headers with default values
        Integer pDepthLevel = exchange.getIn().getHeader("mc_tech_crawl_depth", 1, Integer.class);
        boolean pSameDomain = exchange.getIn().getHeader("mc_tech_same_domain", true, Boolean.class);
        boolean pEnableProject = exchange.getIn().getHeader("mc_tech_activate", true, Boolean.class);
        String cronExp = exchange.getIn().getHeader("mc_tech_cron", "0 0 * ? * * *", String.class);

        // Get optional headers without default values
        Integer proxyConfId = exchange.getIn().getHeader("mc_tech_choose_proxy_configuration", Integer.class);

        if ( pDescription == null ) { pDescription = ""; }

        // Check mandatory headers
        if (pName == null || pName.isEmpty()) {
            throw new MediaCentricException("Project name cannot be empty");
        }

        // The reachability check depends only on mCreateMode, not on which path below is taken.
        if (mCreateMode) {
            // If the URL is not valid (DNS does not exist or report an http error code, return an error to the
            // user)
            if (!checkUrl(pSourceUrl, proxyConfId)) {
                // The second argument is a message key, separate from the readable text.
                throw new MediaCentricException("The url " + pSourceUrl + "is unreachable", "DynamicFormWindow.notifications.urlInvalide");
            }
        }

        // The raw URL is the starting value. The update path may replace it with the stored URL,
        // and the create path replaces it with the cleaned URL.
        String sourceUrlCleaned = pSourceUrl;

        // Setup percolation criterion a Ques id whitelist
        String pWhiteList = "";

        Integer projectId;

        // Any id of 0 or less takes the create path.
        if ( feedId > 0 ) {

            // UPDATE CASE
            Feed feed = getDataManager().getFeed(feedId);

            if ( feed == null ) {
                throw new MediaCentricException("Unable to retrieve feed with ID : " + feedId);
            }

            // Keep the stored URL when none is given
            if ( StringUtils.isEmpty(sourceUrlCleaned) ) {
                // Without this, an update with no URL header would blank the FEED_URL setting
                // written at the end.
                sourceUrlCleaned = feed.getSettingSValue(FeedSettingsEnum.FEED_URL, "");
            }

            // Setup percolation criterion a Ques id whitelist
            String pPercolate = exchange.getIn().getHeader("mc_tech_percolation", String.class);
            // The whitelist becomes the feed's own id only when the percolation header is present;
            // otherwise an empty whitelist is passed to the project update.
            if ( pPercolate != null ) {
                pWhiteList = feedId.toString();
                LOGGER.debug("PERCO Filter set {}  whitelist = {}", pPercolate, pWhiteList);
            }

            // The query holds the project id as decimal text, as written when the feed is built.
            // Non-numeric text makes Integer.valueOf throw NumberFormatException.
            projectId = Integer.valueOf(feed.getQuery());

            HornetController.getInstance().updateProject(projectId, pName, pWhiteList, pDepthLevel, pSameDomain, pEnableProject);

        } else {
            // CREATE CASE

            // verify url is free and replace it by a better one
            sourceUrlCleaned = URLUtils.cleanSponsoredLinks(pSourceUrl);

            // The duplicate check uses the cleaned URL; the first matching feed's name goes into
            // the error.
            List<Feed> listFeedForUrl = getDataManager().getHornetFeedsByUrl(sourceUrlCleaned);
            if ((listFeedForUrl != null) && (!listFeedForUrl.isEmpty())) {
                String strFeeds = listFeedForUrl.get(0).getName();
                throw new MediaCentricException("This url " + sourceUrlCleaned + " is already used in feed '" + strFeeds + "'"
                        , "DynamicFormWindow.notifications.urlAlreadyExist");
            }

            // Creation order : 1 => create/configure a new project associated with Hornet
            projectId = HornetController.getInstance().createProject(pName, pWhiteList, pDepthLevel, pSameDomain, pEnableProject);

            // check project creation success
            if (projectId == -1) {
                // A project id of -1 is treated as a failed creation, and nothing further is
                // configured.
                throw new MediaCentricException("Project could not be created");
            }

            // Creation order : 2 => configure entry point
            if ( !sourceUrlCleaned.isEmpty() ) {
                // With an empty URL the project is created without an entry point. Its whitelist
                // is also still empty here, because no feed id exists on this path.
                HornetController.getInstance().createEntryPoint(projectId, sourceUrlCleaned);
            }
        }

        Device eDevice = getDataManager().getDevice("Web");
        FeedCategory eFeedCategory = getDataManager().getFeedCategory("Crawl");
        BroadcasterCategory eBroadcasterCategory = getDataManager().getBroadcasterCategory("Website");
        Module eModule = getDataManager().getModuleByEnum(MediacentricModule.HORNET);

        // Now build the Feed.
        FeedExtendedContent content = new FeedExtendedContent();

        Feed hornetFeed = new Feed();

        // Add a Feed Query.
        FeedQuery feedQuery = new FeedQuery();

        // This stored project id is read back by the update path and by buildFeedSettings.
        feedQuery.setQuery(String.valueOf(projectId));
        feedQuery.setFeed(hornetFeed);
        hornetFeed.addQuery(feedQuery);

        // Populate the new feed
        hornetFeed.setName(pName);
        hornetFeed.setCategory(eFeedCategory);
        hornetFeed.setDevice(eDevice);
        hornetFeed.setBroadcasterCategory(eBroadcasterCategory);
        hornetFeed.setModule(eModule);
        hornetFeed.setMediaType("text/html");
        hornetFeed.setDescription(pDescription);

        content.setFeed(hornetFeed);

        // For example, depth 3 gives "mc.depth=3".
        String camelOptions ="mc.depth="+ pDepthLevel;

        // Add a Feed Setting
        addFeedSetting(FeedSettingsEnum.CAMEL_COMPONENT, "hornet");
        addFeedSetting(FeedSettingsEnum.CAMEL_OPTIONS, camelOptions);
        addFeedSetting(FeedSettingsEnum.SAME_DOMAIN, String.valueOf(pSameDomain));
        addFeedSetting(FeedSettingsEnum.CRON_EXP_DOCUMENT, cronExp);
        // Holds the cleaned URL on create. On update it holds the given URL or the previously
        // stored one.
        addFeedSetting(FeedSettingsEnum.FEED_URL, sourceUrlCleaned);

        // return the FeedExtended
        return new FeedExtended(content);
    }

    /**
     * In create mode, when the percolation header is present, the project's whitelist is set to
     * this feed's id before the base settings are built. Any failure is only logged, so the
     * settings are still built.
     */
    @Override
    protected void buildFeedSettings (ReadOnlyExchangeWrapper exchange, Feed feed) {

        if ( mCreateMode ) {
            // update the percocriteria if needed
            String pPercolate = exchange.getIn().getHeader("mc_tech_percolation", String.class);
            if ( pPercolate != null ) {
                try {
                    // Setup percolation criterion a Ques id whitelist
                    Integer pDepthLevel = exchange.getIn().getHeader("mc_tech_crawl_depth", 1, Integer.class);
                    boolean pSameDomain = exchange.getIn().getHeader("mc_tech_same_domain", true, Boolean.class);
                    boolean pEnableProject = exchange.getIn().getHeader("mc_tech_activate", true, Boolean.class);

                    HornetController.getInstance().updateProject(Integer.valueOf(feed.getQuery()),
                            feed.getName(),
                            feed.getFeedId().toString(),
                            pDepthLevel, pSameDomain, pEnableProject);
                    LOGGER.debug("PERCO Filter set {}  whitelist = {}", pPercolate, feed.getFeedId());
                } catch (MediaCentricException ex) {
                    // The exception is swallowed; the feed keeps its settings while the project
                    // may lack the whitelist.
                    LOGGER.error("Failed to update percolation criterion for hornet project {}", feed.getQuery());
                    LOGGER.debug("=>",ex);
                }
            }
        }
        super.buildFeedSettings(exchange, feed);
    }


    @Override
    protected void updateRoute (final ReadOnlyExchangeWrapper exchange, final Feed feed) throws MediaCentricException {

        // Activate the new feed
        if ( feed.getStatus() == 1 ) {
            // A fresh one-way exchange on the same context carries the feed id, module and action.
            // asyncSend does not wait for a reply.
            final Exchange newExchange = new DefaultExchange(exchange.getContext());
            newExchange.setPattern(ExchangePattern.InOnly);

            // Set the DatalakeTechHeaders with the new incoming exchange.
            newExchange.getIn().setHeader("mc_doc_feed_id", feed.getFeedId());
            newExchange.getIn().setHeader("mc_tech_module", MediacentricModule.HORNET.getName());

            // The user id header is added only when it is non-empty.
            if ( StringUtils.isNotEmpty(getUserId()) ) {
                newExchange.getIn().setHeader("mc_tech_user_id", getUserId());
            }

            newExchange.getIn().setHeader("mc_tech_feed_route_action", "add");
            mProducer.asyncSend(ApplicationProperties.getInstance().SCHEDULER_URI, newExchange);
        }

    }

    /**
     * Returns true only if the URL resolves without an error status and its page downloads. Any
     * download exception gives false instead of being thrown.
     */
    private boolean checkUrl ( String url, Integer confId ) {

        boolean bValid;

        // build a proper request url
        String encodedRequest = URLUtils.basicUrlProtect(URLUtils.basicPushPrtcl(url));

        // The default proxy is replaced by a random proxy from the given configuration. It is kept
        // when the configuration is missing or yields no proxy.
        HttpProxy httpProxy = ProxyProvider.getInstance().getDefaultProxy();

        // Get the proxy from its configuration.
        if ( confId != null ) {
            Configuration configuration = getDataManager().getConfiguration(confId);
            if ( configuration != null ) {
                httpProxy = CompositeProxyFactory.randomProxy(configuration).orElse(httpProxy);
            }
        } else {
            // Use the Tor proxy for onion addresses
            if (com.fenrerex.mediacentric.commons.StringUtils.contains(url, ".onion")) {
                // The Tor proxy is only considered when no proxy configuration id was given.
                httpProxy = ProxyProvider.getInstance().getProxyForTypeModule(MediacentricModule.TOR);
            }
        }
        LOGGER.info("Found proxy for " + url + " : " + httpProxy.getProxy_host());

        encodedRequest = HttpUtils.getRedirection(encodedRequest, httpProxy);

        if (encodedRequest == null) {
            // encodedRequest == null => means 40x or 50x http return code
            return false;
        }

        // download the page to check that it is reachable
        try {
            // The download is sent with no extra request parameters.
            NameValuePair[] params = {} ;
            DownloadUtils.simpleDownload(encodedRequest, httpProxy, params);
            bValid = true;
        } catch (IOException | MediaCentricException ioe) {
            LOGGER.warn("Unable to download page from {}", encodedRequest);
            LOGGER.debug("=>", ioe);
            bValid = false;
        }
        return bValid;

    }

}
