/*
 * Handles NNTP backend requests arriving as Camel exchanges and sets a status body of 0 on the
 * answer before doing anything else. With no feed id header, it adds a server through the manager.
 * It then sends one feed-creator message for each group in the colon-separated groups header. With
 * a feed id, it rewrites the stored feed's name, language, country, context and metadata settings
 * from the exchange headers. A connection failure while adding a server is sent to the notifier
 * and rethrown.
 */
package com.fenrerex.mediacentric.socialmediatracker.nntp;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedSettings;
import com.fenrerex.mediacentric.socialmediatracker.nntp.core.NNTPServer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NNTPProcessor extends NotificationProcessor {
	
	private static  final transient Logger LOGGER = LoggerFactory.getLogger(NNTPProcessor.class);

	private final NNTPManager nntpManager;
	/**
	 * Built once in the constructor; every group registration sends to this endpoint.
	 */
	private final String mCamelDestination;
	
	public NNTPProcessor(NNTPManager nntpManager) {
		this.nntpManager=nntpManager;
		this.mCamelDestination = CamelUtils.prepareEndpoint(false, "social_nntp_feedcreator");
	}

	@Override
	protected String getComponent() {
		return "NNTP";
	}

	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true,true,true, false);
	}

	@Override
	public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws MediaCentricException {
		// This header picks the branch: null means a new server is being added, and any value
		// means an existing feed is being edited.
		Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
		
		// backend answer
		answer.setBody("{\"status\":\"0\"}");		
		String host;
		if (feedId == null) {
			// new server added!
			try {
				LOGGER.info("new query received in NNTP backend.");				
				// The manager takes the context of the first exchange only, so later exchanges
				// never replace it.
				if (nntpManager.getCamelContext() == null) {
					nntpManager.setCamelContext(exchange.getContext());
				}
				
				// A null server means the parameters could not build one; no group is registered
				// and the caller still gets the status 0 answer.
				NNTPServer server = nntpManager.addServer(exchange.getIn().getHeaders());
				if (server != null) {
					LOGGER.info("retrieving groups for NNTP server : {}",exchange.getIn().getHeader("mc_doc_server_host"));
					Object nntpGroups = exchange.getIn().getHeader("mc_tech_nntp_groups");
					if (nntpGroups != null) {
						// For example "comp.lang:alt.test" registers two groups. Trailing empty
						// segments are dropped by split, but an empty segment in the middle is
						// sent as a group.
						List<String> groups = Arrays.asList(nntpGroups.toString().split(":"));
						for(String nntpGroup : groups) {
							registerGroup(answer, nntpGroup);
						}
					}
				} else {
					LOGGER.warn("NNTP server could not be created, please check your input parameters!");
				}
				return;
			} catch (MediaCentricException ex) {
				// Defaults to "" so the notification text can still be built when the host header
				// is absent.
				host = exchange.getIn().getHeader("mc_doc_server_host", "", String.class);
				pushNotifierError("Failed to connect to NNTP server " + host, "DynamicFormWindow.notification.nntp.connexionfailed");
				// Rethrown after notifying so the caller also sees the failure.
				throw ex;
			}
		} else {
			// existing server update!
			updateFeed(exchange, answer, feedId);
		}		
		
	}

	/**
	 * The group is written into the shared answer headers, so each call overwrites the previous
	 * group. The message is sent with an empty body and all headers the answer holds at that
	 * moment.
	 */
	public void registerGroup(AnswerMessageWrapper answer, String nntpGroup) {
		answer.setHeader("mc_tech_nntp_group", nntpGroup);
		LOGGER.info("registering new feed for NNTP group : {}", nntpGroup);
		mProducer.sendBodyAndHeaders(mCamelDestination, "", answer.getHeaders());
	}
	
	private void updateFeed(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer, Integer feedId) {
		String label = exchange.getIn().getHeader("mc_tech_label", String.class);
		String languageCode = exchange.getIn().getHeader("mc_tech_language", String.class);
		String countryCode = exchange.getIn().getHeader("mc_doc_country", String.class);
		// A missing context header becomes -1 before the lookup below.
		Integer contextId = exchange.getIn().getHeader("mc_tech_context", Integer.valueOf(-1), Integer.class);
		Feed feed = nntpManager.getDataManager().getFeed(feedId);
		
		// An unknown feed id leaves everything unchanged and logs nothing.
		if (feed != null) {
			// CAMEL_OPTIONS is host|port|group|..., and the name is the group, e.g. label "News"
			// with "host|119|comp.lang|-1" gives "News - comp.lang".
			String[] options = feed.get(FeedSettingsEnum.CAMEL_OPTIONS).split("\\|");

			if (StringUtils.isNotBlank(label)) {
				// Requires CAMEL_OPTIONS to have at least three fields, since options[2] is read
				// unguarded.
				feed.setName( String.format("%s - %s", label, options[2]) );
			} else {
				feed.setName(options[2]);
			}

			feed.setLanguage(nntpManager.getDataManager().getLanguage(languageCode));
			feed.setCountry(nntpManager.getDataManager().getCountry(countryCode));
			feed.setContextId(nntpManager.getDataManager().getInformationContextById(contextId));
			// The feed itself is merged before its metadata, and each setting is then stored on
			// its own.
			nntpManager.getDataManager().merge(feed);			
			LOGGER.info("[edit mode] - feed successfully merged in database : {}", feedId);
	
			for (Map.Entry<String, Object> entry : exchange.getIn().getHeaders().entrySet()) {
				// Only headers with this prefix become settings; the prefix is stripped, so
				// "mc_doc_meta_author" becomes setting key "author".
				if (entry.getKey().startsWith("mc_doc_meta_")) {
					FeedSettings fs;
					String metaKey = entry.getKey().replace("mc_doc_meta_", "");
					
					// An existing setting is updated and merged; a new one is created with type
					// "meta" and persisted.
					if ( (fs = feed.getSetting(metaKey)) != null) {
						LOGGER.info("merging existing metadata : {} with value : {}", metaKey, entry.getValue());
						fs.setSValue(entry.getValue().toString());
						nntpManager.getDataManager().merge(fs);
						
					} else {
						LOGGER.info("creating new metadata : {} with value : {}", metaKey, entry.getValue());
						fs = new FeedSettings(feedId, metaKey);
						fs.setType("meta");
						fs.setSValue(entry.getValue().toString());
						nntpManager.getDataManager().persist(fs);
					}
				}
			}
		}	
	}
	
}
