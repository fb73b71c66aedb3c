/*
 * Reacts to a message by starting a Twitter history crawl for one feed (chosen by the
 * mc_doc_feed_id header) or for every active Account or Search feed. For each eligible feed it
 * derives a start date from the headers, the feed settings and the latest stored document. A new
 * feed may be handed to a separate REST crawler route; otherwise each feed query becomes a
 * PushRequest posted to the scraper service named by twitterScraper. Before each post, waitCanPost
 * polls the scraper status, connecting it or restarting it through a local agent service when
 * needed. Failures are reported through pushNotifierError rather than thrown, and the DAOs must be
 * injected through the setters before the first message.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.rest.utils.RestEngine;
import com.fenrerex.mediacentric.commons.rest.utils.RestRequest;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.data.AliasTermDAO;
import com.fenrerex.mediacentric.coredb.data.FeedDAO;
import com.fenrerex.mediacentric.coredb.data.UserSettingsDAO;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.socialmediatracker.twitter.core.ConnectRequest;
import com.fenrerex.mediacentric.socialmediatracker.twitter.core.CrawlOptionsEnum;
import com.fenrerex.mediacentric.socialmediatracker.twitter.core.PushRequest;
import com.fenrerex.mediacentric.socialmediatracker.twitter.core.ScraperStatus;
import com.fenrerex.mediacentric.socialmediatracker.twitter.core.TwitterScraperStatusEnum;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.impl.DefaultExchange;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwitterHistoryStartCrawler extends NotificationProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(TwitterHistoryStartCrawler.class);
    /**
     * Used only by expandAlias to turn alias terms into comma-separated alternatives.
     */
    private AliasTermDAO aliasTermDAO;
    /**
     * Called in buildRequest, so it must be set before any feed reaches the scraper path.
     */
    private UserSettingsDAO userSettingsDAO;
    /**
     * Property key naming the broker host the scraper should publish to; buildConnectRequest falls
     * back to rabbitmq.host when it is unset.
     */
    private static final String SCRAPER_RABBIT_HOST = "twitter.scraper.rabbitmq.host";
    /**
     * Base of the agent service; sendAgentRequest appends "/stop" or "/start" to it.
     */
    private static final String AGENT_SERVICE_URI = "http://localhost:8383/services/twitter_sensor";

    /**
     * @param userSettingsDAO the userSettingsDAO to set
     */
    public void setUserSettingsDAO(UserSettingsDAO userSettingsDAO) {
        this.userSettingsDAO = userSettingsDAO;
    }
    
    public void setAliasTermDAO(AliasTermDAO aliasTermDAO) {
        this.aliasTermDAO = aliasTermDAO;
    }

    /**
     * Base URI of the scraper REST service; the status, connect, push and search calls are all
     * built relative to it.
     */
    private String twitterScraper = "";

    public String getTwitterScraper() {
        return twitterScraper;
    }

    public void setTwitterScraper(String twitterScraper) {
        this.twitterScraper = twitterScraper;
    }

    /**
     * Default look-back in days, used by computeAfterDate when no start date is given and the feed
     * has no MAX_AGE setting; the constructor overwrites this initial value.
     */
    private Integer ageLimitInDays = 3600;
    /**
     * Fixed at construction; when false, new feeds are never forwarded to the REST crawler and
     * always go to the scraper.
     */
    private final boolean useRestApi;

    public Integer getAgeLimitInDays() {
        return ageLimitInDays;
    }

    public void setAgeLimitInDays(Integer ageLimitInDays) {
        this.ageLimitInDays = ageLimitInDays;
    }

    /**
     * Loads the feeds in process; must be injected before the first message arrives.
     */
    private FeedDAO feedDAO;

    public FeedDAO getFeedDAO() {
        return feedDAO;
    }

    public void setFeedDAO(FeedDAO feedDAO) {
        this.feedDAO = feedDAO;
    }

    public TwitterHistoryStartCrawler(String twitterScraper, Integer ageLimitInDays) {
        this.twitterScraper = twitterScraper;
        this.ageLimitInDays = ageLimitInDays;
        // Boolean.parseBoolean yields true only for "true" in any case, so any other value of the
        // property turns the REST route off.
        useRestApi = Boolean.parseBoolean(ApplicationProperties.getInstance().getProperty("twitter.history.allow_use_rest_api", "true"));
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    /**
     * Reads the headers, resolves the message date, optional start date and feed list, then
     * delegates to doCallHistoryForFeeds; any exception is turned into a notification instead of
     * failing the exchange.
     */
    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        try {
            // A missing header gives -1, which means "all active Twitter feeds" below.
            Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", -1, Integer.class);
            String fromDateSpec = exchange.getIn().getHeader("mc_doc_publication_date", String.class);
            Long tstamp = exchange.getIn().getHeader("mc_tech_message_tstamp", Long.class);
            DateTime messageDate;
            // Without a message timestamp the exchange creation time is used; computeAfterDate
            // ignores stored publication dates later than this instant.
            if (tstamp == null) {
                messageDate = new DateTime(exchange.getCreated().getTime());
            } else {
                messageDate = new DateTime(tstamp);
            }
            DateTime fromDate = null;
            // An unparseable start date is only logged and stays null, so the feed is then crawled
            // only if its FETCH_HISTORY setting is true.
            if (StringUtils.isNotEmpty(fromDateSpec)) {
                try {
                    fromDate = new DateTime(DateHelper.parseDate(fromDateSpec, DateHelper.W3C_FORMATTERS).getTime());
                } catch (ParseException ex) {
                    LOGGER.error("Invalid date format {}", fromDateSpec);
                }
            }
            List<Feed> listFeeds = new ArrayList<>();
            // A feed fetched by id is not filtered by category or activation here;
            // doCallHistoryForFeeds still skips it unless its status is 1.
            if (feedId != -1) {
                Feed feed = feedDAO.find(feedId);
                listFeeds.add(feed);
            } else {
                // In bulk mode only Account and Search categories are kept, compared
                // case-insensitively.
                for (Feed f : feedDAO.findByActivationAndModule(1, MediacentricModule.TWITTER)) {
                    if ("Account".equalsIgnoreCase(f.getCategory().getName()) ||
                            "Search".equalsIgnoreCase(f.getCategory().getName())) {
                        listFeeds.add(f);
                    }
                }
            }
            LOGGER.debug("IN TwitterHistoryStartCrawler for feed {} nbfeeds = {}", feedId, listFeeds.size());
            if (!listFeeds.isEmpty()) {
                doCallHistoryForFeeds(exchange, listFeeds, fromDate, messageDate);
            }
        } catch (Exception e) {
            // Falls back to the exception class name when the exception carries no message, so the
            // notification is never "null".
            String msg = String.format("Failed to retrieve twitter history\nCommunication failed with twitter_sensor\n%s"
                    + "\n\nCheck that twitter_sensor service is active", (e.getMessage() == null)
                            ? e.getClass().getName() : e.getMessage());
            LOGGER.error(msg, e);
            pushNotifierError("Failed to retrieve twitter history", msg);
        }
    }

    /**
     * transform Feed query into twitter scraper query
     */
    private String computeQueryForSearchRequest(String feedUrl) {
        LOGGER.debug("computeQueryForSearchRequest - feedUrl = " + feedUrl);
        feedUrl = feedUrl.trim()
                .replaceAll("[()]", "")
                .replaceAll("\\s\\s*", " ")
                .replaceAll(" *, *", ",")
                .replaceAll(" AND ", " ")
                .replaceAll(" OR ", ",");

        feedUrl = expandAlias(feedUrl);
        feedUrl = feedUrl.trim().replaceAll(" ", " AND ").replaceAll(",", " OR ");

        StringBuilder sb = new StringBuilder();
        // Parentheses are only needed when both operators occur; a pure AND or pure OR chain is
        // returned as it stands.
        if (feedUrl.contains(" OR ") && feedUrl.contains(" AND ")) {
            String orOperands[] = feedUrl.split(" OR ");
            for (String orOperand : orOperands) {
                if (sb.length() > 0) {
                    sb.append(" OR ");
                }
                if (orOperand.contains(" AND ")) {
                    sb.append('(').append(orOperand.trim()).append(")");
                } else {
                    sb.append(orOperand.trim());
                }
            }
        } else {
            sb.append(feedUrl);
        }
        return sb.toString();
    }

    /**
     * Handles each feed in turn: skips inactive ones, decides whether a crawl is wanted, computes
     * the window, then either forwards a new feed to the REST crawler or posts one request per
     * query to the scraper.
     */
    private void doCallHistoryForFeeds(ReadOnlyExchangeWrapper exchange, List<Feed> listFeeds, DateTime fromDate, DateTime messageDate) {
        for (Feed f : listFeeds) {
            if (f.getStatus() == 1) {
                MongoDBObject req = new MongoDBObject("mc_doc_feed_id", f.getFeedId());
                // A feed counts as new when no document with its id is stored yet.
                boolean isNewFeed = MediacentricDaoFactory.getDocumentDao().findOne(req) == null;

                String fetchHistory = f.get(FeedSettingsEnum.FETCH_HISTORY);

                // Skip feed if no fromDate is given and
                // automatic FetchHistory is not enabled for feed
                if (fromDate == null && (fetchHistory.isEmpty() || !Boolean.parseBoolean(fetchHistory))) {
                    continue;
                }

                // Computed before the until bound so that an inverted window can be rejected
                // below.
                DateTime afterDate = computeAfterDate(f.getFeedId(), f.get(FeedSettingsEnum.MAX_AGE), fromDate, messageDate);

                // The "until" header wins over "mc_tech_until"; unlike the start date, it is
                // parsed with the single W3C_FORMATTER, and a parse failure just leaves the window
                // open-ended.
                String untilDateStr = exchange.getIn().getHeader("until", String.class);
                if (untilDateStr == null) {
                    untilDateStr = exchange.getIn().getHeader("mc_tech_until", String.class);
                }
                Date untilDate = null;
                if (untilDateStr != null) {
                    try {
                        untilDate = DateHelper.parseDate(untilDateStr, new DateTimeFormatter[]{DateHelper.W3C_FORMATTER});
                    } catch (ParseException ex) {
                        LOGGER.error("Invalid value for until {}", untilDateStr);
                    }
                }
                if (untilDate == null) {
                    LOGGER.info("doCallHistoryForFeeds feed = {} isNew {} afterTime = {}", f.getFeedId(), isNewFeed, afterDate);
                } else {
                    LOGGER.info("doCallHistoryForFeeds feed = {} isNew {} afterTime = {} until = {}", f.getFeedId(), isNewFeed, afterDate, untilDate);
                    // A window whose start lies after its end cannot return anything, so the feed
                    // is skipped instead of posted.
                    if (afterDate.isAfter(untilDate.getTime())) {
                        LOGGER.warn("!!! AfterDate posterior to UntilDate, giving up");
                        continue;
                    }
                }

                // For a new feed, an Account is always forwarded, while a Search is forwarded only
                // when afterDate is under seven days old: for a start three days back, afterDate
                // plus 7 lies four days ahead, so it is forwarded; for ten days back it lies three
                // days in the past, so the scraper is used.
                if (isNewFeed && useRestApi) {
                    if (f.getCategory().getName().equalsIgnoreCase("Account")
                            || afterDate.plusDays(7).isAfterNow()) {
                        // forward request to twitter rest crawler
                        LOGGER.debug("FORWARD REQUEST TO TWITTER REST CRAWLER FOR FEED {}", f.getFeedId());
                        // A fresh InOnly exchange carries only the feed id and start date, and
                        // asyncSend lets the loop go on without waiting for the REST crawler.
                        Exchange newExchange = new DefaultExchange(exchange.getContext());
                        newExchange.setPattern(ExchangePattern.InOnly);
                        AnswerMessageWrapper msg = AnswerMessageWrapper.create(newExchange.getIn());
                        msg.setHeader("mc_doc_feed_id", f.getFeedId());
                        msg.setHeader("mc_tech_after_date", afterDate.toDate());
                        mProducer.asyncSend(ApplicationProperties.getInstance().TWITTER_REST_CRAWLER_URI, newExchange);
                        continue;
                    }
                }
                // Queries are posted one after another, and every post first waits for the scraper
                // to be usable.
                for (FeedQuery fq : f.getQueries()) {
                    PushRequest request = buildRequest(f, fq, afterDate, untilDate);
                    postRequest(f.getFeedId(), f.getCategory().getName(), request);
                }
            }
        }
    }

    /**
     * An explicit fromDate takes priority; otherwise the start is midnight of the day ageLimit
     * days back, with the feed's MAX_AGE overriding the default, e.g. MAX_AGE "30" gives 00:00
     * thirty days ago. The latest stored publication date then moves the start later when it is
     * after that limit and not after messageDate. A non-numeric MAX_AGE throws
     * NumberFormatException, which reaches the handler in process and stops the remaining feeds.
     */
    private DateTime computeAfterDate(Integer feedId, final String ageLimitSetting, DateTime fromDate, DateTime messageDate) {
        // get ageLimit from MAX_AGE feed settings
        int ageLimit = ageLimitInDays;
        DateTime dateLimit = fromDate;
        if (dateLimit == null) {
            if (!StringUtils.isBlank(ageLimitSetting)) {
                ageLimit = Integer.parseInt(ageLimitSetting);
            }
            LOGGER.debug("feed = {} ageLimit = {}", feedId, ageLimit);
            dateLimit = new DateTime().minusDays(ageLimit)
                    .withHourOfDay(0).withMinuteOfHour(0)
                    .withSecondOfMinute(0).withMillisOfSecond(0);
        }
        // check last pubdate in mongoDB for this feed
        Date lastPubDate = getLastPublicationDate(feedId);
        // only used if it is not after messageDate
        if (lastPubDate != null && !messageDate.isBefore(lastPubDate.getTime()) && dateLimit.isBefore(lastPubDate.getTime())) {
            dateLimit = new DateTime(lastPubDate.getTime());
        }
        LOGGER.debug("computeAfterTime feed = {} from = {}", feedId,
                DateHelper.getSolrDateFormat(dateLimit.toDate()));
        return dateLimit;
    }

    /**
     * Returns null both when the feed has no stored document and when the lookup throws, since
     * errors are logged and swallowed.
     */
    private Date getLastPublicationDate(Integer feedId) {
        Date pubDate = null;
        try {
            pubDate = MediacentricDaoFactory.getDocumentDao().findLastPublicationDateByFeedId(feedId);
            if (pubDate != null) {
                // The round trip through the W3C formatter feeds only the debug message; the
                // returned value is the raw date from the DAO.
                DateTime pubDateTime = DateTime.parse(DateHelper.format(pubDate, DateHelper.W3C_FORMATTER), DateHelper.W3C_FORMATTER);
                LOGGER.debug("pour le feed " + feedId + " last pubDateTime = " + pubDateTime.toString(DateHelper.W3C_FORMATTER));
            }
        } catch (Exception ex) {
            LOGGER.error("Erreur lors de recuperation de la date de publication du dernier Tweet pour le feed " + feedId + " : " + ex.getMessage());
        }
        return pubDate;
    }

    /**
     * Waits until the scraper is usable, then posts the request; if the wait fails this request is
     * dropped with a notification and the caller moves on to the next query.
     */
    private void postRequest(Integer feedId, String feedCategory, PushRequest request) {
        LOGGER.debug("IN postRequest {}", request.toJSON());
        if (!waitCanPost()) {
            String msg = String.format("Cannot connect to twitter scraper, giving up fetching previous tweets for feed_id %d", feedId);
            LOGGER.error(msg);
            pushNotifierError("Failed to get twitter history", msg);
            return;
        }
        // Any category whose name contains "search" goes to the search endpoint; all others,
        // including Account, use the push endpoint.
        String endpoint = feedCategory.toLowerCase().contains("search")
                ? "scraper/search"
                : "scraper/push";

        LOGGER.info("call twitter history sensor - query = {}  after_time = {}  feed_id = {} ", request.toJSON(), feedId);
        try {
            RestRequest rq = new RestRequest(twitterScraper, endpoint);
            rq.setBody(request.toJSON());
            RestResponse response = RestEngine.getInstance().post(rq);
            if (response != null) {

                switch (response.getStatus()) {
                    // 200, 201 and 202 count as accepted; every other status, and a missing
                    // response, produces a notification.
                    case 200:
                    case 201:
                    case 202:
                        LOGGER.debug("Request submitted");
                        break;
                    default:
                        String msg = String.format("Feed %d : Failed to retrieve twitter history\nGot error response from twitter_sensor: %d %s",
                                feedId, response.getStatus(), response.getStatusMessage());
                        LOGGER.error(msg);
                        pushNotifierError("Failed to retrieve twitter history", msg);
                        break;
                }

            } else {
                String msg = String.format("Feed %d : Failed to retrieve twitter history\nNo response from twitter_sensor, check that service is active", feedId);
                LOGGER.error(msg);
                pushNotifierError("Failed to retrieve twitter history", msg);
            }
        } catch (Exception ex) {
            String msg = String.format("Feed %d : bad request '%s' : %s", feedId, request.toJSON(), ex.getMessage());
            LOGGER.error(msg);
        }
    }

    /**
     * Each match's first group is replaced at its first occurrence by the alias expansion joined
     * with ",", with a leading underscore removed before the lookup; the result is trimmed.
     */
    public String expandAlias(String request) {
        Matcher m = TwitterCrawler.SYN_PATTERN.matcher(request);
        while (m.find()) {
            String syn = m.group(1);
            request = request.replaceFirst(syn,
                    aliasTermDAO.expandAlias(syn.replaceFirst("^_", ""), ",", false));
        }
        return request.trim();
    }

    /**
     * Every request asks for posts at level 0, with relations, videos and images turned off;
     * Search feeds send the stored query, Account feeds send a profile URL.
     */
    private PushRequest buildRequest(Feed feed, FeedQuery feedQuery, DateTime afterDate, Date untilDate) {

        Map<String, Object> crawlOptions = new HashMap<>();

        userSettingsDAO.getGlobalCrawlSettings();

        PushRequest request = new PushRequest();
        request.setCrawlOptions(crawlOptions);
        request.setFeedId(feed.getFeedId());
        request.setLevel(0);
        crawlOptions.put(CrawlOptionsEnum.FETCH_POSTS.toString(), "true");
        crawlOptions.put(CrawlOptionsEnum.FETCH_RELATIONS.toString(), "false");

        if (feed.getCategory().getName().equalsIgnoreCase("Search")) {
            request.setQuery(feedQuery.getQuery());
            request.setTarget("posts");
        } else {
            // category = Account
            String account = feedQuery.getMetadata().replaceAll("^.*\":\"", "").replaceAll("\".*$", "");
            request.setUrl(String.format("http://twitter.com/%s", account));
        }

        // MAX_AGE defaults to "0", and only a positive value is passed on to the scraper.
        int maxAge = Integer.parseInt(feed.getSettingSValue(FeedSettingsEnum.MAX_AGE, "0"));
        if (maxAge > 0) {
            crawlOptions.put(CrawlOptionsEnum.MAX_AGE.toString(), maxAge);
        }
        crawlOptions.put(CrawlOptionsEnum.DOWNLOAD_VIDEOS.toString(), "false");
        crawlOptions.put(CrawlOptionsEnum.DOWNLOAD_IMAGES.toString(), "false");

        // This listing runs before UNTIL_DATE and LAST_CRAWL_DATE are added, so those two never
        // appear in it.
        crawlOptions.entrySet().stream().forEach((e) -> {
            LOGGER.debug("CrawlOption: {} = {}", e.getKey(), e.getValue().toString());
        });
        // specify untilDate if given
        if (untilDate != null) {
            crawlOptions.put(CrawlOptionsEnum.UNTIL_DATE.toString(), DateHelper.getSolrDateFormat(untilDate));
        }
        request.setCrawlOptions(crawlOptions);
        // get date of last info in collection; without one, the history starts at afterDate
        Date lastPostDate = MediacentricDaoFactory.getDocumentDao().findLastPublicationDateByFeedId(feed.getFeedId());
        if (lastPostDate == null && afterDate != null) {
            lastPostDate = afterDate.toDate();
        }
        if (lastPostDate != null) {
            crawlOptions.put(CrawlOptionsEnum.LAST_CRAWL_DATE.toString(), DateHelper.getSolrDateFormat(lastPostDate));
            LOGGER.debug("SET {} = {} for feed {}", CrawlOptionsEnum.LAST_CRAWL_DATE.toString(), crawlOptions.get(CrawlOptionsEnum.LAST_CRAWL_DATE.toString()), feed.getFeedId());
        }

        LOGGER.debug("PUSH_REQUEST IS {}", request.toJSON());
        return request;
    }

    /**
     * Loops until the scraper reports IDLE or CANCELLED. OFFLINE triggers a connect, while BUSY
     * and CONNECTING are polled every 2 seconds for as long as those states last. Null or any
     * other status triggers a stop/start through the agent. Because ntries resets after every step
     * that is not a restart, up to two restarts in a row are allowed: FAILED, restart, FAILED,
     * restart, FAILED returns false.
     */
    private boolean waitCanPost() {

        LOGGER.debug("IN WAIT CAN POST");
        TwitterScraperStatusEnum status = getTwitterScraperStatus();
        LOGGER.debug("GOT STATUs {}", status);

        int ntries = 0;

        while (!TwitterScraperStatusEnum.IDLE.equals(status) && !TwitterScraperStatusEnum.CANCELLED.equals(status)) {
            try {
                boolean needRestart = false;
                if (null == status) {
                    LOGGER.error("Twitter scraper not operational (status is {})", status);
                    needRestart = true;
                } else {
                    switch (status) {
                        case OFFLINE:
                            // connectTwitterScraper returns CONNECTING on success, so the next
                            // pass polls; on failure it returns FAILED, which leads to a restart
                            // on the following pass.
                            status = connectTwitterScraper();
                            break;
                        case BUSY:
                        case CONNECTING:
                            Thread.sleep(2000);
                            status = getTwitterScraperStatus();
                            break;
                        default:
                            LOGGER.error("Twitter scraper not operational (status is {})", status);
                            needRestart = true;
                            break;
                    }
                }
                if (!needRestart) {
                    ntries = 0;
                    continue;
                }
                if (ntries <= 1) {
                    ntries++;
                    LOGGER.info("Starting twitter sensor");
                    sendAgentRequest("stop");
                    sendAgentRequest("start");
                    Thread.sleep(2000);
                    status = getTwitterScraperStatus();
                } else {
                    LOGGER.error("Failed to restart twitter sensor, giving up");
                    return false;
                }
            } catch (InterruptedException ex) {
                LOGGER.error("interrupted sleep thread, before scraper connection", ex);
                // restore the interrupted status
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /**
     * Sends a GET for the given agent action. Every outcome is only logged, including exceptions,
     * so waitCanPost always goes on to sleep and poll again after a restart attempt.
     */
    private void sendAgentRequest(String action) {
        String uri = AGENT_SERVICE_URI + "/" + action;
        try {
            RestResponse response = RestEngine.getInstance().get(new RestRequest(uri));
            int status = response.getStatus();
            if (status != 200) {
                LOGGER.error("Failed to invoke service with status = {} at uri {} : {}",
                        response.getStatus(), uri, response.getStatusMessage());
            } else {
                String str = response.getEntity();
                if (StringUtils.isNotEmpty(str)) {
                    LOGGER.info("sendAgentRequest  {} OK with retcode {}", action, str);
                }
            }
        } catch (Exception ex) {
            LOGGER.error("REST error while invoking URI : {}, ex = {}", uri, ex.getMessage());
        }
    }

    /**
     * Starts from FAILED and only a 200 response with a body that parses as ScraperStatus changes
     * it; other responses notify and return FAILED, which waitCanPost treats as needing a restart.
     */
    private TwitterScraperStatusEnum getTwitterScraperStatus() {
        TwitterScraperStatusEnum status = TwitterScraperStatusEnum.FAILED;
        LOGGER.debug("IN GET STATUS");
        try {

            RestRequest request = new RestRequest(twitterScraper, "scraper/status");
            RestResponse response = RestEngine.getInstance().get(request);
            if (response != null) {
                LOGGER.debug("status response is {} {} ", response.getStatus(), response.getStatusMessage());

                switch (response.getStatus()) {
                    case 200:
                        ObjectMapper mapper = new ObjectMapper();
                        ScraperStatus sc = mapper.readValue(response.getEntity(), ScraperStatus.class);
                        // Whatever fromInt returns is passed on; waitCanPost handles a null status
                        // the same way as a non-operational one.
                        status = TwitterScraperStatusEnum.fromInt(sc.getStatus());
                        break;
                    default:
                        String msg = String.format("Failed to retrieve twitter status, error code is %d : %s",
                                response.getStatus(), response.getStatusMessage());
                        LOGGER.error(msg);
                        pushNotifierError("Failed to retrieve twitter history", msg);
                        break;
                }

            } else {
                String msg = String.format("Failed to retrieve twitter history\nNo response from twitter scraper check that service is active");
                LOGGER.error(msg);
                pushNotifierError("Failed to retrieve twitter history", msg);
            }
        } catch (JsonProcessingException ex) {
            String msg = String.format("Failed to retrieve twitter history\nGot exception when trying to contact "
                    + "twitter scraper, check that service is active");
            LOGGER.error(msg);
            pushNotifierError("Failed to retrieve twitter history", msg);
        }
        return status;
    }

    /**
     * Posts a ConnectRequest to scraper/connect. A 200 maps to CONNECTING so that waitCanPost
     * keeps polling; any other result notifies and returns FAILED.
     */
    private TwitterScraperStatusEnum connectTwitterScraper() {
        TwitterScraperStatusEnum status = TwitterScraperStatusEnum.FAILED;

        ConnectRequest request = buildConnectRequest();
        LOGGER.debug("Try to connect with  {} ", request.toJSON());
        try {
            RestRequest rq = new RestRequest(twitterScraper, "scraper/connect");
            rq.setBody(request.toJSON());
            RestResponse response = RestEngine.getInstance().post(rq);
            if (response != null) {
                LOGGER.debug("connect response is {} {} ", response.getStatus(), response.getStatusMessage());
                switch (response.getStatus()) {
                    case 200:
                        return TwitterScraperStatusEnum.CONNECTING;
                    default:
                        String msg = String.format("Failed to connect to twitter scraper, error code is %d : %s",
                                response.getStatus(), response.getStatusMessage());
                        LOGGER.error(msg);
                        pushNotifierError("Failed to retrieve twitter history", msg);
                        break;
                }
            } else {
                String msg = String.format("Failed to connect to twitter scraper\nNo response from twitter scraper check that service is active");
                LOGGER.error(msg);
                pushNotifierError("Failed to retrieve twitter history", msg);

            }
        } catch (Exception ex) {
            String msg = String.format("Failed to connect to twitter scraper\nGot exception when trying to contact "
                    + "twitter scraper, check that service is active : %s", ex.getMessage());
            LOGGER.error(msg);
            pushNotifierError("Failed to retrieve twitter history", msg);

        }
        return status;
    }

    private ConnectRequest buildConnectRequest() {
        ConnectRequest connectRequest = new ConnectRequest();
        HttpProxy proxy = ProxyProvider.getInstance().getProxyForTypeModule(MediacentricModule.TWITTER);

        // Locale.ROOT keeps the lower-casing independent of the JVM default locale.
        connectRequest.setPlatform(MediacentricModule.TWITTER.toString().toLowerCase(Locale.ROOT));
        connectRequest.setLogin("nologin");
        connectRequest.setPassword("nopasswd");
        connectRequest.setAvatarId(0);
        // The proxy comes from ProxyProvider's setting for the Twitter module.
        connectRequest.setProxy(proxy.getProxyChainPrefixed());
        String queueUri = MCUtils.getQueueURI("social_twitter_json_import");
        // The scraper gets the same queue URI, with the broker host after '@' replaced by the
        // setting SCRAPER_RABBIT_HOST names (default: the broker host).
        String brokerHost = ApplicationProperties.getInstance().getProperty("rabbitmq.host");
        connectRequest.setPublishUri(queueUri.replace("@" + brokerHost, "@" + ApplicationProperties.getInstance().getProperty(SCRAPER_RABBIT_HOST, brokerHost)));
        // The scraper is given the user agent from the user.agent property.
        connectRequest.setUserAgent(ApplicationProperties.getInstance().getProperty("user.agent"));
        LOGGER.debug("Connect Request ready to send: {}", connectRequest.toJSON());
        return connectRequest;
    }
}
