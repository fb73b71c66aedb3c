/*
 * Imports tweets given as twitter4j-compatible JSON into one feed, either the message body parsed
 * as a single status or a UTF-8 file read one status per line. process checks the headers in
 * order: message type, feed id (or its cleaned alias), that the feed exists, and that it is active
 * unless "force" is set. Only then does it store the Camel context and pass each JSON string to
 * processRawJSON. processRawJSON parses the status, deduplicates it through the shared
 * TwitterCrawler and hands new statuses to that crawler. Every failure is logged and nothing is
 * thrown, so a bad message or line just ends or skips that input.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

/**
 * Inject twitter history from local json file.
 * <p>
 * Two ways of using this handler.
 * First way is from a json file. The endpoint has to be supplied with a header "mc_doc_media_local_path"
 * that points to a json file with twitter4j compatible json format (one status per line).
 * The second way involves passing the twitter4j json as the exchange body.
 * <p/>
 * The twitter json importer also requires an header "mc_doc_feed_id"
 * that must match an existing and activated twitter feed id, unless the "force" header is set.
 */
public class TwitterJsonImport extends NotificationProcessor {

    protected static final Logger LOGGER = LoggerFactory.getLogger(TwitterJsonImport.class);

    private final TwitterCrawler twitterCrawler;

    /**
     * Set at each process call and read by processRawJSON, so processRawJSON passes null to
     * handleStatus if it runs before any process call.
     */
    private CamelContext camelContext;

    /** DAO to feed, injected through setter */
    private FeedDAO feedDAO;

    public void setFeedDAO(FeedDAO feedDAO) {
        this.feedDAO = feedDAO;
    }

    public TwitterJsonImport(TwitterCrawler twitterCrawler) {
        this.twitterCrawler = twitterCrawler;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) {
        String rawJSONPath = exchange.getIn().getHeader("mc_doc_media_local_path", String.class);
        Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
        // Defaults to "tweet" when the header is absent. Any value starting with "tweet" passes,
        // so "tweet_reply" is processed while "post" is ignored.
        String messageType = exchange.getIn().getHeader("message_type", "tweet", String.class);

        if (!messageType.startsWith("tweet")) {
            LOGGER.info("Ignore message type {}", messageType);
            return;
        }

        if (feedId == null) {
            // header could be a file system  friendly header
            feedId =  exchange.getIn().getHeader(CamelUtils.cleanKeyPrefix("mc_doc_feed_id", true, true), Integer.class);
        }

        if (feedId == null) {
            LOGGER.warn("Missing header mc_doc_feed_id");
            return;
        }

        Feed feed = feedDAO.find(feedId);
        if (feed == null) {
            LOGGER.warn("Invalid feed id " + feedId);
            return;
        }

        // Only status 0 is refused, and "force" defaults to false. Any other status value, or
        // status 0 with force=true, goes on to import.
        if (feed.getStatus() == 0 && !exchange.getIn().getHeader("force", false, Boolean.class)) {
            LOGGER.warn("Feed " + feedId + " not activated, skipping data ");
            return;
        }

        // Must be stored before any processRawJSON call below, because handleStatus receives this
        // field.
        camelContext = exchange.getContext();

        // isEmpty rather than isBlank, so a path made only of spaces takes the file branch and
        // fails there with an IOException that is only logged.
        if (StringUtils.isEmpty(rawJSONPath)) {
            String rawJSON = exchange.getIn().getBody(String.class);
            if (StringUtils.isBlank(rawJSON)) {
                LOGGER.error("No message body and no mc_doc_media_local_path header provided");
                return;
            }
            // The whole body is parsed as one status. Unlike the file branch, a multi-line body is
            // not split into lines.
            processRawJSON(feed, rawJSON);
        } else {

            LOGGER.debug("Reading tweets from file " + rawJSONPath);
            BufferedReader br = null;
            try {
                // Each line is handled as it is read. If an IOException occurs midway, lines
                // already imported stay imported and the rest are dropped.
                br = Files.newBufferedReader(Paths.get(rawJSONPath), Charset.forName("UTF-8"));

                String rawJSON;
                while ((rawJSON = br.readLine()) != null) {
                    processRawJSON(feed, rawJSON);
                }

            } catch (IOException ex) {
                LOGGER.error("Failed to read json status from " + rawJSONPath, ex);
            } finally {
                if (br != null) {
                    try {
                        // A failure while closing is ignored, since all lines have already been
                        // processed by then.
                        br.close();
                    } catch (IOException ex) {
                    }
                }
            }

        }
    }

    void processRawJSON(Feed feed, String rawJSON) {

        try {
            Status status = TwitterObjectFactory.createStatus(rawJSON);
            // Statuses without a user are skipped because the publication id is built from the
            // user's screen name.
            if (status != null && status.getUser() != null) {
                String pubUniqueId = MCUtils.getTwitterPublicationID(status.getUser().getScreenName(), status.getId());
                // A null result means the publication id is already known for this feed. Otherwise
                // the returned id names the new document passed to handleStatus.
                String mongoId = twitterCrawler.deduplicate(pubUniqueId, feed.getFeedId());
                if (mongoId == null) {
                    LOGGER.debug("Tweet with pubUID {} already exists, skipping it ", pubUniqueId);
                } else {
                    LOGGER.debug("Handle new status with uid {}", mongoId);
                    twitterCrawler.handleStatus(camelContext, status, feed, mongoId, null);
                    LOGGER.debug("Done for uid {}", mongoId);
                }
            } else {
                LOGGER.warn("Skipping invalid tweet json {}", rawJSON);
            }

        } catch (TwitterException ex) {
            // Parse and handling errors are caught per call, so one bad line in a file does not
            // stop the lines after it.
            LOGGER.error("Failed to parse json '{}': {}", rawJSON, ex.getMessage());
        } catch (MediaCentricException ex) {
            LOGGER.error("Failed to handle tweet '{}': {}", rawJSON, ex.getMessage());
        }
    }

}
