/*
 * Turns one VK group into topic messages. It reads a group id and a feed id from the incoming
 * headers, loads the feed, and asks VKService for the group's discussion topics. For each topic it
 * builds a header map and sends it, with an empty body, to the text-processing endpoint and then
 * to the VK comments-collection endpoint. vkService and dataManager come in through their setters
 * and must be set before process runs, while Camel injects producer through @Produce.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.group.VKTopic;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VKTopicsFetcher extends AbstractMediacentricProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(VKTopicsFetcher.class);

	private VKService vkService;

	@Produce
	private ProducerTemplate producer;

	private DataManager dataManager;
	
	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	@Override
	public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
		String gid = exchange.getIn().getHeader("mc_doc_user_id", String.class);
		// A missing feed id header falls back to 0, and the feed is looked up before the group id
		// is checked.
		Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", 0,
				Integer.class);
		Feed feed = dataManager.getFeed(feedId);

		// A blank or missing group id skips all work: nothing is fetched or sent and no error is
		// raised.
		if (StringUtils.isNotBlank(gid)) {
			LOGGER.info("Tentatives de r\u00e9cup\u00e9ration du forum associ\u00e9 au groupe");
			List<VKTopic> topics = vkService.getTopicsForGroup(gid);
			LOGGER.info("{} sujet(s) trouv\u00e9(s) ", topics.size());
			for (VKTopic topic : topics) {
				Map<String, Object> headers = new HashMap<String, Object>();
				headers.put("mc_tech_source_id", gid);
				// The topic key joins the group id and the topic id, for example group "123" and
				// topic "45" give "123_45".
				String tid = gid + "_" + topic.getId();
				// The uid is built from the pair of topic key and feed id, so the same topic
				// collected for two feeds gets two distinct inputs.
				String uid = MongoTools.getMongoID(new MongoDBObject(
						"mc_doc_publication_unique_id", tid).append(
						"mc_doc_feed_id", feed.getFeedId()));
				// Feed headers go in before the document headers, so a later put of the same key
				// replaces the feed's value.
				CamelFeedsUtils.getInstance().pushFeedInHeaders(headers, feed);
				headers.put("mc_doc_uid", uid);
				headers.put("mc_doc_publication_unique_id", tid);
				// The pattern writes a literal 'Z' after the time; it does not convert the date
				// itself.
				headers.put("mc_doc_collected_date",
						DateHelper.format(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
				headers.put("mc_doc_media_type", "text");
				headers.put("mc_doc_content", topic.getTitle());
				headers.put("mc_doc_valid", true);
				headers.put("mc_tech_type", "topic");
				headers.put("mc_doc_user_id", gid);

				// The group counts as the feed's main user only when some feed query equals the
				// group id exactly, compared case-sensitively.
				boolean isMainUser = false;
				for (FeedQuery fq : feed.getQueries()) {
					if (gid.equals(fq.getQuery())) {
						isMainUser = true;
						break;
					}
				}

				headers.put("mc_doc_main_user", isMainUser);
				// Both sends are InOnly, so neither waits for a reply, and both reuse the same
				// header map.
				producer.sendBodyAndHeaders(ApplicationProperties.getInstance().TEXT_PROCESSING, ExchangePattern.InOnly, "",
						headers);
				producer.sendBodyAndHeaders(ApplicationProperties.getInstance().VK_COMMENTS_COLLECT, ExchangePattern.InOnly, "",
						headers);
			}
		}
	}

	public void setVkService(VKService vkService) {
		this.vkService = vkService;
	}

	public void setDataManager(DataManager dataManager) {
		this.dataManager = dataManager;
	}

}
