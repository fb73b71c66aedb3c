/*
 * Builds a feed for one of the SourceBox modules from the headers of an incoming exchange, after
 * first registering its source with SourceBox. buildFeed chooses the source text and shapes a
 * SourceBox request for the module. When mc_doc_feed_id is set it updates the stored feed's
 * source; otherwise it creates a new source and keeps the sourcekey returned. The Feed built
 * carries a query plus CAMEL_COMPONENT and SOURCE_KEY settings and is returned to the FeedCreator
 * base class inside a FeedExtended. That SOURCE_KEY is what SourceBoxDocumentPoller later uses to
 * fetch the feed's documents.
 */
package com.fenrerex.mediacentric.webcrawler.sourcebox;

import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.BroadcasterCategory;
import com.fenrerex.mediacentric.coredb.db.Device;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedCategory;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.db.Module;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.db.utils.FeedCreator;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtended;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtendedContent;
import com.fenrerex.mediacentric.coredb.sourcebox.SourceBoxController;
import com.fenrerex.mediacentric.coredb.sourcebox.SourceBoxRequest;
import com.fenrerex.mediacentric.coredb.sourcebox.SourceBoxRequestEnum;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feed creation
 *
 */
public class SourceBoxFeedCreator extends FeedCreator {

	private static final Logger LOGGER = LoggerFactory.getLogger(SourceBoxFeedCreator.class);

	/**
	 * Instantiates a new source box feed creator.
	 */
	public SourceBoxFeedCreator(final DataManager dataManager, final CountryISOCodeFactory countryISOCodeFactory) {
		super(dataManager, countryISOCodeFactory);
	}
	
	/**
	 * Builds feed entity from the exchange headers and registers the source at SourceBox
	 * 
	 * @param exchange the incoming exchange
	 * @param answer the answer message
	 * @return feed
	 * @throws MediaCentricException mc exception
	 */
	@Override
	protected FeedExtended buildFeed(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) throws MediaCentricException {
		LOGGER.debug("::: buildFeed :::");
		// Missing headers read as empty strings. A missing feed id reads as -1, which selects the
		// create branch below.
		final String label = exchange.getIn().getHeader("mc_tech_label", "", String.class);
		final String sourceUrl = exchange.getIn().getHeader("mc_tech_source", "", String.class);
		final String query = exchange.getIn().getHeader("mc_tech_keywords", "", String.class); // also the same source for instagram or telegram
		final String queryType = exchange.getIn().getHeader("mc_tech_query_type", "", String.class); // for instagram only
		final String description = exchange.getIn().getHeader("mc_doc_description", "", String.class);
		final String moduleName = exchange.getIn().getHeader("mc_tech_module", "", String.class);
		final Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", -1, Integer.class);

		final DataManager dataManager = getDataManager();
		// Device, category and broadcaster category are looked up by fixed names, so every feed
		// built here gets the same three.
		final Device device = dataManager.getDevice("Web");
		final FeedCategory category = dataManager.getFeedCategory("Crawl");
		final BroadcasterCategory bCategory = dataManager.getBroadcasterCategory("Website");

		final MediacentricModule moduleEnum = MediacentricModule.find(moduleName);
		final Module module = this.getDataManager().getModuleByEnum(moduleEnum);
		// Stays empty unless a new source is created and SourceBox returns a key for it.
		String sourceKey = "";

		// Define the feed component
		final String sourceRequest = (StringUtils.isBlank(sourceUrl))? query : sourceUrl;

		// call SourceBox API to add or update source
		final String sourceBoxKey = getDataManager().getSystemSetting("sourcebox.apikey");
		// The key is checked before any request is made, so a missing key throws and neither a
		// source nor a feed is created. sourceRequest is the URL header when it is not blank, else
		// the keywords; for example, a blank source with keywords "#cats" gives "#cats".
		if (StringUtils.isBlank(sourceBoxKey)) {
			LOGGER.error("SourceBox API key is missing : feed won't be created for request : {}",sourceRequest);
			throw new MediaCentricException(String.format("SourceBox API key is missing : feed won't be created for request : %s",sourceRequest));
		}
		// Unlike the poller, this builds a controller on each call from the current setting.
		final SourceBoxController controller = new SourceBoxController(sourceBoxKey);

		final SourceBoxRequest request = new SourceBoxRequest();
		request.addParameter(SourceBoxRequestEnum.NAME, label);
		request.addParameter(SourceBoxRequestEnum.ACTIVE, "true");
		final JSONObject options = new JSONObject();
		// The mode decides how SourceBox reads sourceRequest. RSS and link send a one-element URL
		// list, Telegram sends a query option, and Instagram sends follow options. Any other
		// module sends only the name and the active flag.
		switch (moduleEnum) {
			case SOURCEBOX_RSS:
			case SOURCEBOX_LINK:
				final JSONArray urls = new JSONArray();
				urls.put(sourceRequest);
				request.addParameter(SourceBoxRequestEnum.MODE, "link");
				request.addParameter(SourceBoxRequestEnum.URLS, urls);
				break;

			case SOURCEBOX_TELEGRAM:
				options.put("query", sourceRequest);
				request.addParameter(SourceBoxRequestEnum.MODE, "telegram");
				request.addParameter(SourceBoxRequestEnum.OPTIONS, options);
				break;

			case SOURCEBOX_INSTAGRAM:
				// The query type has its key prefix cleaned off before matching. "location" maps
				// to "place", and a blank or unknown type falls back to "user". The same source
				// text fills both the entry and the query option.
				switch(CamelUtils.cleanKeyPrefix(queryType, true, true)) {
					case "user" :
						options.put("to_follow_type", "user");
						break;
					case "hashtag" :
						options.put("to_follow_type", "hashtag");
						break;
					case "location" :
						options.put("to_follow_type", "place");
						break;
					default :
						options.put("to_follow_type", "user");
						break;
				}
				options.put("to_follow_entry", sourceRequest);
				options.put("to_follow_query", sourceRequest);
				request.addParameter(SourceBoxRequestEnum.MODE, "instagram");
				request.addParameter(SourceBoxRequestEnum.OPTIONS, options);
				break;

			default:
				break;
		}

		RestResponse response = null;
		Feed storedFeed = null;
		// An update names the stored feed's source by its key; the feed built goes onto the stored
		// feed (its id, owner and SOURCE_KEY setting kept, its query replaced). A failed update is
		// only logged.
		if (feedId > -1) {
			// If no feed is stored under that id, an empty source key is sent instead of failing
			// here.
			storedFeed = dataManager.getFeed(feedId);
			request.addParameter(SourceBoxRequestEnum.SOURCEKEY, storedFeed == null ? "" : storedFeed.get(FeedSettingsEnum.SOURCE_KEY));
			response = controller.updateSource(request);
			if (response.getStatus() == 200) {
				LOGGER.debug("source updated for request : {}",sourceRequest);
			} else {
				LOGGER.error("unable to update SourceBox source for request : {}",sourceRequest);
			}
		} else {
			// Any status other than 200 throws, so no feed is built for a source that was not
			// created.
			response = controller.createSource(request);
			if (response.getStatus() == 200) {
				LOGGER.debug("source created for request : {}",sourceRequest);
				// extract "sourcekey" from response
				try {
					final JSONObject json = new JSONObject(response.getEntity());
					LOGGER.debug("raw response : {}",json.toString());
					// A 200 reply without sourcekey, or with a body that fails to parse, leaves
					// sourceKey empty. The feed is still built, but without a SOURCE_KEY setting,
					// and the poller skips feeds that lack one.
					if (json.has("sourcekey")) {
						sourceKey = json.getString("sourcekey");
						LOGGER.debug("sourcekey received from SourceBox : {}",sourceKey);
					}
				} catch (JSONException ex) {
					LOGGER.error("exception while parsing JSON response (source creation), msg = {}",ex.getMessage());
					LOGGER.trace("JSONException caught", ex);
				}
			} else {
				LOGGER.error("unable to create SourceBox source for request : {}",sourceRequest);
				throw new MediaCentricException(String.format("Unable to create SourceBox source for request : %s",sourceRequest));
			}
		}

		final Feed sourceBoxFeed = new Feed();
		sourceBoxFeed.setName(label);
		sourceBoxFeed.setDevice(device);
		sourceBoxFeed.setCategory(category);
		sourceBoxFeed.setModule(module);
		sourceBoxFeed.setBroadcasterCategory(bCategory);
		sourceBoxFeed.setDescription(description);
		sourceBoxFeed.setMediaType("text/html");

		final FeedQuery feedQuery = new FeedQuery();
		// RSS and link feeds store the mc_tech_source header itself, not the keyword fallback.
		// Telegram and Instagram feeds store the keywords. Other modules get a query with nothing
		// set.
		switch (moduleEnum) {
			case SOURCEBOX_RSS:
			case SOURCEBOX_LINK:
				feedQuery.setQuery(sourceUrl);
				break;

			case SOURCEBOX_TELEGRAM:
			case SOURCEBOX_INSTAGRAM:
				feedQuery.setQuery(query);
				break;

			default:
				break;
		}
		feedQuery.setFeed(sourceBoxFeed);
		sourceBoxFeed.addQuery(feedQuery);
		// Settings go through the inherited addFeedSetting, not onto sourceBoxFeed. SOURCE_KEY is
		// added only when a new source returned a key, so an update adds none.
		addFeedSetting(FeedSettingsEnum.CAMEL_COMPONENT, "sourcebox");
		if (StringUtils.isNotBlank(sourceKey)) {
			addFeedSetting(FeedSettingsEnum.SOURCE_KEY, sourceKey);
		}

		final FeedExtendedContent content = new FeedExtendedContent();
		content.setFeed(sourceBoxFeed);
		return new FeedExtended(content);
	}

	@Override
	protected void updateRoute(final ReadOnlyExchangeWrapper exchange, final Feed feed) throws MediaCentricException {
		// nothing to do in case of SourceBox
	}
}
