/*
 * Copies inherited fields from a retweet's original record onto the answer headers. process reads
 * mc_doc_base_uid, loads that document's field map through MongoTools and passes it to enrich with
 * HERITED_FIELDS. CheckRetweets walks the same list the other way, pushing a processed original's
 * values to its retweets.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;

import java.util.Collection;
import java.util.Map;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetweetEnricher extends AbstractMediacentricProcessor {

	/**
	 * Header names that a retweet takes from its original. CheckRetweets reads this array too, so
	 * a name added here is copied in both directions.
	 */
	public static final String[] HERITED_FIELDS = { "mc_doc_lang", "mc_doc_main_language_detected_score",
			"mc_doc_content_translated", "mc_doc_target_lang", "mc_doc_children_uid" };

	private static final transient Logger LOGGER = LoggerFactory.getLogger(RetweetEnricher.class);

	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	@SuppressWarnings("rawtypes")

	@Override
	public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
		// A missing header defaults to the empty string, so only items that carry a base uid are
		// enriched.
		String fatherPuId = exchange.getIn().getHeader("mc_doc_base_uid", "", String.class);
		if (!fatherPuId.isEmpty()) {
			Map fatherFields = MongoTools.findDocumentMapByUID(fatherPuId);
			enrich(fatherFields, answer, HERITED_FIELDS);
		}

	}

	public static void enrich(Map in, AnswerMessageWrapper out, String[] headers) {

		for (String header : headers) {
			// Headers are looked up in the map under their prefix-cleaned key; a null value leaves
			// that header unset in the answer.
			Object value = in.get(CamelUtils.cleanKeyPrefix(header, true, false));
			if (value != null) {
				// Array and collection values become one newline-joined string, for example
				// ["a","b"] becomes "a\nb"; other values are copied unchanged.
				if (value instanceof String[]) {
					value = StringUtils.join((String[]) value, "\n");
				} else if (value instanceof Collection<?>) {
					value = StringUtils.join((Collection<?>) value, "\n");
				}
				out.setHeader(header, value);
			}
		}
	}
}
