/*
 * Removes documents from the Solr index named by instanceName, choosing how to select them from
 * the incoming message. A non-empty mc_doc_uid header deletes that single document. Otherwise an
 * mc_doc_feed_id header deletes by a feed query, optionally narrowed by solr.fq. Failing both, a
 * non-null body is read as a comma-separated uid list. In every branch a null update response
 * raises ServerNotAvailableException, and a true solr.commit header then commits, even when no
 * branch deleted anything.
 */
package com.fenrerex.mediacentric.indexer;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.ServerNotAvailableException;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.solr.SolrUtils;

import java.util.Arrays;

import org.apache.camel.Exchange;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentDeleter extends AbstractMediacentricProcessor {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(DocumentDeleter.class);
	
	/**
	 * Passed to SolrUtils.getServer on every call to pick the index; it stays null when the
	 * no-argument constructor is used.
	 */
	String instanceName=null;

	public DocumentDeleter(){
		super();
	}
	
	public DocumentDeleter(String name){
		super();
		instanceName=name;		
	}	

	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	@Override
	public void process(ReadOnlyExchangeWrapper exchange,
			AnswerMessageWrapper answer) throws Exception {
		final String uid = exchange.getIn().getHeader("mc_doc_uid", "",
				String.class);
		// Because the header read defaults to an empty string, an absent uid reaches the else
		// branch instead of yielding null.
		if (!uid.isEmpty()) {
			UpdateResponse resp = SolrUtils.getServer(instanceName).deleteById(uid);
			if (resp == null) {
				LOGGER.info("IDX ("+ instanceName + ") : Failed to delete solr docs with uid "+ uid + ", status: N/A");
				throw new ServerNotAvailableException("Problème d'acces au serveur solr");
			}
			LOGGER.info("IDX ("+ instanceName + ") : Deleted solr doc with uid = "+ uid + ", status: "+resp.getStatus());
		} else {
			Object feedId = exchange.getIn().getHeader("mc_doc_feed_id");
			if (feedId != null) {
				String fq = exchange.getIn().getHeader("solr.fq", String.class);
				StringBuilder sb = new StringBuilder();
				// The feed id is escaped and prefixed with "+" so it is a required clause; solr.fq
				// is appended as a further required clause, so only the feed's matching documents go.
				sb.append(
						"+").append(CamelUtils.cleanKeyPrefix("mc_doc_feed_id", true, false)).append(":").append(
						ClientUtils.escapeQueryChars(feedId.toString()));
				// Example: feed id 42 with solr.fq "lang:fr" gives "+<cleaned key>:42 +(lang:fr)";
				// without solr.fq only the first clause remains.
				if (fq != null)
					sb.append(" +(").append(fq).append(")");

				LOGGER.info("IDX ({}) : deleting document for {} ", instanceName, sb.toString());
				UpdateResponse resp = SolrUtils.getServer(instanceName).deleteByQuery(
						sb.toString());
				if (resp == null) {
					LOGGER.error("IDX ({}) : Failed to delete solr docs for {}  , no response status", instanceName, sb.toString());
					throw new ServerNotAvailableException("Cannot connect to solr server");
				}
				LOGGER.info(
						"IDX ({}) : Deleted solr docs for {} , response status = {}",
						new Object[] { instanceName, sb.toString(),
								resp.getStatus() });
			} else if (exchange.getIn().getBody() != null) {
				// The split pattern removes whitespace around each comma, so "a, b ,c" yields a, b
				// and c, but spaces at the very start or end of the body stay on the first or last
				// uid.
				String uids = exchange.getIn().getBody(String.class);
				UpdateResponse resp = SolrUtils.getServer(instanceName).deleteById(
						Arrays.asList(uids.split("\\s*,\\s*")));
				if (resp == null){
					LOGGER.error("IDX ({}) : Failed to delete solr docs with uids [{}],  no response status", instanceName, uids);
					throw new ServerNotAvailableException("Cannot connect to solr server");
				}
				LOGGER.info(
						"IDX ({}) : Deleted solr docs with uids [{}], response status = {}",
						new Object[] { instanceName, uids, resp.getStatus() });
			}
		}
		// Defaults to false when the header is absent; when true, the commit follows whichever
		// branch ran, so the deletes are made visible in the same step.
		Boolean doCommit = exchange.getIn().getHeader("solr.commit",Boolean.FALSE, Boolean.class);
		if (doCommit){
			SolrUtils.getServer(instanceName).commit();
		}
	}
}
