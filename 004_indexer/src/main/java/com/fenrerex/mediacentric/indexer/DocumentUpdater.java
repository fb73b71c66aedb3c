/*
 * Applies a partial update to one existing Solr document and uses the indexer's mapping only as a
 * fallback. The body may hold JSON that SolrDocUpdate parses into fields to set, fields to add to
 * and a uid; otherwise the mc_doc_uid header supplies the uid. Headers then steer the update:
 * solr.checkTTL can skip documents that are no longer present, solr.updateTimestamp stamps the
 * current time, solr.allowNullValue is passed to SolrUtils.updateDocument, and solr.commit commits
 * afterwards. A null response or a non-zero status raises ServerNotAvailableException.
 */
package com.fenrerex.mediacentric.indexer;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.exception.ServerNotAvailableException;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.solr.SolrRequester;
import com.fenrerex.mediacentric.coredb.solr.SolrUtils;
import com.fenrerex.mediacentric.coredb.solr.utils.SolrDocUpdate;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentUpdater extends DocumentIndexer {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(DocumentUpdater.class);
	
	
	public DocumentUpdater(){
		super();
	} 
	
	public DocumentUpdater(String name) {
		super(name);
	}

	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void process(ReadOnlyExchangeWrapper exchange,
			AnswerMessageWrapper answer) throws Exception {

		Map<String, Object> setHeaders = null;
		Map<String, Object> addHeaders = null;
		String uid = null;
		String json = exchange.getIn().getBody(String.class);
		if (StringUtils.isNotEmpty(json)) {
			SolrDocUpdate updateInput = SolrDocUpdate
					.fromJson(json);
			if (updateInput != null) {
				setHeaders = updateInput.getFieldsToSet();
				addHeaders = updateInput.getFieldsToUpdate();
				uid = updateInput.getUid();
			}
		}

		if (uid == null)
			uid = exchange.getIn().getHeader("mc_doc_uid", String.class);

		// A missing uid ends processing with only a log entry, so the message is not failed.
		if (uid == null) {
			LOGGER.error("IDX (" + instanceName
					+ ") : document uid missing, cannot perform document update");
			return;
		}

		// When there is nothing to set or add, the full document is rebuilt as DocumentIndexer
		// would build it, and every mapped field becomes a set operation.
		if ((setHeaders == null || setHeaders.isEmpty())
				&& (addHeaders == null || addHeaders.isEmpty())) {
			LOGGER.info(
					"IDX ("+ instanceName + ") Nothing to set ou add on {}, using available headers", uid);
			prepareDoc(uid, answer);

			SolrInputDocument doc = solrMapper
					.mapToSolrDoc(answer.getHeaders());
			setHeaders = new HashMap<String, Object>();
			for (SolrInputField f : doc.values())
				setHeaders.put(f.getName(), f.getValue());
		}
		LOGGER.info("IDX (" + instanceName + ") :  updating doc uid " + uid);

		Boolean checkTTL = exchange.getIn().getHeader(
				"solr.checkTTL", Boolean.FALSE, Boolean.class);

		// The uid is looked up only when this header is true and the server has a TTL spec; if no
		// document comes back, the update is skipped silently.
		if (checkTTL) {
			// Get TTL spec if corebd is to be checked
			if (SolrUtils.getServer(instanceName).getTTLSpec() != null) {
				SolrRequester req = new SolrRequester(instanceName, UID_KEY + ":" + ClientUtils.escapeQueryChars(uid));
				req.setResultField(UID_KEY);
				if (req.requestOne() == null)
					return;
			}
		}

		try {
			Boolean updateTimestamp = exchange.getIn().getHeader(
					"solr.updateTimestamp", Boolean.TRUE,
					Boolean.class);
			// Defaults to true, so the timestamp field is set to now unless the header turns it
			// off. This also creates the set map when the body gave only fields to add.
			if (updateTimestamp) {
				if (setHeaders == null)
					setHeaders = new HashMap<String, Object>();
				setHeaders.put("timestamp", new Date());
			}

			Boolean allowNullValue = exchange.getIn().getHeader(
					"solr.allowNullValue", Boolean.TRUE,
					Boolean.class);

			final UpdateResponse updateDocument = SolrUtils.updateDocument(instanceName, setHeaders,
					addHeaders, uid, allowNullValue);

			// A status of 0 is the only response treated as success.
			if (updateDocument == null || updateDocument.getStatus() != 0) {
				LOGGER.warn("IDX (" + instanceName
						+ ") : Failed to update {}", uid);		
				throw new ServerNotAvailableException("Problème d'acces au serveur solr");
			}
			LOGGER.info("IDX (" + instanceName + ") : {} was updated successfully",uid);

			Boolean doCommit = exchange.getIn().getHeader(
					"solr.commit", Boolean.FALSE, Boolean.class);
			if (doCommit) {
				LOGGER.debug("Commit requested");
				SolrUtils.getServer(instanceName).commit();
			}

		} catch (final MediaCentricException mex) {
			throw mex;
		}
	}
}
