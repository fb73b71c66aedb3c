/*
 * Builds a video feed for one broadcaster from exchange headers and schedules it when the feed is
 * active. buildFeed takes the request from the keywords or the source URL, turns the query type
 * into an mc_tech_ prefixed key, and lets the OSINT client service check the request. For user and
 * playlist queries it fetches metadata JSON from that service to derive country, language,
 * description and a default label. The extract helpers read that JSON with Jackson's findValue and
 * fall back to an empty or unknown value. osintClientService must be set through its setter before
 * buildFeed runs, because buildFeed calls it for every query type.
 */
package com.fenrerex.mediacentric.webcrawler.ws.rest;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Country;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedCategory;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.db.MediumEntity;
import com.fenrerex.mediacentric.coredb.db.mapper.CountryMapper;
import com.fenrerex.mediacentric.coredb.db.mapper.LanguageMapper;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.db.utils.FeedCreator;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtended;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtendedContent;
import com.fenrerex.mediacentric.webcrawler.service.IOSINTClientService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

public class OsintFeedCreator extends FeedCreator {

	/**
	 * Shared by all instances; they convert the factory's language and country objects into the DB
	 * models assigned to the feed.
	 */
	private static final LanguageMapper LANGUAGE_MAPPER = new LanguageMapper();
	private static final CountryMapper COUNTRY_MAPPER = new CountryMapper();

	/**
	 * Fixed per instance. It names the medium entity, becomes the lowercased CAMEL_COMPONENT
	 * setting and chooses the module.
	 */
	private final String broadcaster;

	IOSINTClientService osintClientService;

	public OsintFeedCreator(final String broadcaster, final DataManager dataManager, final CountryISOCodeFactory countryISOCodeFactory) {
		super(dataManager, countryISOCodeFactory);
		this.broadcaster = broadcaster;
	}

	@Override
	protected FeedExtended buildFeed(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) throws MediaCentricException {
		final String url = exchange.getIn().getHeader("mc_tech_source", "", String.class);
		// Keywords win over the source URL; if both are absent, the empty request left after
		// trimming raises the exception below.
		String request = exchange.getIn().getHeader("mc_tech_keywords", url, String.class);
		request = StringUtils.trim(request);
		if(StringUtils.isEmpty(request)) {
			throw new MediaCentricException("Invalid feed definition : no selection criterion provided");
		}

		// These defaults stay for channel and search queries, which fetch no metadata.
		String defaultLanguage = "und";
		String extractedDescription = "";
		Country userCountry = COUNTRY_MAPPER.pojoToModel(getCountryISOCodeFactory().UNKNOWN);

		String queryType = StringUtils.lowerCase(exchange.getIn().getHeader("mc_tech_query_type", "", String.class));
		FeedCategory category;

		// By default documents are fetched at minute 2 of every hour and comments once a day at
		// 02:00.
		final String cronExp = exchange.getIn().getHeader("mc_tech_cron", "0 2 0/1 1/1 * ? *", String.class);
		final String cronExpComments = exchange.getIn().getHeader("mc_tech_cron_comments", "0 0 2 1/1 * ? *", String.class);
		String label = exchange.getIn().getHeader("mc_tech_label", "", String.class);
		/** Prefix with mc_tech */
		if (!queryType.startsWith("mc_tech_")){
			queryType = "mc_tech_" + queryType;
		}
		// The checked request replaces the input. Metadata lookups, the label fallback and the
		// feed query all use it.
		request = osintClientService.checkRequest(queryType, request);
		switch(queryType){
		case "mc_tech_user": {
			category = getDataManager().getFeedCategory("Account");

			final JsonNode json = osintClientService.getUserInfo(broadcaster, request);
			// The unknown country is kept when the response has no location.
			userCountry = extractCountry(json);
			// For user and playlist queries, extractLanguage replaces "und" and returns "" when
			// the JSON has no language field.
			defaultLanguage = extractLanguage(json);
			extractedDescription = extractDescription(json);
			if(label.isEmpty()) {
				label = extractLabel(json);
			}
			break;
		}
		case "mc_tech_playlist": {
			category = getDataManager().getFeedCategory("Playlist");

			final JsonNode json = osintClientService.getPlaylistInfo(broadcaster, request);
			userCountry = extractCountry(json);
			defaultLanguage = extractLanguage(json);
			extractedDescription = extractDescription(json);
			if(label.isEmpty()) {
				label = extractLabel(json);
			}
			break;
		}
		case "mc_tech_channel":{
			category = getDataManager().getFeedCategory("Channel");
			break;
		}
		default:
			category = getDataManager().getFeedCategory("Search");
			break;
		}
		// The label comes from the mc_tech_label header first, then the JSON title or username for
		// user and playlist queries, and last the request.
		if(label.isEmpty()) {
			label = request;
		}
		final MediumEntity mediumEntity = new MediumEntity();
		mediumEntity.setName(broadcaster);
		// The stored entity becomes the content provider, while the broadcaster below is looked up
		// by the same name.
		final MediumEntity contentProvider = getDataManager().ensureStored(mediumEntity);

		final FeedExtendedContent content = new FeedExtendedContent();
		final Feed newFeed = new Feed();

		newFeed.setName(label);
		newFeed.setCategory(category);
		newFeed.setDevice(getDataManager().getDevice("Web"));
		newFeed.setBroadcasterCategory(getDataManager().getBroadcasterCategory("UGC"));
		newFeed.setBroadcaster(getDataManager().getMediumEntity(broadcaster));
		// Only "youtube", in any letter case, selects the YOUTUBE module; every other broadcaster
		// name gets DAILYMOTION.
		if(broadcaster.equalsIgnoreCase("youtube")) {
			newFeed.setModule(getDataManager().getModuleByEnum(MediacentricModule.YOUTUBE));
		}else{
			newFeed.setModule(getDataManager().getModuleByEnum(MediacentricModule.DAILYMOTION));			
		}
		newFeed.setContentProvider(contentProvider);

		final FeedQuery feedQuery = new FeedQuery();
		feedQuery.setQuery(request);
		feedQuery.setFeed(newFeed);
		newFeed.addQuery(feedQuery);

		newFeed.setMediaType("video");
		// A description header wins over the description taken from the JSON.
		newFeed.setDescription(exchange.getIn().getHeader("mc_doc_description", extractedDescription, String.class));
		newFeed.setCountry(userCountry);
		newFeed.setLanguage(LANGUAGE_MAPPER.pojoToModel(getCountryISOCodeFactory().getLanguageISOCodeFactory().getLanguageByTrigramm(defaultLanguage)));
		// An absent header is stored as the setting "false".
		final Boolean commentaires = exchange.getIn().getHeader("mc_tech_fetch_comments", false, Boolean.class);
		addFeedSetting(FeedSettingsEnum.CAMEL_COMPONENT, broadcaster.toLowerCase());
		addFeedSetting(FeedSettingsEnum.CRON_EXP_DOCUMENT, cronExp);
		addFeedSetting(FeedSettingsEnum.CRON_EXP_COMMENTS, cronExpComments);
		addFeedSetting(FeedSettingsEnum.MAX_AGE, exchange.getIn().getHeader("mc_tech_max_age", "", String.class));
		addFeedSetting(FeedSettingsEnum.MAX_RESULTS, exchange.getIn().getHeader("mc_tech_max_results", ApplicationProperties.getInstance().getProperty("default.maxResults", "100"), String.class));
		addFeedSetting(FeedSettingsEnum.FETCH_COMMENTS, String.valueOf(commentaires));

		content.setFeed(newFeed);

		return new FeedExtended(content);
	}

	@Override
	protected void updateRoute(final ReadOnlyExchangeWrapper exchange, final Feed feed) throws MediaCentricException {
		// 1 = active feed
		if(feed.getStatus() == 1) {
			// One synchronous message with an empty body; the feed id and the "add" action travel
			// as headers.
			final Map<String,Object> headers = new HashMap<String,Object>();
			headers.put("mc_doc_feed_id",feed.getFeedId());
			headers.put("mc_tech_feed_route_action","add");
			mProducer.sendBodyAndHeaders(ApplicationProperties.getInstance().SCHEDULER_URI, "", headers);
		}
	}

	public void setOsintClientService(final IOSINTClientService osintClientService) {
		this.osintClientService = osintClientService;
	}


	/**
	 * The location text is used as a two-letter country code; a null JSON or a missing location
	 * gives the UNKNOWN country.
	 */
	private Country extractCountry(final JsonNode json) {
		final JsonNode location = extractLocation(json);

		if(location != null) {
			return COUNTRY_MAPPER.pojoToModel(getCountryISOCodeFactory().getCountryIsoCodeByBigramm(location.asText()));
		}
		return COUNTRY_MAPPER.pojoToModel(getCountryISOCodeFactory().UNKNOWN);
	}

	private String extractLanguage(final JsonNode json) {
		if(json != null) {
			// findValue returns the first field with this name anywhere in the tree, so a nested
			// "language" field counts too.
			final JsonNode language = json.findValue("language");
			if(language != null) {
				// The two-letter code is resolved to one spoken language, and its code2b is
				// returned.
				return getCountryISOCodeFactory().getOneSpokenLanguageByBigram(language.asText()).getCode2b();
			}
		}
		return "";
	}

	private JsonNode extractLocation(final JsonNode json) {
		if(json != null) {
			return json.findValue("location");
		}
		return null;
	}

	private String extractDescription(final JsonNode json) {
		if(json != null) {
			final JsonNode descriptionNode = json.findValue("description");
			if(descriptionNode != null) {
				return descriptionNode.asText();
			}
		}
		return "";
	}

	/**
	 * The title is preferred over the username; if neither exists, "" is returned and buildFeed
	 * then falls back to the request.
	 */
	private String extractLabel(final JsonNode json) {
		if(json != null) {
			JsonNode labelNode = json.findValue("title");
			if(labelNode != null) {
				return labelNode.asText();
			}
			labelNode = json.findValue("username");
			if(labelNode != null) {
				return labelNode.asText();
			}
		}
		return "";
	}
}
