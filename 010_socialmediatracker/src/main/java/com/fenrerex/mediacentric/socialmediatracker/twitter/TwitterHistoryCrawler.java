/*
 * Turns a JSON array of older tweets, received on a Camel exchange, into one new exchange per
 * tweet not yet stored, carrying document metadata headers and an author affiliation JSON body,
 * sent asynchronously to the Twitter processing endpoint. process either reacts to a completion
 * status message or parses the posts, loads the feed named by the feed_id header and hands each
 * post to processTweetEntry. processTweetEntry works out the author's user id and a publication
 * unique id, returns early for tweets already in the document store, and for a retweet first
 * recurses into the shared post so that post's uid can be attached as the base uid. normalize,
 * fillMediaEntities and hasValidValues prepare the text, media and URL values placed in the
 * headers.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.text.RegexExtractorUtils;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.data.FeedDAO;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fenrerex.mediacentric.coredb.neo4j.Neo4jAffiliation;
import com.fenrerex.mediacentric.coredb.neo4j.Neo4jRequestersFactory;
import com.fenrerex.mediacentric.socialmediatracker.twitter.core.Account;
import com.fenrerex.mediacentric.socialmediatracker.twitter.core.MediaEntity;
import com.fenrerex.mediacentric.socialmediatracker.twitter.core.Post;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwitterHistoryCrawler extends NotificationProcessor {

    private final static Logger LOGGER = LoggerFactory.getLogger(TwitterHistoryCrawler.class);

    /**
     * Set through setFeedDAO; process uses it only to load the feed for a non-default feed_id, so
     * it must be set before such a message arrives.
     */
    private FeedDAO feedDAO;

    @Produce
    protected ProducerTemplate producer;


    public void setFeedDAO(FeedDAO feedDAO) {
        this.feedDAO = feedDAO;
    }

    /**
     * Returns the document uid of the tweet, whether it already existed or was just built and
     * sent, or null when the author is null or no id can be found; parentPostId is only a fallback
     * id.
     */
    public String processTweetEntry(CamelContext context, Post tweetEntry, Feed feed, final String parentPostId) {

        // Each call builds its own exchange, so the recursive call for a shared post never shares
        // headers with the retweet's message.
        Exchange newExchange = new DefaultExchange(context);
        AnswerMessageWrapper msg = AnswerMessageWrapper.create(newExchange.getIn());

        Integer feedId = feed.getFeedId();
        Account tweetAuthor = tweetEntry.getAuthor();

        if (tweetAuthor == null) {
            LOGGER.warn("Skipping tweet with null author for feed {} tweet link {}", feedId, tweetEntry.getPostLink());
            return null;
        }

        // When the lookup finds no affiliation the id stays null, and mc_doc_user_id is later set
        // to null.
        if (tweetAuthor.getUserId() == null) {
            //get user Id from neo4j
            LOGGER.debug("Looking for affiliation {} {}", tweetAuthor.getBroadcaster(), tweetAuthor.getUserAccount());
            Neo4jAffiliation affiliation = Neo4jRequestersFactory.getAffiliationsRequester().getAffiliationRequest(tweetAuthor.getBroadcaster(), tweetAuthor.getUserAccount());
            if (!affiliation.isEmpty()) {
                tweetAuthor.setUserId(affiliation.getUserId());
            }
        }
        // Use the post id, else the shared post id, else the parent post id; skip the tweet when none is known
        String tweetId = tweetEntry.getPostId();
        if (tweetId == null && tweetEntry.getSharedFrom() != null) {
            tweetId = tweetEntry.getSharedFrom().getPostId();
        }
        if (tweetId == null) {
            if (parentPostId == null) {
                LOGGER.error("No postId in tweetEntry {}, skipping it", tweetEntry.toString());
                return null;
            }
            // process passes the post's own id here, so at top level this branch only runs with
            // null and returns above; it gives a value in the recursive call, where it is the
            // retweeting post's id.
            tweetId = parentPostId;
        }


        // A share post with no id of its own has the id "<account>_<shared post id>" (Post.getPostId),
        // which is no number: it is kept whole in the publication id.
        String pubUniqueId = StringUtils.isNumeric(tweetId) ? MCUtils.getTwitterPublicationID(tweetAuthor.getUserAccount(), Long.parseLong(tweetId))
                : "twitter_" + tweetId;

        // Looking up by publication unique id makes reprocessing idempotent: a known tweet sends
        // nothing and returns its stored uid, which also gives a retweet the uid of an original
        // crawled earlier.
        String mongoId = MediacentricDaoFactory.getDocumentDao().findUIDByPublicationID(pubUniqueId);
        if (mongoId != null) {
            LOGGER.debug("Ignore existing tweet for feedId {} pubUID {}", feedId, pubUniqueId);
            return mongoId;
        }

        // The uid is computed from the publication unique id and feed id before sending, because
        // the local path and mc_doc_uid header below need it.
        mongoId = MongoTools.getMongoID(new MongoDBObject("mc_doc_publication_unique_id", pubUniqueId).append("mc_doc_feed_id", feedId));
        LOGGER.info("new tweet for feedId {} pubUID {} uid {}", feedId, pubUniqueId, mongoId);

        // RT @account -> RT @account xxx
        String normalizedText = normalize(tweetEntry.getTextContent());


        // Feed headers go on first; mc_tech_feed_root_dir, read later for the local path, is not
        // set anywhere else in this method.
        CamelFeedsUtils.getInstance().pushFeedInHeaders(msg, feed);

        //RT detected
        if (tweetEntry.getSharedFrom() != null && tweetEntry.getSharedFrom().getAuthor() != null) {

            //process the original tweet first
            String baseUid = processTweetEntry(context, tweetEntry.getSharedFrom(), feed, tweetEntry.getPostId());
            //ensure the mc_doc_retweeted_id is set to the original tweet
            msg.setHeader("mc_doc_retweeted_id", tweetEntry.getSharedFrom().getPostId());

            LOGGER.debug("processTweetEntry | is retweet for feedId : " + feedId + "pubUID " + pubUniqueId + " UID " + mongoId + " baseUid : " + baseUid);


            if (StringUtils.isNotEmpty(baseUid)) {
                msg.setHeader("mc_doc_base_uid", baseUid);
            }


            // Example: account abc, original text "hello": an empty own text gives "RT @abc
            // hello"; own text "nice" gives "nice 'RT @abc hello'".
            if (normalizedText.isEmpty()) {
                normalizedText = String.format("RT @%s %s", tweetEntry.getSharedFrom().getAuthor().getUserAccount(), normalize(tweetEntry.getSharedFrom().getTextContent()));
            } else {
                normalizedText = String.format("%s 'RT @%s %s'", normalizedText, tweetEntry.getSharedFrom().getAuthor().getUserAccount(), normalize(tweetEntry.getSharedFrom().getTextContent()));
            }
        }

        Date now = new Date();

        msg.setHeader("mc_doc_meta_twitter_history", true);

        msg.setHeader("mc_doc_user_name", tweetAuthor.getUserName());
        msg.setHeader("mc_doc_user_id", tweetAuthor.getUserId());
        msg.setHeader("mc_doc_user_account", tweetEntry.getAuthor().getUserAccount());

        msg.setHeader("mc_doc_collected_date", DateHelper.getSolrDateFormat(now));

        // The path is the feed root directory joined with the uid, e.g. root /data/feed and uid
        // abc give /data/feed/abc.
        String localPath = Paths.get((String) msg.getHeader("mc_tech_feed_root_dir"), mongoId).toString();
        msg.setHeader("mc_doc_directory_local_path", localPath);

        msg.setHeader("mc_doc_publication_unique_id", pubUniqueId);
        // This is the raw post id and can be null even when the unique id came from the shared or
        // parent id.
        msg.setHeader("mc_doc_publication_id", tweetEntry.getPostId());

        msg.setHeader("mc_doc_link", tweetEntry.getPostLink());

        msg.setHeader("mc_doc_publication_date", DateHelper.getSolrDateFormat(tweetEntry.getPublicationDate()));

        msg.setHeader("mc_doc_profile_link", "https://twitter.com/" + tweetAuthor.getUserAccount());

        String imgUrl = tweetAuthor.getProfileImg() != null ? tweetAuthor.getProfileImg().getUrl() : null;
        if (imgUrl != null) {
            msg.setHeader("mc_doc_profile_image_url", imgUrl);
        }

        msg.setHeader("mc_doc_content_provider", tweetAuthor.getUserAccount());

        // Stays "UNK" when the feed has no country.
        String iso3Code = "UNK";
        // True when any feed query's metadata contains the account wrapped in double quotes, e.g.
        // "abc" for account abc; the header is only set when true.
        boolean mainUser = feed.getQueries().stream().anyMatch(feedQuery -> StringUtils.contains(feedQuery.getMetadata(), String.format("\"%s\"", tweetEntry.getAuthor().getUserAccount())));
        if (mainUser) {
            msg.setHeader("mc_doc_main_user", true);
        }

        if (feed.getCountry() != null) {
            iso3Code = feed.getCountry().getIso3Code();
        }



        // Extraction runs on the final text, so for a retweet the original's recipients and
        // hashtags are included too; an empty result leaves the header unset.
        RegexExtractorUtils regexExtractRecipients = new RegexExtractorUtils(RegexExtractorUtils.RECIPIENT_PATTERN, 140);
        String recipients = regexExtractRecipients.extractEntities(normalizedText);
        if (!recipients.isEmpty()) msg.setHeader("mc_doc_recipient", recipients);


        RegexExtractorUtils regexExtractHashtags = new RegexExtractorUtils(RegexExtractorUtils.HASHTAG_PATTERN, 140);
        String extractHashtags = regexExtractHashtags.extractEntities(normalizedText);
        if (!extractHashtags.isEmpty()) msg.setHeader("mc_doc_hashtag", extractHashtags);


        // The media list and both cached lists stay index-aligned: fillMediaEntities adds one
        // entry to each per new media URL.
        List<String> mediaEntities = new ArrayList<>();
        List<String> cachedEntities = new ArrayList<>();
        List<String> cachedThumbnails = new ArrayList<>();
        List<String> urlEntities = new ArrayList<>();

        fillMediaEntities(msg, tweetEntry, mediaEntities, cachedEntities, cachedThumbnails, urlEntities);

        // Media and URL lists are always sent, even empty; the cached lists only when at least one
        // entry is non-empty.
        msg.setHeader("mc_doc_media", mediaEntities);
        if (hasValidValues(cachedEntities)) msg.setHeader("mc_doc_media_cached", cachedEntities);
        if (hasValidValues(cachedThumbnails)) msg.setHeader("mc_doc_media_thumbnail_cached", cachedThumbnails);

        msg.setHeader("mc_doc_url", urlEntities);
        msg.setHeader("mc_doc_content_provider_country_code", iso3Code);
        msg.setHeader("mc_doc_device", "Web");
        msg.setHeader("mc_doc_content_type", "text/plain");
        msg.setHeader("mc_doc_media_type", "text");
        msg.setHeader("mc_doc_valid", true);
        msg.setHeader("mc_doc_message_deleted", "false");
        msg.setHeader("mc_tech_final_url", "true");
        msg.setHeader("mc_doc_uid", mongoId);

        msg.setHeader("mc_doc_content", normalizedText);

        LOGGER.debug("processTweetEntry | for feedId : " + feedId + "pubUID " + pubUniqueId + " UID " + mongoId + " envoi dans la queue de traitement !");
        Neo4jAffiliation affiliation = tweetAuthor.toAffiliation();
        // The body is the author's affiliation JSON, while the tweet itself travels in the
        // headers.
        msg.setBody(affiliation.toJson());
        producer.asyncSend(ApplicationProperties.getInstance().SOCIAL_TWITTER_PROCESSING, newExchange);


        return mongoId;
    }


    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        // Answer preparation is delegated to CamelUtils with all four flags set to true.
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

        // A missing message_type is treated as "post"; a completion status message carries no
        // tweets, so it ends here after an optional notifier error.
        String messageType = exchange.getIn().getHeader("message_type", "post", String.class);
        if ("completion_status".equals(messageType)) {
            String body = exchange.getIn().getBody(String.class);
            if (body.contains("failed")) {
                pushNotifierError("Failed to get twitter history", "Failed to retrieve older tweets, check if twitter engine is active");
            }
            return;
        }

        String responseJson = exchange.getIn().getBody(String.class);

        if (responseJson != null) {


            LOGGER.debug("TwitterHistoryCrawler | Json recu = " + new String(responseJson));
            try {
                ObjectMapper mapper = new ObjectMapper();

                // Malformed JSON throws an IOException subclass, caught below and reported to the
                // notifier.
                List<Post> posts = mapper.readValue(responseJson, new TypeReference<List<Post>>() {
                });


                // -1 is the default for an absent feed_id and is treated as missing.
                Integer feedId = exchange.getIn().getHeader("feed_id", -1, Integer.class);
                if (feedId != -1) {
                    Feed feed = feedDAO.find(feedId);

                    if (feed != null) {
                        for (Post tweetEntry : posts) {
                            processTweetEntry(exchange.getContext(), tweetEntry, feed, tweetEntry.getPostId());
                        }
                    } else {
                        LOGGER.error("TwitterHistoryCrawler | le feedId : " + feedId + " n'existe pas en bdd !");
                    }
                } else {
                    LOGGER.error("TwitterHistoryCrawler | Feed id = -1 ");
                    pushNotifierError("Feed id manquant dans le retour du crawler " + this.getClass().getSimpleName(), "");
                }
            } catch (IOException ex) {
                LOGGER.error("TwitterHistoryCrawler | Impossible de parser le json reçu du crawler : " + ex.getMessage(), ex);
                pushNotifierError("Impossible de parser le json reçu du crawler " + this.getClass().getSimpleName(), ex.getMessage());
            }

        } else {
            LOGGER.warn("TwitterHistoryCrawler | jsonResponse IS null");
        }

    }

    private String normalize(String contentText) {
        if (StringUtils.isNotBlank(contentText)) {
            return Normalizer.normalize(contentText, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                    .replaceAll("([\\w.-])(https?://)", "$1 $2");
        } else {
            LOGGER.warn("GOT EMPTY CONTENT FOR TWEET");
            return "";
        }
    }

    /**
     * Reads only this post's own media and URLs, not those of a shared post; duplicates by URL are
     * dropped, keeping first-seen order.
     */
    private void fillMediaEntities(AnswerMessageWrapper answer, Post post, List<String> mediaEntities, List<String> cachedEntities, List<String> cachedThumbnails, List<String> urlEntities) {
        if (post.getMediaEntities().size() > 0) {
            // Only the first media entity's cached value becomes the thumbnail link, and an
            // existing header is not overwritten.
            if (!answer.getHeaders().containsKey("mc_tech_thumbnail_link")) {
                answer.setHeader("mc_tech_thumbnail_link", post.getMediaEntities().get(0).getInCache());
            }
            for (MediaEntity me : post.getMediaEntities()) {
                if (!mediaEntities.contains(me.getUrl())) {
                    LOGGER.debug("Add new MediaEntity {}  inCache = {}", me.getUrl(), me.getInCache());
                    mediaEntities.add(me.getUrl());
                    if (StringUtils.isNotEmpty(me.getInCache())) {
                        cachedEntities.add(me.getInCache());
                    } else {
                        // An empty placeholder keeps indices aligned: media A cached as c1 with no
                        // thumbnail gives cached ["c1"] and thumbnails [""].
                        cachedEntities.add("");
                    }

                    if (me.getThumbnail() != null && StringUtils.isNotEmpty(me.getThumbnail().getInCache())) {
                        cachedThumbnails.add(me.getThumbnail().getInCache());
                    } else {
                        cachedThumbnails.add("");
                    }
                }
            }
        }

        for (String url : post.getUrlEntities()) {
            if (!urlEntities.contains(url)) {
                urlEntities.add(url);
            }
        }
    }

    /**
     * True when any entry is non-empty; an empty list or one holding only placeholders gives
     * false.
     */
    private boolean hasValidValues(List<String> values) {
        for (String s : values) {
            if (StringUtils.isNotEmpty(s)) {
                return true;
            }
        }
        return false;
    }
}
