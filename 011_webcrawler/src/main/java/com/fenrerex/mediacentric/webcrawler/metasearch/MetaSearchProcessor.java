package com.fenrerex.mediacentric.webcrawler.metasearch;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.HttpUtils;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.proxy.request.HeaderRequest;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.webcrawler.utils.DomainBlacklist;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.camel.Exchange;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Processor is used to process message from a meta search add on/crawler
 */
public class MetaSearchProcessor extends AbstractMediacentricProcessor {
	Map<String, Feed> metaFeeds = new HashMap<String, Feed>();
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MetaSearchProcessor.class);
	
	// MetaSearch JSON tags
	public static final String FEED_ID = "feed_id";
	public static final String BROADCASTER = "broadcaster";
	public static final String RESULT_URL = "result_url";
	public static final String URL = "url";
	public static final String TITLE = "title"; 
	public static final String SOURCE_ENGINE = "source_engine";
	// And search services
	private static final Pattern VIADEO_PROFILES = Pattern.compile(".*viadeo.com/[^/]+/profile/.*");
	private static final Pattern LINKEDIN_PROFILES = Pattern.compile(".*linkedin.com/(pub|in)/.*");
	private static final Pattern LINKEDIN_OFFERS = Pattern.compile(".*linkedin.com/job/.*");
	
	@Produce
	private ProducerTemplate producer;
	private final DomainBlacklist domainBlacklist;
	
	public MetaSearchProcessor(DomainBlacklist blacklist) {
		this.domainBlacklist = blacklist;
	}
	
	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	@Override
	public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
		// retrieving all required informations
		Object body = exchange.getIn().getBody();
		if (body != null && body instanceof String) {
			
			try {
				ObjectMapper mapper = new ObjectMapper();
				JsonParser parser ;
				
				// We use here Jakson streams API to handle this Json
				parser = new JsonFactory().createParser((String)body);
				Object obj = mapper.readValue(parser, Object.class); 
				// is it an array?
				if (obj instanceof ArrayList) { // is an array
					ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>)obj;
					for(Map<String, Object> item : items) {
						processDocument(item);
					}					
				} else { // single object in the body
					parser = new JsonFactory().createParser((String)body);
					Map<String, Object> item = (Map<String, Object>)mapper.readValue(parser, Map.class);
					processDocument(item);
				}
			} catch (JsonParseException e) {
				LOGGER.warn("Got invalid message body " + body.toString());
			}
			
		} else if (body == null){
			// we have everything in the headers
			Map<String, Object> item = exchange.getIn().getHeaders();
			processDocument(item);
		}
		
	}

	private void processDocument(Map<String, Object> item) {
		Object obj = item.get(FEED_ID);
		if (obj != null) {
			Integer feedId = Integer.valueOf(obj.toString());
			LOGGER.debug("Got " + obj.getClass() + " FeedId = " + feedId);
			// get the associated Feed object
			Feed feed = CamelFeedsUtils.getInstance().getDataManager().getFeed(feedId);
			if (feed == null) {
				LOGGER.debug("No feed found for id " + feedId);
				return ;
			}
			
			// is there a result_url field? 
			// or simply an url field
			String url;
			if (item.containsKey(RESULT_URL)) {
				url = (String)item.get(RESULT_URL);
			} else if (item.containsKey(URL)) {
				url = (String)item.get(URL);
			} else {
				LOGGER.warn("No url found in message, skipping it");
				return ;
			}
			
			// we clean the url in case google is referenced, we will search directly
			// for the url of the page
			if (url.contains("/url?q=")) {
				url = StringUtils.removeStart(url, "/url?q=");	
			}
			
			// Check in case one of the non valid url keywords is in and skip it 
			if (StringUtils.startsWithAny(url, new String[] {"/images", "/search"})) {
				LOGGER.warn("Skipping non valid url :'" + url + "'");
				return ;
			}
			
			HttpProxy httpProxy = ProxyProvider.getInstance().getProxyByQuery(HeaderRequest.create(item, true));

			// resolve the real url that will be used to check whether the url can be taken into 
			// consideration or not
			String realUrl = HttpUtils.getRedirection(url, httpProxy);
			
			if (realUrl == null) {
				LOGGER.debug("Skipping invalid redirected url : {}", url);
				return ;
			} else if (!realUrl.equals(url)) {
				LOGGER.debug("found redirection for {} -> {}", url, realUrl);
				url = realUrl;
			}
			
			String domain = URLUtils.getHost(url);
			
			// if the url is blacklisted, we stop immediately
			if (domainBlacklist.matches(url)) {
					LOGGER.debug("Skipping blacklisted url : {}", url);
					return ;
			}

			if (!filterUrl(feed.get(FeedSettingsEnum.CAMEL_COMPONENT), feed.get(FeedSettingsEnum.QUERY_FILTERS), url)) {
				LOGGER.info("this URL has been rejected from filters : {}", url);
				return ;
			}
			
			LOGGER.debug("Got message for FeedId " + feedId + " url = " + url);
			
			// continue process url
			Map<String, Object> headers = new HashMap<String, Object>();
			headers.put("mc_doc_feed_id", feedId);
			
			LOGGER.info("Found new doc : " + url);
			CamelFeedsUtils.getInstance().pushFeedInHeaders(headers, feed);
			
			headers.put("mc_doc_link", url);
			// The url has been obtained through a redirection after
			// a search engine, we have this defined so that we 
			// do not try to extract content from it but use directly the url 
			headers.put("mc_tech_final_url", true);
			
			if (item.containsKey(TITLE)) {
				headers.put("mc_doc_title", (String)item.get(TITLE));
			} else {
				headers.put("mc_doc_title", "Pas de titre");
			}
			headers.put("mc_doc_content_provider", domain);
			
			// remove if any, the broadcaster as we are sending directly the message here
			if (headers.containsKey(BROADCASTER)) {
				headers.remove(BROADCASTER);
			}
			
			// put the now date
			String now = DateHelper.getSolrDateFormat(new Date());
			headers.put("mc_doc_collected_date", now);

			headers.put("mc_tech_final_url", true);
			
			String engine = (String)item.get("engine");
			if (engine != null) {
				headers.put("mc_doc_meta_search_engine", engine);
			}
			
			// set that message as being part of meta search, this will permit to not forward it again to the
			// meta search queue
			headers.put("mc_tech_metasearch", true);
			
			producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "web_url_processing"),
					                    url, headers);
		}		
	}
	
	private boolean filterUrl(final String component, final String queryFilters, final String url) {
		if (queryFilters.isEmpty())
			return true;
		String[] filters = queryFilters.split(",");
		
		switch (component) {
		
		case "viadeo":
			return VIADEO_PROFILES.matcher(url).find();

		case "linkedin":
			boolean matchFilter = false;
			for(String filter: filters) {
				if (filter.trim().equals("jnoffers")) {
					matchFilter = matchFilter || LINKEDIN_OFFERS.matcher(url).find();
				}
				if (filter.trim().equals("jnprofiles")) {
					matchFilter = matchFilter || LINKEDIN_PROFILES.matcher(url).find();
				}
			}
			return matchFilter;
		}
		
		return true;
	}
	
}
