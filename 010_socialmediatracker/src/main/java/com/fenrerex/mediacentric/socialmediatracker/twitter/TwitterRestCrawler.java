/*
 * Fetches tweets for a feed through the Twitter REST API, either one tweet named by the
 * "mc_doc_link" header or a backward crawl of each feed query down to the "mc_tech_after_date"
 * header. For the crawl, retroCrawl builds one requester per query (UserTimeline for the "account"
 * category, SearchTweets otherwise) and pulls pages from it. Each page goes to handleStatusList,
 * which deduplicates statuses and forwards new ones to the shared TwitterCrawler. Two fields are
 * shared across calls: tempo is set by the rate-limit listener and cleared by retroCrawl before a
 * one-minute pause, and camelContext is stored by process before either path uses it. Between
 * pages the feed is reloaded, so a deleted or deactivated feed ends the crawl.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter;

import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.data.FeedDAO;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.socialmediatracker.twitter.connector.TwitterConfiguration;

import java.util.Date;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.RateLimitStatusEvent;
import twitter4j.RateLimitStatusListener;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

/**
 * Crawler in backward mode, pausing when rate limits are reached
 */
public class TwitterRestCrawler extends NotificationProcessor {

    private final TwitterCrawler twitterCrawler;
    /**
     * Stored at the start of each process call and passed to every handleStatus call made by
     * handleStatusList and processTweetUrl.
     */
    private CamelContext camelContext;

    private final Twitter twitter;

    /** DAO to feed, injected through setter */
    private FeedDAO feedDAO;

    public void setFeedDAO(FeedDAO feedDAO) {
        this.feedDAO = feedDAO;
    }

    private Logger LOGGER = LoggerFactory.getLogger(TwitterRestCrawler.class);

    /**
     * Written by the rate-limit callbacks and checked before each page request in retroCrawl,
     * which clears it and then sleeps for a minute.
     */
    public boolean tempo = false;

    /**
     * @param twitterCrawler where publish to
     * @param configuration  twitter API configuration
     */
    public TwitterRestCrawler(TwitterCrawler twitterCrawler, TwitterConfiguration configuration) {
        this.twitterCrawler = twitterCrawler;
        twitter = new TwitterFactory(configuration.getConfiguration()).getInstance();

        // Either callback sets tempo, so the next loop iteration in retroCrawl pauses before
        // requesting another page.
        twitter.addRateLimitStatusListener(new RateLimitStatusListener() {
            @Override
            public void onRateLimitStatus(RateLimitStatusEvent rle) {
                tempo = true;
                LOGGER.warn("Twitter rest API query limit reached (1): {}", rle);
            }

            @Override
            public void onRateLimitReached(RateLimitStatusEvent rle) {
                tempo = true;
                LOGGER.error("Twitter rest API query limit reached (2): {}", rle);
            }
        });
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        // Set before any branch so that both the URL path and the crawl path hand a context to
        // handleStatus.
        camelContext = exchange.getContext();

        String tweetUrl = exchange.getIn().getHeader("mc_doc_link", String.class);
        Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
        if (feedId == null) {
            LOGGER.debug("Skipping message with no feed_id");
            return;
        }

        Feed feed = feedDAO.find(feedId);
        if (feed == null) {
            LOGGER.warn("Failed to retrieve feed with id {}, skipping message", feedId);
            return;
        }

        // A tweet URL takes precedence: the feed's status is not checked on this path, and the
        // parent uid header is passed along unchanged.
        if (!StringUtils.isBlank(tweetUrl)) {
            LOGGER.debug("Got tweeter URL to parse {} for feed {}", tweetUrl, feedId);
            processTweetUrl(tweetUrl, feed, exchange.getIn().getHeader("mc_doc_father_uid", String.class));
        } else {
            Date afterDate = exchange.getIn().getHeader("mc_tech_after_date", Date.class);

            // Only status 1 is crawled. This is stricter than the JSON import, which refuses only
            // status 0.
            if (feed.getStatus() == 1) {

                long started = System.currentTimeMillis();
                retroCrawl(feed, afterDate);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("feed {} was retro crawled in {} ms ", feed.getName(), System.currentTimeMillis() - started);
                    started = System.currentTimeMillis();
                }
            } else {
                LOGGER.debug("Feed {} is inactive", feed.getFeedId());
            }
        }
    }

    /**
     * Go backward in time.
     *
     * @param feed      should last long from feed beginning to creation
     * @param afterDate until this date
     */
    public void retroCrawl(Feed feed, Date afterDate) throws MediaCentricException {
        String feedCategory = feed.getCategory().getName();
        boolean feedDeleted = false;

        for (FeedQuery fq : feed.getQueries()) {
            LOGGER.debug("IN RETRO feed_id = {}, query =\u00a0{}, after_date = {}", feed.getFeedId(), fq.getQuery(), afterDate);

            Requester twitterRequester;
            // The category name is compared case-insensitively. Every non-account category is
            // treated as a search.
            if ("account".equalsIgnoreCase(feedCategory)) {
                LOGGER.debug("feed id : {}  account : {}", feed.getFeedId(), fq.getQuery());
                // The query text is parsed as a numeric user id. A null max id starts the timeline
                // from its newest tweet.
                twitterRequester = new UserTimeline(twitter, fq, null);
            } else {
                twitterRequester = new SearchTweets(twitter, fq, feedCategory);
            }

            boolean done = false;

            do {
                if (tempo) {
                    try {
                        // The flag is cleared before sleeping, so each report causes one pause. An
                        // interrupt restores the interrupt flag and ends the crawl.
                        tempo = false;
                        LOGGER.debug("Pausing twitter rest API for 1 mn");
                        Thread.sleep(60 * 1000);

                    } catch (InterruptedException ex) {
                        LOGGER.warn("TwittrRestCrawler interrupted while pausing.", ex);
                        Thread.currentThread().interrupt();
                        return;
                    }
                }

                try {
                    // Returns true when the requester gave a null page or a status older than
                    // afterDate was reached. Either case ends this query's loop.
                    done = handleStatusList(twitterRequester.requestNext(), feed, afterDate);
                    if (!done) {
                        // The reload decides what stops: a deleted feed stops all remaining
                        // queries, while a status other than 1 ends only this query's loop, and
                        // the next query still starts and fetches a page.
                        Feed f2 = feedDAO.find(feed.getFeedId()); // check if still active
                        feedDeleted = f2 == null;
                        done = feedDeleted || f2.getStatus() != 1;
                    }
                } catch (MediaCentricException e) {
                    // done keeps its previous value (false), so the loop retries while the
                    // requester still reports more pages.
                    pushNotifierError("Twitter error", e.getMessage());
                }

            } while (!done && twitterRequester.hasNext());

            // Returning here skips the remaining queries of the feed.
            if (feedDeleted) {
                LOGGER.warn("Feed {} has been deleted during processing, giving up", feed.getFeedId());
                return;
            }
        }
    }


    /**
     * Iterate backward.
     * return true if need to stop iterating
     */
    protected boolean handleStatusList(List<Status> list, Feed feed, Date afterDate) {
        // A null page comes from a requester whose API call failed, and it is treated as the end
        // of the crawl.
        if (list == null) {
            return true;
        }
        LOGGER.debug("handleStatusList : {} status to process", list.size());
        for (Status status : list) {

            // Statuses without a user are skipped because the publication id needs the user's
            // screen name.
            if (status.getUser() == null) {
                LOGGER.error("Dont know how to handle a status with a null user. Tweet was : \n {}\n", status);
                continue;
            }
            LOGGER.debug("Status {} pubdate {}", status.getId(), status.getCreatedAt());

            // Pages are assumed newest first. With afterDate at 10:00 and statuses at 10:05, 09:59
            // and 09:58, only the first is handled and the rest of the page is dropped.
            if (status.getCreatedAt().before(afterDate)) {
                LOGGER.debug("Reached status with pubdate {} older than {}", status.getCreatedAt(), afterDate);
                return true;
            }

            // A null result means the tweet is already recorded for this feed.
            String mongId = twitterCrawler.deduplicate(MCUtils.getTwitterPublicationID(status.getUser().getScreenName(), status.getId()), feed.getFeedId());

            if (mongId == null) {
                LOGGER.debug("Already processed tweet : " + status.getUser().getId()
                        + "_" + status.getId() + "@" + status.getUser().getScreenName() + " - " + status.getText());

            } else {
                try {
                    twitterCrawler.handleStatus(camelContext, status, feed, mongId, null);
                    LOGGER.info("RestCrawled : " + status.getUser().getId() + "_" + status.getId()
                            + "@" + status.getUser().getScreenName() + " - " + status.getText());

                } catch (MediaCentricException ex) {
                    // A handling failure is logged and the loop moves on to the next status.
                    LOGGER.error("Failed to Restcrawl : " + status.getUser().getId()
                            + "_" + status.getId() + "@" + status.getUser().getScreenName() + " - " + status.getText(), ex);

                }
            }
        }
        // False means the whole page was processed without reaching afterDate, so crawling may
        // continue.
        return false;
    }


    /**
     *
     * @param url tweet page url
     * @param feed target feed
     * @param fatherUid parent uid
     */
    void processTweetUrl(String url, Feed feed, String fatherUid) {
        // A URL from which no id can be extracted is silently ignored.
        String tweetId = twitterCrawler.getTweetIdFromUrl(url);
        if (tweetId != null) {
            try {
                // Fetches the single tweet by its numeric id, which counts as one REST call
                // against the rate limits watched by tempo.
                Status status = twitter.showStatus(Long.parseLong(tweetId));
                String mongId = twitterCrawler.deduplicate(MCUtils.getTwitterPublicationID(status.getUser().getScreenName(), status.getId()), feed.getFeedId());
                if (mongId != null) {
                    try {
                        twitterCrawler.handleStatus(camelContext, status, feed, mongId, fatherUid);
                    } catch (MediaCentricException ex) {
                        LOGGER.error("Unable to handle streamCrawled tweet : " + status.getUser().getId()
                                + "_" + status.getId() + "@" + status.getUser().getScreenName() + " - " + status.getText(), ex);
                    }
                } else {
                    LOGGER.debug("Already processed tweet : " + status.getUser().getId()
                            + "_" + status.getId() + "@" + status.getUser().getScreenName() + " - " + status.getText());
                }

            } catch (TwitterException ex) {
                // Fetch failures such as a deleted or protected tweet are logged only at debug
                // level.
                LOGGER.debug("Failed to retrieve tweet with id {}", tweetId);
            }
        }
    }

}
