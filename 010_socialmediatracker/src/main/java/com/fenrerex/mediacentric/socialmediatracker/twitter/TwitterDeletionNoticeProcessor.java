/*
 * Handles a Twitter deletion notice. It rebuilds the publication UID from the mc_doc_user_id and
 * mc_doc_publication_id headers, looks up the stored document and marks it deleted with a GMT
 * timestamp. The same field map is written to MongoDB under the document's uid, then sent
 * asynchronously to the indexer as a Solr update, so both get identical values. A notice with no
 * matching document is only logged.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.solr.utils.SolrDocUpdate;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultExchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwitterDeletionNoticeProcessor extends AbstractMediacentricProcessor{

	private static final Logger LOGGER = LoggerFactory
			.getLogger(TwitterDeletionNoticeProcessor.class);
	@Produce
	ProducerTemplate producer;

	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}



	@Override
	public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer)
			throws Exception {
		// mc_doc_user_id must be present, because its value is dereferenced; the UID is built from
		// the numeric user id.
		Long userId = exchange.getIn().getHeader("mc_doc_user_id", Long.class);
		Long pubId = exchange.getIn().getHeader("mc_doc_publication_id", Long.class);
		String userAccount =  userId.toString();
		String publicationUID =  MCUtils.getTwitterPublicationID(userAccount, pubId);
		DBObject dbo = MediacentricDaoFactory.getDocumentDao().findDocumentObjectByPublicationUID(publicationUID);
		if(dbo!= null && dbo.get("_id")!=null)
		{
			String uid = dbo.get("_id").toString();
			LOGGER.info("Got a status deletion notice for uid : "+uid+"  publication id : "+publicationUID);
			
			// Keys go through cleanKeyPrefix first. The one timestamp created here feeds both the
			// database update and the index update.
			Map<String, Object> headers = new HashMap<String, Object>(10);
			headers.put(CamelUtils.cleanKeyPrefix
					("mc_doc_message_deletion_timestamp",true,false),
					DateHelper.format(new Date(), DateHelper.W3C_FORMATTER, "GMT"));
			headers.put(CamelUtils.cleanKeyPrefix
					("mc_doc_message_deleted",true,false), "true");
			MediacentricDaoFactory.getDocumentDao().addOrUpdateFieldsForUID(new BasicDBObject(headers), null, uid);
			//send to indexer
			Exchange newExchange = new DefaultExchange(exchange.getContext());
			// InOnly: no reply is awaited from the indexer.
			newExchange.setPattern(ExchangePattern.InOnly);
			newExchange.getIn().setHeaders(CamelUtils.pairToMap("solr.update",
			true));
			//add the headers needing updated to the body, to be processed by the indexer
			SolrDocUpdate upd = new SolrDocUpdate(headers, null, uid);
			newExchange.getIn().setBody(upd.toJson());
			producer().asyncSend(ApplicationProperties.getInstance().INDEXER_URI,
					newExchange);

		} else {
			LOGGER.error("Failed to save the status deletion notice publication for id:"+publicationUID);
		}
		
	}

}
