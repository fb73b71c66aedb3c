/*
 * Builds a new archive.org search feed from the headers of an incoming exchange, and starts its
 * search and scheduling when given an active feed. buildFeed reads keywords, max age, cron, crawl
 * depth, label and description headers. It fills a Feed with a fixed device, broadcaster, module,
 * feed category and the "UGC" broadcaster category, records Camel and schedule settings through
 * addFeedSetting, and attaches one FeedQuery holding the keywords. updateRoute sends the feed id
 * to the search endpoint and then to the scheduler, only for a feed whose status is 1.
 */
package com.fenrerex.mediacentric.webcrawler.archiveorg;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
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

/**
 * Creates the archive.org search feed.
 */
public class ArchiveOrgFeedCreator extends FeedCreator {

    private static final LanguageMapper LANGUAGE_MAPPER = new LanguageMapper();

    private static final CountryMapper COUNTRY_MAPPER = new CountryMapper();

    /**
     * Must be set through its setter before buildFeed runs, because buildFeed dereferences it to
     * look up the broadcaster.
     */
    private BroadcasterDAO broadcasterDao;

    public void setBroadcasterDao(BroadcasterDAO broadcasterDao) {
        this.broadcasterDao = broadcasterDao;
    }

    public ArchiveOrgFeedCreator(DataManager dataManager, CountryISOCodeFactory countryISOCodeFactory) {

        super(dataManager, countryISOCodeFactory);

    }

    @Override
    protected FeedExtended buildFeed(
            ReadOnlyExchangeWrapper exchange,
            AnswerMessageWrapper answer) throws MediaCentricException {

        // Default values
        LanguageISOCode lang = LanguageISOCode.MULTILINGUAL;
        CountryISOCode defaultCountry = CountryISOCode.UNDEFINED;

        // Every feed built here gets the "UGC" broadcaster category, which is the category
        // ArchiveOrgProcessor reads when no feed id is given.
        BroadcasterCategory broadcasterCategory = getDataManager().getBroadcasterCategory("UGC");

        // Missing keywords default to an empty string, so the feed query and, without a label, the
        // feed name are then empty too.
        String keywords = exchange.getIn().getHeader("mc_tech_keywords", "", String.class);
        String maxAge = exchange.getIn().getHeader("mc_tech_max_age", "", String.class);
        // When the header is absent, the Quartz-style expression used fires at 07:00 every day.
        String cronExp = exchange.getIn().getHeader("mc_tech_cron", "0 0 7 1/1 * ? *", String.class);
        final String defaultDesc = "";

        final FeedExtendedContent content = new FeedExtendedContent();

        // Device
        final Feed archiveOrgFeed = new Feed();
        archiveOrgFeed.setDevice(getDataManager().getDevice("Web"));
        final MediumEntity archiveOrgBroadcaster = broadcasterDao.findByName("Archive.org");
        archiveOrgFeed.setBroadcaster(archiveOrgBroadcaster);
        archiveOrgFeed.setContentProvider(archiveOrgBroadcaster);
        archiveOrgFeed.setModule(getDataManager().getModuleByEnum(MediacentricModule.ARCHIVEORG));
        addFeedSetting(FeedSettingsEnum.CAMEL_COMPONENT, "Archive.org");
        // Both options read the same mc_tech_crawl_depth header: a value of 3 gives
        // "mc.depth=3&mc.extdepth=3", and an absent header gives "mc.depth=2&mc.extdepth=2".
        addFeedSetting(FeedSettingsEnum.CAMEL_OPTIONS,
                String.format("%s=%s&%s=%s",
                        "mc.depth", exchange.getIn().getHeader("mc_tech_crawl_depth", "2", String.class),
                        "mc.extdepth", exchange.getIn().getHeader("mc_tech_crawl_depth", "2", String.class)));
        // The max age is stored even when the header is missing, in which case the setting holds
        // an empty string.
        addFeedSetting(FeedSettingsEnum.MAX_AGE, maxAge);
        addFeedSetting(FeedSettingsEnum.CRON_EXP_DOCUMENT, cronExp);

        archiveOrgFeed.setCategory(getDataManager().getFeedCategory("Search"));

        archiveOrgFeed.setBroadcasterCategory(broadcasterCategory);

        archiveOrgFeed.setDescription(exchange.getIn().getHeader("mc_doc_description", defaultDesc, String.class));
        archiveOrgFeed.setLanguage(LANGUAGE_MAPPER.pojoToModel(lang));
        archiveOrgFeed.setCountry(COUNTRY_MAPPER.pojoToModel(defaultCountry));
        archiveOrgFeed.setMediaType("text/html");
        // The label header names the feed; without it the keywords serve as the name.
        archiveOrgFeed.setName(exchange.getIn().getHeader("mc_tech_label", keywords, String.class));

        // The query and the feed reference each other: the query points at its feed, and the feed
        // lists the query.
        final FeedQuery feedQuery = new FeedQuery();
        feedQuery.setQuery(keywords);
        feedQuery.setFeed(archiveOrgFeed);
        archiveOrgFeed.addQuery(feedQuery);

        content.setFeed(archiveOrgFeed);

        return new FeedExtended(content);
    }

    @Override
    protected void updateRoute(ReadOnlyExchangeWrapper exchange, Feed feed) throws MediaCentricException {

        // Feeds with any status other than 1 get neither a search run nor a schedule.
        if (feed.getStatus() == 1) {

            Map<String, Object> headers = new HashMap<>();
            headers.put("mc_doc_feed_id", feed.getFeedId());
            // The search endpoint receives an empty body; only the feed id header identifies what
            // to search.
            mProducer.sendBodyAndHeaders(ApplicationProperties.getInstance().ARCHIVE_ORG_SEARCH, "", headers);

            // The same headers map is reused, so the scheduler receives the feed id plus the "add"
            // route action, and it is sent only after the search message.
            headers.put("mc_tech_feed_route_action", "add");
            mProducer.sendBodyAndHeaders(ApplicationProperties.getInstance().SCHEDULER_URI, "", headers);
        }

    }

}
