/*
 * Launches an external meta search command for feeds, driven by messages that carry a feed id
 * header. process looks the feed up through the DataManager, which must be set before any message
 * arrives. It then picks a proxy for that feed. An active feed (status 1) gets its own searcher;
 * any other status makes initiateSearch start every active meta feed of the configured component,
 * LinkedIn and Viadeo. startSearcher fills the placeholders of the command template and runs the
 * result through Shell.
 */
package com.fenrerex.mediacentric.webcrawler.metasearch;

import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.shell.Shell;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.proxy.request.FeedRequest;

import java.io.IOException;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaSearchDriver extends AbstractMediacentricProcessor {
	private static final Logger LOGGER = LoggerFactory.getLogger(MetaSearchDriver.class);
	
	private final String searchComponent;
	private final String searchCmdFmt;
	private final String proxyOptFmt;
	
	private DataManager dataManager;

	private static final String QUEUE_NAME = "web_metasearch_results";
	private final String queueURI;
	
	public MetaSearchDriver(String component, String cmd, String proxyOptFmt) {
		this.proxyOptFmt = proxyOptFmt;
		searchComponent = component;
		searchCmdFmt = cmd;
		// Computed once from the fixed queue name and handed to every launched command as the
		// destination for its results.
		this.queueURI = MCUtils.getQueueURI(QUEUE_NAME);
	}
	
	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	@Override
	public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
		Object id = exchange.getIn().getHeader("mc_doc_feed_id");

		if (id == null) {
			LOGGER.debug("Missing feed id, giving up");
			return ;
		}

		Feed metaFeed;
		if (id instanceof String) {
			// A String id that is not numeric makes parseInt throw NumberFormatException, which
			// leaves process uncaught.
			metaFeed = dataManager.getFeed(Integer.parseInt((String)id));
		} else if (id instanceof Integer) {
			metaFeed = dataManager.getFeed((Integer)id); 
		} else {
			LOGGER.error("Got wrong feed id type {} : {}", id.getClass().getName(), id.toString());
			return ; 
		}
		
		if (metaFeed == null) {
			LOGGER.debug("Feed not found, giving up");
			return ;
		}

		HttpProxy httpProxy = ProxyProvider.getInstance().getProxyByQuery(FeedRequest.create(metaFeed));
		if (metaFeed.getStatus() == 1) {
			startSearcher(metaFeed, httpProxy);
		} else {
			// The proxy chosen for this one feed is reused for every feed started by the scan.
			initiateSearch(httpProxy);
		}
	}

	public void initiateSearch(HttpProxy httpProxy)
	{
		List<Feed> metaFeeds = dataManager.getMetaFeeds(searchComponent);
		metaFeeds.addAll(dataManager.getMetaFeeds("LinkedIn"));
		metaFeeds.addAll(dataManager.getMetaFeeds("Viadeo"));
		
		for (Feed mcFeed: metaFeeds) {
			if (mcFeed.getStatus() == 1) {
				startSearcher(mcFeed, httpProxy);
			}
		}
	}

	public void startSearcher(Feed feed, HttpProxy httpProxy)
	{
		String proxyOpt = "";
		// proxyOpt stays empty unless a format, a proxy and a non-blank prefixed chain all exist,
		// so {proxyOpt} then vanishes from the command.
		if (!StringUtils.isEmpty(proxyOptFmt) &&
			httpProxy != null &&
		    !StringUtils.isBlank(httpProxy.getProxyChainPrefixed())) {
				proxyOpt = proxyOptFmt.replace("{proxy}", httpProxy.getProxyChainPrefixed());
		}
		LOGGER.debug("Will use proxy = " + proxyOpt);
		
		try {
			LOGGER.debug("Calling meta search component " + searchComponent + " on " + feed.getQuery());
						
			String nbSearchResults = "50";
			String maxResults = feed.getSettingSValue(FeedSettingsEnum.MAX_RESULTS, nbSearchResults);
			// The setting replaces the default only when its trimmed value is numeric and
			// non-empty: " 20 " gives "20", while "abc" keeps "50".
			if (maxResults != null && StringUtils.isNumeric(maxResults.trim()) && !maxResults.trim().isEmpty()) {
				nbSearchResults = maxResults.trim();
			}
			
			// After this replacement the query holds no ASCII single quote when it is put into the
			// command.
			String query = feed.getQuery().replace("\'", "\u2019");
			
			String command = searchCmdFmt.replace("{feed_id}", feed.getFeedId().toString());
	        command    = command.replace("{proxyOpt}", proxyOpt);
			command    = command.replace("{nbresults}", nbSearchResults);
			command    = command.replace("{uri}", "'" + queueURI + "'");
			// The query is substituted last, so placeholder text inside it is not expanded.
			command    = command.replace("{query}", query);
			
			Shell.commandCall(command);
			
		} catch (IOException ex) {
			// Catching here means one failed launch does not stop the remaining feeds in
			// initiateSearch.
			LOGGER.error("Failed to launch meta search component " + searchComponent + " on following keywords :" + feed.getQuery(), ex);
		}
	}

	public DataManager getDataManager() {
		return dataManager;
	}

	public void setDataManager(DataManager dataManager) {
		this.dataManager = dataManager;
	}

}
