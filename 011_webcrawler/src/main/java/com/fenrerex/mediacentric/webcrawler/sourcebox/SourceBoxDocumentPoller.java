/*
 * Polls SourceBox for new documents of each status-1 feed in five SourceBox modules and forwards
 * each unseen document into the document pipeline. process walks the modules in a fixed order.
 * processByModule picks the feeds to fetch, and processFeedDocuments fetches each feed's documents
 * by its SOURCE_KEY setting. processDocument drops any document whose publication id is already
 * stored and sends the rest on as header-only messages. One SourceBox controller, built in the
 * constructor from the sourcebox.apikey system setting, serves every call.
 */
package com.fenrerex.mediacentric.webcrawler.sourcebox;

import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.data.FeedDAO;
import com.fenrerex.mediacentric.coredb.data.ModuleDAO;
import com.fenrerex.mediacentric.coredb.data.SystemSettingsDAO;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedSettings;
import com.fenrerex.mediacentric.coredb.db.Module;
import com.fenrerex.mediacentric.coredb.db.SystemSettings;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fenrerex.mediacentric.coredb.sourcebox.SourceBoxController;
import com.fenrerex.mediacentric.coredb.sourcebox.SourceBoxRequest;
import com.fenrerex.mediacentric.coredb.sourcebox.SourceBoxRequestEnum;
import com.mongodb.BasicDBObject;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * poll SourceBox searches to retrieve new entries (forum, telegram, rss, instagram, link)
 *
 */
public class SourceBoxDocumentPoller extends NotificationProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(SourceBoxDocumentPoller.class);

	private final ModuleDAO moduleDAO;
	private final FeedDAO feedDAO;
	private final SystemSettingsDAO systemSettingsDAO;
	/**
	 * Built once in the constructor, so a key stored in system settings later only takes effect in
	 * a new instance.
	 */
	private final SourceBoxController controller;

	public SourceBoxDocumentPoller(final ModuleDAO moduleDAO, final FeedDAO feedDAO, final SystemSettingsDAO systemSettingsDAO) {
		this.moduleDAO = moduleDAO;
		this.feedDAO = feedDAO;
		this.systemSettingsDAO = systemSettingsDAO;
		final SystemSettings sourceBoxKey = this.systemSettingsDAO.find("sourcebox.apikey");
		// With no stored key, construction goes on with an empty key instead of failing.
		if (sourceBoxKey == null) {
			LOGGER.warn("SourceBox API key is missing : document poller won't be able to retrieve any entries");
			this.controller = new SourceBoxController("");
		} else {
			this.controller = new SourceBoxController(sourceBoxKey.getContent());
		}
	}

	@Override
	protected AnswerMessageWrapper prepareAnswer(final Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	@Override
	public void process(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) throws Exception {
		// Modules are handled one after another in this order on the calling thread; a module
		// missing from the database is skipped and the others still run.
		processByModule("sourcebox_rss", answer);

		processByModule("sourcebox_telegram", answer);

		processByModule("sourcebox_forum", answer);

		processByModule("sourcebox_instagram", answer);

		processByModule("sourcebox_link", answer);
	}

	private void processByModule(final String moduleName, final AnswerMessageWrapper answer) {
		// MediacentricModule.find turns the name into the enum constant the DAO looks modules up
		// by.
		final Module module = moduleDAO.findByMediacentricModule(MediacentricModule.find(moduleName));
		if (Objects.isNull(module)) {
			LOGGER.debug("unable to find module : {}", moduleName);
			return;
		}
		for (final Feed feed : feedDAO.findByModule(module)) {
			// Only feeds whose status equals 1 are fetched; feeds with any other status are passed
			// over without a log entry.
			if (feed.getStatus() == 1) {
				processFeedDocuments(feed, answer);
			}
		}
	}

	private void processFeedDocuments(final Feed feed, final AnswerMessageWrapper answer) {
		// Extract SourceKey infos
		final FeedSettings sourceKeySettings = feed.getSetting(FeedSettingsEnum.SOURCE_KEY);
		// The SourceBox request below has the source key as its only parameter, so a feed without
		// one is logged and left out while the other feeds go on.
		if (sourceKeySettings == null) {
			LOGGER.warn("no source key defined for feed : {}, skipping",feed.getFeedId());
			return;
		}
		final String sourceKey = sourceKeySettings.getSValue();

		// Extract Documents
		LOGGER.debug("retrieving documents for feed : {}, sourcekey = {}",feed.getFeedId(),sourceKey);
		final SourceBoxRequest request = new SourceBoxRequest();
		request.addParameter(SourceBoxRequestEnum.SOURCEKEY, sourceKey);
		final RestResponse response = controller.getSourceDocuments(request);
		// Any status other than 200 is only logged. A 200 body with no results array yields no
		// documents.
		if (response.getStatus() == 200) {
			final JSONObject json = new JSONObject(response.getEntity());
			if (json.has("results")) {
				final JSONArray results = json.getJSONArray("results");
				final Iterator<Object> iterator = results.iterator();
				LOGGER.debug("documents found : {}",results.length());
				while (iterator.hasNext()) {
					// Each array element is turned back into text and parsed into a new JSONObject
					// before it is handed on.
					processDocument(feed, new JSONObject(iterator.next().toString()));
				}
			}
		} else {
			LOGGER.error("unable to retrieve documents for feed : {}", feed.getFeedId());
		}
	}

	private void processDocument(final Feed feed, final JSONObject document) {
		// publication unique id is built from the document source and its SourceBox id
		final String pubId = String.format("%s_%s",document.optString("source"),document.optString("docid"));
		// the document's own uid: the feed id alone would give every document of the feed one uid
		final BasicDBObject dbo = new MongoDBObject("feed_id", feed.getFeedId()).append("mc_doc_publication_unique_id", pubId);
		// For example, source "forum" and docid "981" give pubId "forum_981". optString reads
		// missing fields as empty strings, so a document with neither field gives "_". A uid
		// already stored under that id means the document was sent before, so it is not sent
		// again.
		final String dupUid = MediacentricDaoFactory.getDocumentDao().findUIDByPublicationID(pubId);

		if (StringUtils.isNotBlank(dupUid)) {
			LOGGER.debug("skipping uid '{}' found for publicationId : {}", dupUid, pubId);
		} else {
			final Map<String, Object> headers = new HashMap<>();
			// normalize publication date
			String documentDate = document.optString("creationDate");
			// A blank creationDate stays blank in the header. A parseable date is rewritten in the
			// yyyy-MM-dd'T'HH:mm:ss'Z' pattern, with a literal Z. A date that none of the common
			// formatters can parse is replaced by the current time.
			if (StringUtils.isNotBlank(documentDate)) {
				try {
					final Date date = DateHelper.parseDate(documentDate, DateHelper.COMMONS_FORMATTERS);
					documentDate = DateHelper.format(date, "yyyy-MM-dd'T'HH:mm:ss'Z'");
				} catch (ParseException ex) {
					LOGGER.trace("ParseException caught", ex);
					documentDate = DateHelper.format(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
				}
			}

			headers.put("mc_doc_feed_id", feed.getFeedId());
			headers.put("mc_doc_valid", true);
			// The uid is derived from dbo, which holds both the feed id and pubId.
			headers.put("mc_doc_uid", MongoTools.getMongoID(dbo));
			headers.put("mc_doc_publication_unique_id", pubId);
			headers.put("mc_doc_publication_date", documentDate);
			headers.put("mc_doc_title", document.optString("title"));
			headers.put("mc_doc_description", document.optString("description"));
			headers.put("mc_doc_link", document.optString("xurl"));
			headers.put("mc_doc_content", document.optString("content"));
			headers.put("mc_doc_content_type", "text/plain");
			headers.put("mc_doc_media_type", "text");
			// update system meta-data fields
			headers.put("mc_doc_device", "Web");
			headers.put("mc_doc_feed_category", "Page");
			headers.put("mc_doc_broadcaster_category", "Web");
			// The message is sent InOnly with an empty body, so everything travels in the headers
			// and no reply is awaited.
			producer().sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "web_url_processing"), ExchangePattern.InOnly,
					"", headers);
		}
	}

}
