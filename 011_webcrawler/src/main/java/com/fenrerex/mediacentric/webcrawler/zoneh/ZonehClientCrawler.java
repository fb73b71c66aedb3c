/*
 * Polls a remote archive's JSON feed of attack records and forwards each new or changed record
 * into a Camel route. Before each request, updateQueryString builds the query from shared state: a
 * since date loaded from the stored feed on first use, the page size, and optional sections and
 * client id. processResponse maps each element of the response's attacks array to a ZonehEntry,
 * moves lastSinceDate forward to the newest created_at seen, and looks each record up in MongoDB
 * by a publication id derived from its mirror URL. Records that are new, partial, or newer than
 * the stored meta update date are sent as JSON to the web_zoneh_processing endpoint.
 */
package com.fenrerex.mediacentric.webcrawler.zoneh;

import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.webcrawler.ws.rest.ClientCrawler;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.DBObject;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.impl.DefaultExchange;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZonehClientCrawler extends ClientCrawler {


    private static final Logger LOGGER = LoggerFactory.getLogger(ZonehClientCrawler.class);

    /**
     * Cursor for the since query parameter. It stays null until the first updateQueryString call
     * fills it, and after that processResponse only moves it forward.
     */
    private Date lastSinceDate = null;
    /**
     * Holds the id of the last entry handled in the most recent response.
     */
    private String lastId = null;
    /**
     * Page size sent as max_results. It is kept as a string and is replaced only by a value that
     * parses to a positive int.
     */
    private String maxResults = "100";

    /**
     * A null or empty value leaves the sections parameter out of the query.
     */
    private String sections = null;

    /**
     * Passed as the fallback to getLastSinceDate on the first query. The constructors set it
     * either to the fixed W3C date or to now minus ageLimit days.
     */
    private Date defaultLastSinceDate;

    /**
     * These are the document field names as stored in MongoDB, produced by cleanKeyPrefix from the
     * header names.
     */
    final private String uidKey = CamelUtils.cleanKeyPrefix("mc_doc_uid", true, true);
    /**
     * Kept uncleaned because it also serves as an outgoing header name; it is cleaned only where
     * it is read from the MongoDB document.
     */
    final private String metaUpdateDateHeader = "mc_doc_meta_update_date";
    final private String isDetailedKey = CamelUtils.cleanKeyPrefix("mc_doc_is_detailed", true, true);


    /**
     * Builds a crawler with no client certificate, the default page size of 100, and no sections
     * filter, so the query never carries a sections parameter.
     */
    public ZonehClientCrawler(String accessToken, String baseUrlCrawler) {
        super(accessToken, baseUrlCrawler, "", "");
        super.getDefaultFeed("Zone-H Archives", MediacentricModule.ZONEH.getName());

        try {
            defaultLastSinceDate = DateHelper.parseDate("2006-01-01T15:04:05Z", new DateTimeFormatter[]{DateHelper.W3C_FORMATTER});
        } catch (ParseException ex) {
            LOGGER.error("Error parsing default last since date {}: {}, using default value",
                    "2006-01-01T15:04:05Z", ex.getMessage());
        }
    }

    /**
     * Each setting falls back on its own. maxResults keeps "100" unless it parses to a positive
     * int. For ageLimit, "30" gives a fallback date thirty days before construction, while "0",
     * "-5" or "abc" all give the fixed W3C date.
     */
    public ZonehClientCrawler(String accessToken, String baseUrlCrawler, String clientCertificateAbsPath, String clientCertificatePwd, String maxResults, String ageLimit, String sections) {
        super(accessToken, baseUrlCrawler, clientCertificateAbsPath, clientCertificatePwd);
        super.getDefaultFeed("Zone-H Archives", MediacentricModule.ZONEH.getName());
        try {
            if (Integer.parseInt(maxResults) > 0) {
                this.maxResults = maxResults;
            } else {
                LOGGER.warn("Invalid maxResults value {}, using default value", maxResults);
            }
        } catch (NumberFormatException ex) {
            LOGGER.error("Error parsing maxResults {}, using default value", maxResults);
        }

        try {
            int nbJours = Integer.parseInt(ageLimit);
            if (nbJours > 0) {
                DateTime now = new DateTime();
                defaultLastSinceDate = now.minusDays(nbJours).toDate();
                LOGGER.trace("defaultLastSinceDate calculée à partir de ageLimit " + ageLimit + " = " + defaultLastSinceDate.toString());
            } else {        // On a une valeur numérique, mais non strictement positive !
                LOGGER.warn("ageLimit n'est pas strictement positif !!! On utilise la valeur par défaut de 2006-01-01T15:04:05Z !");
                defaultLastSinceDate = DateHelper.parseDate("2006-01-01T15:04:05Z", new DateTimeFormatter[]{DateHelper.W3C_FORMATTER});
            }

        } catch (NumberFormatException | ParseException ex) {
            LOGGER.error("ageLimit n'est pas un entier !!! On utilise la valeur par défaut de 2006-01-01T15:04:05Z !", ex);
            try {
                // Reached for a non-numeric ageLimit, or when the fixed date failed to parse in
                // the branch above; it retries that same parse.
                defaultLastSinceDate = DateHelper.parseDate("2006-01-01T15:04:05Z", new DateTimeFormatter[]{DateHelper.W3C_FORMATTER});
            } catch (ParseException pex) {
                LOGGER.error("Error parsing default last since date {}: {}",
                        "2006-01-01T15:04:05Z", pex.getMessage());
            }
        }
        this.sections = sections;
    }



    /**
     * A null response, or one without an attacks field, sends nothing. The first entry whose JSON
     * cannot be mapped or whose dates cannot be parsed throws, so later entries in the same
     * response are not handled, while earlier ones have already been dispatched. The returned flag
     * stays at its initial false, as nothing here sets it.
     */
    @Override
    public boolean processResponse(ReadOnlyExchangeWrapper exchange, JsonNode jsonResponse) throws MediaCentricException {

        Boolean hasNext = false;

        if (jsonResponse != null) {
            // findValue searches the whole tree and returns the first field named attacks at any
            // depth.
            JsonNode attacksNode = jsonResponse.findValue("attacks");

            if (attacksNode != null) {
                Iterator<JsonNode> iterAttack = attacksNode.elements();
                ObjectMapper mapper = new ObjectMapper();

                while (iterAttack.hasNext()) {
                    JsonNode entryNode = iterAttack.next();

                    try {
                        ZonehEntry zonehEntry = mapper.readValue(entryNode.traverse(), ZonehEntry.class);

                        try {


                            LOGGER.trace("zonehEntry = " + zonehEntry.toString());
                            Date entryDate = DateHelper.parseDate(zonehEntry.getCreated_at(), DateHelper.CLIENT_CRAWLER_FORMATTERS);
                            Date savedAt;

                            if (StringUtils.isNotBlank(zonehEntry.getSaved_at()) && !(StringUtils.startsWith(zonehEntry.getSaved_at(), "0001"))) {
                                savedAt = DateHelper.parseDate(zonehEntry.getSaved_at(), DateHelper.CLIENT_CRAWLER_FORMATTERS);
                            } else { // if saved_at is blank or unset (0001...) use created_at
                                savedAt = entryDate;
                            }
                            LOGGER.debug("mirror = {} savedAt = {}  updatedAt = {} lastSinceDate = {}",
                                    zonehEntry.getMirror_url(), zonehEntry.getSaved_at(), entryDate, lastSinceDate);

                            // This only advances once updateQueryString has initialised the
                            // cursor. Because it keeps the maximum, entries arriving in any order
                            // still leave the newest created_at for the next query.
                            if (lastSinceDate != null && entryDate.after(lastSinceDate)) {
                                lastSinceDate = entryDate;
                            }

                            lastId = zonehEntry.getId();

                            // si le doc est en base de donnees et est le detaille on test si l'on a une mise a jour par la date
                            boolean isNewOrUpdate = true; // on est par defaut dans le cas d'un nouveau doc,  en fait on va tester le contenu de la base !!
                            Date metaUpdateDate = null; // la date d'update de la meta si MAJ

                            //  recherche du doc dans mongo !
                            String mongoUid = null;

                            // The key is derived from the absolute form returned by getMirror_url,
                            // so relative and prefixed mirror paths for one record give the same
                            // lookup.
                            String pub_id_unique = MCUtils.getWebSitePublicationID(zonehEntry.getMirror_url());
                            LOGGER.debug("MongoDb pub_id_unique = " + pub_id_unique);

                            DBObject mongoDoc = MediacentricDaoFactory.getDocumentDao().findDocumentObjectByPublicationUID(pub_id_unique);
                            if (mongoDoc != null) {
                                LOGGER.debug("existing Mongo doc for " + pub_id_unique + "  = " + mongoDoc);
                                mongoUid = (String) mongoDoc.get(uidKey);
                                Boolean isDetailed = (Boolean) mongoDoc.get(isDetailedKey);
                                // Only detailed documents are compared by date. For a partial
                                // document isNewOrUpdate stays true, so it is resent carrying its
                                // stored uid as an update.
                                if (isDetailed != null && isDetailed == true) {

                                    Date prevDate = getDate(mongoDoc.get(CamelUtils.cleanKeyPrefix(metaUpdateDateHeader, true, true)));

                                    // The document is resent when created_at is strictly later
                                    // than the stored meta update date, or when that date is
                                    // missing, unreadable or not a Date or String. Equal dates
                                    // give false, and nothing is sent.
                                    isNewOrUpdate = (prevDate == null || entryDate.after(prevDate));    // apres la date des meta
                                    metaUpdateDate = entryDate; // meme date que la date de l'entree client

                                    LOGGER.debug("Found already stored detailed doc : " + zonehEntry.getTargeted_url() + "(" + pub_id_unique + ")  need update = " + isNewOrUpdate);
                                } else {
                                    LOGGER.debug("Found already stored partial doc for " + zonehEntry.getTargeted_url() + "(" + pub_id_unique + ")");
                                }
                            } else {
                                LOGGER.debug("No mongo doc found for {} ", pub_id_unique);
                            }

                            if (isNewOrUpdate) {
                                // envoi de l'exchange
                                Map<String, Object> headers = new HashMap<>();
                                headers.put("mc_doc_publication_unique_id", pub_id_unique);
                                headers.put("mc_doc_publication_date", DateHelper.getSolrDateFormat(savedAt));

                                if (metaUpdateDate != null)
                                    headers.put(metaUpdateDateHeader, DateHelper.getSolrDateFormat(metaUpdateDate));

                                // A known uid marks the message as an update of the existing
                                // document. Only a document with no stored uid gets a collected
                                // date, taken from created_at.
                                if (mongoUid == null) {
                                    headers.put("mc_doc_collected_date", DateHelper.getSolrDateFormat(entryDate));
                                } else {
                                    headers.put("mc_doc_uid", mongoUid); // We have MongoDb persistent uid
                                    headers.put("solr.update", true);
                                }

                                headers.put("mc_doc_broadcaster_handler", "archiveservice");
                                headers.put("mc_doc_valid", true);


                                // A fresh in-only exchange on the incoming context, so the
                                // outgoing message carries only these headers and the entry JSON,
                                // and no reply is awaited.
                                Exchange newExchange = new DefaultExchange(exchange.getContext());
                                newExchange.setPattern(ExchangePattern.InOnly);
                                newExchange.getIn().setHeaders(headers);
                                newExchange.getIn().setBody(zonehEntry.toJson(), String.class);
                                LOGGER.trace("zonehEntry.toJson() = " + zonehEntry.toJson());
                                LOGGER.debug("new or updated zoneh entry  {} : {}", pub_id_unique, zonehEntry.getTargeted_url());
                                mProducer.asyncSend(CamelUtils.prepareEndpoint(false, "web_zoneh_processing"), newExchange);
                            }

                        } catch (ParseException ex) {
                            LOGGER.warn("parseDate error = " + ex.getMessage(), ex);
                            throw new MediaCentricException("Zoneh client crawler parseDate error", ex);
                        }

                    } catch (IOException ex) {
                        LOGGER.error("parseResponse error = " + ex.getMessage(), ex);
                        throw new MediaCentricException("Zoneh client crawler parseResponse error", ex);
                    }
                }
            }
        }

        return hasNext;
    }


    @Override
    public void handleCommunicationException() {

    }

    /**
     * On the first call, lastSinceDate is loaded from the default feed's mc_doc_collected_date,
     * with defaultLastSinceDate as the fallback. Later calls reuse the date advanced by
     * processResponse. since is written with a literal Z suffix, and sections and client_id are
     * added only when non-empty.
     */
    @Override
    public void updateQueryString(ReadOnlyExchangeWrapper exchange, Map<String, String> queryStringItems) {
        if (lastSinceDate == null) {
            // First execution ?
            // Init the last since date
            lastSinceDate = getLastSinceDate(defaultFeed, "mc_doc_collected_date", defaultLastSinceDate);
        }

        queryStringItems.put("since", DateHelper.format(lastSinceDate, "yyyy-MM-dd'T'HH:mm:ss'Z'"));
        queryStringItems.put("max_results", maxResults);

        if (!(StringUtils.isEmpty(sections))) {
            queryStringItems.put("sections", sections);
        }

        if (!(StringUtils.isEmpty(clientId))) {
            queryStringItems.put("client_id", clientId);
        }

    }

    /**
     * Turns a stored MongoDB value into a Date: a Date is returned as is, and a string is parsed
     * with the crawler formats. Null, an unparseable string or any other type yields null, which
     * the caller treats as having no previous date.
     */
    private Date getDate(Object obj) {
        if (obj == null) {
            return null;
        }
        LOGGER.debug("Parse date instance of " + obj.getClass().getName() + "  value " + obj.toString());
        if (obj instanceof Date) {
            return (Date) obj;
        }

        if (obj instanceof String) {
            try {
                return DateHelper.parseDate((String) obj, DateHelper.CLIENT_CRAWLER_FORMATTERS);
            }
            catch (ParseException ex) {
                LOGGER.error("Failed to parse date from " + obj.toString(), ex);
                return null;
            }
        }
        return null;
    }
}
