/*
 * Keeps one live twitter4j filter stream in line with the Twitter feeds stored in the database,
 * and routes each incoming tweet to a feed. Each process call reloads the feeds and rebuilds the
 * lookup tables in local maps: account ids and names, keyword filters, geographic circles and
 * tweet-type settings. It then swaps these maps into volatile fields and restarts the stream
 * filter with the matching users, keywords and bounding boxes. One listener is created for each
 * stream instance and reads those tables on the stream's thread. It picks a feed through retrieve,
 * drops unwanted replies and retweets through granularityFilter, skips duplicates and hands the
 * tweet to the TwitterCrawler. Problems go to the notifier queue as Camel messages through
 * emitNotification, emitWarning and emitCritical.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.trace.LoggerUtils;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.data.FeedDAO;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.socialmediatracker.twitter.connector.TwitterConfiguration;
import com.fenrerex.mediacentric.socialmediatracker.utils.GeoFeed;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.DirectMessage;
import twitter4j.FilterQuery;
import twitter4j.GeoLocation;
import twitter4j.StallWarning;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.UserStreamListener;

/**
 * Camel processor whose process method rebuilds the stream filter; the stream and its listener are
 * static, so all instances share them.
 */
public class TwitterStreamingCrawler extends AbstractTwitterCrawlerProcessor {
    protected final static Logger LOGGER = LoggerFactory.getLogger(TwitterStreamingCrawler.class);

    /**
     * Prefix for notification summaries about one feed; the feed id is appended to it.
     */
    private static final String INVALID_FEED_QUERY = "Invalid feed query for feed ";

    /**
     * Heartbeat tweets waiting for their echo, keyed by tweet text. onStatus removes an entry when
     * the streamed tweet's id equals the stored message id. The map is static and synchronized, so
     * any thread or instance can add to it.
     */
    public static Map<String, DirectMessage> UUID_SET = Collections.synchronizedMap(new HashMap());

    /**
     * Maps a Twitter user id to its Account feed. The whole map is replaced at the end of each
     * process run while the listener reads it, hence volatile.
     */
    private volatile Map<Long, Feed> mapUsersIdFeedId = new HashMap<>();//list of users id
    /**
     * Maps the account URL taken from query metadata to its feed. retrieve looks for "@" plus this
     * key in the tweet text, and granularityFilter checks whether a reply starts with it.
     */
    private volatile Map<String, Feed> mapUsersNameFeedId = new HashMap<>(); //list of twitter account URL
    /**
     * Maps a feed id to its FETCH_TWEET_TYPES setting. Only feeds with a non-empty setting have an
     * entry, and granularityFilter treats a missing entry as keep everything.
     */
    private final Map<Integer, String> mapTweetTypeFilters = new ConcurrentHashMap<>();
    //twitterfilterlist container
    private volatile Map<Integer, Feed> listOfFeed = new HashMap<>();
    /**
     * Maps a feed id to the circle of a geolocation feed; retrieve searches these circles last.
     */
    private volatile Map<Integer, GeoFeed> geoFeeds = new HashMap<>();

    /**
     * Tweets from a user with this name are heartbeat checks and are never routed to a feed.
     */
    private final String twitterHeartbeatAccount = ApplicationProperties.getInstance().getProperty("twitter.heartbeat.account", "heartbeat_account");
    /**
     * Null means there is no connection; whenever a new instance is built, the listener is reset
     * as well.
     */
    private static TwitterStream twitterStream = null;
    /**
     * Built once for each stream instance and added to it; process sets it back to null whenever
     * it creates a new stream.
     */
    private static UserStreamListener listener = null;
    /**
     * Keyword filters kept in TreeSet order. retrieve returns the feed of the first filter that
     * matches, so this order decides between feeds whose keywords overlap; filters that compare
     * equal are kept only once.
     */
    private volatile TreeSet<TwitterQueryFilter> twitterFilterList = new TreeSet<>();

    /**
     * Used only to save feeds switched off by findInactivableFeeds; set through setFeedDAO.
     */
    private FeedDAO feedDAO;

    /**
     * Summary of the last notification sent. Status and deletion events reset it to "", so the
     * same error is reported again once the stream has delivered something in between.
     */
    protected String lastNotification = "";
    protected Date lastNotificationDate = new Date();

    /**
     * Upper bound for each comma-separated keyword phrase sent to the stream; a phrase of this
     * length or longer is dropped.
     */
    public final static int TWITTER_MAX_KW_LEN = 60;

    /**
     * Catch-all feed, loaded lazily. It stays null while the lookup fails, so process tries again
     * on its next call.
     */
    private Feed defaultFeed;
    public final TwitterConfiguration configuration;

    /**
     * Only stores the configuration whose OAuth settings later build the stream; no connection is
     * opened until process runs.
     */
    public TwitterStreamingCrawler(TwitterCrawler twitterCrawler, TwitterConfiguration configuration) throws MediaCentricException {
        super(twitterCrawler);
        this.configuration = configuration;
    }

    private void initDefaultFeed() {
        // Each lookup opens a fresh EntityManager and closes it in finally, even when the query
        // fails.
        EntityManager em = CamelFeedsUtils.getInstance().getDataManager().getPersistenceManager().getNewEntityManager();
        Feed defaultfeed = null;
        try {
            TypedQuery<Feed> query = em.createNamedQuery("Feed.lostAndFound", Feed.class);
            // When the named query returns no rows, the default feed stays null, and retrieve then
            // throws for tweets that nothing else claims.
            if (query.getResultList().size() > 0) {
                defaultfeed = query.getResultList().get(0);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to retrieve default feed for twitter.", e);
        } finally {
            if (em != null) {
                em.close();
            }
        }
        defaultFeed = defaultfeed;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    /**
     * Time of the last failed feed load; used to space out retries of the reposted message.
     */
    private Date lastTry = null;

    // One restart at a time (feed requests and the timer come on several threads): the last one
    // filters the latest feeds.
    @Override
    public synchronized void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        // The "Lost and found" feed takes the tweets no feed claims.
        if (defaultFeed == null) {
            initDefaultFeed();
        }
        // Null means the database read failed; an empty list means there is nothing to track. The
        // two cases are handled differently below.
        List<Feed> feeds = CamelFeedsUtils.getInstance().getDataManager().getTwitterFeeds();

        if (feeds == null) {
            LOGGER.error("Failed to load feeds from database, reposting message");

            Date now = new Date();
            // Example: a failure at 0 s and another at 3 s makes the second call sleep 10 s before
            // reposting, while a failure 15 s after the previous one reposts at once. The sleep
            // happens inside the synchronized method, so other restarts wait too.
            if (lastTry != null && now.getTime() - lastTry.getTime() < 10000) {
                LOGGER.debug(".... sleeping 10 secs");
                Thread.sleep(10000);
            }
            lastTry = new Date();
            // Only the headers are copied into a fresh exchange, which is sent back to the
            // listener endpoint so the same request is handled again later.
            Exchange newExchange = new DefaultExchange(exchange.getContext());
            newExchange.getIn().setHeaders(exchange.getIn().getHeaders());
            mProducer.asyncSend(CamelUtils.prepareEndpoint(true, "social_twitter_listener"), newExchange);
            return;
        }

        LOGGER.info("Twitter feeds available : {}", feeds.size());
        if (feeds.isEmpty()) {
            // With no feeds at all, the connection is closed. The listener field keeps its value,
            // but it is replaced as soon as a new stream is made.
            if (twitterStream != null) {
                twitterStream.shutdown();
                twitterStream = null;
            }
            return;
        }

        if (twitterStream == null) {
            LOGGER.info("Initialize new twitter stream instance");
            twitterStream = new TwitterStreamFactory(configuration.getConfiguration()).getInstance();
            // A new stream needs its own listener, so the old one is dropped and rebuilt below.
            listener = null;
        }

        // Compares the total number of queries with the key's limit. When the limit is exceeded,
        // it may switch off feeds in the database and sends a critical notification.
        manageApiLimitation(feeds, exchange.getContext());

        if (twitterStream != null) {
            if (listener == null) {
                // The anonymous listener captures this call's exchange, so every later event on
                // this stream uses that exchange's Camel context.
                listener = new UserStreamListener() {
                    // Counts consecutive stall warnings; every other handled event resets it to
                    // zero.
                    int stalledCount = 0;

                    @Override
                    public void onStatus(Status status) {
                        // Any real event shows the stream is working again, so the repeat check in
                        // emitNotification is cleared.
                        lastNotification = "";
                        stalledCount = 0;
                        try {
                            // Heartbeat tweets are never routed. A known text whose stored message
                            // id equals the status id is removed from UUID_SET, and in every case
                            // the method returns.
                            if (twitterHeartbeatAccount.equalsIgnoreCase(status.getUser().getName())) {
                                if (UUID_SET.containsKey(status.getText())) {
                                    DirectMessage message = UUID_SET.get(status.getText());
                                    if (message.getId() == status.getId()) {
                                        UUID_SET.remove(status.getText());
                                    }
                                    return;
                                } else {
                                    return;
                                }
                            } else {
                                LOGGER.info("StreamCrawled : " + status.getUser().getId() + "_" + status.getId()
                                        + "@" + status.getUser().getScreenName() + " - " + status.getText());
                            }

                            Feed feed;
                            // Accents are stripped (NFD form, then combining marks removed), so
                            // for example "café" matches the unaccented filter "cafe". Search
                            // queries get the same treatment when the filters are built.
                            String normalizedText = Normalizer.normalize(twitterCrawler.getStatusMatchingTexts(status), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

                            GeoLocation geoloc = status.getGeoLocation();
                            if (geoloc != null) {
                                LOGGER.debug("GOT geolocated status {} {}", geoloc.getLatitude(), geoloc.getLongitude());
                            } else {
                                // Without exact coordinates, the location is derived from the
                                // tweet's place and may still be null.
                                geoloc = twitterCrawler.computePlaceLocation(status);
                            }

                            try {
                                // Retweets and quotes try the original author's account first, so
                                // a retweet of a tracked account goes to that account's feed
                                // before any keyword check.
                                if (status.isRetweet()) {
                                    feed = retrieve(normalizedText, status.getUser().getId(), status.getRetweetedStatus().getUser().getId(), geoloc, status.getURLEntities());
                                } else if (status.getQuotedStatus() != null && status.getQuotedStatus().getUser() != null) {
                                    feed = retrieve(normalizedText, status.getUser().getId(), status.getQuotedStatus().getUser().getId(), geoloc, status.getURLEntities());
                                } else {
                                    feed = retrieve(normalizedText, status.getUser().getId(), geoloc, status.getURLEntities());
                                }
                            } catch (MediaCentricException ex) {
                                // In the code shown, retrieve throws only when it would fall back
                                // to a default feed that is missing; the tweet is then logged in
                                // full and dropped.
                                String eol = System.getProperty("line.separator");
                                String msg = "Failed to match an incoming tweet with his source feed : " + ex.getMessage();
                                msg = msg.concat(eol + "------------------------------- Tweet ---------------------------");
                                msg = msg.concat(eol + status.toString());
                                msg = msg.concat(eol + "-----------------------------------------------------------------" + eol);
                                LOGGER.error(msg);
                                return;
                            }

                            // A null feed, such as a geolocated tweet outside every circle, is
                            // dropped here as well.
                            if (granularityFilter(feed, status)) {
                                return;
                            }
                            // deduplicate returns null for a tweet seen before, which is logged as
                            // already processed; otherwise its returned id is passed on to
                            // handleStatus.
                            String mongId = twitterCrawler.deduplicate(MCUtils.getTwitterPublicationID(status.getUser().getScreenName(), status.getId()), feed.getFeedId());
                            if (mongId != null) {
                                try {
                                    twitterCrawler.handleStatus(exchange.getContext(), status, feed, mongId, null);
                                } catch (MediaCentricException ex) {
                                    LOGGER.error("Unable to handle streamCrawled tweet : " + status.getUser().getId() + "_" + status.getId() + "@" + status.getUser().getScreenName() + " - " + status.getText(), ex);
                                }
                            } else {
                                LOGGER.debug("Already processed tweet : " + status.getUser().getId() + "_" + status.getId() + "@" + status.getUser().getScreenName() + " - " + status.getText());
                            }

                        } catch (Exception ex) {
                            // Any exception is logged together with the full tweet, so it does not
                            // propagate out of onStatus.
                            LOGGER.error("Failed to handle incoming tweet with UserStreamListener#onStatus in TwitterStreamingCrawler.\n------------------------------- Tweet ---------------------------\n" + status.toString() + "\n-----------------------------------------------------------------\n", ex);
                        }
                    }

                    @Override
                    public void onDeletionNotice(StatusDeletionNotice statusDeletionNotice) {
                        lastNotification = "";
                        stalledCount = 0;

                        long statusId = statusDeletionNotice.getStatusId();
                        long userId = statusDeletionNotice.getUserId();
                        // Delegates to the message-deletion overload below, which sends the
                        // deletion headers to the update endpoint.
                        onDeletionNotice(statusId, userId);
                    }

                    @Override
                    public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
                        stalledCount = 0;
                        // Not counted as a stall; the number of tweets Twitter held back is sent
                        // as a warning.
                        emitWarning("Got track limitation notice:" + numberOfLimitedStatuses, null, exchange.getContext());
                    }

                    @Override
                    public void onScrubGeo(long userId, long upToStatusId) {
                        stalledCount = 0;
                        LOGGER.info("Got scrub_geo event userId:" + userId + " upToStatusId:" + upToStatusId);
                    }

                    @Override
                    public void onStallWarning(StallWarning warning) {
                        stalledCount++;
                        LOGGER.warn("Got stall warning:{}", warning);
                        // The test is equality, not >=, so one notification goes out at the fourth
                        // consecutive warning and none for later ones until another event resets
                        // the count.
                        if (stalledCount == 4) {
                            emitNotification("Got stall warning", new Exception(warning.getMessage()), exchange.getContext());
                        }
                    }

                    @Override
                    public void onException(Exception ex) {
                        stalledCount = 0;
                        LOGGER.warn("Twitter Stream Listener encountered an exception.", ex);
                        // The message text selects the notification; a message that matches none
                        // of the three cases is only logged.
                        String lc = ex.getMessage().toLowerCase();
                        if (lc.contains("stream closed")) {
                            emitNotification("Twitter stream listener error", ex, exchange.getContext());
                        } else if (lc.contains("proxy") || lc.contains("connect timed out")) {
                            emitNotification("Connection error", ex, exchange.getContext());
                        } else if (lc.contains("too many items")) {
                            // Sent as critical through emit, which has no repeat check.
                            emitCritical("Twitter collect failed", "Too many search items specified", exchange.getContext());
                        }

                    }

                    @Override
                    public void onDeletionNotice(long messageId, long userId) {
                        stalledCount = 0;
                        lastNotification = "";
                        Exchange newExchange = new DefaultExchange(exchange.getContext());

                        // One-way message to the update endpoint, flagging this user's publication
                        // as deleted.
                        newExchange.setPattern(ExchangePattern.InOnly);
                        newExchange.getIn().setHeader("mc_doc_user_id", userId);
                        newExchange.getIn().setHeader("mc_doc_publication_id", messageId);
                        newExchange.getIn().setHeader("mc_doc_broadcaster", "Twitter");
                        newExchange.getIn().setHeader("mc_doc_message_deleted", Boolean.TRUE);
                        twitterCrawler.getProducer().asyncSend(ApplicationProperties.getInstance().SOCIAL_TWITTER_UPDATE, newExchange);
                    }

                    @Override
                    public void onFriendList(long[] friendIds) {
                        // Like this one, every user-stream callback below throws
                        // UnsupportedOperationException. Only status, deletion, limit, stall,
                        // scrub-geo, exception and quoted-tweet events are handled.
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onFavorite(User source, User target, Status favoritedStatus) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onUnfavorite(User source, User target, Status unfavoritedStatus) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onFollow(User source, User followedUser) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onDirectMessage(DirectMessage directMessage) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onUserListMemberAddition(User addedMember, User listOwner, UserList list) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onUserListMemberDeletion(User deletedMember, User listOwner, UserList list) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onUserListSubscription(User subscriber, User listOwner, UserList list) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onUserListUnsubscription(User subscriber, User listOwner, UserList list) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onUserListCreation(User listOwner, UserList list) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onUserListUpdate(User listOwner, UserList list) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onUserListDeletion(User listOwner, UserList list) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onUserProfileUpdate(User updatedUser) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onBlock(User source, User blockedUser) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onUnblock(User source, User unblockedUser) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    // Returns true to drop the tweet. A null feed is dropped, and a feed without a
                    // tweet-type setting keeps everything. Without "reply" in the setting, replies
                    // are dropped; for Account feeds, only replies starting with "@" plus one of
                    // that feed's account names are dropped. Without "retweet", retweets and
                    // quotes are dropped, except that Account feeds keep those posted by one of
                    // their own user ids. A setting with neither word on a search feed drops both
                    // kinds.
                    private boolean granularityFilter(Feed feed, twitter4j.Status status) {

                        if (feed == null) {
                            return true;
                        }

                        boolean ignoreTweet = false;
                        try {
                            String tweetType = mapTweetTypeFilters.get(feed.getFeedId());
                            if (!StringUtils.isEmpty(tweetType)) {
                                //Check REPLY TWEET
                                if (status.getInReplyToStatusId() != -1) {//reply statuses
                                    // For Account feeds, a reply is dropped only when its text
                                    // starts with "@" followed by one of the feed's account names.
                                    if (!tweetType.contains("reply")) {
                                        if (feed.getCategory().getName().equalsIgnoreCase("Account")) {
                                            if (mapUsersNameFeedId.entrySet().stream().anyMatch(e -> e.getValue() == feed && StringUtils.startsWithIgnoreCase(status.getText(), "@" + e.getKey()))) {
                                                LOGGER.debug("Ignore REPLY (TO ME) for feed {}", feed.getFeedId());
                                                ignoreTweet = true;
                                            }
                                        } else {
                                            LOGGER.debug("Ignore REPLY for feed {}", feed.getFeedId());
                                            ignoreTweet = true;
                                        }
                                    }
                                }
                                //Check RETWEET TWEET
                                if (status.isRetweet() || status.getQuotedStatus() != null) {
                                    if (!tweetType.contains("retweet")) {
                                        if (feed.getCategory().getName().equalsIgnoreCase("Account")) {
                                            // Each query of an Account feed holds a numeric user
                                            // id. A non-numeric query throws; the exception is
                                            // logged below, and the decision made up to that point
                                            // stands.
                                            if (feed.getQueries().stream().anyMatch((q) -> status.getUser().getId() == Long.parseLong(q.getQuery())) == false) {
                                                LOGGER.debug("No userid matching, ignore RETWEET for feed {}", feed.getFeedId());
                                                ignoreTweet = true;
                                            }
                                        } else {
                                            LOGGER.debug("Not an account type feed, ignore RETWEET for feed {}", feed.getFeedId());
                                            ignoreTweet = true;
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            LOGGER.error(ex.getMessage(), ex);
                        }
                        return ignoreTweet;
                    }

                    // Routing order: the author's id among Account feeds, then "@name" of a
                    // tracked account in the text, then exact keyword filters, then approximate
                    // ones on text with URL punctuation stripped, then the nearest geolocation
                    // circle, and finally the default feed. Expanded URLs are appended first, so a
                    // link to an account or a keyword counts as a mention.
                    private Feed retrieve(String text, long userId, GeoLocation loc, URLEntity[] urlEntities) throws MediaCentricException {

                        for (URLEntity urls : urlEntities) {
                            text += " " + urls.getExpandedURL();
                        }

                        if (mapUsersIdFeedId.containsKey(userId)) {
                            return mapUsersIdFeedId.get(userId);
                        } else {
                            Set<String> keySet = mapUsersNameFeedId.keySet();//get the twitter account url
                            for (String name : keySet) {
                                if (StringUtils.containsIgnoreCase(text, "@" + name)) {
                                    return mapUsersNameFeedId.get(name);
                                }
                            }

                            for (TwitterQueryFilter matcher : twitterFilterList) {
                                if (matcher.match(text)) {
                                    return listOfFeed.get(matcher.getFeedId());
                                }
                            }

                            for (URLEntity urls : urlEntities) {
                                String url = urls.getExpandedURL();
                                text += " ";
                                text += url.replaceAll("[/:.-]", "");
                            }

                            for (TwitterQueryFilter matcher : twitterFilterList) {
                                if (matcher.approxMatch(text)) {
                                    return listOfFeed.get(matcher.getFeedId());
                                }
                            }

                            // With a location and at least one geolocation feed, the result is the
                            // closest circle that contains the point, or null when none does; the
                            // default feed is not used on this path.
                            if (loc != null && geoFeeds.size() > 0) {
                                double closest = Double.MAX_VALUE;
                                Feed closestFeed = null;
                                for (Map.Entry<Integer, GeoFeed> geoFeed : geoFeeds.entrySet()) {
                                    // km to degrees, as the radius (GeoFeed.setRadius)
                                    double dist = geoFeed.getValue().distance(loc.getLatitude(), loc.getLongitude()) * 360 / 40076;
                                    LOGGER.trace("id {}  radius {}  dist {}", geoFeed.getKey(), geoFeed.getValue().getRadius(), dist);
                                    // Example: 100 km gives 100 * 360 / 40076 ≈ 0.90 degrees,
                                    // which lies inside a radius of 1.0. When several circles
                                    // contain the point, the smallest distance wins.
                                    if (dist < geoFeed.getValue().getRadius() && dist < closest) {
                                        closest = dist;
                                        closestFeed = geoFeed.getValue().getFeed();
                                    }
                                }
                                if (closestFeed != null) {
                                    LOGGER.debug("Lat-Lon {}-{}  -> feed_id {}  dist {}", loc.getLatitude(), loc.getLongitude(), closestFeed.getFeedId(), closest);
                                }
                                return closestFeed;
                            } else if (defaultFeed == null) {
                                //There is no default feed for Twitter
                                throw new MediaCentricException("No default feed seems to be set for twitter. Inputs were userID=" + userId + " text='" + text + "' geoLoc='" + loc);
                            } else {
                                return defaultFeed;
                            }
                        }
                    }

                    // The retweeted or quoted author's account feed is checked first; otherwise
                    // the usual order applies to the retweeter.
                    private Feed retrieve(String text, long userId, long retweetedUserId, GeoLocation loc, URLEntity[] urlEntities) throws MediaCentricException {
                        if (mapUsersIdFeedId.containsKey(retweetedUserId)) {
                            return mapUsersIdFeedId.get(retweetedUserId);
                        } else {
                            return retrieve(text, userId, loc, urlEntities);
                        }
                    }

                    @Override
                    public void onUnfollow(User source, User unfollowedUser) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onUserSuspension(long suspendedUserId) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onUserDeletion(long deletedUserId) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onRetweetedRetweet(User source, User target, Status retweetedStatus) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onFavoritedRetweet(User source, User target, Status favoritedStatus) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void onQuotedTweet(User source, User target, Status quotingStatus) {
                        // The quoting tweet goes through onStatus, so it is routed and checked for
                        // duplicates like any other tweet.
                        onStatus(quotingStatus);
                    }
                };
                twitterStream.addListener(listener);
            }

            // Tables are rebuilt from scratch, so feeds no longer in the list stop matching, and put
            // in place once complete, so the listener never reads them half-filled. The
            // tweet-type map is final, so it is updated in place instead.
            final Map<Long, Feed> mapUsersIdFeedId = new HashMap<>();
            final Map<String, Feed> mapUsersNameFeedId = new HashMap<>();
            final Map<Integer, Feed> listOfFeed = new HashMap<>();
            final Map<Integer, GeoFeed> geoFeeds = new HashMap<>();
            final TreeSet<TwitterQueryFilter> twitterFilterList = new TreeSet<>();
            // Keywords, user ids and circles for the FilterQuery, collected in feed order.
            final ArrayList<String> freshTracks = new ArrayList<>();
            final ArrayList<Long> freshUsers = new ArrayList<>();
            final ArrayList<GeoFeed> freshLocations = new ArrayList<>();

            ObjectMapper mapper = new ObjectMapper();

            for (Feed feed : feeds) {

                // The Lost&Found feed gets no table or filter entry; it is reached only as
                // defaultFeed.
                if ("default".equals(feed.getQuery()) && "Lost&Found".equals(feed.getName())) {
                    continue;
                }

                LOGGER.debug("Current feed ID : {}", feed.getFeedId());
                // Every other feed is listed, even when its queries prove invalid, so keyword
                // filters can look it up by id.
                listOfFeed.put(feed.getFeedId(), feed);

                //For search query, the keyword match.
                //For account, queries used to get the user id, and metadata contains the account url
                String feedCategory = feed.getCategory().getName();
                // Category names are compared case-insensitively; an unknown category only logs an
                // error, but the feed keeps its listing and settings.
                switch (feedCategory.toLowerCase()) {
                    case "account":
                        //get only User ID
                        for (FeedQuery fq : feed.getQueries()) {
                            //metadata is json containing the account url
                            if (fq.getMetadata() == null) {
                                LOGGER.error("!!!!!!!!!! NULL METADATA FOR FEED {}", feed.getFeedId());
                                continue;
                            }
                            String url = null;
                            try {
                                // Metadata is JSON, and only a non-null "url" field is used; an
                                // unreadable or url-less entry skips this query.
                                JsonNode metadata = mapper.readTree(fq.getMetadata());
                                if (metadata != null && metadata.hasNonNull("url")) {
                                    url = metadata.get("url").asText();
                                }
                            } catch (IOException ex) {
                                LOGGER.error("Feed {} : unreadable metadata : {}", feed.getFeedId(), ex.getMessage());
                            }
                            if (url == null) {
                                LOGGER.error("Feed {} : invalid metadata {}", feed.getFeedId(), fq.getMetadata());
                                continue;
                            }

                            String id = fq.getQuery();
                            if (StringUtils.isBlank(id)) {
                                LOGGER.error("Feed {} : missing twitter id in feed definition for account {}", feed.getFeedId(), url);
                                continue;
                            }

                            LOGGER.debug("stored a new Twitter ID : {}({})", LoggerUtils.getCleanedPasswordCamelOption(id), url);
                            try {
                                // The id is parsed before the URL is stored, so an unparseable id
                                // leaves neither the id nor the URL mapped.
                                mapUsersIdFeedId.put(Long.valueOf(id), feed);
                                freshUsers.add(Long.valueOf(id));
                            } catch (NumberFormatException ex) {
                                LOGGER.error("Feed {} : invalid twitter id {} in feed definition for account {}", feed.getFeedId(), id, url);
                                continue;
                            }

                            // A feed with several queries can appear under several ids and URLs.
                            mapUsersNameFeedId.put(url, feed);
                            LOGGER.debug("Added USER feed : {}", feed.getFeedId());
                        }
                        break;
                    case "search": {
                        for (FeedQuery fq : feed.getQueries()) {
                            String fq_val = "";
                            try {
                                // Queries are stored URL-encoded. A decoding failure sends a
                                // notification and leaves fq_val empty, and the empty value still
                                // goes through expandAliases.
                                fq_val = URLDecoder.decode(fq.getQuery(), "UTF-8");
                                LOGGER.debug("Decoded query = {}", fq_val);
                            } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                                LOGGER.error("Invalid feed query '{}' feed_id:{} error: {}", fq.getQuery(), feed.getFeedId(), ex.getMessage());
                                emitNotification(INVALID_FEED_QUERY + feed.getFeedId(), ex, exchange.getContext());
                            }

                            // Each alias expansion becomes its own filter and its own track entry.
                            for (String query : twitterCrawler.expandAliases(fq_val)) {
                                if (query.contains("*")) {
                                    emitWarning(INVALID_FEED_QUERY + feed.getFeedId(), "Wildcard characters not allowed, they will be ignored for query '" + query + "'", exchange.getContext());
                                    query = query.replaceAll("\\*", "");
                                }
                                if (query.contains("\"")) {
                                    emitWarning(INVALID_FEED_QUERY + feed.getFeedId(), "quote characters not allowed, they will be ignored for query '" + query + "'", exchange.getContext());
                                    query = query.replaceAll("\"", "");
                                }
                                // A null result means the query cannot be expressed for the
                                // stream, and this expansion is skipped.
                                query = MCUtils.checkFactorizedBooleanQuery(query);

                                if (query == null) {
                                    emitWarning(INVALID_FEED_QUERY + feed.getFeedId(), "Factorization not supported for twitter boolean queries, feed " + feed.getFeedId() + " will be ignored", exchange.getContext());
                                    continue;
                                }

                                // Example: "(a OR b) AND c" loses its parentheses and becomes "a,b
                                // c", which splits into the tokens "a" and "b c". In the stream's
                                // track parameter, commas separate alternatives and spaces join
                                // words that must all appear.
                                query = query.replaceAll("[()]", "");
                                query = query.replaceAll("\\sOR\\s", ",").replaceAll("\\sAND\\s", " ").replaceAll("\\s+", " ").trim();
                                String[] tokens = query.split(",");
                                query = "";
                                for (String token : tokens) {
                                    boolean truncated = false;
                                    // Whole trailing words are removed until the token fits. For a
                                    // 70-character phrase whose last space is at index 55, the
                                    // first cut leaves 55 characters, and a warning reports the
                                    // truncation. A single word longer than 60 characters has no
                                    // space to cut at and is dropped below.
                                    while (token.length() > TWITTER_MAX_KW_LEN) {
                                        int endpos = token.lastIndexOf(" ");
                                        if (endpos <= 0) {
                                            break;
                                        }
                                        token = token.substring(0, endpos).trim();
                                        truncated = true;
                                    }
                                    // A token of exactly 60 characters is dropped too, because the
                                    // test is >=.
                                    if (token.length() >= TWITTER_MAX_KW_LEN) {
                                        emitWarning(INVALID_FEED_QUERY + feed.getFeedId(), "subquery cannot exceed 60 characters, query '" + token + "' will be ignored", exchange.getContext());
                                        continue;
                                    } else if (truncated) {
                                        emitWarning(INVALID_FEED_QUERY + feed.getFeedId(), "Subquery cannot exceed 60 characters, query '" + token + "' has been truncated", exchange.getContext());
                                    }

                                    if (!query.isEmpty()) {
                                        query += ",";
                                    }
                                    query += token;
                                }
                                // A query with no token left adds nothing.
                                if (!StringUtils.isNotBlank(query)) {
                                    continue;
                                }

                                //Remove dots and slashes from queries
                                query = query.replaceAll("[./]", " ").trim();
                                // The filter and the track entry carry the same text, so what the
                                // stream delivers can be matched back to this feed.
                                twitterFilterList.add(new TwitterQueryFilter(query, feed.getFeedId()));
                                freshTracks.add(query);
                                LOGGER.debug("Added SEARCH query : feed({}) - query({})", feed.getFeedId(), query);
                                String normalizedQuery = Normalizer.normalize(query, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
                                // When stripping accents changes the query, the unaccented form is
                                // added as a second filter and track entry for the same feed.
                                if (normalizedQuery.compareTo(query) != 0) {
                                    twitterFilterList.add(new TwitterQueryFilter(normalizedQuery, feed.getFeedId()));
                                    freshTracks.add(normalizedQuery);
                                    LOGGER.debug("Added additional SEARCH query : feed({}) - query({})", feed.getFeedId(), normalizedQuery);
                                }
                            }
                        }
                    }
                    break;
                    case "geolocation": {
                        try {
                            // GeoFeed reads the feed's definition. A NumberFormatException means
                            // that definition is not numeric, and the feed gets no circle.
                            GeoFeed gfeed = new GeoFeed(feed);
                            geoFeeds.put(feed.getFeedId(), gfeed);
                            freshLocations.add(gfeed);
                        } catch (NumberFormatException ex) {
                            LOGGER.error("Invalid geolocation specification {} for feed {} : {}", feed.getQuery(), feed.getFeedId(), ex.getMessage());
                            emitNotification(INVALID_FEED_QUERY + feed.getFeedId(), ex, exchange.getContext());
                        }
                    }
                    break;
                    default:
                        LOGGER.error("No category for the feed {}", feed.getName());
                }
                // The tweet-type setting is updated in place on the shared concurrent map; an
                // empty value removes the feed's entry.
                String fs = feed.getSettingSValue(FeedSettingsEnum.FETCH_TWEET_TYPES, "");
                if (!fs.isEmpty()) {
                    LOGGER.debug("Load tweet type filter for feed {} : keep only {} ", feed.getFeedId(), fs);
                    mapTweetTypeFilters.put(feed.getFeedId(), fs);
                } else {
                    mapTweetTypeFilters.remove(feed.getFeedId());
                }

                //activate feeds still in pending status
                if (feed.getStatus() == 9) {
                    LOGGER.debug("Set pending feed {} as active ", feed.getFeedId());
                    feed.setStatus(1);
                    CamelFeedsUtils.getInstance().getDataManager().merge(feed);
                }
            }
            // Removes tweet-type entries for feeds that are no longer listed, so only feeds in
            // listOfFeed keep one.
            mapTweetTypeFilters.keySet().retainAll(listOfFeed.keySet());
            // Each table is published whole through its volatile field.
            this.listOfFeed = listOfFeed;
            this.mapUsersIdFeedId = mapUsersIdFeedId;
            this.mapUsersNameFeedId = mapUsersNameFeedId;
            this.twitterFilterList = twitterFilterList;
            this.geoFeeds = geoFeeds;
            LOGGER.debug("\n--------------------listoffeed-----------------------\n{}", listOfFeed);
            LOGGER.debug("\n--------------------mapUsersIdFeedId-----------------------\n{}", mapUsersIdFeedId);
            LOGGER.debug("\n--------------------twitterFilterList-----------------------\n{}", twitterFilterList);
            LOGGER.debug("\n--------------------geoFeeds-----------------------\n{}", geoFeeds);

            LOGGER.debug("Default Feed ---> {}", defaultFeed);

            //locs : bounding box corners (2 for each radius-based feed)
            double[][] locs = new double[freshLocations.size() * 2][2];
            // Each circle adds two rows, longitude then latitude, with the south-west corner
            // first. A centre at latitude 48.8 and longitude 2.3 with radius 0.5 gives [1.8, 48.3]
            // and [2.8, 49.3]; the radius is applied as degrees on both axes.
            int j = 0;
            for (GeoFeed freshLocation : freshLocations) {
                //first corner (lowest latitude and longitude)
                locs[j][1] = freshLocation.getLatitude() - freshLocation.getRadius();
                locs[j][0] = freshLocation.getLongitude() - freshLocation.getRadius();
                j++;
                //second corner (highest latitude and longitude)
                locs[j][1] = freshLocation.getLatitude() + freshLocation.getRadius();
                locs[j][0] = freshLocation.getLongitude() + freshLocation.getRadius();
                j++;

            }

            String[] track = freshTracks.toArray(new String[0]);
            // User ids are unboxed into the long[] that FilterQuery expects.
            long[] users = ArrayUtils.toPrimitive(freshUsers.toArray(new Long[0]));

            // locs has two rows per circle, so the sum is zero only when all three lists are
            // empty.
            if (track.length + users.length + locs.length > 0) {
                FilterQuery filterQuery;
                // The first argument is the twitter4j backfill count, which is 0 here.
                filterQuery = new FilterQuery(0, users, track, locs);
                // The current connection is closed first so the new filter replaces it (cleanUp: shutdown
                // would also stop twitter4j's shared dispatcher, and the new connection's tweets would
                // be rejected).
                twitterStream.cleanUp();
                LOGGER.info("Twitter streaming crawler started on {} users, {} keywords and {} locations.", users.length, track.length, locs.length);
                LOGGER.info("------------------------\n\t\tWatched Users :{}\n\t\tWatched keywords :{}\n\t\tWatched locations {}\n\n", Arrays.toString(users), Arrays.toString(track), Arrays.deepToString(locs));

                try {
                    twitterStream.filter(filterQuery);
                } catch (Exception ex) {
                    // On failure, the stream is shut down and cleared, and an empty-body request
                    // is sent to TWITTER_CRAWLER_URI.
                    emitNotification("Twitter stream filter failed", ex, exchange.getContext());
                    twitterStream.shutdown();
                    twitterStream = null;
                    twitterCrawler.getProducer().asyncRequestBody(ApplicationProperties.getInstance().TWITTER_CRAWLER_URI, "");
                }
            } else {
                // There is nothing to filter, so the connection is closed; the next call that has
                // filters builds a new stream and listener.
                twitterStream.shutdown();
                twitterStream = null;
                LOGGER.info("Twitter streaming crawler stopped. (no users and no keywords activated)");
            }
        } else {
            emitNotification("Failed to initialize TwitterStreamFactory", new Exception("Failed to initialize TwitterStreamFactory"), exchange.getContext());
        }
    }

    /**
     * Severity is "critical" when the exception message contains the invalid-format text, and
     * "error" otherwise. Critical notifications always go out; others go out when the summary
     * differs from lastNotification or the date test passes. The exception must have a non-null
     * message.
     */
    protected void emitNotification(String msg, Exception ex, CamelContext camelContext) {
        Date now = new Date();

        String level = "error";
        if (ex.getMessage().contains("an invalid format is specified in the request")) {
            level = "critical";
        }
        if ("critical".equals(level) || !msg.equals(this.lastNotification) || now.compareTo(this.lastNotificationDate) > 100) {
            this.lastNotification = msg;
            this.lastNotificationDate = now;
            LOGGER.error("NOTIFY : " + msg, ex);
            Map<String, Object> headers = new HashMap<>();
            headers.put("notif_component", "TwitterCrawler");
            headers.put("notif_severity", level);
            headers.put("notif_summary", msg);
            headers.put("notif_message_type", "plain");
            headers.put("notif_timestamp", lastNotificationDate.getTime());
            // The body holds the summary, the exception message, and only the lines of
            // ex.toString() that start with "TwitterException" or "Caused by".
            String[] lines = ex.toString().split("\n");
            String body = msg + "\n" + ex.getMessage() + "\n";
            for (String l : lines) {
                if (l.startsWith("TwitterException") || l.startsWith("Caused by")) {
                    body += l + "\n";
                }
            }

            Exchange newExchange = new DefaultExchange(camelContext);
            newExchange.setPattern(ExchangePattern.InOnly);
            newExchange.getIn().setHeaders(headers);
            newExchange.getIn().setBody(body);
            this.twitterCrawler.getProducer().asyncSend(NotificationProcessor.getNOTIFIER_QUEUE(), newExchange);
        }

    }

    /**
     * Sends at "error" severity through emit; unlike emitNotification, it has no repeat check.
     */
    protected void emitWarning(String msg, String detail, CamelContext camelContext) {
        emit(msg, detail, camelContext, "error");
    }

    /**
     * Sends at "critical" severity through emit, without a repeat check.
     */
    protected void emitCritical(String msg, String detail, CamelContext camelContext) {
        emit(msg, detail, camelContext, "critical");
    }

    /**
     * Logs the message, then sends it one-way to the notifier queue with detail as the body;
     * detail may be null, as in onTrackLimitationNotice.
     */
    protected void emit(String msg, String detail, CamelContext camelContext, String severity) {
        LOGGER.warn("{}\n{}", msg, detail);
        Map<String, Object> headers = new HashMap<>();
        headers.put("notif_component", "TwitterCrawler");
        headers.put("notif_severity", severity);
        headers.put("notif_summary", msg);
        headers.put("notif_message_type", "plain");
        headers.put("notif_timestamp", (new Date()).getTime());

        Exchange newExchange = new DefaultExchange(camelContext);
        newExchange.setPattern(ExchangePattern.InOnly);
        newExchange.getIn().setHeaders(headers);
        newExchange.getIn().setBody(detail);
        this.twitterCrawler.getProducer().asyncSend(NotificationProcessor.getNOTIFIER_QUEUE(), newExchange);

    }

    /**
     * Manage the number of keywords followed on one twitter-key
     */
    private boolean manageApiLimitation(List<Feed> feeds, CamelContext context) {
        // Without a configuration nothing is checked and false is returned.
        if (Objects.nonNull(this.configuration)) {

            //Calcul du nombre de mots clés suivis par la clé
            Integer count = feeds.stream().collect(Collectors.summingInt(f -> f.getQueries().size()));

            String limit = ApplicationProperties.getInstance().getProperty("twitter.key.limit", "400");

            // A non-numeric limit skips the check. Example: a limit of 400 with 430 queries gives
            // an overload of 30.
            if (NumberUtils.isNumber(limit) && Integer.parseInt(limit) < count) {
                // Only the first four characters of the access token reach the log.
                String key = StringUtils.left(this.configuration.getConfiguration().getOAuthAccessToken(), 4) + "****";
                Integer overload = count - Integer.parseInt(limit);

                LOGGER.warn("No more credit on the key {} ", key);
                List<Feed> inactivatedFeeds = findInactivableFeeds(feeds, overload);

                String feedsNames = StringUtils.EMPTY;
                if (!inactivatedFeeds.isEmpty()) {
                    feedsNames = inactivatedFeeds.stream().map(Feed::getName).collect(Collectors.joining(","));
                }
                String msg = String.format("Your twitter access key reach its limit, the feed(s) named %s will be desactivated", feedsNames);
                emitCritical("Your twitter access key reach its limit", msg, context);
            }
            return true;
        }
        return false;
    }

    /**
     * Find and unactivate feed which could overload the twitter access key
     */
    private List<Feed> findInactivableFeeds(List<Feed> feeds, Integer overload) {

        // Feeds are sorted oldest first, and the oldest is always kept. Each newer feed is set to
        // status 0 and saved until overload drops below zero. Example: an overload of 30 with next
        // feeds holding 10, 20 and 5 queries goes to 20, then 0, then -5, so all three are
        // switched off. feedDAO must be set first.
        List<Feed> sorted = feeds.stream().sorted((f1, f2) -> f1.getCreationDate().compareTo(f2.getCreationDate())).collect(Collectors.toList());

        List<Feed> desactivated = new ArrayList<>();
        sorted.remove(0); //On conserve le premier
        for (Feed f : sorted) {
            f.setStatus(0);
            feedDAO.update(f);
            LOGGER.info("Feed {} desactivated", f.getName());
            desactivated.add(f);
            overload = (overload - f.getQueries().size());
            if (overload < 0) {
                break;
            }
        }
        return desactivated;
    }

    /**
     * @param feedDAO the feedDAO to set
     */
    public void setFeedDAO(FeedDAO feedDAO) {
        // Must be called before a limit overrun, since findInactivableFeeds saves through this
        // DAO.
        this.feedDAO = feedDAO;
    }

}
