/*
 * Turns one incoming article message into a document by setting answer headers: a fresh uid from
 * MongoTools for the feed in mc_doc_feed_id, the collection time, fixed NNTP broadcaster and media
 * values, icon paths, and the message body as the content stream. The headers go onto the answer
 * built by prepareAnswer, and mc_doc_valid is set to true last.
 */
package com.fenrerex.mediacentric.socialmediatracker.nntp;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;

import java.io.InputStream;
import java.util.Date;

import org.apache.camel.Exchange;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Document feed builder.
 *
 */
public class NNTPDocumentBuilder extends AbstractMediacentricProcessor
{
	private static final Logger LOGGER = LoggerFactory.getLogger(NNTPDocumentBuilder.class);

	protected AnswerMessageWrapper prepareAnswer(final Exchange exchange)
	{
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	@Override
	public void process(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer)
			throws Exception
	{
		try
		{
			final String currentDate = DateHelper.format(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
			// Each article gets a new document (of its feed, mc_doc_feed_id), and the publication id
			// below reuses its uid with an "nntp_" prefix.
			final String mongoUniqueId = MongoTools.getMongoID(new MongoDBObject("feed_id", exchange.getIn().getHeader("mc_doc_feed_id", Integer.class)), true);

			answer.setHeader("mc_doc_uid", mongoUniqueId);
			answer.setHeader("mc_doc_publication_unique_id", "nntp_" + mongoUniqueId);
			answer.setHeader("mc_doc_collected_date", currentDate);
			answer.setHeader("mc_doc_content_type", "text/plain");
			answer.setHeader("mc_doc_media_type", "text");
			answer.setHeader("mc_doc_device", "Web");
			answer.setHeader("mc_doc_feed_category", "Channel");
			answer.setHeader("mc_doc_broadcaster_category", "NNTP");
			answer.setHeader("mc_tech_broadcaster_large_icon", "entities/large/NNTP.png");
			answer.setHeader("mc_tech_broadcaster_medium_icon", "entities/medium/NNTP.png");
			answer.setHeader("mc_tech_broadcaster_tree_icon", "entities/tree/NNTP.png");
			answer.setHeader("mc_doc_image_path", ApplicationProperties.getInstance().REPOSITORY + "img/social/users.png");

			// The body must be a String, because any other type fails the cast and is caught
			// below. IOUtils.toInputStream without a charset argument encodes with the platform
			// default charset.
			final InputStream is = IOUtils.toInputStream((String) exchange.getIn().getBody());
			answer.setHeader("mc_doc_content", is);

			// This is reached only when every earlier step succeeds. If any step throws, the
			// exception is logged, and this flag and the headers after the failing step stay
			// unset.
			answer.setHeader("mc_doc_valid", true);
		
		}
		catch (final Exception ex)
		{
			LOGGER.error("Exception caught : {}", ex);
		}
	}
}
