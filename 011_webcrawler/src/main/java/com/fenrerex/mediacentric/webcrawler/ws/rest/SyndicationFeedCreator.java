/*
 * Builds an RSS or Atom feed record from an incoming exchange and starts its crawling. buildFeed
 * first turns the JSON body into feed queries with processQueries. It then downloads a sample of
 * the first query through getSample, which picks a proxy with getProxy. The sample's tags decide
 * the feed type, and getTopicTitle names the feed; headers supply broadcaster, country, language
 * and schedule. Feed settings go through the inherited addFeedSetting, and updateRoute later
 * notifies the crawler and scheduler endpoints for active feeds.
 */
package com.fenrerex.mediacentric.webcrawler.ws.rest;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.download.DownloadUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.HttpUtils;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Country;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.db.Language;
import com.fenrerex.mediacentric.coredb.db.MediumEntity;
import com.fenrerex.mediacentric.coredb.db.Module;
import com.fenrerex.mediacentric.coredb.db.configuration.Configuration;
import com.fenrerex.mediacentric.coredb.db.mapper.CountryMapper;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.db.utils.FeedCreator;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtended;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtendedContent;
import com.fenrerex.mediacentric.coredb.proxy.factory.CompositeProxyFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyndicationFeedCreator extends FeedCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyndicationFeedCreator.class);
    /**
     * Each tag pattern matches an opening tag with an optional namespace prefix and attributes, so
     * both "<channel>" and "<rss:channel version='2'>" are found.
     */
    public static final Pattern RSS_CHANNEL = Pattern.compile("<(?:\\w+:)?channel[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    public static final Pattern RSS_ITEM = Pattern.compile("<(?:\\w+:)?item[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    public static final Pattern ATOM_FEED = Pattern.compile("<(?:\\w+:)?feed[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    public static final Pattern ATOM_ENTRY = Pattern.compile("<(?:\\w+:)?entry[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 2 is the title text after an optional CDATA opener, up to the first ']' or '<';
     * "<title><![CDATA[News & More]]></title>" gives "News & More".
     */
    public static final Pattern TITLE = Pattern.compile("<(?:\\w+:)?title[^>]*>\\s*(<!\\[CDATA\\[)?([^]<]*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS);
    public static final Pattern FEED_CREATOR_PATTERN = Pattern.compile("https?://[^/]*/feedcreator/extract.php\\?url=([^&]*).*$");
    /**
     * Converts the ISO code object from the country factory into the Country entity stored on the
     * broadcaster and feed.
     */
    private final CountryMapper countryMapper = new CountryMapper();

    public SyndicationFeedCreator(DataManager dataManager, CountryISOCodeFactory countryISOCodeFactory) {
        super(dataManager, countryISOCodeFactory);
    }

    /**
     * Queries must be parsed before sampling, because the first query is the URL that is
     * downloaded. An unrecognised or empty sample aborts the build with a MediaCentricException.
     */
    @Override
    protected FeedExtended buildFeed(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws MediaCentricException {
        // Defaults to "" rather than null so the isEmpty check below can fall back to the query
        // host.
        String broadcasterName = exchange.getIn().getHeader("mc_doc_broadcaster", "", String.class);
        FeedExtendedContent content = new FeedExtendedContent();
        Feed newFeed = new Feed();
        String body = exchange.getIn().getBody(String.class);
        if (Objects.nonNull(body)) {
            processQueries(body, newFeed);
        }
        // Only the first query drives sampling, broadcaster naming and the topic; any others are
        // just stored on the feed.
        String firstQuery = newFeed.getQuery();
        String sample = getSample(exchange, firstQuery);
        Matcher urlMatcher = FEED_CREATOR_PATTERN.matcher(firstQuery);
        // matches() needs the whole URL to fit, so only feedcreator wrappers take their
        // broadcaster from the decoded wrapped URL's host, overriding the header.
        if (urlMatcher.matches()) {
            try {
                broadcasterName = URLUtils.getHost(URLDecoder.decode(urlMatcher.group(1), "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                // On a decoding failure the broadcaster name stays the header value, even if
                // empty.
                LOGGER.debug("Failed to decode PDF Creator URL {}", urlMatcher.group(1));
            }
        } else if (broadcasterName.isEmpty()) {
            broadcasterName = URLUtils.getHost(firstQuery);
        }
        MediumEntity broadcaster = new MediumEntity();
        broadcaster.setName(broadcasterName);
        broadcaster.setNativeCategory(getDataManager().getBroadcasterCategory("Website"));

        Module module;
        // RSS is tested first, so a sample holding both a channel and a feed tag becomes RSS. An
        // empty sample from a failed download matches neither and throws.
        if (RSS_CHANNEL.matcher(sample).find()) {
            module = getDataManager().getModuleByEnum(MediacentricModule.SYNDICATION_RSS);
            broadcaster.setTreeIcon("entities/tree/Rss.png");
            addFeedSetting(FeedSettingsEnum.CAMEL_COMPONENT, "rss");
        } else if (ATOM_FEED.matcher(sample).find()) {
            module = getDataManager().getModuleByEnum(MediacentricModule.SYNDICATION_ATOM);
            broadcaster.setTreeIcon("entities/tree/Atom.png");
            addFeedSetting(FeedSettingsEnum.CAMEL_COMPONENT, "atom");
        } else {
            throw new MediaCentricException("Unable to determine the feed type. Check the url " + firstQuery,
                    "DynamicFormWindow.notifications.syndUnrecognized");
        }

        // Missing headers fall back to the trigram "UNK" for country and "und" for language.
        Country country = countryMapper.pojoToModel(getCountryISOCodeFactory().getCountryIsoCodeByTrigramm(exchange.getIn().getHeader("mc_doc_country", "UNK", String.class)));
        Language language = new Language(exchange.getIn().getHeader("mc_tech_language", "und", String.class));

        broadcaster.setLargeIcon("entities/large/Rss.png");
        broadcaster.setMediumIcon("entities/medium/Rss.png");
        broadcaster.setCountry(country);
        broadcaster.setLanguage(language);
        // Reassigned so the feed references the persisted broadcaster returned by the data
        // manager.
        broadcaster = getDataManager().ensureStored(broadcaster);

        String topic = getTopicTitle(firstQuery, sample);
        newFeed.setName(getFeedName(exchange, topic));
        newFeed.setCategory(getDataManager().getFeedCategory("Syndication"));
        newFeed.setCountry(country);
        newFeed.setDevice(getDataManager().getDevice("Web"));
        newFeed.setBroadcaster(broadcaster);
        newFeed.setBroadcasterCategory(getDataManager().getBroadcasterCategory("Website"));
        newFeed.setModule(module);
        // The same broadcaster is used as the content provider.
        newFeed.setContentProvider(broadcaster);
        newFeed.setMediaType("text/html");
        newFeed.setLanguage(language);
        newFeed.setDescription(exchange.getIn().getHeader("mc_doc_description", "", String.class));

        // An explicit cron header wins; otherwise one is generated from the refresh rate,
        // defaulting to "1h".
        String cronExp = exchange.getIn().getHeader("mc_tech_cron", String.class);
        if (StringUtils.isEmpty(cronExp)) {
            cronExp = MCUtils.generateCronExpression(
                    exchange.getIn().getHeader("mc_tech_refresh_rate", "1h", String.class));
        }
        addFeedSetting(FeedSettingsEnum.CRON_EXP_DOCUMENT, cronExp);

        content.setFeed(newFeed);
        return new FeedExtended(content);
    }

    public static String getTopicTitle(String url, String sample) {
        Matcher seekTitle = TITLE.matcher(sample);
        String topic = "";
        if (seekTitle.find()) {
            topic = seekTitle.group(2);
            topic = topic.replaceAll("[\\+:)(&#%><\\[\\]]", " ").replaceAll("  *", " ");
        }
        if (StringUtils.isBlank(topic)) {
            topic = url.replaceFirst("https?://", "").
                    replaceFirst("\\?.*$", "").
                    replaceAll("/", "_");
            topic = topic.replaceAll("[\\+:)(&#%><\\[\\]]", " ").replaceAll("  *", " ");
        }
        return topic;
    }

    @Override
    protected void updateRoute(ReadOnlyExchangeWrapper exchange, Feed feed) throws MediaCentricException {
        // Only feeds with status 1 are pushed to the crawler and scheduler; other feeds are left
        // alone.
        if (1 == feed.getStatus()) {

            Map<String, Object> headers = new HashMap<>();
            headers.put("mc_doc_feed_id", feed.getFeedId());
            headers.put("mc_doc_feed_category", feed.getCategory().getCategoryId());
            // The crawler gets a copy of the headers because the map is changed below; the copy
            // keeps the route action out of this async message.
            mProducer
                    .asyncRequestBodyAndHeaders(
                            ApplicationProperties.getInstance().SYNDICATION_CRAWLER_URI, "",
                            new HashMap<>(headers));
            LOGGER.info("The new feed for RSS '{}' with URL '{}' has been added",
                        feed.getBroadcaster().getName(), feed.getQuery());
            // Only the scheduler message carries the "add" action, and it is sent synchronously
            // after the crawler request has been queued.
            headers.put("mc_tech_feed_route_action", "add");
            this.mProducer
                    .sendBodyAndHeaders(
                            ApplicationProperties.getInstance().SCHEDULER_URI, "",
                            headers);
        }
    }

    /**
     * Extract "mc_tech_source" from JSON body and add them to the feed.
     *
     * @param body the JSON body.
     * @param syndicationFeed the feed receiving the queries.
     */
    private void processQueries(String body, Feed syndicationFeed) {
        // An array under the key gives one query per element, and a scalar gives a single query.
        // Each URL first gets a protocol added if missing, then basic URL protection. If the body
        // cannot be parsed, the error is logged and the feed keeps no queries.
        ObjectMapper mapper = new ObjectMapper();
        FeedQuery feedQuery;
        try {
            JsonNode jsonContent = mapper.readTree(body);
            JsonNode keywordsNode = jsonContent.get("mc_tech_source");
            if (Objects.isNull(keywordsNode)) {
                // Falls back to the key with its prefix cleaned by CamelUtils when the full header
                // name is absent.
                keywordsNode = jsonContent.get(CamelUtils.cleanKeyPrefix("mc_tech_source", true, true));
            }
            if (Objects.nonNull(keywordsNode)) {
                if (keywordsNode.isArray()) {
                    Iterator<JsonNode> it = keywordsNode.elements();
                    JsonNode node;
                    while (it.hasNext()) {
                        node = it.next();
                        feedQuery = new FeedQuery();
                        feedQuery.setQuery(URLUtils.basicUrlProtect(URLUtils.basicPushPrtcl(node.asText())));
                        feedQuery.setFeed(syndicationFeed);
                        syndicationFeed.addQuery(feedQuery);
                    }
                } else {
                    feedQuery = new FeedQuery();
                    feedQuery.setQuery(URLUtils.basicUrlProtect(URLUtils.basicPushPrtcl(keywordsNode.asText())));
                    feedQuery.setFeed(syndicationFeed);
                    syndicationFeed.addQuery(feedQuery);
                }
            }
        } catch (IOException e) {
            LOGGER.error("Unable to read body {}", e.getMessage());
            LOGGER.debug("=>", e);
        }
    }

    /**
     * Get the proxy of the chosen configuration, the default proxy or Tor if needed.
     *
     * @param exchange the exchange holding the proxy configuration header.
     * @param request the URL request.
     * @return HttpProxy the proxy provided.
     */
    private HttpProxy getProxy(ReadOnlyExchangeWrapper exchange, String request) {
        // A configured proxy takes priority. If the configuration id is unknown or yields no
        // proxy, the default proxy is kept. Tor is chosen for ".onion" hosts only when no
        // configuration id was given; otherwise the default is used.
        Integer confId = exchange.getIn().getHeader("mc_tech_choose_proxy_configuration", Integer.class);
        HttpProxy httpProxy = ProxyProvider.getInstance().getDefaultProxy();
        if (confId != null) {
            Configuration configuration = getDataManager().getConfiguration(confId);
            if (configuration != null) {
                httpProxy = CompositeProxyFactory.randomProxy(configuration).orElse(httpProxy);
            }
        } else if (StringUtils.contains(request, ".onion")) {
            httpProxy = ProxyProvider.getInstance().getProxyForTypeModule(MediacentricModule.TOR);
        }
        LOGGER.info("Found proxy for {} : {}", request, httpProxy.getProxy_host());
        return httpProxy;
    }

    /**
     * Returns "" when redirection resolves to null or the download fails, which buildFeed then
     * rejects as an unrecognised feed type. The proxy is chosen from the raw request, not the
     * protected one.
     */
    private String getSample(ReadOnlyExchangeWrapper exchange, String request) {
        String sample = "";
        LOGGER.debug("GET SAMPLE request = {}", request);
        String encodedRequest = URLUtils.basicUrlProtect(URLUtils.basicPushPrtcl(request));
        LOGGER.debug("AFTER basicUrlProtect request = {}", encodedRequest);
        HttpProxy httpProxy = getProxy(exchange, request);
        // URLs carrying a url= query parameter, such as feedcreator wrappers, are downloaded as
        // given without resolving redirection.
        if (!encodedRequest.matches(".*[?&]url=.*")) {
            encodedRequest = HttpUtils.getRedirection(encodedRequest, httpProxy);
        }
        if (encodedRequest == null) {
            return sample;
        }
        LOGGER.debug("AFTER REDIRECT request = {}", encodedRequest);
        try {
            sample = DownloadUtils.simpleDownload(encodedRequest, httpProxy).content;
        } catch (IOException | MediaCentricException ioe) {
            LOGGER.warn("Unable to download a the syndication feed from {}. Error is : {}", encodedRequest, ioe.getLocalizedMessage());
            LOGGER.debug("=>", ioe);
        }
        return sample;
    }

}
