/*
 * Builds a new Shodan feed entity from the headers of an incoming message and returns it wrapped
 * in a FeedExtended for the inherited FeedCreator flow. buildFeed looks up the broadcaster named
 * Shodan and delegates to createFeed. createFeed fills the feed from header values with defaults,
 * attaches one query holding the keywords, and records the component, query type and cron
 * settings. updateRoute then sends an empty message carrying the feed id to the SHODAN_COLLECT
 * endpoint.
 */
package com.fenrerex.mediacentric.webcrawler.shodan.lifecycle;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCode;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.data.BroadcasterDAO;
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

public class ShodanFeedCreator extends FeedCreator {

    private static final LanguageMapper LANGUAGE_MAPPER = new LanguageMapper();
    private static final CountryMapper COUNTRY_MAPPER = new CountryMapper();
    private static final String COMPONENT = "Shodan";
    /**
     * Injected through the setter rather than the constructor; it must be set before buildFeed
     * runs, because buildFeed dereferences it.
     */
    private BroadcasterDAO broadcasterDao;

    public void setBroadcasterDao(BroadcasterDAO broadcasterDao) {
        this.broadcasterDao = broadcasterDao;
    }

    public ShodanFeedCreator(DataManager dataManager, CountryISOCodeFactory countryISOCodeFactory) {
        super(dataManager, countryISOCodeFactory);
    }

    @Override
    protected FeedExtended buildFeed(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer)
            throws MediaCentricException {

        // build the Feedextended
        FeedExtendedContent content = new FeedExtendedContent();

        // Look up the broadcaster entity
        MediumEntity broadcaster = broadcasterDao.findByName(COMPONENT);

        // Create the feed entity
        Feed newFeed = createFeed(exchange.getIn(), broadcaster);
        content.setFeed(newFeed);

        // Create the FeedExtended
        return new FeedExtended(content);
    }

    /**
     * Header defaults are query type search_by_query, an empty keyword string, and a label of
     * shodan- followed by the keywords. For example, keywords apache with no label give
     * shodan-apache.
     */
    private Feed createFeed(ReadOnlyMessageWrapper message, MediumEntity broadcaster) throws MediaCentricException {

        LanguageISOCode defaultLang = LanguageISOCode.MULTILINGUAL;
        CountryISOCode defaultCountry = CountryISOCode.UNDEFINED;
        String queryTypeStr = message.getHeader("mc_tech_query_type",
                "search_by_query", String.class);
        queryTypeStr = CamelUtils.cleanKeyPrefix(queryTypeStr, true, true);
        // The default is a seven-field cron expression that fires at 12:00:00 on day-of-week 3.
        String cronExpression = message.getHeader("mc_tech_cron",
                "0 0 12 ? * 3 *", String.class);
        String keywords = message.getHeader("mc_tech_keywords", "",
                String.class);
        String label = message.getHeader("mc_tech_label", "shodan-"
                + keywords, String.class);

        // Create the entity
        Feed newFeed = new Feed();
        newFeed.setLanguage(LANGUAGE_MAPPER.pojoToModel(defaultLang));
        newFeed.setCountry(COUNTRY_MAPPER.pojoToModel(defaultCountry));
        // Reads mc_tech_label again with label as the default, so the name always equals label.
        newFeed.setName(message.getHeader("mc_tech_label", label, String.class));
        newFeed.setCategory(getDataManager().getFeedCategory("Search"));
        newFeed.setDevice(getDataManager().getDevice(
                "Web"));
        newFeed.setBroadcaster(broadcaster);
        newFeed.setBroadcasterCategory(getDataManager().getBroadcasterCategory(COMPONENT));
        newFeed.setMediaType("text/html");
        newFeed.setDescription(message.getHeader("mc_doc_description", "",
                String.class));
        newFeed.setModule(getDataManager().getModuleByEnum(MediacentricModule.SHODAN));

        // The query and the feed are linked in both directions: the query points to the feed and
        // the feed lists the query.
        FeedQuery feedQuery = new FeedQuery();
        feedQuery.setQuery(keywords);
        feedQuery.setFeed(newFeed);
        newFeed.addQuery(feedQuery);

        // Add settings
        addFeedSetting(FeedSettingsEnum.CAMEL_COMPONENT, COMPONENT);
        // These settings, like the component setting above, go through the inherited
        // addFeedSetting rather than onto newFeed directly. CRON_EXP_DOCUMENT is the key
        // ShodanFeedStarter and ShodanFeedSwitcher read when scheduling.
        addFeedSetting(FeedSettingsEnum.QUERY_TYPE, queryTypeStr);
        addFeedSetting(FeedSettingsEnum.CRON_EXP_DOCUMENT, cronExpression);

        return newFeed;
    }

    @Override
    protected void updateRoute(ReadOnlyExchangeWrapper exchange, Feed feed) throws MediaCentricException {
        // mc_doc_feed_id is the same header name ShodanFeedSwitcher takes its feed id from. The
        // body is sent empty, so the feed id travels only in this header.
        Map<String, Object> headers = new HashMap<>();
        headers.put("mc_doc_feed_id", feed.getFeedId());
        mProducer.sendBodyAndHeaders(ApplicationProperties.getInstance().SHODAN_COLLECT, "", headers);
    }
}
