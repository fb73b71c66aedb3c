/*
 * Turns an incoming message into a Solr document and adds it to the index chosen by instanceName.
 * process first lets prepareDoc enrich the answer headers with a URL-decoded link and the derived
 * domain_name and domain_ext fields. It then hands all answer headers to SolrMapper and sends the
 * result through the server from SolrUtils.getServer. A null add response is only logged, not
 * thrown. DocumentUpdater reuses prepareDoc, solrMapper and UID_KEY.
 */
package com.fenrerex.mediacentric.indexer;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.solr.SolrMapper;
import com.fenrerex.mediacentric.coredb.solr.SolrUtils;

import java.net.URLDecoder;
import java.util.HashSet;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentIndexer extends AbstractMediacentricProcessor {
	private static final transient Logger LOGGER = LoggerFactory
			.getLogger(DocumentIndexer.class);

	/**
	 * Built in the no-argument constructor, which every other constructor chains to, so it is
	 * never null.
	 */
	protected final SolrMapper solrMapper;

	/**
	 * Field name of the uid after prefix cleaning; DocumentUpdater uses it to build its query for
	 * checking that a uid exists.
	 */
	static final String UID_KEY = CamelUtils
			.cleanKeyPrefix("mc_doc_uid", true, false);
	protected String instanceName=null;
	
	public DocumentIndexer() {
		super();
		solrMapper = new SolrMapper();
	}

	public DocumentIndexer(long numberOfDocumentBeforeOptimize) {
		this();
	}
	
	public DocumentIndexer(String name) {
		this();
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

		// Complete message info
		prepareDoc(uid, answer);

		// Process SOLR translation
		SolrInputDocument doc = solrMapper.mapToSolrDoc(answer.getHeaders());

		// Insertion/update in index
		UpdateResponse updResponse = SolrUtils.getServer(instanceName).add(doc);
		if (updResponse != null)
			LOGGER.info("IDX (" + instanceName
					+ ") : Just stored doc "
					+ uid);
		else
			LOGGER.error("IDX (" + instanceName
					+ ") : Failed to store doc " + uid);
	}

	protected void prepareDoc(String uid, AnswerMessageWrapper answer) {

		String bc = answer.getHeader("mc_doc_broadcaster_category",
				String.class);
		if (bc == null)
			bc = "";
		else
			bc = bc.toLowerCase();

		boolean isDefacement = StringUtils.equalsIgnoreCase(bc, "defacement");

		// A category containing any of these substrings is not a website, e.g. "social media"
		// matches "social"; an empty or missing category counts as a website.
		boolean isWebsite = !isDefacement
				&& !StringUtils.containsAny(bc, new CharSequence[] {
						"blogging", "social", "folder", "ugc", "irc", "nntp",
						"e-mail", "pastebin", "ftp" });

		// A set, so a domain that comes from both the link and several urls is stored once.
		HashSet<String> domainnames = new HashSet<String>();

		String link = answer.getHeader("mc_doc_link", String.class);
		if (link != null) {
			// Decoding only rewrites the header; the domain below is still taken from the link as
			// received.
			if (link.indexOf('%') >= 0)
				try {
					answer.setHeader("mc_doc_link",
							URLDecoder.decode(link, "UTF-8"));
				} catch (Exception e) {
					LOGGER.warn(
							"Failed to decode url for uid {} link: {} message: {}",
							uid, link, e.getMessage());
				}
			if (isWebsite) {
				String domain = URLUtils.basicGetDomainName(link);
				if (domain != null)
					domainnames.add(domain);
			}
		}

		List<String> urlObj = answer.getHeaderAsList("mc_doc_url",
				String.class);
		if (urlObj != null && !urlObj.isEmpty())
			for (String url : urlObj) {
				String domain = URLUtils.basicGetDomainName(url);
				if (domain != null) {
					domainnames.add(domain);
					if (isDefacement)
						answer.setHeader("domain_ext",
								domain.substring(domain.lastIndexOf('.') + 1));
				}

			}

		if (!domainnames.isEmpty())
			answer.setHeader("domain_name", domainnames);

	}
}
