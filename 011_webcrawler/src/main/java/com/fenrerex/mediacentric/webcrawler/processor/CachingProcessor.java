package com.fenrerex.mediacentric.webcrawler.processor;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.camel.cache.ICachingService;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

import org.apache.camel.Exchange;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Picks a caching service from the broadcaster name. A message already in that cache sends an
 * empty body to direct:skipMessage; a new message is added to the cache.
 */
public class CachingProcessor extends AbstractMediacentricProcessor implements ApplicationContextAware {

	private static final String QUERY_UUID = "query_uuid";
	private DataManager dataManager;
	private ApplicationContext applicationContext;

	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		  return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
		ReadOnlyMessageWrapper exchangeIn = exchange.getIn();
		String broadcasterName = exchangeIn.getHeader("mc_doc_broadcaster", String.class);

		// Without a broadcaster header, the name comes from the feed. The feed id is taken from
		// mc_doc_feed_id, or from query_uuid when that is blank. Integer.valueOf throws
		// NumberFormatException if neither header holds a number.
		if (StringUtils.isBlank(broadcasterName)) {
			String feed_id = exchangeIn.getHeader("mc_doc_feed_id", String.class);

			if (StringUtils.isBlank(feed_id)) {
				feed_id = exchangeIn.getHeader(QUERY_UUID, String.class);
			}

			Feed feed = dataManager.getFeed(Integer.valueOf(feed_id));
			broadcasterName = feed.getBroadcaster().getNativeCategory().getName();
		}

		String serviceBeanId = "";
		// Only YouTube and Dailymotion map to a bean. Any other name leaves the id empty, so the
		// message passes through with no caching.
		switch (broadcasterName) {
			case "YouTube":
			case "Dailymotion":
				serviceBeanId = "videoCachingService";
				break;
			default:
				break;
		}

		if (StringUtils.isNotEmpty(serviceBeanId)) {
			ICachingService cachingService = applicationContext.getBean(serviceBeanId, ICachingService.class);
			// The check runs before the add, so a message is never reported as a duplicate of
			// itself.
			if (cachingService.checkCache(exchangeIn)) {
				exchange.getContext().createProducerTemplate().sendBody("direct:skipMessage", "");
				// the duplicate goes no further on the current route
				answer.setHeader("mc_tech_abort_processing", true);
			}
			else {
				cachingService.addToCache(exchangeIn);
			}
		}
	}

	/**
	 * @param dataManager the dataManager
	 */
	public void setDataManager(DataManager dataManager) {
		this.dataManager = dataManager;
	}

	/**
	 * @param applicationContext the applicationContext
	 */
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}
}
