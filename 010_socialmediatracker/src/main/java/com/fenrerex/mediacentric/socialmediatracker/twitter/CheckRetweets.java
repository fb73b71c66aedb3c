package com.fenrerex.mediacentric.socialmediatracker.twitter;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.solr.utils.SolrDocUpdate;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultExchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the inherited fields of a processed item in its own record and copies them to its retweets
 * (mongo), then sends a solr update for each retweet.
 */
public class CheckRetweets extends AbstractMediacentricProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(CheckRetweets.class);

	@Produce
	ProducerTemplate producer;

	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
		// Without a publication id there is nothing to look up, so nothing is updated.
		String pubid = exchange.getIn().getHeader("mc_doc_publication_unique_id", String.class);
		if (StringUtils.isNotBlank(pubid)) {
			List<String> retweets = new ArrayList<>(MediacentricDaoFactory.getDocumentDao().findRetweetedBy(pubid));
			String uid = exchange.getIn().getHeader("mc_doc_uid", String.class);
			// A processed retweet, given by RetweetEnricher what its original's record holds, is
			// updated as the retweets found: its own document is at the indexer, ahead of the update.
			if (StringUtils.isNotBlank(exchange.getIn().getHeader("mc_doc_base_uid", String.class))) {
				retweets.add(uid);
			}
			if (StringUtils.isNotBlank(uid)) {
				// prepare inherited fields for the retweets
				Map<String, Object> updateRT = new HashMap<String, Object>();
				// pushRT and updatePushableRTMong stay null here, so each retweet gets only the
				// plain field updates.
				Map<String, Object> pushRT = null;
				MongoDBObject updateRTMong = new MongoDBObject();
				@SuppressWarnings("deprecation")
				DBObject updatePushableRTMong = null;
				// Each field goes in under two keys: the Solr map keeps dots, and the Mongo map
				// has dots replaced by underscores before the prefix is cleaned.
				for (String field : RetweetEnricher.HERITED_FIELDS) {
					// Only the values the processed original holds are written: a null would
					// remove the retweet's own.
					Object value = exchange.getIn().getHeader(field);
					if (value != null) {
						updateRT.put(CamelUtils.cleanKeyPrefix(field, true, true), value);
						updateRTMong.put(CamelUtils.cleanKeyPrefix(field.replace(".", "_"), true, true), value);
					}
				}
				if (updateRT.isEmpty()) {
					return; // nothing to pass on
				}
				// the item's own record keeps them, for the retweets that come later (RetweetEnricher);
				// a processed retweet's record is written in the loop below
				if (!retweets.contains(uid)) {
					MediacentricDaoFactory.getDocumentDao().addOrUpdateFieldsForUID(updateRTMong, updatePushableRTMong, uid);
				}
				for (String rt : retweets) {
					LOGGER.debug("updating retweet '{}' with {} headers", rt, new MongoDBObject(updateRT));
					// For each retweet, Mongo is updated before its Solr message is sent.
					MediacentricDaoFactory.getDocumentDao().addOrUpdateFieldsForUID(updateRTMong, updatePushableRTMong, rt);
					// prepare Exchange
					Exchange newExchange = new DefaultExchange(exchange.getContext());
					newExchange.setPattern(ExchangePattern.InOnly);// Pas de
																	// réponse
																	// attendue
					newExchange.getIn().setHeader("solr.update", true);
					// The TTL check flag is forwarded only when the source message set it to true;
					// it defaults to false.
					if (exchange.getIn().getHeader("solr.checkTTL", Boolean.FALSE, Boolean.class)) {
						newExchange.getIn().setHeader("solr.checkTTL", true);
					}
					SolrDocUpdate upd = new SolrDocUpdate(updateRT, pushRT, rt);
					newExchange.getIn().setBody(upd.toJson());
					// send to solr
					producer.asyncSend(ApplicationProperties.getInstance().INDEXER_URI, newExchange);
				}

			}
		}
	}

}
