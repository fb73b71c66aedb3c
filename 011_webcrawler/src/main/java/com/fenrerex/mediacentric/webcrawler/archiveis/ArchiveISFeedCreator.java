/*
 * Turns a feed-creation request into an archive-search feed and, once the feed is active, triggers
 * its first search and schedules it. buildFeed reads the request headers (keywords, label, cron
 * expression, result limit, query type, optional start date) and fills a new Feed with fixed web,
 * multilingual and undefined-country values. It records the technical values as feed settings
 * through the inherited addFeedSetting, attaches a single query holding the keywords and wraps the
 * feed for return. updateRoute is then given the stored feed and sends two messages carrying its
 * id.
 */
package com.fenrerex.mediacentric.webcrawler.archiveis;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCode;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.data.BroadcasterDAO;
import com.fenrerex.mediacentric.coredb.db.BroadcasterCategory;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.db.MediumEntity;
import com.fenrerex.mediacentric.coredb.db.mapper.CountryMapper;
import com.fenrerex.mediacentric.coredb.db.mapper.LanguageMapper;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.db.utils.FeedCreator;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtended;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtendedContent;

import java.util.HashMap;
import java.util.Map;

public class ArchiveISFeedCreator extends FeedCreator {

    private static final LanguageMapper LANGUAGE_MAPPER = new LanguageMapper();
    private static final CountryMapper  COUNTRY_MAPPER  = new CountryMapper();
    
    private BroadcasterDAO broadcasterDao;

    /**
     * The DAO must be set before buildFeed runs, because the broadcaster lookup uses it without a
     * null check.
     */
    public void setBroadcasterDao(BroadcasterDAO broadcasterDao) {
			this.broadcasterDao = broadcasterDao;
		}

	public ArchiveISFeedCreator(DataManager dataManager, CountryISOCodeFactory countryISOCodeFactory) {
		super(dataManager, countryISOCodeFactory);
	}

	protected FeedExtended buildFeed(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) throws MediaCentricException {
		final LanguageISOCode lang = LanguageISOCode.MULTILINGUAL;
		final CountryISOCode defaultCountry = CountryISOCode.UNDEFINED;
		final DataManager dataManager = getDataManager();
		
		final BroadcasterCategory broadcasterCategory = dataManager.getBroadcasterCategory("UGC");

		final String keywords = exchange.getIn().getHeader("mc_tech_keywords", "", String.class);
		
		// Search by crontab
		final String cronExp = exchange.getIn().getHeader("mc_tech_cron", "0 0 7 1/1 * ? *", String.class);
		
		// Falls back first to the default.maxResults application property and then to 100; the
		// value stays a string and is stored as is.
		final String maxResult = exchange.getIn().getHeader("mc_tech_max_results", ApplicationProperties.getInstance().getProperty("default.maxResults", "100"), String.class);
		
		final String queryType = exchange.getIn().getHeader("mc_tech_query_type", String.class);
		
		// Search by date
        final String date = exchange.getIn().getHeader("mc_tech_search_by_date", String.class);
		final String defaultDesc = "";
		
        final FeedExtendedContent content = new FeedExtendedContent();

		// create the feed
        final Feed archiveISFeed = new Feed();
        archiveISFeed.setDevice(getDataManager().getDevice("Web"));
		// The same broadcaster record serves as both the broadcaster and the content provider.
		MediumEntity archiveISBroadcaster = broadcasterDao.findByName("Archive.is");
		archiveISFeed.setBroadcaster(archiveISBroadcaster);
		archiveISFeed.setContentProvider(archiveISBroadcaster);
        archiveISFeed.setModule(getDataManager().getModuleByEnum(MediacentricModule.ARCHIVEIS));
        addFeedSetting(FeedSettingsEnum.CAMEL_COMPONENT, "Archive.is");
        addFeedSetting(FeedSettingsEnum.CRON_EXP_DOCUMENT, cronExp);
        addFeedSetting(FeedSettingsEnum.MAX_RESULTS, maxResult);
        addFeedSetting(FeedSettingsEnum.QUERY_TYPE, queryType);
        // The start-date setting is added only when a date header is present and not blank, so an
        // address search without it targets the plain archive address.
        if (StringUtils.isNotBlank(date)) addFeedSetting(FeedSettingsEnum.TECH_AFTER_DATE, date);
        // Only the exact value mc_tech_search gives the Search category; any other value,
        // including a missing header, gives Page.
        if ("mc_tech_search".equals(queryType)) {
        	archiveISFeed.setCategory(dataManager.getFeedCategory("Search"));
		} else {
			archiveISFeed.setCategory(dataManager.getFeedCategory("Page"));
		}
        archiveISFeed.setBroadcasterCategory(broadcasterCategory);
        archiveISFeed.setDescription(exchange.getIn().getHeader("mc_doc_description", defaultDesc, String.class));
        archiveISFeed.setLanguage(LANGUAGE_MAPPER.pojoToModel(lang));
        archiveISFeed.setCountry(COUNTRY_MAPPER.pojoToModel(defaultCountry));
        
        // medium type
        archiveISFeed.setMediaType("text/html");
        
        // populate feed specific metadata
        archiveISFeed.setName(exchange.getIn().getHeader("mc_tech_label", keywords, String.class) );

        // add the query
        final FeedQuery feedQuery = new FeedQuery();
        // The keywords, empty when the header is absent, become the feed's only query; they were
        // also the fallback name when no mc_tech_label header was given.
        feedQuery.setQuery(keywords);
        feedQuery.setFeed(archiveISFeed);
        archiveISFeed.addQuery(feedQuery);

        content.setFeed(archiveISFeed);

        return new FeedExtended(content);
    }

    protected void updateRoute(final ReadOnlyExchangeWrapper exchange, final Feed feed) throws MediaCentricException {
        // Only a feed whose status is 1 triggers messages; any other status leaves routing
        // untouched.
        if (feed.getStatus() == 1) {
            final Map<String, Object> headers = new HashMap<String, Object>();
            headers.put("mc_doc_feed_id", feed.getFeedId());
            // The first message carries only the feed id and goes to the archive search endpoint.
            mProducer.sendBodyAndHeaders(ApplicationProperties.getInstance().ARCHIVE_IS_SEARCH, "", headers);
            // The same map is reused, so the scheduler message carries the feed id plus the add
            // action; putting the action in after the first send keeps it out of the search
            // message.
            headers.put("mc_tech_feed_route_action", "add");
            mProducer.sendBodyAndHeaders(ApplicationProperties.getInstance().SCHEDULER_URI, "", headers);
        }
    }
}
