/*
 * Base for broadcaster-specific comment fetchers. It runs only when the
 * "activation.telechargement.commentaire" and "osint.activate" properties are both "true". A full
 * update walks every feed from getFeeds; otherwise a single feed comes from the "mc_doc_feed_id"
 * header, with an optional "mc_doc_link". For each video it calls fetchComments with the id from
 * getIdFromVideo and the collected date of that video's latest stored comment. Subclasses supply
 * getFeeds, fetchComments and getIdFromVideo and must set broadcaster, which getVideos uses to
 * select videos.
 */
package com.fenrerex.mediacentric.webcrawler.video;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDocument;
import com.fenrerex.mediacentric.coredb.mongodb.MongoService;
import com.fenrerex.mediacentric.webcrawler.service.IOSINTClientService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public abstract class CommentsFetcherProcessor extends
        AbstractMediacentricProcessor {

    public static final String ACTIVATION_COMMENTAIRE = "activation.telechargement.commentaire";

    protected static final Logger LOGGER = LoggerFactory.getLogger(CommentsFetcherProcessor.class);
    protected IOSINTClientService osintClientService;
    protected DataManager dataManager;
    protected MongoService mongoService;

    protected String broadcaster;
    /**
     * Read once when the instance is built; getVideos matches videos whose broadcaster category
     * equals this value.
     */
    protected String UGC = ApplicationProperties.getInstance().UGC;

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        // Boolean.parseBoolean gives false for a missing property, so a property that is not set
        // disables the whole run.
        Boolean commentairesActives = Boolean.parseBoolean(ApplicationProperties.getInstance().getProperty(ACTIVATION_COMMENTAIRE));
        Boolean osintActive = Boolean.parseBoolean(ApplicationProperties.getInstance().getProperty("osint.activate"));

        if (commentairesActives && osintActive) {
            ReadOnlyMessageWrapper in = exchange.getIn();
            // With no "fullUpdate" header, the run covers the feeds getFeeds gives: the active feeds
            // of the broadcaster that fetch comments, and the active downloader feeds.
            Boolean fullUpdate = in.getHeader("fullUpdate", Boolean.TRUE, Boolean.class);

            // Get all comments for registered videos...
            if (fullUpdate) {
                List<Feed> videoFeeds = getFeeds();

                videoFeeds.stream().forEach((feed) -> {
                    LOGGER.info("Get new comments for feed {}\u00a0videos", feed.getFeedId());
                    // getVideos returns an empty list rather than null, so the emptiness check is
                    // all that is needed.
                    List<MongoDocument> video = getVideos(feed);
                    if (!video.isEmpty()) {
                        video.stream().forEach(document ->
                                executeFetchComments(feed, document.getLink(), getLastCommentDate(document))
                        );
                    }
                });

            } else {
                String link = in.getHeader("mc_doc_link", "", String.class);
                Integer feedId = in.getHeader("mc_doc_feed_id", -1, Integer.class);
                // -1 is the default when the header is absent, in which case nothing is fetched.
                if (feedId != -1) {
                    Feed feed = dataManager.getFeed(feedId);
                    if (StringUtils.isNotBlank(link)) {
                        LOGGER.info("Get new comments for feed {}\u00a0link {}", feed.getFeedId(), link);
                        // A single link is fetched with no last comment date, so fetchComments
                        // receives null.
                        executeFetchComments(feed, link, null);
                    } else {
                        LOGGER.info("Get new comments for feed {}\u00a0videos", feed.getFeedId());
                        List<MongoDocument> videos = getVideos(feed);
                        videos.stream().forEach(document ->
                            executeFetchComments(feed, document.getLink(), getLastCommentDate(document))
                        );
                    }
                }
            }
        }
    }

    public abstract List<Feed> getFeeds();

    public abstract void fetchComments(Feed feed, String videoId, Date lastCommentDate);

    public abstract String getIdFromVideo(String link);

    /**
     * Selects valid UGC videos of this broadcaster, restricted to the feed when one is given.
     * Field names come from header keys passed through CamelUtils.cleanKeyPrefix.
     */
    private List<MongoDocument> getVideos(Feed feed) {
        Criteria criteria = Criteria
                .where(CamelUtils.cleanKeyPrefix("mc_doc_broadcaster_category", true, false)).is(UGC)
                .and(CamelUtils.cleanKeyPrefix("mc_doc_broadcaster", true, false)).is(broadcaster)
                .and(CamelUtils.cleanKeyPrefix("mc_doc_media_type", true, false)).is("video")
                .and(CamelUtils.cleanKeyPrefix("mc_doc_valid", true, false)).is(true);

        if (feed != null) {
            criteria =  criteria.and(CamelUtils.cleanKeyPrefix("mc_doc_feed_id", true, false)).is(feed.getFeedId());
        }

        // When getCreatedAfter returns a date, only videos published strictly after it are kept.
        Date afterDate = osintClientService.getCreatedAfter(feed);
        if (afterDate != null) {
            criteria = criteria.and(CamelUtils.cleanKeyPrefix("mc_doc_publication_date", true, false)).gt(afterDate);
        }

        Query query = new Query(criteria);
        LOGGER.debug("Get videos for  query=" + query.toString());

        List<MongoDocument> videosForFeed = mongoService.findByQuery(query, MongoDocument.class);

        if (videosForFeed != null && !videosForFeed.isEmpty()) {
            LOGGER.debug("found " + videosForFeed.size() + " videos ");
            return videosForFeed;
        }
        LOGGER.debug("No video found ");
        return new ArrayList<MongoDocument>();
   }

    /**
     * Uses the collected date of the most recently collected valid comment of the video. A Date
     * is returned as is and a String is parsed. Any other type, or an unparsable
     * string, gives null.
     */
    private Date getLastCommentDate(MongoDocument document) {
        Criteria criteria = Criteria.where(CamelUtils.cleanKeyPrefix("mc_doc_base_uid", true, false)).is(document.getUid())
                .and(CamelUtils.cleanKeyPrefix("mc_doc_valid", true, false)).is(true);
        Query query = new Query(criteria);
        // Descending order on the collected date puts the newest comment first, and only that one
        // is used.
        query.with(Sort.by(Sort.Direction.DESC, CamelUtils.cleanKeyPrefix("mc_doc_collected_date", true, false)));
        List<MongoDocument> docs = mongoService.findByQuery(query, MongoDocument.class);

        if (!docs.isEmpty()) {
            String uid = docs.get(0).getId();
            try {

                Object dateObj = docs.get(0).getCollected_date();
                if (dateObj instanceof Date) {
                    return (Date) dateObj;
                } else if (dateObj instanceof String) {
                    LOGGER.debug("Collected date as string {}", (String) dateObj);
                    return DateHelper.parseDate((String) dateObj, DateHelper.COMMONS_FORMATTERS);
                } else {
                    return null;
                }
            } catch (ParseException | IllegalArgumentException ex) {
                // A parse failure is logged with the comment id, and the method then falls through
                // to return null.
                LOGGER.warn("For uid {} : unable to parse last comment date {} : {}", uid, docs.get(0).getCollected_date(), ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Fetches only when the feed exists, the link yields a non-blank video id, and the feed's
     * FETCH_COMMENTS setting is "true". A missing setting defaults to "false", and Boolean.valueOf
     * accepts only "true", ignoring case.
     */
    private void executeFetchComments(Feed feed, String link, Date lastCommentDate) {
        if (feed == null) {
            return;
        }

        String videoId = getIdFromVideo(link);
        boolean downloadComments = Boolean.valueOf(feed.getSettingSValue(FeedSettingsEnum.FETCH_COMMENTS, Boolean.FALSE.toString()));

        if (StringUtils.isNotBlank(videoId) && downloadComments) {
                LOGGER.debug("Lancement de la requête de commentaire pour le feed {}  video id {} ", feed.getFeedId(), videoId);
                fetchComments(feed, videoId, lastCommentDate);
        }
    }

   public void setDataManager(DataManager dataManager) {
      this.dataManager = dataManager;
   }

   public void setOsintClientService(IOSINTClientService osintClientService) {
      this.osintClientService = osintClientService;
   }

    public void setMongoService(MongoService mongoService) {
        this.mongoService = mongoService;
    }
}
