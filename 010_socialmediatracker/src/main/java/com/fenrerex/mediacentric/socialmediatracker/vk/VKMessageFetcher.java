/*
 * Collects VK posts for every active VK feed, or only for the feed named in the incoming
 * "mc_doc_feed_id" header, and forwards each new post as a Camel message to the social posts
 * processing queue. For each feed with message fetching enabled, it builds VK ids from the feed
 * queries and computes a start date from stored documents and the MAX_AGE setting. It then runs
 * either keyword searches or a newsfeed call plus per-id wall reads. Posts are filtered by age,
 * deduplicated against stored documents by a publication UID, given headers and author affiliation
 * data, and sent on. VK failures go to an error queue. The injected service and DAO must be set
 * before process, which also resets the per-run context and affiliation cache.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.data.FeedDAO;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedCategory;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fenrerex.mediacentric.coredb.neo4j.Neo4jAffiliation;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.group.VKGroup;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.newsfeed.VKItem;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.newsfeed.VKNewsfeedResponseWrapper;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.user.VKUser;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall.VKAttachment;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall.VKLink;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall.VKPhoto;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall.VKVideo;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall.VKWallResponseWrapper;
import com.mongodb.DBObject;

import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.impl.DefaultMessage;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VKMessageFetcher extends NotificationProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(VKMessageFetcher.class);
    /**
     * Used three ways: it replaces the leading "-" of a group id to form the account id, it marks
     * an id as a group in getAffiliationData, and it is stripped off again before the group
     * lookup.
     */
    public static final String GROUP_PREFIX = "club";

    private VKService vkService;
    private FeedDAO feedDAO;
    /**
     * Set at the start of each process call and used later by processPosts to build outgoing
     * messages, so processPosts depends on process having run first.
     */
    private CamelContext camelContext;
    /**
     * Per-run cache of author affiliation data, keyed by account id with any "club" prefix kept.
     * It is replaced by an empty map at each process call, so entries never outlive one run.
     */
    private Map<String, Neo4jAffiliation> affiliations;

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        camelContext = exchange.getContext();

        //get feed id if any (0 when absent)
        Integer newFeed = exchange.getIn().getHeader("mc_doc_feed_id", 0, Integer.class);

        // step 1 : find vk feeds to crawl
        List<Feed> feedToCrawl = getFeedToCrawl(newFeed);

        // The cache is rebuilt before any post is processed so that affiliate and
        // getAffiliationData always find a map.
        affiliations = new HashMap<>();

        // A null or empty feed list ends the run without touching the DAO or VK.
        if (Objects.nonNull(feedToCrawl) && !feedToCrawl.isEmpty()) {
            //step 2: foreach vk feed to crawl:
            FeedCategory account = feedDAO.getFeedCategory("Account");
            FeedCategory group = feedDAO.getFeedCategory("Group");
            FeedCategory search = feedDAO.getFeedCategory("Search");

            for (Feed feed : feedToCrawl) {
                // Categories are matched by id here, while getAllIds compares the category objects
                // with equals.
                boolean isSearch = feed.getCategory().getCategoryId().equals(search.getCategoryId());
                // step 2b : only feeds with the fetch messages setting enabled
                LOGGER.trace("feed {}-{} fetchMsgs? {}", feed.getFeedId(), feed.getName(), feed.get(FeedSettingsEnum.FETCH_MESSAGES));
                // Boolean.valueOf is true only for "true" in any case. A missing setting gives
                // false, and the feed is skipped.
                if (Boolean.valueOf(feed.get(FeedSettingsEnum.FETCH_MESSAGES))) {
                    List<String> ids = getAllIds(feed, account, group, search);

                    //step 2d : calcul la date de dernier fetch
                    Date lastDate = calculLastDate(feed);

                    List<VKItem> posts = new ArrayList<>();
                    // step 2e: get newsfeed (walls) / fetch messages by author AND keyword !!
                    if (isSearch) {
                        try {
                            // On failure the error is reported and posts stays the empty list
                            // created above.
                            posts = retrieveSearchResults(ids, feed.getFeedId(), lastDate);
                        } catch (MediaCentricException e) {
                            processMediacentricException(e, feed);
                        }
                    } else {
                        try {
                            posts = retrievePosts(ids, feed.getFeedId(), lastDate);
                        } catch (MediaCentricException e) {
                            processMediacentricException(e, feed);
                        }

                        // This block has its own try, so a failed newsfeed call does not stop the
                        // wall reads, and their posts are added to whatever was already gathered.
                        try {
                            // isSearch is always false in this branch. Wall posts are not bounded
                            // by lastDate here; keepDocument and the UID lookup in processPosts
                            // filter them instead.
                            List<VKItem> wallPosts = retrieveWallPosts(ids, feed.getFeedId(), isSearch);
                            posts.addAll(wallPosts);

                        } catch (MediaCentricException e) {
                            processMediacentricException(e, feed);
                        }
                    }

                    LOGGER.info("{} messages found for feed id {}", posts.size(), feed.getFeedId());

                    // if not empty: process all items found
                    if (!posts.isEmpty()) {
                        processPosts(posts, feed, isSearch);
                    }

                    //sleep
                    sleep(2, 5);
                    // sleep restores the interrupt flag when interrupted, which lets this check
                    // stop the feed loop early.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                } // end fetch messages
            } // end loop all feeds
        } // end if feeds

    }

    /**
     * Send mediacentric exception to a devoted queue
     */
    private void processMediacentricException(MediaCentricException e, Feed feed) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("mc_tech_user_id", feed.getUserId());
        headers.put("mc_doc_feed_id", feed.getFeedId());

        LOGGER.trace("We will send to VK_ERROR_HANDLER queue: {}, {}", e.getMessage(), headers);
        // Sent one-way (InOnly) with the exception message as body. The two headers tell the error
        // handler which user and feed failed.
        mProducer.sendBodyAndHeaders(ApplicationProperties.getInstance().VK_ERROR_HANDLER, ExchangePattern.InOnly, e.getMessage(), headers);
    }

    private List<VKItem> retrieveSearchResults(List<String> queries, Integer feedId, Date lastDate) throws MediaCentricException {
        LOGGER.info("Search attempt for feed {}", feedId);
        LOGGER.trace("IN retrieveSearchResults({}, {}, {})", queries, feedId, lastDate);
        Date now = new Date();
        List<VKItem> items = new ArrayList<>();
        for (String query : queries) {
            VKNewsfeedResponseWrapper posts;
            if (Objects.isNull(lastDate)) {
                posts = vkService.newsfeedSearch(query, 0L, 0L);
                LOGGER.trace("IN retrieveSearchResults: newsfeedSearch({}, {}, {}): {}", query, 0, 0, posts);
            } else {
                // Dates are turned from milliseconds into whole seconds by integer division, e.g.
                // 5,500 ms becomes 5.
                posts = vkService.newsfeedSearch(query, lastDate.getTime() / 1000, now.getTime() / 1000);
                LOGGER.trace("IN retrieveSearchResults: newsfeedSearch({}, {}, {}): {}", query, lastDate.getTime() / 1000, now.getTime() / 1000, posts);
            }
            if (Objects.nonNull(posts)) {
                // Results of all queries are merged into one list in query order, with no
                // deduplication at this stage.
                items.addAll(posts.getResponse().getItems());
            }
            // Waits 1 second between queries, since nextLong(1, 2) can only return 1.
            sleep(1, 2);
        }
        return items;
    }

    private List<VKItem> retrievePosts(List<String> ids, Integer feedId, Date lastDate) throws MediaCentricException {
        LOGGER.info("Tentative de récupération des messages pour le flux {}", feedId);
        LOGGER.trace("IN retrievePosts({}, {}, {})", ids, feedId, lastDate);
        Date now = new Date();
        VKNewsfeedResponseWrapper posts;
        if (Objects.isNull(lastDate)) {
            // With no start date, 0 is passed for both the start and end bounds; every id of the
            // feed goes in this single call.
            posts = vkService.newsfeed(ids, "post", 0L, 0L);
            LOGGER.trace("IN retrievePosts: newsfeed({}, {}, {}, {}): {}", ids, "post", 0, 0, posts);
        } else {
            posts = vkService.newsfeed(ids, "post", lastDate.getTime() / 1000, now.getTime() / 1000);
            LOGGER.trace("IN retrievePosts: newsfeed({}, {}, {}, {}): {}", ids, "post", lastDate.getTime() / 1000, now.getTime() / 1000, posts);
        }
        // A null wrapper yields an empty, modifiable list, so process can add wall posts to it.
        return Objects.nonNull(posts) ? posts.getResponse().getItems() : new ArrayList<>();
    }

    private List<VKItem> retrieveWallPosts(List<String> ids, Integer feedId, boolean search) throws MediaCentricException {
        LOGGER.info("Tentative de récupération des messages pour le flux {}", feedId);
        LOGGER.trace("IN retrieveWallPosts({}, {}, {})", ids, feedId, search);
        VKWallResponseWrapper wrapper;
        List<VKItem> posts = new ArrayList<>();
        if (!search) {
            for (String id : ids) {
                wrapper = vkService.getWall(id);
                // Walls that come back null or with no items add nothing, so one empty wall does
                // not affect the others.
                if (Objects.nonNull(wrapper) && !wrapper.getResponse().getItems().isEmpty()) // in case of page id or error
                {
                    posts.addAll(wrapper.getResponse().getItems());
                    LOGGER.trace("IN retrieveWallPosts: {}= {}", id, posts);
                }
            }
        }
        return posts;
    }

    /**
     * Internal method to manage posts after fetching
     */
    private void processPosts(List<VKItem> posts, Feed feed, boolean isSearch) {
        LOGGER.trace("IN processPosts({}, {}, {})", posts, feed.getFeedId(), isSearch);
        // Read once per batch, so every post in the batch follows the same comments decision.
        boolean fetchComments = StringUtils.equalsIgnoreCase(feed.get(FeedSettingsEnum.FETCH_COMMENTS), "true");
        int counter = 0;
        for (VKItem post : posts) {
            // For example, a date of "1500" becomes 1,500,000 ms.
            Date publicationDate = new Date(Long.parseLong(post.getDate()) * 1000);// le timestamp est en s
            if (keepDocument(publicationDate, feed)) {
                String accountId = extractId(post);
                // Only the first "-" is replaced: a group author "-123" becomes "club123", while a
                // user id "456" stays as it is.
                accountId = StringUtils.replaceOnce(accountId, "-", GROUP_PREFIX);
                // The post_id field is preferred, with the numeric id as fallback. With
                // broadcaster "B", account "club123" and id 45, the UID is "B_club123_45".
                String id = StringUtils.defaultIfBlank(post.getPost_id(), String.valueOf(post.getId()));
                String postId = feed.getBroadcaster().getName() + "_" + accountId + "_" + id;
                LOGGER.debug("NEW POST UID = {}", postId);
                // The lookup uses only the UID and not the feed, so a post already stored for any
                // feed is skipped here.
                DBObject mongoDoc = MediacentricDaoFactory.getDocumentDao().findDocumentObjectByPublicationUID(postId);
                if (mongoDoc == null) {
                    Map<String, Object> headers = new HashMap<>();
                    // The directory path below reads "mc_tech_feed_root_dir" from this map, so the
                    // feed headers must be pushed first.
                    CamelFeedsUtils.getInstance().pushFeedInHeaders(headers, feed);
                    headers.put("mc_doc_user_id", accountId);

                    // Gives root/club123/B_club123_45 for the example UID above.
                    String dirLocalPath = Paths.get(headers.get("mc_tech_feed_root_dir").toString(), accountId, postId).toString();

                    headers.put("mc_doc_directory_local_path", dirLocalPath);
                    headers.put("mc_doc_publication_unique_id", postId);
                    // the wall the post is on (its comments are asked from it), else its author
                    headers.put("mc_tech_source_id", StringUtils.defaultIfEmpty(post.getOwner_id(), post.getFrom_id()));
                    headers.put("mc_doc_publication_date", DateHelper.getSolrDateFormat(publicationDate));
                    // The Mongo id combines the UID with the feed id, so the same post yields
                    // different ids in different feeds.
                    String uid = MongoTools.getMongoID(
                            new MongoDBObject("mc_doc_publication_unique_id", postId).append("mc_doc_feed_id", feed.getFeedId()));
                    LOGGER.debug("Feed {}, Mongo generated uid is : {}", feed.getFeedId(), uid);
                    headers.put("mc_doc_uid", uid);
                    if (!isSearch) {
                        boolean isMainUser = false;
                        // A post is from a main user when its account id equals one of the feed
                        // queries exactly. Search feeds get no main-user header at all.
                        for (FeedQuery fq : feed.getQueries()) {
                            if (accountId.equals(fq.getQuery())) {
                                isMainUser = true;
                                break;
                            }
                        }
                        headers.put("mc_doc_main_user", isMainUser);
                    }
                    headers.put("mc_doc_broadcaster", feed.getBroadcaster().getName());
                    headers.put("mc_doc_broadcaster_category", feed.getBroadcasterCategory().getName());
                    headers.put("mc_doc_collected_date", DateHelper.format(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
                    headers.put("mc_doc_media_type", "text");
                    headers.put("mc_doc_feed_id", feed.getFeedId());
                    headers.put("mc_tech_type", "post");
                    //specific headers
                    boolean geoEnabled = false;
                    if (Objects.nonNull(post.getGeo())) {
                        // Coordinates are taken as "latitude longitude" separated by a space, e.g.
                        // "55.75 37.61" gives 55.75 and 37.61.
                        if (StringUtils.isNotEmpty(post.getGeo().getCoordinates())) {
                            headers.put("mc_doc_geo_enabled", true);
                            String[] parts = post.getGeo().getCoordinates().split(" ");
                            float lat = Float.parseFloat(parts[0]);
                            float lon = Float.parseFloat(parts[1]);
                            headers.put("mc_doc_latitude", lat);
                            headers.put("mc_doc_longitude", lon);
                            geoEnabled = true;
                        }
                        if (Objects.nonNull(post.getGeo().getPlace())) {
                            // Place coordinates are a fallback, used only when no coordinate
                            // string was found and both values are non-zero.
                            if (!geoEnabled && post.getGeo().getPlace().getLatitude() != 0 && post.getGeo().getPlace().getLongitude() != 0) {
                                geoEnabled = true;
                                headers.put("mc_doc_latitude", post.getGeo().getPlace().getLatitude());
                                headers.put("mc_doc_longitude", post.getGeo().getPlace().getLongitude());
                            }
                            // Place names are set whenever a place exists, even when its
                            // coordinates were not used.
                            headers.put("mc_doc_place_full_name", String.format("%s, %s", post.getGeo().getPlace().getTitle(), post.getGeo().getPlace().getCountry()));
                            headers.put("mc_doc_place_name", post.getGeo().getPlace().getCity());
                        }
                    }
                    // Overwrites the earlier header with the final flag, so it is false unless one
                    // of the two sources supplied coordinates.
                    headers.put("mc_doc_geo_enabled", geoEnabled);

                    //message text
                    StringBuilder sb = new StringBuilder();
                    String content = post.getText();
                    if (StringUtils.isNotBlank(content)) {
                        sb.append(content);
                    }
                    //attachements
                    if (Objects.nonNull(post.getAttachments()) && post.getAttachments().size() > 0) {
                        // Video titles and descriptions are appended to the same text builder,
                        // after the post text.
                        handleAttachements(post, headers, sb);
                    }

                    headers.put("mc_doc_valid", true);

                    // Built with the context saved by process.
                    AnswerMessageWrapper messageWrapper = AnswerMessageWrapper.create(new DefaultMessage(camelContext));
                    // affiliate may set the message body and adds profile keys to the headers map,
                    // so it must run before setHeaders copies the map onto the message.
                    affiliate(messageWrapper, headers, accountId, feed);
                    messageWrapper.setHeaders(headers);

                    // send content as an input stream
                    String value = sb.toString();
                    if (StringUtils.isNotBlank(value)) {
                        // The text goes out as a stream header only when it is not blank; posts
                        // with no text carry no content header.
                        InputStream contentStream = IOUtils.toInputStream(value);
                        messageWrapper.setHeader("mc_doc_content", contentStream);
                    }
                    LOGGER.debug("forwarding message {} for feed {} to social_posts_processing", uid, feed.getFeedId());
                    //send message to social_posts_processing queue
                    messageWrapper.sendTo(mProducer, ApplicationProperties.getInstance().SOCIAL_POSTS_PROCESSING);
                    counter++;
                    // Waits 5 to 9 seconds after each forwarded post, so a large batch can take
                    // minutes.
                    sleep(5, 10);
                    if (fetchComments) {
                        LOGGER.debug("Request fetching comments for post {} and feed {}", messageWrapper.getHeader("mc_doc_publication_unique_id"), feed.getFeedId());
                        // The same message, with the same headers, is sent a second time to the
                        // comments queue.
                        messageWrapper.sendTo(mProducer, ApplicationProperties.getInstance().VK_COMMENTS_COLLECT);
                    }
                } else {
                    LOGGER.debug("Feed id {} : skipping duplicate message with uid {}", feed.getFeedId(), mongoDoc.get(CamelUtils.cleanKeyPrefix("mc_doc_uid", true, true)));
                }
            } else {
                LOGGER.debug("Feed id {} : the post has been ignored because it is too old {} ({}) ", feed.getFeedId(), publicationDate, post.getPost_id());
            }
        }
        LOGGER.debug("{} messages for feed {} forwarded to social_posts_processing", counter, feed.getFeedId());
    }

    private List<Feed> getFeedToCrawl(Integer newFeed) {
        List<Feed> feedToCrawl;
        // A requested feed is crawled whatever its activation state; otherwise only feeds with
        // activation 1 in the VK module are loaded.
        if (newFeed != 0) {
            Feed foundFeed = feedDAO.find(newFeed);
            feedToCrawl = new ArrayList<>(1);
            feedToCrawl.add(foundFeed);
        } else {
            feedToCrawl = feedDAO.findByActivationAndModule(1, MediacentricModule.VK);
        }
        return feedToCrawl;
    }

    private void sleep(int floor, int cap) {
        try {
            LOGGER.debug("sleeping for few seconds");
            // The upper bound is exclusive, so sleep(a, b) waits between a and b - 1 whole
            // seconds.
            TimeUnit.SECONDS.sleep(ThreadLocalRandom.current().nextLong(floor, cap));
        } catch (InterruptedException e) {
            LOGGER.warn("Unable to sleep for politness", e);
            // The flag is set again so that callers, such as the feed loop in process, can see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Internal utils method to handle post attachements
     */
    private void handleAttachements(VKItem post, Map<String, Object> headers, StringBuilder sb) {
        List<String> mediaEntities = new ArrayList<>();
        List<String> urlEntities = new ArrayList<>();
        for (VKAttachment attachment : post.getAttachments()) {
            // Photos and video thumbnails go to the media list, link URLs to the URL list, and
            // other types are only logged.
            switch (attachment.getType()) {
                case "photo":
                    VKPhoto photo = attachment.getPhoto();
                    if (Objects.nonNull(photo)) {
                        // The 604 size is preferred, with src as the fallback when it is blank.
                        mediaEntities.add(StringUtils.defaultIfBlank(photo.getPhoto_604(), photo.getSrc()));
                    }
                    break;
                case "video":
                    VKVideo video = attachment.getVideo();
                    // Each video starts on a new line, and each non-blank title and description
                    // ends with a newline.
                    sb.append("\n");
                    if (StringUtils.isNotBlank(video.getTitle())) {
                        sb.append(video.getTitle()).append("\n");
                    }
                    if (StringUtils.isNotBlank(video.getDescription())) {
                        sb.append(video.getDescription()).append("\n");
                    }
                    // The 800 thumbnail is preferred over the 320 one, and none is added when both
                    // are blank.
                    String image = StringUtils.defaultIfBlank(video.getPhoto_800(), video.getPhoto_320());
                    if (StringUtils.isNotBlank(image)) {
                        mediaEntities.add(image);
                    }
                    break;
                case "link":
                    VKLink link = attachment.getLink();
                    if (Objects.nonNull(link)) {
                        urlEntities.add(link.getUrl());
                    }
                    break;
                default:
                    LOGGER.debug("Unknown attachment type {} ", attachment.getType());
            }
        }
        if (!mediaEntities.isEmpty()) {
            // Several entries are joined with newlines into one header value; the header is left
            // out when the list is empty.
            headers.put("mc_doc_media", StringUtils.join(mediaEntities, "\n"));
        }
        if (!urlEntities.isEmpty()) {
            headers.put("mc_doc_url", StringUtils.join(urlEntities, "\n"));
        }
    }

    /**
     * Builds the list of ids to query from the feed queries, depending on the feed category
     */
    private List<String> getAllIds(Feed feed, FeedCategory account, FeedCategory group, FeedCategory search) {
        List<String> ids = new ArrayList<>();
        // Account and search feeds use their queries unchanged, e.g. query "123" stays "123". A
        // feed in any other category than these three gets an empty list.
        if (account.equals(feed.getCategory()) || search.equals(feed.getCategory())) {
            //account & search use ids as they are
            ids.addAll(feed.getQueries()
                    .stream()
                    .map(FeedQuery::getQuery)
                    .collect(Collectors.toList()));

        } else if (group.equals(feed.getCategory())) {
            //add "-" before the id to get group wall
            ids.addAll(feed.getQueries()
                    .stream()
                    .map(fq -> "-" + fq.getQuery())
                    .collect(Collectors.toList()));
        }
        return ids;
    }

    public void setVkService(VKService vkService) {
        this.vkService = vkService;
    }

    /**
     * Collect user or page info for future enrichment of the MediaCentric document
     */
    private Neo4jAffiliation getAffiliationData(String broadcaster, String vkId) {
        Neo4jAffiliation affiliation = null;

        try {
            // Ids with the "club" prefix are looked up as groups after the prefix is removed, e.g.
            // "club123" as "123"; all other ids are looked up as user profiles.
            if (StringUtils.startsWith(vkId, GROUP_PREFIX)) {
                VKGroup group = vkService.getVKGroupByUid(StringUtils.removeStart(vkId, GROUP_PREFIX));
                if (Objects.nonNull(group)) {
                    affiliation = VKAffiliationHelper.prepareGroupHeaders(group, broadcaster);
                }
            } else {
                VKUser user = vkService.getVKProfileByUid(vkId);

                if (Objects.nonNull(user)) {
                    affiliation = VKAffiliationHelper.getUserAffiliation(user, broadcaster);
                }
            }
        } catch (MediaCentricException ex) {
            // VK failures are only logged, so the post is still forwarded, just without
            // affiliation data.
            LOGGER.error("Failed to retrieve user info from VK ", ex);
        }

        // The result is stored even when it is null, under the id with its prefix kept.
        affiliations.put(vkId, affiliation);

        return affiliation;
    }

    private String extractId(VKItem post) {
        //if from_id empty, use owner_id
        String accountId = post.getFrom_id();
        if (StringUtils.isEmpty(accountId)) {
            accountId = post.getOwner_id();
        }
        if (StringUtils.isEmpty(accountId)) {
            accountId = "";
        }
        return accountId;
    }

    private void affiliate(AnswerMessageWrapper messageWrapper, Map<String, Object> headers, String accountId, Feed feed) {
        // The cache is read with the id as passed, "club" prefix included.
        String userId = StringUtils.removeStart(accountId, GROUP_PREFIX);
        // A cached entry avoids a second VK call for authors seen earlier in the same run.
        Neo4jAffiliation affiliation = affiliations.get(accountId);

        // An empty account id, the fallback from extractId, is never looked up.
        if (affiliation == null && !StringUtils.isEmpty(userId)) {
            affiliation = getAffiliationData(feed.getBroadcaster().getName(), accountId);
        }

        if (affiliation != null) {
            // The affiliation, as JSON, becomes the message body; the headers below copy some of
            // its fields.
            messageWrapper.setBody(affiliation.toJson());

            headers.put("mc_doc_profile_link", affiliation.getProfileLink());
            headers.put("mc_doc_profile_image_url", affiliation.get("mc_doc_profile_image_url"));
            headers.put("mc_doc_user_account", affiliation.getUserAccount());
            headers.put("mc_doc_user_name", affiliation.getUserName());
            // Location is added only when non-empty, so the header is left out rather than set
            // blank.
            if (!StringUtils.isEmpty((String) affiliation.get("mc_doc_user_location"))) {
                headers.put("mc_doc_user_location", affiliation.get("mc_doc_user_location"));
            }
        }
    }

    private Date calculLastDate(Feed feed) {
        // The later of two dates wins: the last stored publication date of the feed, or midnight
        // MAX_AGE days ago. With MAX_AGE "7", a stored date from ten days ago is replaced by
        // midnight seven days ago, while one from yesterday is kept.
        Date lastDate = MediacentricDaoFactory.getDocumentDao().findLastPublicationDateByFeedId(feed.getFeedId());
        String maxAgeSetting = feed.get(FeedSettingsEnum.MAX_AGE);
        // With no MAX_AGE setting the stored date is returned as is, which may be null.
        if (StringUtils.isNotEmpty(maxAgeSetting)) {
            int maxAge = Integer.parseInt(maxAgeSetting);
            // The window starts at local midnight, so the whole first day is included whatever
            // time the run starts.
            DateTime startDate = new DateTime().minusDays(maxAge).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
            if (Objects.isNull(lastDate) || startDate.getMillis() > lastDate.getTime()) {
                lastDate = startDate.toDate();
            }
        }
        return lastDate;
    }

    /**
     * Detect if the document needs to be saved. This method refers specific document date, NOT the date of last fetchting settings
     */
    private boolean keepDocument(Date publicationDate, Feed feed) {
        // The age test uses the same midnight boundary as calculLastDate, so posts from wall
        // reads, which have no date bound, are cut at the same point.
        String maxAgeSetting = feed.get(FeedSettingsEnum.MAX_AGE);
        if (StringUtils.isNotEmpty(maxAgeSetting)) {
            int maxAge = Integer.parseInt(maxAgeSetting);
            DateTime startDate = new DateTime().minusDays(maxAge).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
            // The test is strict, so a post published exactly at the boundary midnight is dropped.
            // Without MAX_AGE every post is kept.
            return publicationDate.after(startDate.toDate());
        }
        return true;
    }

    public void setFeedDAO(FeedDAO feedDAO) {
        this.feedDAO = feedDAO;
    }

}
