/*
 * Queries a search service for the Pastebin documents of one feed and forwards each result that is
 * not already stored under the Pastebin Archives feed to the web_pastebin_processing endpoint.
 * updateQueryString must run first. It loads the feed named by the exchange's mc_doc_feed_id
 * header into the shared feed field, then builds the query, the field list and the
 * publication-date window. processResponse sends nothing while that feed is null. Each page of
 * docs becomes a set of InOnly exchanges: the fields go into headers, the content goes into the
 * body, and each exchange is sent asynchronously. The return value tells the base crawler whether
 * to request another page.
 */
package com.fenrerex.mediacentric.webcrawler.pastebin;

import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.webcrawler.ws.rest.ClientCrawler;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.DBObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The unchecked cast is the readValue result in processResponse, which is cast to Map<String,
 * Object>.
 */
@SuppressWarnings("unchecked")
public class PastebinArchiveSearch extends ClientCrawler {

    private static final Logger LOGGER = LoggerFactory.getLogger(PastebinArchiveSearch.class);

    /**
     * Turns the feed id taken from the incoming exchange into a Feed inside updateQueryString.
     */
    private final DataManager dataManager;


    // force la date de reprise
    private Date lastSinceDate = null;

    /**
     * If the feed id header is missing, updateQueryString returns before this assignment and the
     * previous feed stays. If the id is unknown, the field becomes null and later responses are
     * ignored.
     */
    private Feed feed;

    //Utilisation de caractères spéciaux sans codage (cf Interface avancée)
    static String[] specials = {"+", " ", "@", ":", "/", "\""};
    /**
     * Mapped pairwise with specials in a single pass, so the + written for a space is not turned
     * into %2B again. For example, a b+c becomes a+b%2Bc.
     */
    static String[] specialsProtected = {"%2B", "+", "%40", "%3A", "%2F", "%22"};

    /**
     * Joined with commas and stripped of mc_doc_ for the fl parameter, giving
     * publication_id,publication_unique_id,link,… and so on.
     */
    private final String[] targetFields = new String[]{
        "mc_doc_publication_id",
        "mc_doc_publication_unique_id",
        "mc_doc_link",
        "mc_doc_publication_date",
        "mc_doc_collected_date",
        "mc_doc_meta_syntax",
        "mc_doc_title",
        "mc_doc_content"
    };


    /**
     * Pages hold 20 rows and are requested as rows=%d&start=%d, with either constructor.
     */
    public PastebinArchiveSearch(DataManager dataManager, String baseSearchUrl) {
	super("pastebinsearch", baseSearchUrl, "", "");
	this.dataManager = dataManager;
	this.pageSize = 20;
	this.paginationFmt = "rows=%d&start=%d";
    }

    /**
     * Same setup as the first constructor, but passes a client certificate path and password to
     * the base crawler.
     */
    public PastebinArchiveSearch(DataManager dataManager, String baseUrlCrawler, String clientCertificateAbsPath, String clientCertificatePwd) {
	super("pastebinsearch", baseUrlCrawler, clientCertificateAbsPath, clientCertificatePwd);
	this.dataManager = dataManager;
	this.pageSize = 20;
	this.paginationFmt = "rows=%d&start=%d";
    }

    /**
     * @return true pour que le clientcrawler continue
     */
    @Override
    public boolean processResponse(final ReadOnlyExchangeWrapper exchange, final JsonNode jsonResponse) throws MediaCentricException {

	LOGGER.debug("Processing PASTEBINSEARCH RESPONSE");

	boolean hasNext = false;

	if (feed != null && jsonResponse != null) {
	    JsonNode entriesNode = jsonResponse.findValue("docs");
	    if (entriesNode != null) {
		LOGGER.debug("parseResponse entriesNode isArray = " + entriesNode.isArray());
		Iterator<JsonNode> iterEntry = entriesNode.elements();

		// The total is read as numfound, then as numFound. If neither is present, the page is
		// dropped and paging stops.
		JsonNode v = jsonResponse.findValue("numfound");
		if (v == null) {
		    v = jsonResponse.findValue("numFound");
		}
		if (v == null) {
		    return false;
		}

		// A non-numeric count becomes -1, which makes hasNext below false.
		int numFound = v.asInt(-1);

		LOGGER.debug("parseResponse numFound = {}", numFound);

		ObjectMapper mapper = new ObjectMapper();
		while (iterEntry.hasNext()) {
		    try {
			// The counter goes up before parsing, so an entry that fails with IOException still
			// counts toward numFound and maxResults.
			nbProcessed++;

			JsonNode entryNode = iterEntry.next();
			LOGGER.debug("Start processing pastebin entry");

			// On convertit en Map
			Map<String, Object> entry = (Map<String, Object>) mapper.readValue(entryNode.traverse(), Map.class);
			MongoDBObject mongoDoc = new MongoDBObject(entry);

			boolean isNewOrUpdate = true;

			String existingUid = null;
			String pubIdUnique = (String) mongoDoc.get("mc_doc_publication_unique_id");
			DBObject obj = MediacentricDaoFactory.getDocumentDao().findDocumentObjectByPublicationUID(pubIdUnique);

			// A stored doc under the Pastebin Archives feed name is skipped. A doc under any other
			// feed name, or none, is resent as an update keyed by its stored mc_doc_uid.
			if (obj != null) {
			    MongoDBObject foundDoc = new MongoDBObject(obj);
			    LOGGER.debug("Found already stored doc : {} ({})", foundDoc.get("mc_doc_link"), pubIdUnique);
			    if (foundDoc.get("mc_doc_feed_name") != null && foundDoc.get("mc_doc_feed_name").equals("Pastebin Archives")) {
				isNewOrUpdate = false;

			    } else {
				existingUid = (String) foundDoc.get("mc_doc_uid");
			    }
			}

			if (isNewOrUpdate) {

			    Exchange newExchange = new DefaultExchange(exchange.getContext());
			    newExchange.setPattern(ExchangePattern.InOnly);
			    AnswerMessageWrapper newMsg = AnswerMessageWrapper.create(newExchange.getIn());

			    for (Map.Entry e : mongoDoc.entrySet()) {
				// Every field except the content becomes a header prefixed with mc_doc_. The
				// content goes into the body instead.
				if (!e.getKey().toString().equals(CamelUtils.cleanKeyPrefix("mc_doc_content", true, true))) {
				    // On ne met pas le content dans les headers
				    newMsg.setHeader("mc_doc_" + e.getKey().toString(), e.getValue());
				}
			    }

			    // Drops any uid copied from the response fields, so a uid is set only when it
			    // comes from a stored document being updated.
			    newMsg.removeHeader("mc_doc_uid");
			    if (existingUid != null) {
				// mise à jour
				LOGGER.debug("URL = {}  mongouid = {} ", mongoDoc.get("mc_doc_link"), existingUid);
				newMsg.setHeader("solr.update", true);
				newMsg.setHeader("mc_doc_uid", existingUid);
			    }

			    // Besoin de la technical source
			    newMsg.setHeader("mc_tech_module", MediacentricModule.PASTEBINSEARCH);
			    newMsg.setHeader("mc_doc_broadcaster_handler", "archiveservice");

			    // Attaches the feed that updateQueryString loaded.
			    CamelFeedsUtils.getInstance().pushFeedInHeaders(newMsg, feed);

			    newExchange.getIn().setBody(mongoDoc.get("mc_doc_content"), String.class);

			    // With InOnly and asyncSend, the loop does not wait for the processing route
			    // before handling the next entry.
			    mProducer.asyncSend(CamelUtils.prepareEndpoint(false, "web_pastebin_processing"), newExchange);
			}
		    } catch (IOException ex) {
			LOGGER.error("Got IOException when parsing pastebinsearch entry ", ex);
		    }
		}

		// Example with numFound 45, maxResults 100 and 20 rows per page: after page 2 nbProcessed
		// is 40, so this is true. After page 3 it is 45, so this is false.
		hasNext = ((nbProcessed < numFound) && (nbProcessed < maxResults));

	    } else {
		LOGGER.debug("entriesNode IS null");
	    }

	} else {
	    LOGGER.debug("jsonResponse IS null");
	}
	return hasNext;
    }

    @Override
    public void updateQueryString(final ReadOnlyExchangeWrapper exchange, final Map<String, String> queryStringItems) {

	// Without this header the query map is left as it is and feed keeps its previous value.
	Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
	if (feedId == null) {
	    LOGGER.debug("Missing feed id, giving up");
	    return;
	}

	feed = dataManager.getFeed(feedId);

	if (feed == null) {
	    LOGGER.debug("Missing feed id, giving up");
	    return;
	}

	queryStringItems.put("q", StringUtils.replaceEach(feed.getQuery(), specials, specialsProtected));

	// MAX_AGE is in days and defaults to 90, also when the feed was made without one (stored
	// empty). A non-numeric value makes Integer.parseInt below throw NumberFormatException, which
	// is not caught here.
	String maxDays = StringUtils.defaultIfBlank(feed.getSettingSValue(FeedSettingsEnum.MAX_AGE, "90"), "90");

	queryStringItems.put("broadcaster", "Pastebin.com");
	queryStringItems.put("sort", "publication_date+desc");
	queryStringItems.put("fl", StringUtils.join(targetFields, ",").replaceAll("mc_doc_", ""));

	long nbdays = Integer.parseInt(maxDays);

	Date now = new Date();
	// The multiplication is done in long because it overflows int: 90 days gives 90 × 86,400,000 =
	// 7,776,000,000 ms.
	long back = nbdays * 24L * 3600L * 1000L;

	Date defaultLastSinceDate = new Date(now.getTime() - back);
	// The base crawler chooses the resume date for publication_date, with now minus MAX_AGE days
	// passed in as the default.
	lastSinceDate = getLastSinceDate(feed, "mc_doc_publication_date", defaultLastSinceDate);

	LOGGER.debug("nbdays = {}  now = {}\u00a0back = {} Default last since = {}, lastSince = {}", nbdays, DateHelper.getSolrDateFormat(now), back, DateHelper.getSolrDateFormat(defaultLastSinceDate), DateHelper.getSolrDateFormat(lastSinceDate));

	try {
	    // Limits publication_date to the span from the resume date to now. UTF-8 is always
	    // supported by the platform; if encoding did fail, fq would simply be left out.
	    queryStringItems.put("fq", URLEncoder.encode(String.format("publication_date:[%s TO %s]", DateHelper.getSolrDateFormat(lastSinceDate), DateHelper.getSolrDateFormat(new Date())), "UTF-8"));
	} catch (UnsupportedEncodingException ex) {
	    // Should'nt happen
	    LOGGER.warn("Failed to encode query string");
	}
    }

    /**
     * Leaves feed and lastSinceDate unchanged when a communication failure occurs.
     */
    @Override
    public void handleCommunicationException() {
    }

}
