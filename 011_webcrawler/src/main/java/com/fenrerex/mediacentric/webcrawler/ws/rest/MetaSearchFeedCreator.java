/*
 * Builds a web search feed from the headers of an incoming exchange, choosing broadcaster,
 * category and query by the mc_tech_module header: meta search by default, or pastebin, LinkedIn
 * or Viadeo. buildFeed fills the Feed and also records max age, max results and any query filters
 * in mSettings. updateRoute later copies mSettings onto the stored feed. For an active feed it
 * then sends asynchronously to the meta search init endpoint and to the scheduler. mSettings
 * belongs to the instance and is cleared at the start of each buildFeed, so updateRoute sees the
 * settings of the latest buildFeed call on this instance.
 */
package com.fenrerex.mediacentric.webcrawler.ws.rest;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.db.MediumEntity;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.db.utils.FeedCreator;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtended;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtendedContent;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultExchange;

/**
 * Create DB artifacts from meta search module
 * 
 */
public class MetaSearchFeedCreator extends FeedCreator {

	/**
	 * Additionnal settings
	 */
	private final Map<FeedSettingsEnum, String> mSettings = new HashMap<FeedSettingsEnum, String>();
	
    @Produce
    private ProducerTemplate producer;
    
    /**
     * Default Constructor
     * 
     * @param dataManager the datamanager
     * @param countryISOCodeFactory the country codes factory
     */
	public MetaSearchFeedCreator(final DataManager dataManager, final CountryISOCodeFactory countryISOCodeFactory) {
		super(dataManager, countryISOCodeFactory);
	}
	
	@Override
	protected FeedExtended buildFeed(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) throws MediaCentricException {
		
		// Drops settings left by the previous feed built on this instance, so a LinkedIn or Viadeo
		// filter does not carry over into a later plain search.
		mSettings.clear();
		final FeedExtendedContent content = new FeedExtendedContent();
		
		final Feed newFeed = new Feed();
		final String keywords = exchange.getIn().getHeader("mc_tech_keywords", "", String.class);
		// Without headers the query is empty, the cron fires at minute 0 every six hours starting
		// at midnight, and the module is METASEARCH.
		final String cronExp = exchange.getIn().getHeader("mc_tech_cron", "0 0 0/6 * * ?", String.class);
		final MediacentricModule module = exchange.getIn().getHeader("mc_tech_module", MediacentricModule.METASEARCH, MediacentricModule.class);
		
		final FeedQuery feedQuery = new FeedQuery();
		feedQuery.setQuery(keywords);
		feedQuery.setFeed(newFeed);
		
		// The mc_tech_label header names the feed; without it the keywords serve as the name.
		newFeed.setName(exchange.getIn().getHeader("mc_tech_label", keywords, String.class));
		newFeed.setCategory(getDataManager().getFeedCategory("Search"));
		newFeed.setDevice(getDataManager().getDevice("Web"));
		addFeedSetting(FeedSettingsEnum.MAX_AGE, exchange.getIn().getHeader("mc_tech_max_age", "", String.class));
		// Max results comes from the header, else the default.maxResults property, else "100".
		addFeedSetting(FeedSettingsEnum.MAX_RESULTS, exchange.getIn().getHeader("mc_tech_max_results", ApplicationProperties.getInstance().getProperty("default.maxResults", "100"), String.class));

		// The same values are kept in mSettings so that updateRoute can set them directly on the
		// stored feed.
		mSettings.put(FeedSettingsEnum.MAX_AGE, exchange.getIn().getHeader("mc_tech_max_age", "", String.class));
		mSettings.put(FeedSettingsEnum.MAX_RESULTS, exchange.getIn().getHeader("mc_tech_max_results", ApplicationProperties.getInstance().getProperty("default.maxResults", "100"), String.class));
		
		// Every module except PASTEBINSEARCH keeps this METASEARCH module; the pastebin case
		// replaces it below.
		newFeed.setModule(getDataManager().getModuleByEnum(MediacentricModule.METASEARCH));
		
		switch(module){
		case METASEARCH: /** Default behavior */
			newFeed.setBroadcasterCategory(getDataManager().getBroadcasterCategory("Meta Search"));
			final MediumEntity broadcaster = getDataManager().getMediumEntity("Meta");
		    newFeed.setBroadcaster(broadcaster);
			break;
		case PASTEBINSEARCH:
			newFeed.setBroadcasterCategory(getDataManager().getBroadcasterCategory("Pastebin"));
			final MediumEntity broadcasterPastebin = getDataManager().getMediumEntity("Pastebin.com");
		    newFeed.setBroadcaster(broadcasterPastebin);
		    newFeed.setModule(getDataManager().getModuleByEnum(MediacentricModule.PASTEBINSEARCH));
			break;
		case LINKEDIN:
			final MediumEntity linkedin = getDataManager().getMediumEntity("LinkedIn");

			newFeed.setBroadcaster(linkedin);
			newFeed.setContentProvider(linkedin);
			newFeed.setBroadcasterCategory(getDataManager().getBroadcasterCategory("Professional Networks"));
			String queryFilters = exchange.getIn().getHeader("mc_tech_query_type", "", String.class);
			// A header such as "[a, b]" is stored as "a, b". An exact "[]" adds no filter, while
			// an absent header (empty string) is stored as an empty filter.
			if (!queryFilters.equalsIgnoreCase("[]")) {
				queryFilters = queryFilters.replace("[", "");
				queryFilters = queryFilters.replace("]", "");
				mSettings.put(FeedSettingsEnum.QUERY_FILTERS, queryFilters);
				addFeedSetting(FeedSettingsEnum.QUERY_FILTERS, queryFilters);
			}
			// Limits search engine results to the site; for example, keywords "data engineer"
			// become "site:linkedin.com data engineer".
			feedQuery.setQuery("site:linkedin.com " + keywords);
			break;
		case VIADEO:
			final MediumEntity viadeo = getDataManager().getMediumEntity("Viadeo");

			newFeed.setBroadcaster(viadeo);
			newFeed.setContentProvider(viadeo);
			newFeed.setBroadcasterCategory(getDataManager().getBroadcasterCategory("Professional Networks"));
			String queryFilters2 = exchange.getIn().getHeader("mc_tech_query_type", "", String.class);
			if (!queryFilters2.equalsIgnoreCase("[]")) {
				queryFilters2 = queryFilters2.replace("[", "");
				queryFilters2 = queryFilters2.replace("]", "");
				mSettings.put(FeedSettingsEnum.QUERY_FILTERS, queryFilters2);
				addFeedSetting(FeedSettingsEnum.QUERY_FILTERS, queryFilters2);
			}
			feedQuery.setQuery("site:viadeo.com " + keywords);
			break;
		// Any other module keeps the METASEARCH module and gets no broadcaster or broadcaster
		// category.
		default:
			break;
		}

		newFeed.addQuery(feedQuery);
		newFeed.setMediaType("text/html");
		newFeed.setDescription(exchange.getIn().getHeader("mc_doc_description",	"", String.class));
		// updateRoute reads this module name back with MediacentricModule.find to set the module
		// header of the init message.
		addFeedSetting(FeedSettingsEnum.CAMEL_COMPONENT, module.getName());
		addFeedSetting(FeedSettingsEnum.CRON_EXP_DOCUMENT, cronExp);

		content.setFeed(newFeed);

		return new FeedExtended(content);

	}

	@Override
	protected void updateRoute(ReadOnlyExchangeWrapper exchange, final Feed feed) throws MediaCentricException {
		/** Set additionnal settings */
		if (! mSettings.isEmpty()){
			// Each map entry overwrites the feed setting with the same key.
			for (Map.Entry<FeedSettingsEnum, String> entry : mSettings.entrySet()){
				feed.set(entry.getKey(), entry.getValue());
			}
		}
			
		// 1 = active feed
		if (feed.getStatus() == 1){
			//Send on metasearch:something
			final Exchange newExch = new DefaultExchange(exchange.getContext());
			newExch.getIn().setHeader("mc_tech_module", MediacentricModule.find(feed.get(FeedSettingsEnum.CAMEL_COMPONENT)));
			newExch.getIn().setHeader("mc_doc_feed_id", feed.getFeedId());
			// The copy is taken before the scheduler header is added, so the init message carries
			// only module and feed id. It is also taken before the first asynchronous send, so the
			// two exchanges are separate objects.
			final Exchange schedExch = newExch.copy();
			producer.asyncSend(ApplicationProperties.getInstance().METASEARCH_INIT, newExch);	
			//Send on scheduler
			schedExch.getIn().setHeader("mc_tech_feed_route_action", "add");
			// The route action "add" asks the scheduler to register the feed.
			producer.asyncSend(ApplicationProperties.getInstance().SCHEDULER_URI, schedExch);
		}
	}
}
