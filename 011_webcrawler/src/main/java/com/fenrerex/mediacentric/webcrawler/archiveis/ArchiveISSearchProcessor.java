/*
 * Builds the archive request for a feed: the target address goes into the mc_doc_link answer
 * header, any page-navigation instructions go into the body as JSON, and a proxy, if one is found,
 * goes into the answer as well. The feed is loaded by its mc_doc_feed_id header, and its
 * query-type setting chooses between a direct address lookup and a full-text search. The proxy
 * comes from the feed-based proxy provider, with the central proxy service as the fallback.
 */
package com.fenrerex.mediacentric.webcrawler.archiveis;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.Proxy;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.data.FeedDAO;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.proxy.CentralProxyRequester;
import com.fenrerex.mediacentric.coredb.proxy.request.FeedRequest;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveISSearchProcessor extends NotificationProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveISSearchProcessor.class);

	/**
	 * Both templates take one %s: the encoded search text or the address path.
	 */
	private static final String REQUEST_SEARCH = ApplicationProperties.getInstance().getProperty("archiveis.url", "http://archive.is") + "/search/?q=%s";
	private static final String REQUEST_DOMAIN     = ApplicationProperties.getInstance().getProperty("archiveis.url", "http://archive.is") + "/%s";

	private CentralProxyRequester centralProxyRequester;
	private FeedDAO feedDAO;

	@Override
	protected AnswerMessageWrapper prepareAnswer(final Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	@Override
	public void process(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) throws Exception {

		final Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
		final Feed feed = feedDAO.find(feedId);
		String body = "";

		//search by url domain
		String query;
		String queryType = feed.get(FeedSettingsEnum.QUERY_TYPE);
		// Only mc_tech_url selects the address lookup; any other or missing type falls through to
		// full-text search.
		if (StringUtils.isNotBlank(queryType) && "mc_tech_url".equals(queryType)) {

			String suffix = feed.getQuery();
			String date = feed.get(FeedSettingsEnum.TECH_AFTER_DATE);
			if (StringUtils.isNotBlank(date)) {
				// The after-date setting is parsed with the shared English formats and reprinted
				// as a 14-digit yyyyMMddHHmmss stamp placed before the address, giving
				// base/stamp/address instead of base/address.
				final DateTime dateTime = new DateTime(DateHelper.parseDate(date, Locale.ENGLISH, DateHelper.COMMONS_FORMATTERS));
				DateTimeFormatter targetFormat = DateTimeFormat.forPattern("yyyyMMddHHmmss");
				suffix = targetFormat.print(dateTime) + "/" + suffix;
			}
			query = String.format(REQUEST_DOMAIN, suffix);
			LOGGER.info("Send achive.is search request for site: {}", query);

		}else { //full text search


			// The stored limit, or else the default.maxResults property, or else 100, must be a
			// whole number or parseInt throws.
			int maxDocs = Integer.parseInt(
					feed.getSettingSValue(FeedSettingsEnum.MAX_RESULTS, ApplicationProperties.getInstance().getProperty("default.maxResults", "100")));
			if (maxDocs > 100){
				maxDocs = 100; // Archive.is does not crawl more than 100 results...
				this.pushNotifierWarning("rate limit", String.format("Feed %d (%s) : Cannot fetch more than 100 results on archive.is", feed.getFeedId(), feed.getName()));
			}

			// Each page holds ten results, so this is a ceiling division: 35 results give 3 full
			// pages plus a remainder of 5, so 4 pages, while 100 gives exactly 10.
			final int maxPages = maxDocs / 10;
			int mod = maxDocs % 10;
			int targetPages = maxPages;
			if(mod > 0) {
				targetPages++;
			}
			// The query is URL-encoded in UTF-8 before it is inserted, so spaces and symbols stay
			// inside the q parameter.
			query = String.format(REQUEST_SEARCH, URLEncoder.encode(feed.getQuery(), "UTF-8"));
			final List<String> pages = new ArrayList<String>();
			// Selectors start at position 2 and run up to targetPages, so 4 pages give nth-child
			// 2, 3 and 4, while 10 or fewer results give an empty list.
			for (int i = 2; i <= Integer.valueOf(targetPages); i++){
				pages.add("div.gsc-cursor > div.gsc-cursor-page:nth-child(" + i + ")");
			}
			final Map<String, Object> bodyMap = new HashMap<>();
			bodyMap.put("navigation_element", pages);
			final Gson gson = new Gson();
			// The body is serialised as {"navigation_element": [...]}; in address mode it stays
			// empty.
			body = gson.toJson(bodyMap);
			LOGGER.info("Send achive.is search request: {}", query);
		}

		HttpProxy httpProxy = ProxyProvider.getInstance().getProxyByQuery(FeedRequest.create(feed, true));
		//use of central proxy when no proxy is available
		if (Objects.isNull(httpProxy) || StringUtils.isBlank(httpProxy.getProxy_host())){
			if (Boolean.valueOf(ApplicationProperties.getInstance().getProperty("centralproxy.enable"))) {
				final Proxy proxy = centralProxyRequester.getRandomProxyByCountry("");
				if (Objects.nonNull(proxy)) {
					httpProxy = new HttpProxy(proxy.getHost(), String.valueOf(proxy.getPort()), proxy.getUser(), proxy.getPassword(), "");
				}
			}
		}

		if (Objects.nonNull(httpProxy)) {
			CamelUtils.storeHttpProxy(answer, httpProxy);
		}
		answer.setHeader("mc_doc_link", query);
		answer.setBody(body);

	}

	public void setFeedDAO(final FeedDAO feedDAO) {
		this.feedDAO = feedDAO;
	}

	public void setCentralProxyRequester(final CentralProxyRequester centralProxyRequester) {
		this.centralProxyRequester = centralProxyRequester;
	}
}
