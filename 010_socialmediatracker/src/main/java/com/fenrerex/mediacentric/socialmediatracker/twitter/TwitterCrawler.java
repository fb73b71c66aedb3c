/*
 * Turns twitter4j statuses into Camel exchanges whose mc_doc_* headers describe a tweet, and sends
 * them asynchronously to the Twitter processing queue. handleStatus is the main path: it rebuilds
 * the full text and links a retweet or quote to a base document, first handling the base tweet
 * itself when it is not yet stored. It then fills location, place, URL, hashtag and media headers,
 * upserts a few fields under the tweet's uid, and sends. GetStatusMsg, computePlaceLocation and
 * getTweetMedias supply parts of that message. deduplicate derives the uid for a new tweet, and
 * expandAliases and getTweetIdFromUrl prepare queries and ids; the producer is injected and
 * aliasTermDAO comes through its setter.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.geoloc.TimezoneInfo;
import com.fenrerex.mediacentric.commons.geoloc.TimezoneLocator;
import com.fenrerex.mediacentric.commons.html.HtmlUtils;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.camel.ForwardItems;
import com.fenrerex.mediacentric.coredb.data.AliasTermDAO;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.GeoLocation;
import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Place;
import twitter4j.Status;
import twitter4j.URLEntity;

public class TwitterCrawler {

	private static final Logger LOGGER = LoggerFactory.getLogger(TwitterCrawler.class);

	private static final Pattern RECIPIENT_PATTERN = Pattern.compile(
			"\\B@\\w+\\b");

	public static final String BROADCASTER = "Twitter";
	/**
	 * Group 2 is the status id: everything after /status/ up to the first '.', '?' or '/'. The
	 * optional group 1 accepts a subdomain such as "mobile.".
	 */
	public static final Pattern TWEET_URL_PATTERN = Pattern.compile("https://([^.]*.)?twitter.com/.*/status/([^.?/]*).*$");
	public static final String TWITTER_BASE_URL = "https://twitter.com/";

	private final CountryISOCodeFactory countryISOCodeFactory;
	/**
	 * Captures alias tokens: an underscore followed by upper-case letters, digits or underscores,
	 * where the underscore starts a word, e.g. "_CAR" in "_CAR sale".
	 */
	public static final Pattern SYN_PATTERN =
			Pattern.compile("\\b(_[A-Z0-9_]+)");
	@Produce
	private ProducerTemplate producer;

	private final TimezoneLocator timezoneLocator;

	public Map<String, Long> usersId;

	private AliasTermDAO aliasTermDAO;

	public void setAliasTermDAO(AliasTermDAO aliasTermDAO) {
		this.aliasTermDAO = aliasTermDAO;
	}

	public TwitterCrawler(CountryISOCodeFactory countryISOCodeFactory,
			TimezoneLocator timezoneLocator) {
		this.countryISOCodeFactory = countryISOCodeFactory;
		this.timezoneLocator = timezoneLocator;
		usersId = new HashMap<String, Long>();
	}

	private Boolean isVideoThumbnail(MediaEntity entity) {
		return "video".equals(entity.getType()) && entity.getMediaURL().endsWith(".jpg");
	}

	/**
	 * Returns the status text. A retweet of at least 140 characters ending in " ..." or "…" loses
	 * that marker and gets the rest from the retweeted status's text, following the first place
	 * that text contains the characters just before the marker (96 for " ...", 99 for "…"). If
	 * that anchor is not found, substringAfter gives an empty string and only the cut text
	 * remains.
	 */
	protected String GetStatusMsg(Status status) {
		String msg = status.getText();
		// HACK to let closing suspension dots
		if (status.isRetweet() && msg.length() >= 140) {
			if (StringUtils.endsWith(msg, " ...")) {
				msg = StringUtils.removeEnd(msg, " ...")
						+ StringUtils.substringAfter(status.getRetweetedStatus().getText(), StringUtils.substring(msg, -100, -4));
			} else if (StringUtils.endsWith(msg, "…")) {
				msg = StringUtils.removeEnd(msg, "…")
						+ StringUtils.substringAfter(status.getRetweetedStatus().getText(), StringUtils.substring(msg, -100, -1));
			}
		}
		return msg;
	}

	protected String getStatusMatchingTexts(Status status) {
		String msg = GetStatusMsg(status);
		// concatenate urls
		if (status.getURLEntities() != null) {
			for (URLEntity e : status.getURLEntities()) {
				msg += " " + e.getExpandedURL().replaceAll("/", " ").replaceAll("\\.", " ");
			}
		}
		return msg;
	}

	/**
	 * uid is the id this tweet's document gets. fatherUid, when not null, goes to
	 * mc_doc_father_uid and is passed unchanged into the recursive calls for base tweets. With no
	 * feed, it throws before anything is built or sent.
	 */
	protected void handleStatus(final CamelContext camelContext, final Status status, final Feed feed, final String uid, final String fatherUid) throws MediaCentricException {

		if (feed == null) {
			throw new MediaCentricException("Failed fo associate following tweet with a feed" + status);
		}

		// initialize
		final Exchange newExchange = new DefaultExchange(camelContext);
		final AnswerMessageWrapper message = AnswerMessageWrapper.create(newExchange.getIn());

		// share user's headers
		message.setHeaders(TwitterAffiliationHelper.getUserHeaders(status.getUser()));
		// get identifiers
		String screenName = status.getUser().getScreenName();
		String userId = Long.toString(status.getUser().getId());
		String statusId = Long.toString(status.getId());

		// get content and public id of original document
		String textRebuilt = GetStatusMsg(status);
		String quotedContent = null;
		final String retweetedUid, pubId;
		// A retweet is linked to its original only when the original and its author have positive
		// ids; otherwise the quote branch is tried. When no base document is found, its uid is
		// computed from the same publication id and feed id that deduplicate uses. The base tweet
		// is then handled first, so it is submitted before the retweet that points to it.
		if (status.isRetweet() && status.getRetweetedStatus().getId() > 0
				&& status.getRetweetedStatus().getUser() != null
				&& status.getRetweetedStatus().getUser().getId() > 0) {
			pubId = MCUtils.getTwitterPublicationID(status.getRetweetedStatus().getUser().getScreenName(), status.getRetweetedStatus().getId());
			retweetedUid = MediacentricDaoFactory.getDocumentDao().findUIDByPublicationID(pubId);
			message.setHeader("mc_doc_retweeted_id", pubId);
			// if we have not found base document, recreate a minimal one before inserting new one
			if (retweetedUid == null) {
				MongoDBObject newDoc = new MongoDBObject();
				newDoc.append("mc_doc_publication_unique_id", pubId);
				newDoc.append("mc_doc_feed_id", feed.getFeedId());
				final String parentUid = MongoTools.getMongoID(newDoc);
				handleStatus(camelContext, status.getRetweetedStatus(), feed, parentUid, fatherUid);
				message.setHeader("mc_doc_base_uid", parentUid);
			} else {
				message.setHeader("mc_doc_base_uid", retweetedUid);
			}

		} else if (status.getQuotedStatus() != null) {
			pubId = MCUtils.getTwitterPublicationID(status.getQuotedStatus().getUser().getScreenName(), status.getQuotedStatus().getId());
			quotedContent = " 'RT @" + status.getQuotedStatus().getUser().getScreenName() + " " + status.getQuotedStatus().getText() + "'";
			retweetedUid = MediacentricDaoFactory.getDocumentDao().findUIDByPublicationID(pubId);
			message.setHeader("mc_doc_retweeted_id", pubId);
			// if we have not found base document, recreate a minimal one before inserting new one
			if (retweetedUid == null) {
				MongoDBObject newDoc = new MongoDBObject();
				newDoc.append("mc_doc_publication_unique_id", pubId);
				newDoc.append("mc_doc_feed_id", feed.getFeedId());
				final String parentUid = MongoTools.getMongoID(newDoc);
				handleStatus(camelContext, status.getQuotedStatus(), feed, parentUid, fatherUid);
				message.setHeader("mc_doc_base_uid", parentUid);
			} else {
				message.setHeader("mc_doc_base_uid", retweetedUid);
			}
		}

		// push feed
		CamelFeedsUtils.getInstance().pushFeedInHeaders(message, feed);
		// set lang by hint if needed (a feed with no language, as search and location feeds, too)
		if (StringUtils.isNotBlank(status.getUser().getLang()) && (feed.getLanguage() == null || "und".equals(feed.getLanguage().getAlpha2bCode()) || "mul".equals(feed.getLanguage().getAlpha2bCode()))) {
			message.setHeader("mc_doc_lang_hint", countryISOCodeFactory.getLanguageISOCodeFactory().getLanguageIsoCodeByBigramm(status.getUser().getLang()).getCode2b());
		}
		// tweet author is one of the feed's queried users => consider as main user
		boolean mainUser = feed.getQueries().stream().anyMatch(q -> StringUtils.equalsIgnoreCase(userId, q.getQuery()));
		if (mainUser) {
			message.setHeader("mc_doc_main_user", true);
		}
		message.setHeader("mc_doc_collected_date", DateHelper.format(new Date(), DateHelper.W3C_FORMATTER));

		// Reads mc_tech_feed_root_dir, which pushFeedInHeaders has just put in the headers, and
		// joins it with the uid.
		final String localPath = getLocalPathForTweet(message.getHeaders(), uid);
		// twitter4j reports -1 when the status is not a reply.
		if (status.getInReplyToStatusId() != -1) {
			message.setHeader("mc_doc_reply_to_id", status.getInReplyToStatusId());
		}
		message.setHeader("mc_doc_directory_local_path", localPath);
		message.setHeader("mc_doc_publication_unique_id", MCUtils.getTwitterPublicationID(status.getUser().getScreenName(), status.getId()));
		message.setHeader("mc_doc_publication_id", status.getId());

		// Get recipient
		Matcher recipientsMatcher = RECIPIENT_PATTERN.matcher(textRebuilt);
		// All mentions are joined with newlines, e.g. "@a hi @b" gives "@a", a newline, then "@b".
		// No header is set when there is no mention.
		if (recipientsMatcher.find()) {
			String recipientsList = recipientsMatcher.group();
			while (recipientsMatcher.find()) {
				// string with newline character as separator
				recipientsList += "\n"+recipientsMatcher.group();
			}
			message.setHeader("mc_doc_recipient", recipientsList);
		}
		// Get tweet URL
		message.setHeader("mc_doc_link", TWITTER_BASE_URL + userId + "/status/" + statusId + "/");

		// TIME ZONE Handling
		final String timeZone = status.getUser().getTimeZone();
		if (!StringUtils.isEmpty(timeZone)) {
			message.setHeader("mc_doc_time_zone", timeZone);
		}

		// Handling geolocation
		GeoLocation geoloc = status.getGeoLocation();
		// Location falls back in this order: the tweet's own point; the centre of its place
		// bounding box, with the place full name as user location; a lookup of the user's location
		// text; and finally a lookup of the user's time zone. Only the first two set
		// mc_doc_geo_enabled to true.
		if (geoloc == null) {
			geoloc = this.computePlaceLocation(status);
			if (geoloc != null) {
				message.setHeader("mc_doc_user_location", status.getPlace().getFullName());
			}
		}
		if (geoloc != null) {
			LOGGER.debug("GOT GEOLOCATED TWEET {}  isGeolocated = {}  geoloc = {} - {}",
					statusId, status.getGeoLocation() != null, geoloc.getLatitude(), geoloc.getLongitude());
			message.setHeader("mc_doc_latitude", geoloc.getLatitude());
			message.setHeader("mc_doc_longitude", geoloc.getLongitude());
			message.setHeader("mc_doc_geo_enabled", true);
		} else {
			// perform reverse geoloc of user location or timezone
			TimezoneInfo tzInfo = null;
			if (!StringUtils.isEmpty(status.getUser().getLocation())) { //user location set as label
				// Text from the first comma or slash on is cut, so "Paris, France" is looked up as
				// "Paris".
				tzInfo = timezoneLocator.getTimezoneInfo(status.getUser().getLocation().replaceAll("[,/].*$", ""));
			}
			if (tzInfo == null && !StringUtils.isEmpty(timeZone)) {
				tzInfo = timezoneLocator.getTimezoneInfo(timeZone);
			} // timezone as label, used as fallback
			if (tzInfo != null) {
				// Replaces any time zone header set above with the name the locator resolved.
				message.setHeader("mc_doc_time_zone", tzInfo.getName());
				message.setHeader("mc_doc_latitude", tzInfo.getLat());
				message.setHeader("mc_doc_longitude", tzInfo.getLon());
				message.setHeader("mc_doc_geo_enabled", false);
			}
		}

		final Date createdAt = status.getCreatedAt(); // publication date in W3C format
		if (createdAt != null) {
			message.setHeader("mc_doc_publication_date", DateHelper.format(createdAt, DateHelper.W3C_FORMATTER));
		}
		String source = status.getSource();
		if (source != null) {
			// extract content of <a></a>
			message.setHeader("mc_doc_source_application", HtmlUtils.removeMarkups(source).trim());
		}
		message.setHeader("mc_doc_content_provider", screenName);
		// Starts as "UNK" or the feed's country; a tweet with a place overwrites it below with the
		// place's country.
		String iso3Code = "UNK";
		if (feed.getCountry() != null) {
			iso3Code = feed.getCountry().getIso3Code();
		}
		message.setHeader("mc_doc_content_provider_country_code", iso3Code);
		message.setHeader("mc_doc_device", "Web");

		// Place associated to tweet
		Place place = status.getPlace();
		if (place != null) {
			final String country = place.getCountry();
			message.setHeader("mc_doc_country", country);
			final String countryCode = place.getCountryCode();
			message.setHeader("mc_doc_content_provider_country_code", countryISOCodeFactory.getCountryIsoCodeByBigramm(countryCode).getIso3Code());
			final String name = place.getName();
			message.setHeader("mc_doc_place_name", name);
			final String fullName = place.getFullName();
			message.setHeader("mc_doc_place_full_name", fullName);
			final String placeType = place.getPlaceType();
			message.setHeader("mc_doc_place_type", placeType);
		}
		ArrayList<com.fenrerex.mediacentric.commons.serialization.MediaEntity> mediaEntities = getTweetMedias(status);

		URLEntity[] urlEntities = status.getURLEntities();
		if (urlEntities != null && urlEntities.length > 0) {
			ArrayList<String> urls = new ArrayList<String>(urlEntities.length);
			for (URLEntity urlEntity : urlEntities) {
				// A URL pointing back to this tweet is skipped. For a quote, a twitter.com status
				// link is not listed; instead its short URL is removed from the text, and the
				// quoted text is appended at the end.
				if (!urlEntity.getExpandedURL().contains("/status/" + Long.toString(status.getId())))
                    if (quotedContent == null || !urlEntity.getExpandedURL().matches(TWITTER_BASE_URL + ".*/status/.*"))
						urls.add(URLUtils.cleanSponsoredLinks(urlEntity.getExpandedURL()));
                    else textRebuilt = textRebuilt.replace(URLUtils.cleanSponsoredLinks(urlEntity.getURL()),"");
			}
			message.setHeader("mc_doc_url", urls);
		}

		HashtagEntity[] hashtagEntities = status.getHashtagEntities();
		if (hashtagEntities != null && hashtagEntities.length > 0) {
			ArrayList<String> hashs = new ArrayList<String>(hashtagEntities.length);
			for (HashtagEntity hashtagEntity : hashtagEntities) {
				hashs.add("#" + hashtagEntity.getText());
			}
			// Each tag is prefixed with # and the tags are joined with newlines, e.g. "news" and
			// "ai" give "#news", a newline, then "#ai".
			message.setHeader("mc_doc_hashtag", StringUtils.join(hashs, '\n'));
		}

		message.setHeader("mc_doc_content_type", "text/plain");
		message.setHeader("mc_doc_media_type", "text");
		message.setHeader("mc_doc_valid", true);
		message.setHeader("mc_doc_broadcaster", BROADCASTER);
		message.setHeader("mc_doc_message_deleted", "false");
		message.setHeader("mc_doc_uid", uid);
        // The quote text is appended only now, after the URL loop has taken the quote link out of
        // textRebuilt.
        if (quotedContent != null) textRebuilt += quotedContent;
		message.setHeader("mc_doc_content", textRebuilt);
		if (fatherUid != null) {
			message.setHeader("mc_doc_father_uid", fatherUid);
		}

		ForwardItems forwardData = new ForwardItems();
		// Media is forwarded only for a tweet with no base document, so linked retweets and quotes
		// carry none.
		if (message.getHeader("mc_doc_base_uid") == null && !mediaEntities.isEmpty()) {
			forwardData.setMediaEntities(mediaEntities);
		}
		forwardData.setAffiliation(TwitterAffiliationHelper.getUserAffiliation(status.getUser(), countryISOCodeFactory));
		forwardData.pushInMessage(message);
		// the stored tweet gets the fields the retweet and saturation checks read from it
		Map<String, Object> stored = new HashMap<>();
		stored.put("lang", StringUtils.isBlank(status.getLang()) ? null : countryISOCodeFactory.getLanguageISOCodeFactory().getLanguageIsoCodeByBigramm(status.getLang()).getCode2b());
		stored.put("retweeted_id", message.getHeader("mc_doc_retweeted_id"));
		stored.put("collected_date", new Date());
		// "video" when any media entity is a video, else "text" when the mc_doc_url list is
		// non-empty, else null.
		stored.put("media_type", mediaEntities.stream().anyMatch(m -> "video".equals(m.getMediaType())) ? "video" : !message.getHeaderAsList("mc_doc_url", String.class).isEmpty() ? "text" : null);
		// These fields are written under the uid before the exchange is queued.
		MongoTools.upsert(uid, stored, null, null);
		LOGGER.debug("Send uid {} id {} to queue social_twitter_processing", uid, status.getId());
		producer.asyncSend(ApplicationProperties.getInstance().SOCIAL_TWITTER_PROCESSING, newExchange);
	}

	/**
	 * Returns the uid derived from the publication id and feed id when that publication id is not
	 * yet stored, or null when it already exists.
	 */
	public String deduplicate(String pub_id, Integer feed_id) {
		if (!MediacentricDaoFactory.getDocumentDao().publicationIdExists(pub_id)) {
			return MongoTools.getMongoID(new MongoDBObject("mc_doc_publication_unique_id", pub_id).append("mc_doc_feed_id", feed_id));
		} else {
			return null;
		}
	}

	public CountryISOCodeFactory getCountryISOCodeFactory() {
		return countryISOCodeFactory;
	}

	public String getLocalPathForTweet(Map<String, Object> headers, String uid) {
		return Paths.get(
				(String) headers.get("mc_tech_feed_root_dir"),
				uid).toString();
	}

	public ProducerTemplate getProducer() {
		return producer;
	}

	public String getTweetIdFromUrl(String url) {
		Matcher urlMatcher = TWEET_URL_PATTERN.matcher(url);
		if (urlMatcher.matches()) {
			return urlMatcher.group(2);
		}
		return null;
	}

	/**
	 * Each alias token, without its leading underscore, is looked up as a comma-separated list.
	 * Each alias replaces that token's first occurrence in the original request; tokens are
	 * expanded one at a time, not combined. E.g. "_CAR sale" with aliases "auto,vehicle" gives
	 * "auto sale" and "vehicle sale". A request with no token comes back alone, and aliasTermDAO
	 * must be set before any token is found.
	 */
	public List<String> expandAliases(String request) {
		Matcher m = SYN_PATTERN.matcher(request);
		ArrayList<String> queries = new ArrayList<>();
		while (m.find()) {
			String syn = m.group(1);
			String[] aliases = aliasTermDAO.expandAlias(
					syn.replaceFirst("^_", ""), ",", false).split(",");
			for (String alias : aliases) {
				queries.add(request.replaceFirst(syn, alias));
			}
		}
		if (queries.isEmpty()) {
			queries.add(request);
		}
		return queries;
	}

	/**
	 * Needs a first ring of at least four points. The latitude is the mean of points 0 and 1 and
	 * the longitude the mean of points 0 and 2, so (10,20), (12,20), (12,24) give lat 11, lon 22.
	 * Otherwise it returns null.
	 */
	public GeoLocation computePlaceLocation(Status status) {
		GeoLocation geoloc = null;
		if (status.getPlace() != null
				&& status.getPlace().getBoundingBoxCoordinates() != null
				&& status.getPlace().getBoundingBoxCoordinates().length > 0
				&& status.getPlace().getBoundingBoxCoordinates()[0].length >= 4) {
			double avglat = (status.getPlace().getBoundingBoxCoordinates()[0][0].getLatitude()
					+ status.getPlace().getBoundingBoxCoordinates()[0][1].getLatitude()) / 2.0d;
			double avglon = (status.getPlace().getBoundingBoxCoordinates()[0][0].getLongitude()
					+ status.getPlace().getBoundingBoxCoordinates()[0][2].getLongitude()) / 2.0d;
			geoloc = new GeoLocation(avglat, avglon);
			LOGGER.debug("GOT place with approx loc {} {}", geoloc.getLatitude(), geoloc.getLongitude());
		}
		return geoloc;
	}

	/**
	 * Converts each twitter4j media entity in order. A video gets an mp4 download URL, an image
	 * thumbnail from the HTTPS media URL and a duration in seconds; anything else is an image. An
	 * entity without a positive id gets "<statusId>_<position>", e.g. "42_2" for the second entity
	 * of status 42.
	 */
	public ArrayList<com.fenrerex.mediacentric.commons.serialization.MediaEntity> getTweetMedias(Status status) {
		ArrayList<com.fenrerex.mediacentric.commons.serialization.MediaEntity> mediaEntities = new ArrayList<>();
		MediaEntity[] baseMediaEntities = status.getMediaEntities();
		if (baseMediaEntities != null && baseMediaEntities.length > 0) {
			LOGGER.debug("Processing {} tweet media entities",baseMediaEntities.length);
			for (MediaEntity tweetMedia : baseMediaEntities) {
				LOGGER.debug("... {} {}", tweetMedia.getType(), tweetMedia.getExpandedURL());
				com.fenrerex.mediacentric.commons.serialization.MediaEntity mediaEntity = new com.fenrerex.mediacentric.commons.serialization.MediaEntity();
				mediaEntity.setUrl(tweetMedia.getExpandedURL());
				if (tweetMedia.getId() > 0)
					mediaEntity.setId(Long.toString(tweetMedia.getId()));
				else
					mediaEntity.setId(String.format("%d_%d", status.getId(), mediaEntities.size()+1));
				if ("video".equals(tweetMedia.getType())) {
					LOGGER.debug("VIDEO CASE");
					mediaEntity.setMediaType("video");
					// pick an mp4 variant by bit rate
					int low = -1;
					int high = -1;
					String downloadUrl = null;
					for (MediaEntity.Variant v : tweetMedia.getVideoVariants()) {
						if (v.getContentType().endsWith("mp4")) {
							if (low == -1) {
								low = v.getBitrate();
								downloadUrl = v.getUrl();
							} else if (low < v.getBitrate()) {
								if (high == -1) {
									high = v.getBitrate();
									downloadUrl = v.getUrl();
								} else if (high > v.getBitrate()) {
									downloadUrl = v.getUrl();
								}
							}
						}
					}
					mediaEntity.setDownloadUrl(downloadUrl);

					// attach the video thumbnail image
					com.fenrerex.mediacentric.commons.serialization.MediaEntity thumbNail =
							new com.fenrerex.mediacentric.commons.serialization.MediaEntity();
					thumbNail.setMediaType("image");
					thumbNail.setDownloadUrl(tweetMedia.getMediaURLHttps());
					mediaEntity.setThumbnail(thumbNail);

					// Milliseconds are cut to whole seconds, e.g. 30999 becomes 30.
					mediaEntity.setDuration((int) (tweetMedia.getVideoDurationMillis()/1000));
				} else {
					LOGGER.debug("IMAGE CASE");
					mediaEntity.setMediaType("image");
					mediaEntity.setDownloadUrl(tweetMedia.getMediaURLHttps());
				}
				LOGGER.debug(" NEW MEDIA ENTITY = {}", mediaEntity.toString());
				mediaEntities.add(mediaEntity);
			}
		}
		return mediaEntities;
	}
}
