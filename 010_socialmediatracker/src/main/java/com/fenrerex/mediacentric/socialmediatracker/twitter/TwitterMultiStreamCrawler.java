/*
 * Keeps one shared Twitter stream filtered to the current set of Twitter feeds and routes each
 * tweet it delivers to the feed that best matches it. Each call to process reloads the feeds,
 * builds fresh lookup tables (account ids, account names, keyword filters, geolocated feeds) and
 * the matching stream filter parameters, swaps the tables into volatile fields, then restarts the
 * stream with the new filter. The listener is created once per stream instance and runs on the
 * stream's threads. It reads those fields to pick a feed, deduplicates the tweet and hands it to
 * the crawler. Deletion notices are published as update messages, and problems go to the notifier
 * queue through emitNotification and emitWarning.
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
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.socialmediatracker.twitter.connector.TwitterConfiguration;
import com.fenrerex.mediacentric.socialmediatracker.utils.GeoFeed;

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
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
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
 * Crawler processor whose stream and listener are static, so every instance shares one connection;
 * process must run before any tweet is routed, since it both creates the listener and fills the
 * lookup tables the listener reads.
 */
public class TwitterMultiStreamCrawler extends AbstractTwitterCrawlerProcessor {

    protected static final Logger LOGGER = LoggerFactory.getLogger(TwitterMultiStreamCrawler.class);

    
    /**
     * Heartbeat messages keyed by their text; onStatus removes an entry when a tweet from the
     * heartbeat account carries that text and the same id as the stored message. The map is
     * synchronized because it is public and static and is also read from the stream's listener
     * thread.
     */
    public static Map<String, DirectMessage> UUID_SET = Collections.synchronizedMap(new HashMap<String, DirectMessage>());

    /**
     * Routing tables rebuilt by each process call: account id to feed, account screen name (the
     * feed query) to feed, feed id to feed, and feed id to geolocated feed. Each is replaced whole
     * rather than edited, so a reader sees either the old map or the new one.
     */
    private volatile Map<Long, Feed> mapUsersIdFeedId = new HashMap<>();
    private volatile Map<String, Feed> mapUsersNameFeedId = new HashMap<>();
    private volatile Map<Integer, Feed> listOfFeed = new HashMap<>();
    private volatile Map<Integer, GeoFeed> geoFeeds = new HashMap<>();

    /**
     * Name compared case-insensitively with the tweet author's name; tweets from it are treated as
     * heartbeats and never routed to a feed. Falls back to sample_heartbeat when the property is
     * missing.
     */
    private String twitterHeartbeatAccount = ApplicationProperties.getInstance().getProperty("twitter.heartbeat.account", "sample_heartbeat");
    private CamelContext camelContext;
    /**
     * Static, so the stream and its listener outlive one crawler instance; it is set back to null
     * whenever the stream is dropped, which makes the next process call build a new one.
     */
    private static TwitterStream twitterStream = null;
    private static UserStreamListener listener = null;

    /**
     * Keyword filters for search feeds, tried in the TreeSet's order so the first matching filter
     * wins; that order comes from TwitterQueryFilter's own comparison.
     */
    private volatile TreeSet<TwitterQueryFilter> twitterFilterList = new TreeSet();

    /**
     * Summary of the last notification sent and when it was sent, used by emitNotification to hold
     * back repeats; each incoming tweet or deletion clears the summary so the next error is
     * reported again.
     */
    protected String lastNotification = "";
    protected Date lastNotificationDate = new Date();

    /**
     * Longest length kept for one comma-separated keyword of a search query; longer tokens are
     * shortened word by word in process.
     */
    public final int TWITTER_MAX_KW_LEN = 60;

    /**
     * Lost-and-found feed used when nothing else matches a tweet; loaded lazily by initDefaultFeed
     * and left null if the lookup finds nothing or fails.
     */
    private volatile Feed defaultFeed;

    public final TwitterConfiguration configuration;

    /**
     * Keeps the Twitter connection settings used to build the stream; no stream is opened until
     * process runs.
     */
    public TwitterMultiStreamCrawler(TwitterCrawler twitterCrawler, TwitterConfiguration configuration) throws MediaCentricException {
        super(twitterCrawler);
        this.configuration = configuration;
    }

    /**
     * Runs the Feed.lostAndFound named query in a new entity manager and takes its first result;
     * errors are logged and leave the default feed null, so process tries again on its next call.
     * The entity manager is closed in every case.
     */
    private void initDefaultFeed() {
        EntityManager em = CamelFeedsUtils.getInstance().getDataManager().getPersistenceManager().getNewEntityManager();
        Feed defaultfeed = null;
        try {
            TypedQuery<Feed> query = em.createNamedQuery("Feed.lostAndFound", Feed.class);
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
        // Written once, after the entity manager is closed; a failed or empty lookup writes null.
        defaultFeed = defaultfeed;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    /**
     * Rebuilds the routing tables from the current Twitter feeds and restarts the shared stream
     * with a filter for them. The stream must exist before the listener is attached, and the new
     * tables are swapped in before the stream is restarted, so tweets arriving under the new
     * filter are matched against the matching tables.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

        List<Feed> feeds = CamelFeedsUtils.getInstance().getDataManager().getTwitterFeeds();
        LOGGER.info("Twitter feeds available : {}", feeds.size());

        // Kept for emitNotification and emitWarning, and passed by onStatus to handleStatus.
        camelContext = exchange.getContext();
        if (defaultFeed == null) {
            initDefaultFeed();
        }

        // With no Twitter feeds at all the stream is stopped and dropped; the listener reference
        // stays but is reset when a new stream is created.
        if (feeds.isEmpty()) {
            if(twitterStream != null){
                twitterStream.shutdown();
                twitterStream = null;
            }
            return;
        }

        if (twitterStream == null) {
            LOGGER.info("Initialize new twitter stream instance");
            twitterStream = (new TwitterStreamFactory(configuration.getConfiguration())).getInstance();

            // need to reload listener when creating a new TwitterStream
            listener = null;
        }
        // Guards against the factory handing back no instance; without a stream there is nothing
        // to attach a listener to.
        if (twitterStream == null) {
            emitNotification("Failed to initialize TwitterStreamFactory", new Exception("Failed to initialize TwitterStreamFactory"));
            return;
        }
        // Built once per stream instance; its handlers read the volatile tables through this
        // object, so later process calls change the routing without rebuilding the listener.
        if (listener == null) {

            listener = new UserStreamListener() {

                // Consecutive stall warnings; every other event resets it to zero, and only the
                // fourth warning in a row raises a notification.
                int stalledCount = 0;

                @Override
                public void onDeletionNotice(StatusDeletionNotice statusDeletionNotice) {
                    // Clearing the last summary lets the next error be notified even if it repeats
                    // the previous one.
                    lastNotification = "";
                    stalledCount = 0;
                    long statusId = statusDeletionNotice.getStatusId();
                    long userId = statusDeletionNotice.getUserId();
                    // Forwards to the id-based overload below, which publishes the deletion.
                    onDeletionNotice(statusId, userId);
                }

                @Override
                public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
                    stalledCount = 0;
                    // Reported with a null detail, so the logged line ends in the text null and
                    // the notifier message has no body.
                    emitWarning("Got track limitation notice:" + numberOfLimitedStatuses, null);
                }

                @Override
                public void onScrubGeo(long userId, long upToStatusId) {
                    stalledCount = 0;
                    LOGGER.info("Got scrub_geo event userId:" + userId + " upToStatusId:" + upToStatusId);
                }

                @Override
                public void onStallWarning(StallWarning warning) {
                    stalledCount++;
                    LOGGER.warn("Got stall warning:" + warning);
                    // Equality, not at-least, gives one notification per stall streak: further
                    // warnings only log until another event resets the count.
                    if (stalledCount == 4) {
                        emitNotification("Got stall warning", new Exception(warning.getMessage()));
                    }
                }

                @Override
                public void onException(Exception ex) {
                    // Stream errors are only logged here and never reach the notifier.
                    stalledCount = 0;
                    LOGGER.warn("Twitter Stream Listener encountered an exception.", ex);
                }

                @Override
                public void onDeletionNotice(long messageId, long userId) {
                    stalledCount = 0;
                    lastNotification = "";
                    // Fire-and-forget message flagging the publication as deleted for this user;
                    // the context is the one of the process call that built the listener.
                    Exchange newExchange = new DefaultExchange(exchange.getContext());
                    newExchange.setPattern(ExchangePattern.InOnly);
                    newExchange.getIn().setHeader("mc_doc_user_id", userId);
                    newExchange.getIn().setHeader("mc_doc_publication_id", messageId);
                    newExchange.getIn().setHeader("mc_doc_broadcaster", "Twitter");
                    newExchange.getIn().setHeader("mc_doc_message_deleted", true);
                    // Sent asynchronously to the Twitter update endpoint named in
                    // ApplicationProperties, so the stream thread does not wait on downstream
                    // routes.
                    twitterCrawler.getProducer().asyncSend(ApplicationProperties.getInstance().SOCIAL_TWITTER_UPDATE, newExchange);
                }

                // Routes one tweet: skips heartbeats, strips diacritics from the texts used for
                // matching, picks a location, finds the feed, deduplicates against that feed and
                // hands the tweet to the crawler. Every exception is caught and logged so one bad
                // tweet cannot break the stream's listener.
                @Override
                public void onStatus(Status status) {
                    lastNotification = "";
                    stalledCount = 0;

                    try {
                        // Any tweet whose author name equals the heartbeat account is dropped,
                        // whether or not it matches a stored heartbeat; a match on both text and
                        // id also removes the stored entry.
                        if (twitterHeartbeatAccount.equalsIgnoreCase(status.getUser().getName())) {
                            if (UUID_SET.containsKey(status.getText())) {
                                DirectMessage message = UUID_SET.get(status.getText());
                                if (message.getId() == status.getId()) {
                                    UUID_SET.remove(status.getText());
                                    return;
                                }
                            }
                            return;
                        }

                        LOGGER.info("StreamCrawled : " + status.getUser().getId() + "_" + status.getId() + "@" + status.getUser().getScreenName() + " - " + status.getText());

                        // Strip diacritics before matching against the feeds
                        String normalizedText = Normalizer
                                .normalize(twitterCrawler.getStatusMatchingTexts(status), Normalizer.Form.NFD)
                                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

                        // Falls back to the first corner of the place's bounding box when the
                        // tweet has no exact point, so a tweet tagged only with a place still gets
                        // a location; the length checks avoid index errors on empty arrays.
                        GeoLocation geoloc = status.getGeoLocation();
                        if (geoloc == null && status.getPlace() != null && status.getPlace().getBoundingBoxCoordinates() != null && status.getPlace().getBoundingBoxCoordinates().length > 0 && status.getPlace().getBoundingBoxCoordinates()[0].length > 0) {
                            geoloc = status.getPlace().getBoundingBoxCoordinates()[0][0];
                        }
                        Feed feed;
                        try {
                            // Retweets and quotes first try the original author's account id, so a
                            // retweet of a tracked account lands in that account's feed even when
                            // the retweeter is not tracked.
                            if (status.isRetweet()) {
                                feed = retrieve(normalizedText, status.getUser().getId(), status.getRetweetedStatus().getUser().getId(), geoloc, status.getURLEntities());
                            } else {
                                if (status.getQuotedStatus() != null && status.getQuotedStatus().getUser() != null) {
                                    feed = retrieve(normalizedText, status.getUser().getId(), status.getQuotedStatus().getUser().getId(), geoloc, status.getURLEntities());
                                } else {
                                    feed = retrieve(normalizedText, status.getUser().getId(), geoloc, status.getURLEntities());
                                }
                            }
                        } catch (MediaCentricException ex) {
                            // Thrown only when nothing matched and no default feed is loaded; the
                            // tweet is dropped after logging.
                            LOGGER.error("Failed to match an incoming tweet with his source feed."
                                    + "\n------------------------------- Tweet ---------------------------\n" + status.toString()
                                    + "\n-----------------------------------------------------------------\n");
                            return;
                        }

                        // deduplicate returns null when this publication id was already processed
                        // for the feed; otherwise its non-null result is passed on to
                        // handleStatus.
                        String mongId = twitterCrawler.deduplicate(MCUtils.getTwitterPublicationID(status.getUser().getScreenName(), status.getId()), feed.getFeedId());
                        if (mongId == null) {
                            LOGGER.debug("Already processed tweet : " + status.getUser().getId() + "_" + status.getId() + "@" + status.getUser().getScreenName() + " - " + status.getText());
                            return;
                        }

                        try {
                            twitterCrawler.handleStatus(camelContext, status, feed, mongId, null);
                        } catch (MediaCentricException ex) {
                            // A failure in handling is logged with the tweet's ids and text; the
                            // listener carries on with the next tweet.
                            LOGGER.error("Unable to handle streamCrawled tweet : " + status.getUser().getId() + "_" + status.getId() + "@" + status.getUser().getScreenName() + " - " + status.getText(), ex);
                        }
                    } catch (Exception ex) {
                        LOGGER.error("Failed to handle incoming tweet with UserStreamListener#onStatus in TwitterStreamingCrawler.\n"
                                + "------------------------------- Tweet ---------------------------\n" + status.toString()
                                + "\n-----------------------------------------------------------------\n", ex);
                    }
                }

                @Override
                public void onQuotedTweet(User user, User user1, Status status) {
                    // Quoted tweets take the normal status path; the two users are not needed
                    // because onStatus reads them from the status.
                    onStatus(status);
                }

                @Override
                public void onFriendList(long[] friendIds) {
                    // This and the other user-stream callbacks below that are not handled throw if
                    // the stream ever delivers such an event.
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

                // Finds the feed in fixed priority: author account id, then an @mention of a
                // tracked account name, then an exact keyword match, then a keyword match on URLs
                // with punctuation removed, then the nearest geolocated feed, and last the default
                // feed.
                private Feed retrieve(String text, long userId, GeoLocation loc, URLEntity[] urlEntities) throws MediaCentricException {

                    // Appends each expanded URL after a space, so text 'news' with one link u
                    // becomes 'news u' and keyword filters can match inside links.
                    for (URLEntity urls : urlEntities) {
                        String url = urls.getExpandedURL();
                        text = text + " " + url;
                    }

                    /*
                    Look for exact matchers...
                     */
                    if (mapUsersIdFeedId.containsKey(userId)) {
                        return mapUsersIdFeedId.get(userId);
                    }
                    // A tracked name matches when '@' plus the feed query appears anywhere in the
                    // text, ignoring case; when several names appear, HashMap iteration order
                    // decides which feed wins.
                    Set<String> keySet = mapUsersNameFeedId.keySet();
                    for (String name : keySet) {
                        if (StringUtils.containsIgnoreCase(text, "@" + name)) {
                            return mapUsersNameFeedId.get(name);
                        }
                    }
                    // The first filter in the set's order that matches wins; listOfFeed maps the
                    // filter's feed id back to its Feed.
                    for (TwitterQueryFilter matcher : twitterFilterList) {
                        if (matcher.match(text)) {
                            return listOfFeed.get(matcher.getFeedId());
                        }
                    }

                    /*
                    Look for approximate matchers...(suppress punctuation)
                     */
                    for (URLEntity urls : urlEntities) {
                        // Second pass over the URLs: each is appended once more with slashes,
                        // colons, dots and hyphens removed, so 'a.b/c-d' adds 'abcd', letting
                        // filters match words run together in links; the copies from the first
                        // pass stay in the text.
                        String url = urls.getExpandedURL();
                        text = text + " ";
                        text = text + url.replaceAll("[/:.-]", "");
                    }

                    for (TwitterQueryFilter matcher : twitterFilterList) {
                        if (matcher.approxMatch(text)) {
                            return listOfFeed.get(matcher.getFeedId());
                        }
                    }

                    // With a location and at least one geo feed the nearest one wins, and strict
                    // less-than keeps the first of equal distances in map order; without a
                    // location the default feed is used.
                    if (loc != null && geoFeeds.size() > 0) {
                        // find closest geofeed..
                        String debug = "GeoLoc : \n";
                        double closest = Double.MAX_VALUE;
                        Feed closestFeed = null;
                        for (Map.Entry<Integer, GeoFeed> geoFeed : geoFeeds.entrySet()) {
                            double dist = geoFeed.getValue().distance(loc.getLatitude(), loc.getLongitude());
                            debug += dist + " away from " + geoFeed.getValue().getFeed().getName() + "\n";
                            if (dist < closest) {
                                closest = dist;
                                closestFeed = geoFeed.getValue().getFeed();
                            }
                        }
                        return closestFeed;
                    } else if (defaultFeed == null) {
                        // The only path that fails; onStatus logs the tweet and drops it.
                        throw new MediaCentricException("No default feed seems to be setted for twitter. Inputs were userID=" + userId + " text='" + text + "' geoLoc='" + loc);
                    } else {
                        return defaultFeed;
                    }
                }

                // Overload for retweets and quotes: tries the original author's id first, then
                // falls back to the general search with the posting user's id.
                private Feed retrieve(String text, long userId, long retweetedUserId, GeoLocation loc, URLEntity[] urlEntities) throws MediaCentricException {

                    /*
                    Look for exact matchers...
                     */
                    if (mapUsersIdFeedId.containsKey(retweetedUserId)) {
                        return mapUsersIdFeedId.get(retweetedUserId);
                    }

                    return retrieve(text, userId, loc, urlEntities);
                }

                @Override
                public void onUnfollow(User user, User user1) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                @Override
                public void onUserSuspension(long l) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                @Override
                public void onUserDeletion(long l) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                @Override
                public void onRetweetedRetweet(User user, User user1, Status status) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                @Override
                public void onFavoritedRetweet(User user, User user1, Status status) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

            };

            // Attached once; the same listener keeps receiving events across the stream restarts
            // below.
            twitterStream.addListener(listener);
        }

        // Local tables shadow the fields while they are built, so the listener keeps using the
        // previous complete set until the swap below.
        Map<Long, Feed> mapUsersIdFeedId = new HashMap<>();
        Map<String, Feed> mapUsersNameFeedId = new HashMap<>();
        Map<Integer, Feed> listOfFeed = new HashMap<>();
        Map<Integer, GeoFeed> geoFeeds = new HashMap<>();
        TreeSet<TwitterQueryFilter> twitterFilterList = new TreeSet<>();

        // Stream filter parameters collected alongside: keyword strings, account ids, and geo
        // feeds whose boxes are computed later.
        ArrayList<String> freshTracks = new ArrayList<>();
        ArrayList<Long> freshUsers = new ArrayList<>();
        ArrayList<GeoFeed> freshLocations = new ArrayList<>();

        for (Feed feed : feeds) {

            // The lost-and-found feed is the fallback and is kept out of the tables and the stream
            // filter.
            if ("default".equals(feed.getQuery()) && "Lost&Found".equals(feed.getName())) {
                continue;
            }

            LOGGER.info("Current feed ID : {}", feed.getFeedId());

            listOfFeed.put(feed.getFeedId(), feed);

            // Category names are compared in lower case; a feed of any other category is only
            // recorded in listOfFeed.
            String feedCategory = feed.getCategory().getName();
            switch (feedCategory.toLowerCase()) {

                // Start listening for account activities
                case "account": {

                    // The numeric Twitter user id comes from the feed's camel options, while the
                    // feed query holds the screen name used for mention matching.
                    String id = feed.get(FeedSettingsEnum.CAMEL_OPTIONS);
                    if (StringUtils.isBlank(id)) {
                        LOGGER.error("Feed {} : missing twitter id in feed definition for account {}", feed.getFeedId(), feed.getQuery());
                    } else {
                        LOGGER.info("stored a new Twitter ID : {}({})", LoggerUtils.getCleanedPasswordCamelOption(id), feed.getQuery());
                        // A non-numeric id skips the feed before its name is registered, and the
                        // break leaves the switch.
                        try {
                            mapUsersIdFeedId.put(Long.valueOf(id), feed);
                            freshUsers.add(Long.valueOf(id));
                        } catch (NumberFormatException ex) {
                            LOGGER.error("Feed {} : invalid twitter id {} in feed definition for account ", feed.getFeedId(), id, feed.getQuery());
                            break;
                        }
                        mapUsersNameFeedId.put(feed.getQuery(), feed);
                        LOGGER.info("Added USER feed : {}", feed.getFeedId());
                    }

                    break;
                }

                case "search":
                    try {
                        // The option is URL-encoded; a malformed escape makes decode throw
                        // IllegalArgumentException, caught below together with the encoding error.
                        String query = URLDecoder.decode(feed.get(FeedSettingsEnum.CAMEL_OPTIONS), "UTF-8");

                        LOGGER.debug("Decoded URL = " + query);

                        //Validate the query for illegal characters.
                        if (query.contains("*")) {
                            emitWarning("Invalid feed query for feed " + feed.getFeedId(), "Wildcard characters not allowed, they will be ignored for query '" + query + "'");
                            query = query.replaceAll("\\*", "");
                        }

                        if (query.contains("\"")) {
                            emitWarning("Invalid feed query for feed " + feed.getFeedId(), "quote characters not allowed, they will be ignored for query '" + query + "'");
                            query = query.replaceAll("\"", "");
                        }

                        /*
                        turn boolean operators into the comma separated track format...
                         */
                        query = query.replaceAll("\\sOR\\s", ", ").replaceAll("\\sAND\\s", " ").replaceAll("\\s+", " ").trim();
                        // Example: 'cats OR dogs AND food' becomes 'cats, dogs food' and splits
                        // into 'cats' and ' dogs food'; tokens are not trimmed, so the leading
                        // space counts towards the length check and survives the rejoin.
                        String[] tokens = query.split(",");
                        query = "";
                        //Validate the query for subquery length
                        for (String token : tokens) {
                            // A token of 60 characters or more raises a warning; the loop then
                            // drops trailing words until at most 60 remain, or cuts at 60 when no
                            // space is left. E.g. a 70-character token whose last space is at
                            // index 64 is cut to 64 characters, then again at the space before; a
                            // token of exactly 60 is warned about but kept.
                            if (token.length() >= TWITTER_MAX_KW_LEN) {
                                emitWarning("Invalid feed query for feed " + feed.getFeedId(), "subquery cannot exceed " + TWITTER_MAX_KW_LEN + " characters, query will be truncated");
                                while (token.length() > TWITTER_MAX_KW_LEN) {
                                    int cut = token.lastIndexOf(" ");
                                    token = (cut < 0 ? token.substring(0, TWITTER_MAX_KW_LEN) : token.substring(0, cut)).trim();
                                }
                            }
                            if (!query.isEmpty()) {
                                query += ",";
                            }
                            query += token;
                        }

                        // The cleaned query serves both as a local keyword filter and as one entry
                        // of the stream's track list.
                        if (StringUtils.isNotBlank(query)) {
                            twitterFilterList.add(new TwitterQueryFilter(query, feed.getFeedId()));
                            freshTracks.add(query);
                            LOGGER.info("Added SEARCH feed : {}  query : {}", feed.getFeedId(), query);
                        }

                    } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                        // A bad query skips only this feed and sends a notification; the other
                        // feeds are still loaded.
                        LOGGER.error("Invalid feed query '" + feed.get(FeedSettingsEnum.CAMEL_OPTIONS) + "' feed_id:" + feed.getFeedId() + " error: " + ex.getMessage());
                        emitNotification("Invalid feed query for feed " + feed.getFeedId(), ex);
                    }

                    break;

                case "geolocation": {
                    // Each geolocated feed adds one entry for nearest-feed matching and, later,
                    // two corners to the stream's location list.
                    GeoFeed gfeed = new GeoFeed(feed);
                    geoFeeds.put(feed.getFeedId(), gfeed);
                    freshLocations.add(gfeed);
                    break;
                }
            }

        }

        // Swaps in the new tables; each volatile write publishes a complete map, though the five
        // fields change one after another.
        this.listOfFeed = listOfFeed;
        this.mapUsersIdFeedId = mapUsersIdFeedId;
        this.mapUsersNameFeedId = mapUsersNameFeedId;
        this.twitterFilterList = twitterFilterList;
        this.geoFeeds = geoFeeds;

        LOGGER.debug("\n--------------------listoffeed-----------------------\n" + listOfFeed.toString() + "");
        LOGGER.debug("\n--------------------mapUsersIdFeedId-----------------------\n" + mapUsersIdFeedId.toString() + "");
        LOGGER.debug("\n--------------------twitterFilterList-----------------------\n" + twitterFilterList.toString() + "");
        LOGGER.debug("\n--------------------geoFeeds-----------------------\n" + geoFeeds.toString() + "");
        LOGGER.debug("Default Feed ---> " + defaultFeed);

        // Two rows per geo feed, as longitude-latitude pairs: the south-west and north-east
        // corners of a box 0.5 degrees each way around the feed's point. E.g. a feed at latitude
        // 48.0, longitude 2.0 gives rows [1.5, 47.5] and [2.5, 48.5].
        double[][] locs = new double[freshLocations.size() * 2][2];
        int j = 0;
        for (GeoFeed freshLocation : freshLocations) {
            locs[j][1] = freshLocation.getLatitude() - 0.5;
            locs[j][0] = freshLocation.getLongitude() - 0.5;
            j++;
            locs[j][1] = freshLocation.getLatitude() + 0.5;
            locs[j][0] = freshLocation.getLongitude() + 0.5;
            j++;
        }
        String[] track = freshTracks.toArray(new String[0]);
        long[] users = ArrayUtils.toPrimitive(freshUsers.toArray(new Long[0]));
        // The stream is restarted only when at least one account, keyword or location corner is
        // set.
        if (track.length + users.length + locs.length > 0) {
            // The first argument is a count of 0, so no earlier tweets are requested along with
            // the follow, track and location parameters.
            FilterQuery filterQuery = new FilterQuery(0, users, track, locs);
            // The current connection is shut down before filter opens a new one with the new
            // parameters; the attached listener is kept.
            twitterStream.shutdown();
            LOGGER.info("Twitter Crawler started on " + users.length + " users, " + track.length + " keywords and " + locs.length + " locations.");
            LOGGER.debug("------------Twitter Crawler started------------\n"
                    + "\t\tWatched Users :" + Arrays.toString(users) + "\n"
                    + "\t\tWatched keywords :" + Arrays.toString(track) + "\n"
                    + "\t\tWatched locations" + Arrays.deepToString(locs) + "\n\n");
            try {
                twitterStream.filter(filterQuery);
            } catch (Exception ex) {
                // On failure the stream is discarded and an empty request goes to the configured
                // crawler URI; the next process call then builds a new stream and, with it, a new
                // listener.
                emitNotification("Twitter stream filter failed", ex);
                twitterStream.shutdown();
                twitterStream = null;
                twitterCrawler.getProducer().asyncRequestBody(ApplicationProperties.getInstance().TWITTER_CRAWLER_URI, "");
            }
        } else {
            // Feeds exist but none gives anything to follow, so the stream is stopped and dropped.
            twitterStream.shutdown();
            twitterStream = null;
            LOGGER.info("Twitter Crawler stopped. (no users and no keywords activated)");
        }
    }

    /**
     * Logs and sends a notification to the notifier queue, returning at once for a null exception.
     * A message containing the invalid-format text is raised to critical and sent every time;
     * other summaries are held back while they equal lastNotification, which incoming tweets and
     * deletions clear.
     */
    protected void emitNotification(String msg, Exception ex) {
        if (ex == null) {
            return;
        }

        Date now = new Date();
        String level = "error";

        if (ex.getMessage().contains("an invalid format is specified in the request")) {
            level = "critical";
        }

        if ("critical".equals(level) || !msg.equals(lastNotification) || (now.compareTo(lastNotificationDate) > 100)) {
            // Recording the summary and date here is what lets the check above hold back the next
            // identical message.
            lastNotification = msg;
            lastNotificationDate = now;

            LOGGER.error("NOTIFY : " + msg, ex);

            Map<String, Object> headers = new HashMap<>();
            headers.put("notif_component", "TwitterCrawler");
            headers.put("notif_severity", level);
            headers.put("notif_summary", msg);
            headers.put("notif_message_type", "plain");
            headers.put("notif_timestamp", lastNotificationDate.getTime());

            // The body keeps the summary, the exception message and only those lines of the
            // exception's string form that start with TwitterException or Caused by.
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
            // Sent asynchronously with the context captured by the last process call, so this must
            // not run before process has set camelContext.
            twitterCrawler.getProducer().asyncSend(NotificationProcessor.getNOTIFIER_QUEUE(), newExchange);
        }
    }

    /**
     * Logs and sends a notification with severity error and the detail as body, with no repeat
     * suppression; used for track limits and query cleanups, where the detail may be null.
     */
    protected void emitWarning(String msg, String detail) {
        LOGGER.warn(msg + "\n" + detail);
        Map<String, Object> headers = new HashMap<>();
        headers.put("notif_component", "TwitterCrawler");
        headers.put("notif_severity", "error");
        headers.put("notif_summary", msg);
        headers.put("notif_message_type", "plain");
        headers.put("notif_timestamp", new Date().getTime());
        Exchange newExchange = new DefaultExchange(camelContext);
        newExchange.setPattern(ExchangePattern.InOnly);
        newExchange.getIn().setHeaders(headers);
        newExchange.getIn().setBody(detail);
        twitterCrawler.getProducer().asyncSend(NotificationProcessor.getNOTIFIER_QUEUE(), newExchange);
    }

}
