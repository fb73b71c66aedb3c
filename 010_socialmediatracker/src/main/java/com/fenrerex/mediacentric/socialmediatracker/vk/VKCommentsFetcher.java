/*
 * Finds the VK comments of an incoming post or topic document and sends each one on as a separate
 * text document tied to its parent post. process reads the feed, post and source ids from headers
 * and continues only when the feed's FETCH_COMMENTS setting is true. retrieveComments picks the VK
 * call from the type header, and handleCommentsList loads the parent document from Mongo to place
 * comments under its storage directory. vkService and dataManager come through setters and must be
 * set before the first message arrives.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall.VKComment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor that check if comments exist for some post and forward them as
 * normal documents to the corresponding feed
 */
public class VKCommentsFetcher extends AbstractMediacentricProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(VKCommentsFetcher.class);

    /**
     * Prefix for profiles (or groups) identifiers
     */
    public static final String GROUP_PREFIX = "club";

    /**
     * VK API client used by retrieveComments; injected through setVkService.
     */
    private VKService vkService;

    /**
     * Camel template shared by both outgoing flows: forwarding each comment and reporting VK
     * failures. Both sends are InOnly, so no reply is awaited.
     */
    @Produce
    private ProducerTemplate producer;

    /**
     * Used only to load the Feed whose settings decide whether comments are fetched.
     */
    private DataManager dataManager;

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        ReadOnlyMessageWrapper in = exchange.getIn();

        Integer feedId = in.getHeader("mc_doc_feed_id", Integer.class);
        Feed feed = dataManager.getFeed(feedId);

        // Boolean.valueOf yields true only for "true" in any case, so a missing or null setting,
        // or any other value, skips comment fetching entirely.
        if (Boolean.valueOf(feed.get(FeedSettingsEnum.FETCH_COMMENTS))) {
            // Only the part after the last underscore is kept, so "abc_12345" gives "12345". With
            // no underscore the result is empty and the check below skips the message.
            String postPublicationId = StringUtils
                    .substringAfterLast(in.getHeader("mc_doc_publication_unique_id", "", String.class), "_");
            String sourceId = in.getHeader("mc_tech_source_id", "", String.class);

            String postMongoId = in.getHeader("mc_doc_uid", "", String.class);
            String type = in.getHeader("mc_tech_type", "", String.class);

            // Both ids are needed for the VK call; if either is empty the message is dropped
            // without any log.
            if (StringUtils.isNotEmpty(postPublicationId) && StringUtils.isNotEmpty(sourceId)) {
                try {
                    List<VKComment> comments = retrieveComments(postPublicationId, sourceId, type);
                    if (!comments.isEmpty()) {
                        handleCommentsList(comments, feed, postPublicationId, sourceId, postMongoId);
                    }
                }
                catch (MediaCentricException e) {
                    // VK failures are not rethrown. The exception message becomes the body of an
                    // InOnly message to the VK error endpoint, with the feed's user and feed ids
                    // as headers, and the exchange then ends normally.
                    Map<String, Object> headers = new HashMap<>();
                    headers.put("mc_tech_user_id", feed.getUserId());
                    headers.put("mc_doc_feed_id", feed.getFeedId());
                    producer.sendBodyAndHeaders(ApplicationProperties.getInstance().VK_ERROR_HANDLER, ExchangePattern.InOnly, e.getMessage(), headers);
                }
            }
        }
    }

    /**
     * Any type other than exactly "post" or "topic", including the empty default, leaves the list
     * empty, so nothing is forwarded. MediaCentricException from the service propagates to
     * process.
     */
    private List<VKComment> retrieveComments(String postPublicationId, String sourceId, String type) throws MediaCentricException {
        LOGGER.info("Looking for comments for message : {}", postPublicationId);
        List<VKComment> comments = new ArrayList<>();
        if("post".equals(type)){
            comments = vkService.getCommentsForPost(postPublicationId, sourceId);
        }
        else if ("topic".equals(type)){
            comments = vkService.getCommentsForTopic(postPublicationId, sourceId);
        }
        LOGGER.info("{} comment(s) found for message id : {} ", comments.size(), postPublicationId);
        return comments;
    }

    private void handleCommentsList(List<VKComment> comments, Feed feed, String postPublicationId, String sourceId, String postMongoId) {
        // If the parent post is not in Mongo, every comment is dropped without a log. The stored
        // directory path is read under the key with its prefix cleaned.
        MongoDBObject obj = MongoTools.findDocumentByUID(postMongoId);
        if (obj != null) {
            String parentPath = (String) obj.get(CamelUtils.cleanKeyPrefix("mc_doc_directory_local_path", true, false));

            for (VKComment comm : comments) {
                // A fresh map per comment keeps one comment's headers out of the next. The feed
                // headers are pushed first because the path fallback below reads
                // mc_tech_feed_root_dir from this map.
                Map<String, Object> headers = new HashMap<>();

                CamelFeedsUtils.getInstance().pushFeedInHeaders(headers, feed);

                // Generate path for comment storage
                parentPath = StringUtils.defaultIfBlank(parentPath,
                        Paths.get(headers.get("mc_tech_feed_root_dir").toString(),
                                StringUtils.removeStart(sourceId, "-"), postPublicationId).toString());
                String commentsPath = Paths.get(parentPath, "comments").toString();

                // Generate id
                String uid = MongoTools.getMongoID(new MongoDBObject(postPublicationId, comm.getId()));

                // Links the comment to its parent post's Mongo uid.
                headers.put("mc_doc_base_uid", postMongoId);
                headers.put("mc_doc_directory_local_path", Paths.get(commentsPath, uid).toString());
                // Uses the same name_id shape that process splits at the last underscore, with the
                // feed's broadcaster name as prefix.
                headers.put("mc_doc_publication_unique_id",
                        feed.getBroadcaster().getName() + "_" + comm.getId().toString());

                // Basic comment properties to be stored
                headers.put("mc_doc_uid", uid);
                headers.put("mc_doc_collected_date",
                        DateHelper.format(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
                headers.put("mc_doc_media_type", "text");
                headers.put("mc_doc_content", comm.getText());
                headers.put("mc_doc_valid", true);
                // The author's from_id serves as user id and account, and builds the profile link.
                headers.put("mc_doc_user_id", comm.getFrom_id());
                headers.put("mc_doc_user_account", comm.getFrom_id());
                headers.put("mc_doc_profile_link", "https://www.vk.com/id" + comm.getFrom_id());

                // VK dates are Unix seconds, so they are scaled to milliseconds: "1700000000"
                // becomes 1700000000000. A blank date omits the header. A non-numeric one throws
                // NumberFormatException, which is not caught in process.
                if (StringUtils.isNotBlank(comm.getDate())) {
                    long value = Long.parseLong(comm.getDate()) * 1000;
                    headers.put("mc_doc_publication_date", DateHelper.getSolrDateFormat(new Date(value)));
                }

                // The body is empty; all the comment data travels in the headers.
                producer.sendBodyAndHeaders(ApplicationProperties.getInstance().TEXT_PROCESSING, ExchangePattern.InOnly, StringUtils.EMPTY, headers);
            }

            LOGGER.debug("{} comments for feed {} have been forwarded to text_processing_queue", comments.size(), feed.getFeedId());
        }
    }

    /**
     * Inject the vk service used for API calls
     *
     * @param vkService
     *            tracker
     */
    public void setVkService(VKService vkService) {
        this.vkService = vkService;
    }

    /**
     * @param dataManager
     *            the dataManager to set
     */
    public void setDataManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }
}
