/*
 * Reads the HTML of an archive search result for a feed and passes each page link it finds on to
 * web page processing. process loads the feed by the mc_doc_feed_id header. For search feeds it
 * collects the result links from the page; otherwise it forwards the single link in the
 * mc_doc_link header. forwardToWebPageProcessing builds the outgoing headers from the feed, the
 * link and a proxy, waits a few random seconds, then sends a one-way message, so the links are
 * handled one after another on the calling thread.
 */
package com.fenrerex.mediacentric.webcrawler.archiveis;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.Proxy;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.data.FeedDAO;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.proxy.CentralProxyRequester;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveISResultProcessor extends AbstractMediacentricProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveISResultProcessor.class);

	/**
	 * Computed once at class load from the archiveis.url property or its default; links that start
	 * with it point back to search pages and are dropped from the results.
	 */
	public static final String PREFIX = ApplicationProperties.getInstance().getProperty("archiveis.url", "http://archive.is") + "/search/";
	private FeedDAO feedDAO;
	private CentralProxyRequester centralProxyRequester;

	@Override
	protected AnswerMessageWrapper prepareAnswer(final Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	@Override
	public void process(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer)
			throws Exception {

		final Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
		LOGGER.info("Parsing archive.is results for feed {}", feedId);
		final Feed feed = feedDAO.find(feedId);

		final String html = exchange.getIn().getBody(String.class);
		final Optional<Document> document = Optional.of(Jsoup.parse(html));

		if ("mc_tech_search".equals(feed.get(FeedSettingsEnum.QUERY_TYPE))) {

			// Matches result title anchors that are direct children of a title div.
			final String selector = "div.gs-title > a.gs-title";
			if (document.isPresent()) {
				final Elements el = document.get().select(selector);

				final List<String> urls = new ArrayList<>();
				el.forEach(e -> {
					final Attributes attributes = e.attributes();
					if (Objects.nonNull(attributes)) {
						final String link = attributes.get("href");
						if (StringUtils.isNotBlank(link)) {
							urls.add(link);
						}
					}
				});

				// Keeps the first occurrence of each link in page order, then drops search-page
				// links; for hrefs [a, PREFIX?q=x, a, b] the result is [a, b].
				final List<String> cleanedUrls = urls.stream().distinct()
				.filter(s -> !StringUtils.startsWith(s, PREFIX)).collect(Collectors.toList());
				for (final String url : cleanedUrls) {
					forwardToWebPageProcessing(url, feed, exchange);
				}
			}

		} else {
			// Single Url
			final String url = exchange.getIn().getHeader("mc_doc_link", String.class);
			forwardToWebPageProcessing(url, feed, exchange);
		}
	}

	private void forwardToWebPageProcessing(final String url, final Feed feed, final ReadOnlyExchangeWrapper exchange) throws IOException, Exception{
		final Map<String, Object> headers = new HashMap<>();
		CamelFeedsUtils.getInstance().pushFeedInHeaders(headers, feed);
		headers.put("mc_doc_link", url);

		HttpProxy httpProxy = CamelUtils.popHttpProxy(exchange.getIn().getHeaders());
		//use of central proxy instead if enable
		if (Objects.nonNull(httpProxy) && Boolean.valueOf(ApplicationProperties.getInstance().getProperty("centralproxy.enable"))) {
			// An empty country code is passed; if no proxy comes back, the incoming proxy is kept.
			final Proxy proxy = centralProxyRequester.getRandomProxyByCountry("");
			if (Objects.nonNull(proxy)){
				httpProxy = new HttpProxy(proxy.getHost(), String.valueOf(proxy.getPort()), proxy.getUser(), proxy.getPassword(), "");
			}
		}
		if (Objects.nonNull(httpProxy)) {
			CamelUtils.storeHttpProxy(headers, httpProxy);
		}
		LOGGER.info("Forwarding url : {} to web page processing", url);
		// a slight random delay to avoid too many requests too fast
		TimeUnit.SECONDS.sleep(ThreadLocalRandom.current().nextLong(5, 10));
		// With InOnly no reply is awaited, and the body is empty because all the data travels in
		// the headers.
		mProducer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "web_page_processing"), ExchangePattern.InOnly, "",
				headers);
	}

	public void setFeedDAO(final FeedDAO feedDAO) {
		this.feedDAO = feedDAO;
	}

	public void setCentralProxyRequester(final CentralProxyRequester centralProxyRequester) {
		this.centralProxyRequester = centralProxyRequester;
	}
}
