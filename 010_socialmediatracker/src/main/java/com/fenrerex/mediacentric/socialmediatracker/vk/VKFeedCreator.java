/*
 * Builds a new VK feed record from a creation request and, once the saved feed is active, hands it
 * to the profile fetcher and the scheduler. buildFeed reads headers for query type, schedule,
 * crawl depth, fetch flags and limits, and stores them through addFeedSetting. It fixes device,
 * broadcaster, module, language and country to VK defaults and parses the JSON body into FeedQuery
 * entries via processQueries. The feed name defaults from the first query. broadcasterDao is not
 * set by the constructor and must be injected through its setter before buildFeed runs.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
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
import com.fenrerex.mediacentric.coredb.db.FeedCategory;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.db.MediumEntity;
import com.fenrerex.mediacentric.coredb.db.mapper.CountryMapper;
import com.fenrerex.mediacentric.coredb.db.mapper.LanguageMapper;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.db.utils.FeedCreator;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtended;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtendedContent;
import com.fenrerex.mediacentric.coredb.db.utils.FeedQueryMetadataHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension of {@link FeedCreator} for VK feeds.
 *
 */
public class VKFeedCreator extends FeedCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(VKFeedCreator.class);

    /**
     * Static mappers, shared by all instances, that convert the language and country enums into
     * their database models.
     */
    private static final LanguageMapper LANGUAGE_MAPPER = new LanguageMapper();
    private static final CountryMapper COUNTRY_MAPPER = new CountryMapper();
    /**
     * Looked up in buildFeed for the "VK" broadcaster; a null here makes buildFeed fail.
     */
    private BroadcasterDAO broadcasterDao;


    public void setBroadcasterDao(BroadcasterDAO broadcasterDao) {
        this.broadcasterDao = broadcasterDao;
    }

    /**
     * Constructor
     * @param dataManager DataManager
     * @param countryISOCodeFactory CountryISOcodeFactory
     */
    public VKFeedCreator(DataManager dataManager, CountryISOCodeFactory countryISOCodeFactory) {
        super(dataManager, countryISOCodeFactory);
    }

    @Override
    protected FeedExtended buildFeed(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws MediaCentricException {
        LanguageISOCode lang = LanguageISOCode.MULTILINGUAL;
        CountryISOCode defaultCountry = CountryISOCode.UNDEFINED;

        FeedCategory feedCategory = null;
        // VK feeds always belong to the "Social Networks" broadcaster category, whatever the query
        // type.
        BroadcasterCategory broadcasterCategory = this.getDataManager().getBroadcasterCategory("Social Networks");

        String queryType = exchange.getIn().getHeader("mc_tech_query_type", "", String.class);
        // The default Quartz-style expression runs daily at 15:00:00.
        String cronExp = exchange.getIn().getHeader("mc_tech_cron", "0 0 15 1/1 * ? *", String.class);

        // prepend with "mc_tech_" in case query type is specified without prefix
        if (!queryType.startsWith("mc_tech_")) {
            // For example "group" becomes "mc_tech_group"; an empty type becomes "mc_tech_" and
            // falls to Search below.
            queryType = "mc_tech_" + queryType;
        }

        // The type is lowercased here, so "mc_tech_User" still maps to Account. Both bare and
        // "_id" forms choose the same category.
        switch (queryType.toLowerCase()) {
            case "mc_tech_user":
            case "mc_tech_user_id":
                feedCategory = this.getDataManager().getFeedCategory("Account");
                break;

            case "mc_tech_group":
            case "mc_tech_group_id":
                feedCategory = this.getDataManager().getFeedCategory("Group");
                break;

            default:
                // Any unrecognised query type is treated as a keyword search feed.
                feedCategory = this.getDataManager().getFeedCategory("Search");
        }

        FeedExtendedContent content = new FeedExtendedContent();

        Feed vkFeed = new Feed();
        vkFeed.setDevice(this.getDataManager().getDevice("Web"));

        // One "VK" broadcaster entity is both broadcaster and content provider. VKCommentsFetcher
        // uses its name to prefix comment publication ids.
        MediumEntity vkBroadcaster = broadcasterDao.findByName("VK");
        vkFeed.setBroadcaster(vkBroadcaster);
        vkFeed.setContentProvider(vkBroadcaster);
        vkFeed.setModule(this.getDataManager().getModuleByEnum(MediacentricModule.VK));


        addFeedSetting(FeedSettingsEnum.CAMEL_COMPONENT, "vk");
        // The one crawl-depth header feeds both options; with no header the value is
        // "mc.depth=2&mc.extdepth=2".
        addFeedSetting(FeedSettingsEnum.CAMEL_OPTIONS, "mc.depth=" + exchange.getIn().getHeader("mc_tech_crawl_depth", "2", String.class) + "&mc.extdepth=" + exchange.getIn().getHeader("mc_tech_crawl_depth", "2", String.class));

        // Fetching comments has no default, and BooleanUtils.toStringTrueFalse(null) returns null,
        // so the setting is stored as null. VKCommentsFetcher then reads it as false. Messages and
        // relations default to true.
        addFeedSetting(FeedSettingsEnum.FETCH_COMMENTS, BooleanUtils.toStringTrueFalse(exchange.getIn().getHeader("mc_tech_fetch_comments", Boolean.class)));
        addFeedSetting(FeedSettingsEnum.FETCH_MESSAGES, BooleanUtils.toStringTrueFalse(exchange.getIn().getHeader("mc_tech_fetch_messages", true, Boolean.class)));
        addFeedSetting(FeedSettingsEnum.FETCH_RELATIONS, BooleanUtils.toStringTrueFalse(exchange.getIn().getHeader("mc_tech_fetch_relations", true, Boolean.class)));
        // Relation targets are only recorded when relation fetching is on, which is the default.
        if (exchange.getIn().getHeader("mc_tech_fetch_relations", true, Boolean.class)) {
            addFeedSetting(FeedSettingsEnum.TARGET_RELATIONS, "friends,members");
        }

        addFeedSetting(FeedSettingsEnum.CRON_EXP_DOCUMENT, cronExp);
        
        // ageLimitValue MUST ALWAYS BE NOT NULL, statically or by default from properties
        String ageLimitDefault = ApplicationProperties.getInstance().getProperty("vk.ageLimit", "90");
        // A mc_tech_max_age header overrides the vk.ageLimit property, which itself falls back to
        // "90".
        String ageLimitValue = exchange.getIn().getHeader("mc_tech_max_age", ageLimitDefault, String.class);
        addFeedSetting(FeedSettingsEnum.MAX_AGE, ageLimitValue);
        
        // MAX_RESULTS is only stored when a non-empty value is given; otherwise it is left out of
        // the settings.
        String val = exchange.getIn().getHeader("mc_tech_max_results", String.class);
        if(StringUtils.isNotEmpty(val))
            addFeedSetting(FeedSettingsEnum.MAX_RESULTS, val);

        vkFeed.setCategory(feedCategory);
        vkFeed.setBroadcasterCategory(broadcasterCategory);
        vkFeed.setDescription(exchange.getIn().getHeader("mc_doc_description", "", String.class));
        // VK feeds are fixed as multilingual with an undefined country.
        vkFeed.setLanguage(LANGUAGE_MAPPER.pojoToModel(lang));
        vkFeed.setCountry(COUNTRY_MAPPER.pojoToModel(defaultCountry));
        vkFeed.setMediaType("text/html");

        // Process set of queries potentially associated with the feed
        String body = exchange.getIn().getBody(String.class);
        // Without a body the feed has no queries, and the default name below stays empty.
        if (Objects.nonNull(body)) {
            processQueries(body, vkFeed);
        }

        String defaultFeedName = "";
        Optional<FeedQuery> firstQuery = vkFeed.getQueries().stream().findFirst();
        if (firstQuery.isPresent()) {
            // The default name is the first query's search terms, or its title when those are
            // blank; getFeedName receives this default.
            defaultFeedName = com.fenrerex.mediacentric.commons.StringUtils.defaultIfBlank(FeedQueryMetadataHelper.getSearchTerms(firstQuery.get()), FeedQueryMetadataHelper.getTitle(firstQuery.get()));
        }
        vkFeed.setName(getFeedName(exchange, defaultFeedName));

        content.setFeed(vkFeed);
        return new FeedExtended(content);
    }

    @Override
    protected void updateRoute(ReadOnlyExchangeWrapper exchange, Feed feed) throws MediaCentricException {
        // Only a feed with status 1 is routed. Other statuses leave the profile fetcher and
        // scheduler untouched.
        if (1 == feed.getStatus()) {
            // Forward feed to VKProfilesFetcher, then register it with the scheduler
            Map<String, Object> headers = new HashMap<>();
            headers.put("mc_doc_feed_id", feed.getFeedId());
            headers.put("mc_doc_feed_category",  feed.getCategory().getCategoryId());
            // The headers are copied for the async request so that adding the route action below
            // cannot alter the message already handed off. The scheduler send does not wait for
            // the profile fetcher.
            mProducer.asyncRequestBodyAndHeaders(ApplicationProperties.getInstance().VK_PROFILES_FETCHER, "", new HashMap<>(headers));

            headers.put("mc_tech_feed_route_action", "add");
            mProducer.sendBodyAndHeaders(ApplicationProperties.getInstance().SCHEDULER_URI, "", headers);
        }
    }


    /**
     * Reads "mc_tech_queries", or the same key with its prefix cleaned. Each entry is a string
     * that itself holds JSON and is parsed again: for example ["{\"uid\":\"a1\"}"] yields query
     * "a1" with metadata {"uid":"a1"}. A single non-array value is handled the same way. Every
     * entry needs a uid field. Invalid JSON is logged and leaves the feed without queries.
     */
    private void processQueries(String body, Feed vkFeed) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode jsonContent = mapper.readTree(body);
            JsonNode keywordsNode = jsonContent.get("mc_tech_queries");
            if (Objects.isNull(keywordsNode)) {
                keywordsNode = jsonContent.get(CamelUtils.cleanKeyPrefix("mc_tech_queries", true, true));
            }
            if (Objects.nonNull(keywordsNode)) {
                if (keywordsNode.isArray()) {
                    Iterator<JsonNode> iterator = keywordsNode.elements();
                    while (iterator.hasNext()) {
                        JsonNode node = iterator.next();
                        JsonNode item = mapper.readTree(node.asText());

                        FeedQuery feedQuery = new FeedQuery();
                        feedQuery.setQuery(item.get("uid").asText());
                        feedQuery.setMetadata(item.toString());
                        feedQuery.setFeed(vkFeed);

                        vkFeed.addQuery(feedQuery);
                    }
                }
                else {
                    JsonNode item = mapper.readTree(keywordsNode.asText());

                    FeedQuery feedQuery = new FeedQuery();
                    feedQuery.setQuery(item.get("uid").asText());
                    feedQuery.setMetadata(item.toString());
                    feedQuery.setFeed(vkFeed);

                    vkFeed.addQuery(feedQuery);
                }
            }
            else {
                LOGGER.error("{} not found in the json body, while creating VK feed", "mc_tech_keywords");
            }
        } catch (IOException e) {
            LOGGER.error("Unable to read body {}", e.getMessage());
            LOGGER.debug("=>", e);
        }
    }
}
