/*
 * Turns one crawled JSON comment into a document message for the rest of the Camel route, or
 * leaves it aborted. process parses the body and rejects it when the video id is blank or the
 * content lacks two letters or digits. It then loads the parent video from MongoDB by
 * "broadcaster_videoId" and skips comments whose "broadcaster_videoId_cid" id is already stored.
 * Next it resolves the video's feed and fills headers for identity, author, dates and storage
 * path, and puts the comment text in a stream header. dataManager and mongoService come through
 * setters and must be set before process runs.
 */
package com.fenrerex.mediacentric.webcrawler.video;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.date.normalizer.DateNormalizer;
import com.fenrerex.mediacentric.commons.exception.DateNotTransformedException;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.camel.ForwardItems;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDocument;
import com.fenrerex.mediacentric.coredb.mongodb.MongoService;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fenrerex.mediacentric.coredb.neo4j.Neo4jAffiliation;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class CommentsDataCollector extends AbstractMediacentricProcessor {

   protected static final Logger LOGGER = LoggerFactory
         .getLogger(CommentsDataCollector.class);

   private DataManager dataManager;

   private MongoService mongoService;

   private CountryISOCodeFactory countryISOCodeFactory;

   /**
    * Used only for the relative "rel_time" date text when no absolute "published_at" is present.
    */
   private final DateNormalizer dateNormalizer = new DateNormalizer();

   protected static final String BROADCASTER_KEY = "broadcaster";

   protected static final String VIDEO_ID_KEY = "video_id";

   protected static final String AUTHOR_KEY = "user_id";

   protected static final String AUTHOR_ACCOUNT = "user_account";

   protected static final String AUTHOR_NAME = "user_name";

   protected static final String AUTHOR_PROFILE = "user_url";

   protected static final String AUTHOR_AVATAR = "user_photo_url";

   protected static final String BODY_KEY = "content";

   private final int ageLimit;

   protected String getVideoIdFromJson(JsonNode comment) {
       return getValueFromNode(comment, VIDEO_ID_KEY);
   }

   protected String getBodyMessageFromJson(JsonNode comment) {
       return getValueFromNode(comment, BODY_KEY);
   }

   protected String getAuthorIdFromJson(JsonNode comment) {
       return getValueFromNode(comment, AUTHOR_KEY);
   }

   protected String getAuthorProfileFromJson(JsonNode comment) {
       return getValueFromNode(comment, AUTHOR_PROFILE);
   }

   protected String getAuthorAvatarFromJson(JsonNode comment) {
       return getValueFromNode(comment, AUTHOR_AVATAR);
   }

   protected String getAuthorAccountFromJson(JsonNode comment) {
       return getValueFromNode(comment, AUTHOR_ACCOUNT);
   }

   protected String getAuthorNameFromJson(JsonNode comment) {
       return getValueFromNode(comment, AUTHOR_NAME);
   }

   protected String getCommentIdFromJson(JsonNode comment) {
       return getValueFromNode(comment, "cid");
   }

   /**
    * "published_at" is returned verbatim and wins over "rel_time". "rel_time" is trimmed,
    * normalized and reformatted with DateHelper.getSolrDateFormat. The result is null when neither
    * key exists or normalization throws DateNotTransformedException.
    */
   protected String getPublishedDateFromJson(JsonNode comment) {
       JsonNode node = comment.get("published_at");
       if (node != null) {
           return node.asText();
       }
       node = comment.get("rel_time");
       if (node != null) {
           try {
               Date theDate = dateNormalizer.normalize(node.asText().trim()).toDate();
               return DateHelper.getSolrDateFormat(theDate);
           } catch (DateNotTransformedException ex) {
               LOGGER.debug("unable to parse date buffer " + node.asText(), ex);
               return null;
           }
       } else {
           return null;
       }
   }

   protected String getBroadcasterFromJson(JsonNode comment) {
     return getValueFromNode(comment, BROADCASTER_KEY);
   }

   /**
    * Integer.parseInt throws NumberFormatException for a non-numeric or null string, so a bad
    * configuration value fails at construction.
    */
   public CommentsDataCollector (String ageLimitStr) {
      this.ageLimit = Integer.parseInt(ageLimitStr);
   }

   @Override
   protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
      return CamelUtils.prepareAnswer(exchange, true, true, true, true);
   }

   @Override
   public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer)
   throws Exception {
      ReadOnlyMessageWrapper in = exchange.getIn();
      ObjectMapper mapper = new ObjectMapper();
      String message = in.getBody(String.class);

      // By default do not send the message to the next consumer
      answer.setBody(null);
      // The abort header is removed only after all headers and the content are set, so every early
      // return below leaves the message aborted with a null body.
      answer.setHeader("mc_tech_abort_processing", true);

      if (StringUtils.isNotBlank(message)) {
         try {
            JsonNode comment = mapper.readTree(message);
            String videoId = getVideoIdFromJson(comment);
            String broadcaster = getBroadcasterFromJson(comment);
            // Missing keys yield "" from getValueFromNode. With broadcaster "bc", video "abc" and
            // cid "42" the id is "bc_abc_42"; with no cid it would be "bc_abc_".
            String pubId = broadcaster+"_"+getVideoIdFromJson(comment)+"_"+getCommentIdFromJson(comment);

            // Guards asText against a missing key; an absent "content" ends processing with the
            // abort defaults still in place.
            if (comment.get("content") == null) {
                LOGGER.debug("empty comment for ID : " + pubId);
                return;
            }
            String contenuDuCommentaire = comment.get("content").asText();
            // Applies the same content rule as CommentFilter, plus a non-blank video id, which
            // findVideo needs to build its key.
            if (StringUtils.isBlank(videoId) || StringUtils.isBlank(contenuDuCommentaire) || (!hasMoreThan2AlphaNumericCharacters(contenuDuCommentaire))) {
                LOGGER.debug("empty comment content... skipped!");
                return;
            }

            // A null result means the parent video is unknown, or matched more than once, so the
            // comment is dropped.
            MongoDocument video = findVideo(broadcaster, videoId);
            if (video == null) {
                return;
            }

            // Deduplicates on the publication id, so a comment already stored is not emitted
            // again.
            if (findComment(pubId) != null) {
                LOGGER.debug("comment already known : {} ", pubId);
                return;
            }

            Feed feed = dataManager.getFeed(video.getFeed_id());
            if (feed != null) {
                // The document uid is derived by MongoTools.getMongoID from both the publication
                // id and the feed id.
                String uid = MongoTools
                        .getMongoID(new MongoDBObject("mc_doc_publication_unique_id", pubId)
                                .append("mc_doc_feed_id", feed.getFeedId()), true);
                answer.setHeader("mc_doc_uid", uid);

                // The feed's headers are pushed first. The provider, country and content-type
                // headers are then removed so feed values are not left on the comment;
                // handleCommentHeaders sets the provider from the author instead.
                CamelFeedsUtils.getInstance().pushFeedInHeaders(answer.getHeaders(), feed);
                answer.removeHeader("mc_doc_content_provider");
                answer.removeHeader("mc_doc_content_provider_country_code");
                answer.removeHeader("mc_doc_content_type");
                if (!StringUtils.isEmpty(video.getDirectory_local_path())) {
                    answer.setHeader("mc_doc_directory_local_path", video.getDirectory_local_path());
                }
                LOGGER.debug("processing comment {} for feed {}", pubId, video.getFeed_id());
                // A path must come from the incoming header or the video. The check has to run
                // before handleCommentHeaders, which calls endsWith on that path.
                if (in.getHeader("mc_doc_directory_local_path", "", String.class).isEmpty()
                        && video.getDirectory_local_path() == null) {
                    LOGGER.debug("no directory path for comment {}... skipped!", pubId);
                    return;
                }
                handleCommentHeaders(exchange, answer, pubId, broadcaster, comment, video);
                handleCommentBodyMessage(answer, getBodyMessageFromJson(comment));
                answer.removeHeader("mc_tech_abort_processing");
            } else {
                LOGGER.debug("invalid feed reference... skipped!");
            }
         } catch (JsonParseException e) {
             LOGGER.error("parsing error on incoming JSON buffer : " + e.getMessage());
             LOGGER.error("\n JSON : " + message);
         }
      }

   }

   /**
    * Returns a document only for exactly one match; zero or several matches both give null.
    */
   private MongoDocument findComment(String pubUid) {
       Query query = new Query(Criteria.where("publication_unique_id").is(pubUid));
       List<MongoDocument> comment = mongoService.findByQuery(query, MongoDocument.class);
       if (comment != null && comment.size() == 1) {
           return comment.get(0);
       }
       return null;
   }

   /**
    * Videos are keyed by "broadcaster_videoId", for example "bc_abc", the prefix of the comment id
    * built in process.
    */
   private MongoDocument findVideo(String broadcaster, String videoId) {
       Query query = new Query(Criteria.where("publication_unique_id").is(broadcaster+"_"+videoId));
       List<MongoDocument> videoDocument = mongoService.findByQuery(query, MongoDocument.class);
       if (videoDocument != null && videoDocument.size() == 1) {
           return videoDocument.get(0);
       }
       return null;
   }

   /**
    * The incoming header path is preferred over the video's directory. The chosen path also
    * decides where the comments folder is created on disk.
    */
   private void handleCommentHeaders(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer, String pubId, String broadcaster ,JsonNode comment, MongoDocument video ) {
       String val = null;
       String localPath = exchange.getIn().getHeader("mc_doc_directory_local_path", "", String.class);
       if (localPath.isEmpty()) {
           localPath = video.getDirectory_local_path();
       }
       // A video directory such as "/data/v1" becomes "/data/v1/comments", while
       // "/data/v1/comments" is kept as is.
       if (!localPath.endsWith("/comments")) {
           // Il s'agit d'un répertoire associé à une video et non pas au répertoire de commentaires.
           localPath = Paths.get(localPath, "comments").toString();
       }
       answer.setHeader("mc_doc_base_uid", video.getId());
       answer.setHeader("mc_doc_broadcaster", broadcaster);
       answer.setHeader("mc_doc_media_type", "text");
       answer.setHeader("mc_doc_publication_unique_id", pubId);
       answer.setHeader("mc_doc_broadcaster_category", ApplicationProperties.getInstance().UGC);
       answer.setHeader("mc_doc_directory_local_path", localPath);

       // The affiliation collects the author fields found below and is forwarded with the message
       // at the end.
       Neo4jAffiliation affiliation = new Neo4jAffiliation();
       affiliation.setBroadcaster(broadcaster);
       affiliation.setAccountType("account");

       val = getAuthorIdFromJson(comment);
       if (!StringUtils.isBlank(val)) {
           answer.setHeader("mc_doc_user_id", val);
           affiliation.setUserId(val);
       }

       // Both the account and the name write mc_doc_content_provider; when both are present, the
       // name, set later, is the one kept.
       val = getAuthorAccountFromJson(comment);
       if (!StringUtils.isBlank(val)) {
           answer.setHeader("mc_doc_user_account", val);
           answer.setHeader("mc_doc_content_provider", val);
           affiliation.setUserAccount(val);
       }

       val = getAuthorNameFromJson(comment);
       if (!StringUtils.isBlank(val)) {
           answer.setHeader("mc_doc_user_name", val);
           answer.setHeader("mc_doc_content_provider", val);
           affiliation.setUserName(val);
       }

       val = getAuthorProfileFromJson(comment);
       if (!StringUtils.isBlank(val)) {
           answer.setHeader("mc_doc_profile_link", val);
           affiliation.setProfileLink(val);
       }

       val = getAuthorAvatarFromJson(comment);
       if (!StringUtils.isBlank(val)) {
           answer.setHeader("mc_doc_profile_image_url", val);
           affiliation.setProfileImgUrl(val);
       }

       // The collected date is the processing time; getLastCommentDate in CommentsFetcherProcessor
       // sorts comments by this value.
       answer.setHeader("mc_doc_collected_date", DateHelper.getSolrDateFormat(new Date()));

       // Left unset when no usable date exists, rather than set to a blank value.
       val = getPublishedDateFromJson(comment);
       if (!StringUtils.isBlank(val)) {
           answer.setHeader("mc_doc_publication_date",val);
       }

       answer.setHeader("mc_doc_media_type", "text");
       File commentFolder = new File(localPath);
       // The mkdirs result is not checked; an existing folder is fine.
       commentFolder.mkdirs();
       answer.setHeader("mc_doc_valid", true);

       // Forwarding happens last so the affiliation holds every author field set above.
       ForwardItems forwardData = new ForwardItems();
       forwardData.setAffiliation(affiliation);
       forwardData.pushInMessage(answer);
   }

   /**
    * The text travels as an InputStream header while the body stays null.
    * IOUtils.toInputStream(String) encodes with the platform default charset.
    */
   private void handleCommentBodyMessage(AnswerMessageWrapper in, String body) {
      InputStream is = IOUtils.toInputStream(body);
      in.setHeader("mc_doc_content", is);
   }

   /**
    * Uses the same rule as CommentFilter: true once two letters or digits are counted, so "a1"
    * passes and "?!" fails.
    */
   private boolean hasMoreThan2AlphaNumericCharacters(String cs) {
       if (cs == null || cs.length() == 0) {
           return false;
       }
       int sz = cs.length();
       int alphaNumericCount = 0;
       for (int i = 0; i < sz; i++) {
           if (Character.isLetterOrDigit(cs.charAt(i))) {
               alphaNumericCount++;
           }
           if (alphaNumericCount >= 2) {
               return true;
           }
       }
       return false;
   }

   /**
    * Returns "" instead of null for a missing key, so callers can test with isBlank and
    * concatenate ids without producing "null".
    */
   protected String getValueFromNode(JsonNode json, String key) {
        JsonNode node = json.get(key);
        return node != null ? node.asText() : "";
    }

   /**
    * Setter injection: dataManager resolves a video's feed in process.
    */
   public void setDataManager(DataManager dataManager) {
      this.dataManager = dataManager;
   }

   public void setCountryISOCodeFactory(
         CountryISOCodeFactory countryISOCodeFactory) {
      this.countryISOCodeFactory = countryISOCodeFactory;
   }

    /**
     * Setter injection: mongoService backs both the video and duplicate-comment lookups.
     */
    public void setMongoService(MongoService mongoService) {
        this.mongoService = mongoService;
    }
}
