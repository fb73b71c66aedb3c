/*
 * Turns a feed-creation request into a Twitter feed record, then sends out the follow-up work for
 * it. buildFeed reads the request headers and the JSON keyword list and picks a user, search or
 * location query shape. For user queries it may call the Twitter API to turn a screen name into a
 * numeric id. It then fills a Feed and its settings. What it learns (the resolved user, plus the
 * history, relations and deletion flags) goes into instance fields. updateRoute reads those
 * fields, so buildFeed must run first on the same instance. updateRoute then sends the
 * affiliation, history, crawl, relation and deletion messages through the producer.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.data.BroadcasterDAO;
import com.fenrerex.mediacentric.coredb.db.BroadcasterCategory;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedCategory;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.db.Language;
import com.fenrerex.mediacentric.coredb.db.MediumEntity;
import com.fenrerex.mediacentric.coredb.db.mapper.LanguageMapper;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.db.utils.FeedCreator;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtended;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtendedContent;
import com.fenrerex.mediacentric.coredb.db.utils.FeedQueryMetadataHelper;
import com.fenrerex.mediacentric.coredb.neo4j.Neo4jAffiliation;
import com.fenrerex.mediacentric.coredb.processor.AffiliationsProcessor;
import com.fenrerex.mediacentric.socialmediatracker.twitter.connector.pool.TwitterFactoryPool;
import com.fenrerex.mediacentric.socialmediatracker.twitter.relations.TwitterRelationsCollector;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Supplies the Twitter-specific feed build, component name and post-creation routing to the shared
 * feed creator; the mutable fields below carry one request's state from buildFeed to updateRoute.
 */
public class TwitterFeedCreator extends FeedCreator {

	/**
	 * Converts the language pojo found from a Twitter user's language code into the Language model
	 * set on user feeds.
	 */
	private static final LanguageMapper LANGUAGE_MAPPER = new LanguageMapper();

	private static final Logger LOGGER = LoggerFactory.getLogger(TwitterFeedCreator.class);

	/**
	 * Mapped in getTwitterAccountId to a "suspended account" message.
	 */
	private static final int TWITTER_HTTP_STATUS_CODE_FORBIDDEN = 403;

	/**
	 * Mapped in getTwitterAccountId to an "unknown user name" message.
	 */
	private static final int TWITTER_HTTP_STATUS_CODE_NOT_FOUND = 404;

	/**
	 * Endpoint name for the per-target relation fetch messages sent by pushFetchRelationsMessage.
	 */
	private static final String SOCIAL_RELATIONS_PROCESSING = "social_relations_processing";

	/**
	 * Name of the broadcaster entity
	 */
	public static final String BROADCASTER_TWITTER = "Twitter";

	// set in buildFeed, used in updateRoute
	private boolean doCallTwitterHistory;
	
	// set in buildFeed, used in updateRoute
	private boolean doGetRelations;
	
	// set in buildFeed, used in updateRoute
	private boolean mDeletePreviousReply;
	/**
	 * Like mDeletePreviousReply, only read from the request when a keyword query was processed;
	 * when true, updateRoute deletes the feed's stored retweets.
	 */
	private boolean mDeletePreviousRetweet;

	/**
	 * Supplies the Twitter client used for the showUser lookup.
	 */
	private final TwitterFactoryPool twitterFactoryPool;

	/**
	 * Broadcaster entity cached by getTwitterBC after its first non-null lookup.
	 */
	private MediumEntity twitterbc;

	/**
	 * Resolved account; stays null unless the user branch actually called the API, and updateRoute
	 * then skips the affiliation; pushFetchRelationsMessage reads its screen name and id.
	 */
	private User twitterUser;

	/**
	 * Must be injected before getTwitterBC first runs, since retrieveTwitter uses it directly.
	 */
	private BroadcasterDAO broadcasterDao;

	public void setBroadcasterDao(final BroadcasterDAO broadcasterDao) {
		this.broadcasterDao = broadcasterDao;
	}

	/**
	 * The Twitter client pool is kept for account lookups; everything else is handed to the base
	 * creator.
	 */
	public TwitterFeedCreator(DataManager dataManager, CountryISOCodeFactory countryISOCodeFactory, TwitterFactoryPool twitterFactoryPool) {
		super(dataManager, countryISOCodeFactory);
		this.twitterFactoryPool = twitterFactoryPool;
	}

	/**
	 * Delete posts of specified type
	 *
	 * @param feed
	 *            feed target
	 * @param type
	 *            post type
	 */
	private void deleteDocumentFeedByType(final Feed feed, String type) {
		// The request is described wholly by headers, so the message body is empty; a Camel
		// failure is only logged, so updateRoute goes on after a failed deletion.
		Map<String, Object> parameters = new HashMap<>();
		// Deletes all matching posts for the feed, including those marked important: the platform's
		// document deletion queue removes the feed's documents that have the field of the type.
		parameters.put("mc_doc_feed_id", feed.getFeedId());
		// Any type other than "retweets" selects replies, so "replies" and an unknown value behave
		// the same.
		parameters.put("solr.fq", "retweets".equals(type) ? "retweeted_id:*" : "reply_to_id:*");
		// Asks for a commit together with the deletion.
		parameters.put("solr.commit", Boolean.TRUE);
		try {
			LOGGER.info("DeleteDocumentFeedByType feed_id = {}  type = {}", feed.getFeedId(), type);
			mProducer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "core_document_deletion"), "", parameters);
		} catch (org.apache.camel.CamelExecutionException e) {
			LOGGER.error("Feed data deletion failed for feed {} : {}", feed.getFeedId(), e.getMessage());
			LOGGER.debug("=>", e);
		}
	}

	private MediumEntity retrieveTwitter() {
		// Looks the broadcaster up by its fixed name "Twitter"; callers should use the caching
		// getTwitterBC.
		return broadcasterDao.findByName(BROADCASTER_TWITTER);
	}

	/**
	 * Send the affiliation of the twitter user to the affiliation processor (when relations are fetched)
	 * and to the profiles queue
	 */
	private void storeUserAffiliation(CamelContext camelContext, final Integer feedId) {
		// Requires twitterUser to be set; updateRoute checks that before calling.
		LOGGER.debug("Build affiliation for user {} screenname {}", twitterUser.getId(), twitterUser.getScreenName());
		
		Neo4jAffiliation affiliation = TwitterAffiliationHelper.getUserAffiliation(twitterUser, countryISOCodeFactory);
		
		if (this.doGetRelations) {
			// The affiliation processor only gets the user when relations were requested, but the
			// profile queue below always gets it.
			AffiliationsProcessor.sendMeCreateOrUpdateRequest(affiliation, feedId, mProducer);
		}
		Exchange newExchange = new DefaultExchange(camelContext);
		// InOnly, so the asyncSend does not wait for a reply.
		newExchange.setPattern(ExchangePattern.InOnly);
		newExchange.getIn().setHeader("mc_doc_broadcaster", BROADCASTER_TWITTER);
		newExchange.getIn().setHeader("mc_doc_feed_id", feedId);
		newExchange.getIn().setHeader("mc_tech_module", MediacentricModule.TWITTER.toString());
		newExchange.getIn().setHeader("mc_doc_user_id", affiliation.getUserId());
		newExchange.getIn().setHeader("mc_doc_user_account", affiliation.getUserAccount());
		newExchange.getIn().setBody(affiliation.toJson());
		LOGGER.debug("Send Twitter User affiliation {} to profiles queue ",affiliation.getAffiliationKey());
		// Send user to profile crawler
		mProducer.asyncSend(ApplicationProperties.getInstance().SOCIAL_USER_PROFILE, newExchange);
	}

	/**
	 * Builds the feed from the exchange, picking the query branch from the type header. An
	 * unreadable body or a location request with no coordinates still yields queries. If it yields
	 * none, the build fails. It also leaves the fields that updateRoute needs.
	 */
	@Override
	protected FeedExtended buildFeed(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws MediaCentricException {

		Feed twitterFeed = new Feed();

		FeedExtendedContent content = new FeedExtendedContent();

		// Resets the per-request fields, because the instance keeps the values from any earlier
		// call.
		doCallTwitterHistory = false;
		doGetRelations = false;
		twitterUser = null;

		mDeletePreviousRetweet = false;
		mDeletePreviousReply = false;

		/* whether tweet type settings and previous retweet/reply deletion apply */
		boolean doChangeGranularity = false;

		BroadcasterCategory broadcasterCategory = getDataManager().getBroadcasterCategory("Micro Blogging");

		FeedCategory feedCategory = null;

		String description = exchange.getIn().getHeader("mc_doc_description", "", String.class);

		String queryType = exchange.getIn().getHeader("mc_tech_query_type", "", String.class);

		// Normalises the type, e.g. "user" becomes "mc_tech_user", so both forms hit the same case
		// below.
		if (!queryType.startsWith("mc_tech_")) {
			queryType = "mc_tech_" + queryType;
		}

		// Each comma-separated keyword becomes its own query; any type other than user, location
		// included, takes the search branch for every keyword.
		for (FeedQuery feedQuery : processQueries(exchange.getIn().getBody(String.class))) {
			String keywords = feedQuery.getQuery();
			String query;
			String url;

			switch (queryType.toLowerCase()) {
				case "mc_tech_user":
					// On an update this header holds the query already stored, and it is reused
					// when the account name is unchanged.
					query = exchange.getIn().getHeader("mc_tech_feedCamelOptions", String.class);

					String prevKeywords = exchange.getIn().getHeader("mc_tech_feedUrl", String.class);

					if (prevKeywords != null) {
						prevKeywords = StringUtils.removeStart(prevKeywords.trim(), "@");
					}

					// Strips spaces and a leading @, e.g. " @some_user" becomes "some_user".
					url = StringUtils.removeStart(StringUtils.deleteWhitespace(keywords), "@");

					// The API is called only when no stored query exists or the name differs
					// (ignoring case) from the previous one; otherwise twitterUser stays null.
					if (query == null || !url.equalsIgnoreCase(prevKeywords)) {
						LOGGER.debug("QUERY TWITTER USER {}", url);
						twitterUser = getTwitterAccountId(url);
						// The stored url becomes the canonical screen name and the query becomes
						// the numeric user id.
						url = twitterUser.getScreenName();
						query = String.valueOf(twitterUser.getId());
						if (!StringUtils.isBlank(twitterUser.getLang())) {
							Language lg = LANGUAGE_MAPPER.pojoToModel(getCountryISOCodeFactory().getLanguageISOCodeFactory().getLanguageByBigramm(twitterUser.getLang()));
							// The ISO code "und" (undetermined) is not applied, so the feed keeps
							// no language.
							if (!lg.getAlpha2bCode().equals("und")) {
								twitterFeed.setLanguage(lg);
							}
						}
					}
					feedCategory = getDataManager().getFeedCategory("Account");
					this.doCallTwitterHistory = exchange.getIn().getHeader("mc_tech_fetch_history", false, Boolean.class);
					this.doGetRelations = exchange.getIn().getHeader("mc_tech_fetch_relations", false, Boolean.class);
					doChangeGranularity = true;

					break;
				default:
					try {
						// URL-encodes the search, e.g. "cats dogs" becomes "cats+dogs"; the raw
						// keywords are kept separately as the url.
						query = URLEncoder.encode(keywords, "UTF-8");
					} catch (UnsupportedEncodingException ex) {
						throw new MediaCentricException("Keywords contains weird characters", "DynamicFormWindow.notifications.encoding", ex);
					}
					url = keywords.trim();
					// Checked after trimming, so blank keywords and an empty token from
					// processQueries are rejected.
					if (url.isEmpty()) {
						throw new MediaCentricException("No search criterion provided for feed");
					}

					url = MCUtils.checkFactorizedBooleanQuery(url);
					// A null result means a factorized boolean query, which this branch refuses.
					if (null == url) {
						throw new MediaCentricException("Factorization of boolean queries not supported for twitter search");
					}
					feedCategory = getDataManager().getFeedCategory("Search");
					// Only search feeds are marked lockable.
					addFeedSetting(FeedSettingsEnum.LOCKABLE_FEED, "true");
					this.doCallTwitterHistory = exchange.getIn().getHeader("mc_tech_fetch_history", false, Boolean.class);

					doChangeGranularity = true;
			}

			feedQuery.setQuery(query);
			feedQuery.setFeed(twitterFeed);
			// Double quotes are removed so the url cannot break the JSON string, e.g. say "hi"
			// becomes say hi.
			feedQuery.setMetadata("{ \"url\":\"" + StringUtils.remove(url, "\"") + "\" }");
			twitterFeed.addQuery(feedQuery);
		}

		// Adds one extra query from the coordinate headers, whatever the body held.
		if (queryType.toLowerCase(Locale.ROOT).equals("mc_tech_location")) {
			LOGGER.info("[special] :: handling geolocation request");

			FeedQuery feedQuery = new FeedQuery();

			String defaultRadius = ApplicationProperties.getInstance().getProperty("twitter.geolocQuery.radius", "30");

			// Builds "latitude:longitude:radius"; missing headers fall back to 0, 0 and the
			// configured radius, itself defaulting to 30, e.g. "0:0:30".
			String query = exchange.getIn().getHeader("mc_doc_latitude", "0", String.class) +
					":" +
					exchange.getIn().getHeader("mc_doc_longitude", "0", String.class) +
					":" +
					exchange.getIn().getHeader("mc_doc_radius", defaultRadius, String.class);

			String url = query;

			feedCategory = getDataManager().getFeedCategory("Geolocation");

			feedQuery.setQuery(query);
			feedQuery.setFeed(twitterFeed);
			feedQuery.setMetadata("{ \"url\":\"" + url + "\" }");
			twitterFeed.addQuery(feedQuery);
		}

		// Catches an empty body for user or search feeds.
		if (Objects.isNull(twitterFeed.getQueries()) || twitterFeed.getQueries().isEmpty()) {
			throw new MediaCentricException("Refusing to create feed with no selection criterion defined");
		}

		String defaultLabel = "";

		// The default label comes from the first query only.
		Optional<FeedQuery> firstQuery = twitterFeed.getQueries().stream().findFirst();

		if (firstQuery.isPresent()) {

			final String rawUrl = FeedQueryMetadataHelper.getUrl(firstQuery.get());

			switch (queryType.toLowerCase(Locale.ROOT)) {
				case "mc_tech_location":

					String[] locPropsArray = rawUrl.split(":");

					// A url that does not split into exactly three parts leaves the label empty.
					if (locPropsArray.length == 3) {
						String latitude = locPropsArray[0];
						String longitude = locPropsArray[1];
						String radius = locPropsArray[2];

						// Two decimal places; the decimal separator follows the default locale.
						DecimalFormat df = new DecimalFormat("##.00");

						// lat: 43.7030024, lon: 7.2463168 (30km)
						defaultLabel = String.format("lat: %s, lon: %s (%skm)",
								df.format(Double.parseDouble(latitude)),
								df.format(Double.parseDouble(longitude)),
								radius
						);
					}

					break;

				case "mc_tech_user":
					// User labels get the @ back, e.g. "@some_user".
					defaultLabel = "@" + rawUrl;
					break;
				default:
					defaultLabel = rawUrl;
					break;
			}

		}

		twitterFeed.setDevice(getDataManager().getDevice("Web"));
		twitterFeed.setContentProvider(getTwitterBC());
		twitterFeed.setBroadcaster(getTwitterBC());
		twitterFeed.setModule(getDataManager().getModuleByEnum(MediacentricModule.TWITTER));
		twitterFeed.setCategory(feedCategory);
		twitterFeed.setBroadcasterCategory(broadcasterCategory);
		twitterFeed.setDescription(description);
		twitterFeed.setMediaType("text/html");
		twitterFeed.setName(getFeedName(exchange, defaultLabel));
		
		content.setFeed(twitterFeed);

		addFeedSetting(FeedSettingsEnum.CAMEL_COMPONENT, "twitter");
		addFeedSetting(FeedSettingsEnum.FETCH_RELATIONS, BooleanUtils.toStringTrueFalse(doGetRelations));
		// read by the history crawler, which fetches the history of the feeds that ask for it
		addFeedSetting(FeedSettingsEnum.FETCH_HISTORY, BooleanUtils.toStringTrueFalse(doCallTwitterHistory));
		
		// Target relations default to every type the collector knows, joined by commas, unless the
		// request names its own.
		if(doGetRelations) {
			final String relationTypes = StringUtils.join(TwitterRelationsCollector.getRelationTypes(), ",");
			addFeedSetting(FeedSettingsEnum.TARGET_RELATIONS, exchange.getIn().getHeader("mc_tech_target_relations", relationTypes, String.class));
		}

		/* manage special case fetch types and retweet updates */
		if (doChangeGranularity) {
			addFeedSetting(FeedSettingsEnum.FETCH_TWEET_TYPES, exchange.getIn().getHeader("mc_tech_fetch_tweet_type", "", String.class));
			mDeletePreviousRetweet = exchange.getIn().getHeader("mc_tech_delete_previous_retweet", false, Boolean.class);
			mDeletePreviousReply = exchange.getIn().getHeader("mc_tech_delete_previous_reply", false, Boolean.class);
		}

		// Stored as an empty string when the header is absent.
		addFeedSetting(FeedSettingsEnum.MAX_AGE, exchange.getIn().getHeader("mc_tech_max_age", "", String.class));

		return new FeedExtended(content);
	}

	/**
	 * Component name the base creator uses for this feed type.
	 */
	@Override
	protected String getComponent() {
		return BROADCASTER_TWITTER;
	}

	/**
	 * Runs once the feed exists and sends the asynchronous follow-up messages, using the state
	 * left by buildFeed.
	 */
	@Override
	protected void updateRoute(ReadOnlyExchangeWrapper exchange, Feed feed) throws MediaCentricException {
		// The affiliation is sent only on creation and only when buildFeed resolved the account
		// through the API.
		if (this.getCreateMode() && this.twitterUser != null) {
			storeUserAffiliation(exchange.getContext(), feed.getFeedId());
		}

		// Only feeds with status 1 get history and crawl messages; without history, a newly
		// created feed is moved to status 9 and saved.
		if (feed.getStatus() == 1) {

			if (!doCallTwitterHistory) {
				if (this.getCreateMode()) {
					feed.setStatus(9);
					getDataManager().merge(feed);
				}
			} else {
				// The history crawler receives just the feed id.
				Exchange newExchange = new DefaultExchange(exchange.getContext());
				newExchange.setPattern(ExchangePattern.InOnly);
				newExchange.getIn().setHeader("mc_doc_feed_id", feed.getFeedId());
				LOGGER.info("Send twitter get history request for feed {} ", feed.getFeedId());
				mProducer.asyncSend(ApplicationProperties.getInstance().TWITTER_BEFORE_CRAWLER_URI, newExchange);
			}

			LOGGER.info("Send twitter start crawl request for feed {}", feed.getFeedId());
			// The crawl start request goes out for every status-1 feed, whether or not history was
			// requested.
			mProducer.asyncRequestBody(ApplicationProperties.getInstance().TWITTER_CRAWLER_URI, "");
		}
		
		if(this.getCreateMode() && doGetRelations) {
			// Reads the stored target setting and sends one relations message per comma-separated
			// entry, e.g. "a,b" gives two messages.
			final String targetRelations = feed.getSettingSValue(FeedSettingsEnum.TARGET_RELATIONS, StringUtils.join(TwitterRelationsCollector.getRelationTypes(), ","));
			for(final String target: StringUtils.split(targetRelations, ",")) {
				pushFetchRelationsMessage(exchange, feed, target);
			}
		}

		// Deletions run last, after the crawl and relation messages have been sent.
		if (mDeletePreviousRetweet) {
			deleteDocumentFeedByType(feed, "retweets");
		}

		if (mDeletePreviousReply) {
			deleteDocumentFeedByType(feed, "replies");
		}
	}

	/**
	 * Accepts an optional @ followed by letters, digits or underscores, so "some_user" passes and
	 * "some.user" is rejected before any API call.
	 */
	public User getTwitterAccountId(final String keywords) throws MediaCentricException {
		if (!keywords.matches("@?[0-9a-zA-Z_]+")) {
			throw new MediaCentricException("This is not a valid twitter username.", "DynamicFormWindow.notifications.twitteruserinvalid");
		}
		try {
			LOGGER.debug("Invoke twitter.showUser for {}", keywords);
			return twitterFactoryPool.getInstance().showUser(StringUtils.removeStart(keywords, "@"));
		} catch (TwitterException ex) {
			LOGGER.debug("Code d'exception envoyé par Twitter: {}", ex.getErrorCode());
			LOGGER.debug("Message d'exception envoyé par Twitter: {}", ex.getErrorMessage());
			LOGGER.debug("Status code de l'erreur {}", ex.getStatusCode());
			// Maps the HTTP status to a specific user message; any other status reports only the
			// first line of Twitter's message.
			switch (ex.getStatusCode()) {
				case TWITTER_HTTP_STATUS_CODE_FORBIDDEN:
					throw new MediaCentricException("Twitter account suspended: " + StringUtils.removeStart(keywords, "@"),
							"DynamicFormWindow.notifications.twitteraccountsuspended", ex);
				case TWITTER_HTTP_STATUS_CODE_NOT_FOUND:
					throw new MediaCentricException("Twitter user name not found: " + StringUtils.removeStart(keywords, "@"),
							"DynamicFormWindow.notifications.twitteruserunknown", ex);
				default:
					throw new MediaCentricException("Failed to connect to twitter : " + StringUtils.substringBefore(ex.getLocalizedMessage(), "\n"),
							"DynamicFormWindow.notifications.twitterio", ex);
			}
		} catch (MediaCentricException e) {
			throw new MediaCentricException(e);
		}
	}

	/**
	 * Get the Twitter broadcaster
	 *
	 * @return Twitter broadcaster
	 */
	private MediumEntity getTwitterBC() {
		// A null lookup result is not cached, so the next call queries again.
		if (twitterbc == null) {
			twitterbc = retrieveTwitter();
		}
		return twitterbc;
	}

	/**
	 * Process queries passed in request body
	 *
	 * @param body request body
	 * @return specific set of queries
	 */
	private List<FeedQuery> processQueries(String body) {
		// Keywords come from "mc_tech_keywords" or its prefix-cleaned key. An array adds each
		// element and a scalar adds its text. Unreadable JSON is logged, and the empty list it
		// leaves makes buildFeed refuse the feed unless it is a location request.
		ObjectMapper mapper = new ObjectMapper();

		List<FeedQuery> result = new ArrayList<>();

		try {
			JsonNode jsonContent = mapper.readTree(body);

			JsonNode keywordsNode = jsonContent.get("mc_tech_keywords");

			// fall back to the key without its prefix
			if (Objects.isNull(keywordsNode)) {
				keywordsNode = jsonContent.get(CamelUtils.cleanKeyPrefix("mc_tech_keywords", true, true));
			}

			if (Objects.nonNull(keywordsNode)) {
				if (keywordsNode.isArray()) {
					Iterator<JsonNode> it = keywordsNode.elements();

					while (it.hasNext()) {
						JsonNode node = it.next();
						addUnitaryQueries(result, node.asText());
					}
				} else {
					addUnitaryQueries(result, keywordsNode.asText());
				}
			}

		} catch (IOException e) {
			LOGGER.error("Unable to read body {}", e.getMessage());
			LOGGER.debug("=>", e);
		}

		return result;

	}

	/**
	 * Add unitary queries to passed list for processed value
	 *
	 * @param result   list of queries
	 * @param crit     value to process
	 */
	private void addUnitaryQueries(List<FeedQuery> result, String crit) {
		// " OR " splits queries and " AND " becomes a space, both case-sensitive, e.g. "cats OR
		// dogs AND birds" gives "cats" and "dogs birds"; an empty string still yields one empty
		// query.
		crit = crit
				.replaceAll(" OR ", ",")
				.replaceAll(" AND ", " ")
				.replaceAll(" +", " ");
		for (String tok : crit.split(",")) {
			FeedQuery feedQuery = new FeedQuery();
			feedQuery.setQuery(tok);
			result.add(feedQuery);
		}
	}
	
	/**
	 * Sends one fire-and-forget message per relation target, identifying the account by screen
	 * name and numeric id, with image download turned off.
	 */
	private void pushFetchRelationsMessage(final ReadOnlyExchangeWrapper exchange, final Feed feed, final String target) {
		
		Exchange newExchange = new DefaultExchange(exchange.getContext());
		newExchange.setPattern(ExchangePattern.InOnly);
		newExchange.getIn().setHeader("mc_doc_feed_id", feed.getFeedId());
		newExchange.getIn().setHeader("mc_doc_user_account", twitterUser.getScreenName());
		newExchange.getIn().setHeader("mc_tech_user_id", Long.toString(twitterUser.getId()));
		newExchange.getIn().setHeader("mc_tech_module", MediacentricModule.TWITTER);
		newExchange.getIn().setHeader("mc_tech_download_image", "false");
		// The target relation type travels in the plain "type" header.
		newExchange.getIn().setHeader("type", target);
		LOGGER.debug("SEND {}  {} - {} TO {}", feed.getBroadcaster().getName(), feed.getUserId(), target, SOCIAL_RELATIONS_PROCESSING);
		mProducer.asyncSend(CamelUtils.prepareEndpoint(false, SOCIAL_RELATIONS_PROCESSING), newExchange);
	}
}
