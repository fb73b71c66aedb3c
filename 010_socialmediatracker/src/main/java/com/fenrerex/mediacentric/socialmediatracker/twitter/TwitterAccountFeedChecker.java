package com.fenrerex.mediacentric.socialmediatracker.twitter;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.coredb.data.FeedDAO;
import com.fenrerex.mediacentric.coredb.data.FeedQueryDao;
import com.fenrerex.mediacentric.coredb.data.UserDAO;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.logging.ILogger;
import com.fenrerex.mediacentric.coredb.logging.UserActionType;
import com.fenrerex.mediacentric.socialmediatracker.twitter.connector.TwitterConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.JSONException;
import twitter4j.JSONObject;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.PropertyConfiguration;

/**
 * This class checks if feed accounts have been renamed or no longer exist.
 */
public class TwitterAccountFeedChecker extends NotificationProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(TwitterAccountFeedChecker.class);

    private FeedDAO feedDAO;
    private FeedQueryDao feedQueryDAO;
    private UserDAO userDAO;
    protected ILogger userLogger;

    public void setFeedDAO(FeedDAO feedDAO) { this.feedDAO = feedDAO; }
    public void setFeedQueryDAO(FeedQueryDao feedQueryDAO) { this.feedQueryDAO = feedQueryDAO; }
    public void setUserDAO(UserDAO userDAO) { this.userDAO = userDAO; }
    public void setUserLogger(ILogger userLogger) { this.userLogger = userLogger; }
    /** The client signed with the OAuth keys the other Twitter jobs use (the API refuses unsigned lookups). */
    public void setTwitterConfiguration(TwitterConfiguration configuration) { this.twitter = new TwitterFactory(configuration.getConfiguration()).getInstance(); }

    Pattern accountRenamedPattern =  Pattern.compile("This account is not currently in use. @[^ ]* was renamed to @(.*).");

    @Override
    protected String getComponent() {
        return "TwitterCrawler";
    }

    protected Twitter twitter;
    private int systemUserId;

    /**
     * The Twitter client is built once per instance, using the proxy and properties set up for the
     * TWITTER module; setTwitterConfiguration replaces it by one that also carries the OAuth keys.
     */
    public TwitterAccountFeedChecker() {
        super();

        HttpProxy proxy = ProxyProvider.getInstance().getProxyForTypeModule(MediacentricModule.TWITTER);

        // Twitter factory
        Properties twitterProps = ApplicationProperties.getInstance().getPropertiesManager().getTwitterProp(proxy);
        TwitterFactory twitterFacto = new TwitterFactory( new PropertyConfiguration(twitterProps));
        this.twitter = twitterFacto.getInstance();
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) { return CamelUtils.prepareAnswer(exchange, true, true, true, true); }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

        // The key is the lower-cased account name and the value is the feed id. If two feeds hold
        // the same account, the feed seen last wins.
        Map<String,Integer> feedsToCheck = new HashMap<>();

        LOGGER.debug("IN TwitterAccountFeedChecker");

        // A missing header defaults to -1, which means every feed is checked.
        Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.valueOf(-1),Integer.class);
        if ( feedId != -1) {
            Feed feed = feedDAO.find(feedId);
            // Status 1 is an active feed. In this single-feed mode the account comes from the
            // metadata (the query holds the numeric id), and module and category are not checked.
            if ( feed != null && feed.getStatus() == 1){
                feed.getQueries().stream().forEach(feedQuery -> {
                    String queryAccount = getQueryAccount(feedQuery);
                    if (StringUtils.isNotEmpty(queryAccount)) {
                        feedsToCheck.put(queryAccount, feed.getFeedId());
                    }
                });
            } else if ( feed != null) {
                LOGGER.debug("Not checking deactivated feed "+ feed.getFeedId());
            }
        } else {
            // we will check all feeds !!!
            for(Feed feed : feedDAO.findAll()) {
                // Only active Twitter feeds in the "Account" category are checked. Their account
                // name is read from the metadata "url" field.
                if ( feed.getStatus() == 1 &&
                        feed.getModule().getName().equalsIgnoreCase(MediacentricModule.TWITTER.toString()) &&
                        feed.getCategory().getName().equalsIgnoreCase("Account")) {
                    for(FeedQuery feedQuery : feed.getQueries()) {
                        String queryAccount = getQueryAccount(feedQuery);
                        if (StringUtils.isNotEmpty(queryAccount)) {
                            feedsToCheck.put(queryAccount, feed.getFeedId());
                        }
                    }
                }
            }
        }

        LOGGER.debug("Will check "+ feedsToCheck.size()+" feeds");
        checkFeeds(feedsToCheck);
    }

    /**
     * Accounts are looked up in batches of at most 100, with a 5-minute pause after each full
     * batch but none after the last. For example, 250 accounts make 3 lookups and 2 pauses.
     */
    void checkFeeds(Map<String,Integer> feedsToCheck)
    {
        List<String> bucket = new ArrayList<>();

        for (Map.Entry e : feedsToCheck.entrySet()) {
            // The size is checked before adding, so the 101st entry flushes the full bucket and
            // then becomes the first entry of the emptied one.
            if ( bucket.size() == 100) {
                // in this case we must process the bucket,
                //  call lookupUsers,
                Map<String,String> checked = lookupUsers(bucket);
                // A null result means the lookup failed. That batch is dropped without retry.
                if ( checked != null)
                    applyResults(feedsToCheck,checked,bucket);

                bucket.clear();

                // sleep for 5 minutes in order to avoid twitter API limitation
                try
                {
                    int millis = 5*60*1000;// 5 minutes
                    Thread.sleep(millis);
                }
                catch (final InterruptedException ex) {
                    // The interrupt flag is restored and the remaining batches are not looked up.
                    LOGGER.warn("Thread sleep interrupted", ex);
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            // This is always true here, because a bucket that reaches 100 was cleared above.
            if ( bucket.size() < 100) {
                bucket.add(e.getKey().toString());
            }

        }

        if ( bucket.size() > 0) {
            Map<String,String> checked = lookupUsers(bucket);
            if (checked != null)
                applyResults(feedsToCheck, checked, bucket);
            bucket.clear();
        }



    }

    /**
     * A null value deactivates the feed. A name differing other than in case rewrites the query
     * metadata. Keys in checked must match the lower-cased keys of feedsToCheck.
     */
    void applyResults(Map<String,Integer> feedsToCheck, Map<String,String> checked, List<String> bucket) {

        for (Map.Entry e : checked.entrySet()) {
            String account  = e.getKey().toString();
            Integer feedId = feedsToCheck.get(account);

            if ( e.getValue() == null ) {
                // feed must be disabled
                Feed feed = feedDAO.find(feedId);
                if ( feed!= null) {
                    // Status 0 removes the feed from later checks, which only consider status 1.
                    feed.setStatus(0);
                    feedDAO.update(feed);

                    // Logs feed deactivation
                    String msg = String.format("Twitter account %s not found, feed %d has been deactivated ", account , feedId);
                    userLogger.log(UserActionType.FEED_DEACTIVATION, getSystemUserId(), feed.getName(), msg);
                    pushNotifierWarning("Twitter account not found", msg);
                }
            } else {
                // we just have to handle the account rename
                if (account.compareToIgnoreCase(e.getValue().toString()) != 0) {
                    // we just have to update the feed
                    Feed feed = feedDAO.find(feedId);
                    for(FeedQuery feedQuery : feed.getQueries()) {
                        String queryAccount = getQueryAccount(feedQuery);
                        if (StringUtils.equalsIgnoreCase(queryAccount,account)) {
                            // metadata are stored in json
                            JSONObject obj = new JSONObject();
                            try {
                                // The metadata is replaced by a JSON object holding only "url"
                                // with the new name, which has no "@".
                                obj.put("url", e.getValue().toString());
                                feedQuery.setMetadata(obj.toString());
                                feedQueryDAO.update(feedQuery);
                            }
                            catch(JSONException ex) {
                                LOGGER.error("Set feedQuery metadata failed for feed_query {} : {}", feedQuery.getFeedQueryId(), ex.getMessage());
                            }
                            feedDAO.update(feed);

                            // Logs rename (once, for the query of the renamed account, which the feed already holds)
                            String msg = String.format("Twitter account %s has been renamed to %s, feed %d has been updated ", account, e.getValue().toString(), feedId);
                            userLogger.log(UserActionType.FEED_MODIFICATION, getSystemUserId(), feed.getName(), msg);
                            pushNotifierWarning("Twitter account renamed", msg);
                        }
                    }
                }
            }
        }
    }


    // this method returns a Map : <input account, output account>
    // in case of error : null
    // in case of unknown twitter account : <account, null>
    // in case of renamed twitter account : <input account, new account>
    //
    Map<String,String> lookupUsers(List<String> accounts) {
        Map<String,String> checked = new HashMap<String,String>();
        try {
            String[] toLookup = accounts.toArray(new String[0]);
            LOGGER.debug("WILL LOOKUP : {}", StringUtils.join(toLookup,","));
            ResponseList<User> response = twitter.lookupUsers(toLookup);
            for (User user : response) {
                LOGGER.debug("\t user {}\u00a0{} {}", user.getScreenName(), user.getId(), user.getDescription());
                // An empty description cannot hold the rename text, so the account is recorded as
                // unchanged.
                if (! StringUtils.isEmpty(user.getDescription())) {
                    Matcher matcher = accountRenamedPattern.matcher(user.getDescription());
                    if ( matcher.matches()) {
                        LOGGER.debug("TWITTER ACCOUNT RENAMED : " + user.getScreenName());
                        checked.put(user.getScreenName().toLowerCase(), matcher.group(1));
                    }
                    else {
                        checked.put(user.getScreenName().toLowerCase(), user.getScreenName());
                    }
                } else {
                    checked.put(user.getScreenName().toLowerCase(), user.getScreenName());
                }
            }
            // Identify unknown twitter accounts
            for(String account : accounts) {
                // Accounts the API did not return are marked unknown. This relies on the input
                // names already being lower-case.
                if ( !checked.containsKey(account)) {
                    LOGGER.debug("TWITTER ACCOUNT NOT FOUND : "+ account);
                    checked.put(account, null);
                }
            }
        } catch(TwitterException ex) {
            LOGGER.debug("Got Twitter exception for lookup "+ ex.getMessage());
            // Error 17 (404) means no account of the batch exists: all are unknown. Any other
            // failure discards the results of the whole batch.
            if (ex.getErrorCode() == 17) {
                accounts.forEach(account -> checked.put(account, null));
                return checked;
            }
            return null;
        } catch( Exception ex) {
            LOGGER.debug("Got  exception for lookup "+ ex.getMessage());
            return null;
        }
        return checked;
    }



    /**
     * 0 means the id has not been looked up yet. -1 caches a failed lookup and is then passed to
     * the user logger as it is.
     */
    private int getSystemUserId() {
        if ( systemUserId == 0) {
            com.fenrerex.mediacentric.coredb.db.User user = userDAO.getSystemUser();
            if ( user != null) {
                systemUserId = user.getUserId();
                LOGGER.debug("Found system account id = {}", systemUserId);
            } else {
                systemUserId = -1; // so that we will try only once: assume it won't change
                LOGGER.error("Failed to retrieve system account");
            }
        }
        return systemUserId;
    }


    /**
     * Tries to get the user account from a FeedQuery.
     *
     * @param feedQuery the feed query holding JSON metadata
     * @return user account in FeedQuery JSON metadata
     */
    private String getQueryAccount(FeedQuery feedQuery) {
        // Returns null when the metadata is empty, has no "url" key, or is not valid JSON, and
        // callers then skip the query. Otherwise " @Name" becomes "name".
        String meta = feedQuery.getMetadata();
        if (StringUtils.isNotEmpty(meta)) {
            // metadata are stored in json
            try {
                JSONObject obj = new JSONObject(meta);
                if (!obj.has("url"))
                    return null;
                String url = obj.getString("url");
                return url.replaceFirst("@","").trim().toLowerCase();
            }
            catch(JSONException ex) {
                LOGGER.error("Invalid json data : {}", meta);
                return null;
            }
        } else {
            return null;
        }
    }
}
