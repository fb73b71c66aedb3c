/*
 * Polls a Pastebin endpoint for entries created since a resume date and forwards each entry not
 * already stored under the Pastebin Archives feed to the web_pastebin_processing endpoint. The
 * constructors set the earliest fallback resume date, the result cap and the ignore_code flag.
 * updateQueryString must run before processResponse: it loads the resume date once and sends it,
 * two seconds earlier, as since. processResponse then moves that in-memory date forward to the
 * newest created_at it sees, and handleCommunicationException pushes it one second ahead. As a
 * result, each request resumes from the previous one. processResponse always returns false, so
 * each call makes only one request.
 */
package com.fenrerex.mediacentric.webcrawler.pastebin;

import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.webcrawler.ws.rest.ClientCrawler;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.DBObject;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PastebinClientCrawler extends ClientCrawler {

    private static final Logger LOGGER = LoggerFactory.getLogger(PastebinClientCrawler.class);

    // force la date de reprise
    private Date lastSinceDate = null;

    // niveau max
    private Date defaultLastSinceDate;
    /**
     * Kept as given. Only the exact values true and 1 add ignore_code=true to the query.
     */
    private String ignoreCode = null;
    /**
     * Sent unchanged as max_results. It stays 100 unless the full constructor receives a string
     * holding a positive integer.
     */
    private String maxResults = "100";

    public PastebinClientCrawler(String accessToken, String baseUrlCrawler) {
        super(accessToken, baseUrlCrawler, "", "");
        // On force le feed à 'Pastebin Archives' pour information dans mongo
        super.getDefaultFeed("Pastebin Archives", MediacentricModule.PASTEBIN.getName());
        // Garantit le démarrage de la requête à une date définie
        try {
            // If this fixed instant cannot be parsed, defaultLastSinceDate stays null and is
            // passed to getLastSinceDate as null.
            defaultLastSinceDate = DateHelper.parseDate("2006-01-01T15:04:05Z", new DateTimeFormatter[]{DateHelper.W3C_FORMATTER});
        } catch (ParseException ex) {
            LOGGER.error("ageLimit n'est pas un entier strictement positif !!! On utilise la valeur par défaut de 2006-01-01T15:04:05Z !");
        }
    }

    public PastebinClientCrawler(String accessToken, String baseUrlCrawler, String clientCertificateAbsPath,
            String clientCertificatePwd, String ageLimit, String maxResults, String ignoreCode) {
        super(accessToken, baseUrlCrawler, clientCertificateAbsPath, clientCertificatePwd);
        // On force le feed à 'Pastebin Archives' pour information dans mongo
        super.getDefaultFeed("Pastebin Archives", MediacentricModule.PASTEBIN.getName());
        // Garantit la remontée de tous les documents non encore remontés
        LOGGER.debug("°°°°°°°°°°°° ageLimit " + ageLimit + " --------------");
        try {
            // ageLimit en jours
            Integer nbJours = Integer.parseInt(ageLimit);
            // For example, ageLimit 7 gives now minus 7 days. 0 gives now, so only entries newer
            // than construction time are fetched on a first run.
            if (nbJours >= 0) {
                DateTime now = new DateTime();
                defaultLastSinceDate = now.minusDays(nbJours).toDate();
                LOGGER.debug("defaultLastSinceDate calculée à partir de ageLimit " + ageLimit + " = " + defaultLastSinceDate.toString());

            } else {
                LOGGER.warn("ageLimit n'est pas un entier strictement positif !!! On utilise la valeur par défaut de 2006-01-01T15:04:05Z !");
                defaultLastSinceDate = DateHelper.parseDate("2006-01-01T15:04:05Z", new DateTimeFormatter[]{DateHelper.W3C_FORMATTER});
            }
        } catch (NumberFormatException | ParseException ex) {
            // A non-numeric or null ageLimit, or a failed parse of the fallback string, ends here.
            // The same instant is then built directly in UTC.
            LOGGER.error("ageLimit n'est pas un entier !!! On utilise la valeur par défaut de 2006-01-01T15:04:05Z !", ex);
            defaultLastSinceDate = new DateTime(2006, 1, 1, 15, 4, 5, DateTimeZone.UTC).toDate();
        }
        try {
            // Values such as 0, -5 or abc leave the default of 100 in place. Only the log level
            // differs between the cases.
            if (Integer.parseInt(maxResults) > 0) {
                this.maxResults = maxResults;
            } else {
                LOGGER.warn("maxResults n'est pas strictement positif !!! On utilise la valeur par défaut de 100 résultats max !");
            }
        } catch (NumberFormatException ex) {
            LOGGER.error("maxResults n'est pas un entier strictement positif !!! On utilise la valeur par défaut de 100 résultats max !");
        }
        this.ignoreCode = ignoreCode;
    }

    /**
     * @return true si on va faire une requête supplémentaire (incrémenter
     * l'offset)
     */
    @Override
    public boolean processResponse(final ReadOnlyExchangeWrapper exchange, final JsonNode jsonResponse) throws MediaCentricException {
        if (jsonResponse != null) {
            JsonNode entriesNode = jsonResponse.findValue("entries");

            if (entriesNode != null) {
                LOGGER.debug("parseResponse entriesNode size = {}" + entriesNode.size());
                Iterator<JsonNode> iterEntry = entriesNode.elements();

                ObjectMapper mapper = new ObjectMapper();
                while (iterEntry.hasNext()) {
                    JsonNode entryNode = iterEntry.next();
                    try {
                        LOGGER.debug("Start processing pastebin entry");
                        PastebinEntry pastebinEntry = mapper.readValue(entryNode.traverse(), PastebinEntry.class);

                        try {
                            // mise à jour du last since
                            Date entryDate = DateHelper.parseDate(pastebinEntry.getCreated_at(), DateHelper.CLIENT_CRAWLER_FORMATTERS);
                            // Keeps the newest created_at seen so far. lastSinceDate must already
                            // be set by updateQueryString, or this comparison fails.
                            if (entryDate.after(lastSinceDate)) {
                                lastSinceDate = entryDate;
                            }

                            boolean isNewOrUpdate = true;

                            String mongoUid = null;
                            // The unique id is derived from the entry URL, and that id is the key
                            // used to look for an already stored document.
                            String pubIdUnique = MCUtils.getWebSitePublicationID(pastebinEntry.getUrl());
                            DBObject obj = MediacentricDaoFactory.getDocumentDao().findDocumentObjectByPublicationUID(pubIdUnique);

                            MongoDBObject mongoDoc = (obj != null) ? new MongoDBObject(obj) : null;

                            if (mongoDoc != null) {
                                // the stored record holds the feed's id (not its name) and its uid as _id
                                com.fenrerex.mediacentric.coredb.db.Feed storedFeed = CamelFeedsUtils.getInstance().getDataManager().getFeed((Integer) mongoDoc.get("mc_doc_feed_id"));
                                if (storedFeed != null && "Pastebin Archives".equals(storedFeed.getName())) {
                                    LOGGER.debug("Found already stored doc : " + pastebinEntry.getUrl() + "(" + pubIdUnique + ")");
                                    isNewOrUpdate = false;
                                } else {
                                    mongoUid = mongoDoc.getId();
                                }
                            }

                            if (isNewOrUpdate) {
                                Exchange newExchange = new DefaultExchange(exchange.getContext());
                                newExchange.setPattern(ExchangePattern.InOnly);
                                AnswerMessageWrapper newMsg = AnswerMessageWrapper.create(newExchange.getIn());

                                newMsg.setHeader("mc_doc_publication_unique_id", pubIdUnique);
                                newMsg.setHeader("mc_doc_publication_id", URLUtils.getIdFromUrl(pastebinEntry.getUrl()));
                                newMsg.setHeader("mc_doc_link", pastebinEntry.getUrl());
                                // The title header is set only for a non-empty title, so an
                                // untitled paste carries no mc_doc_title.
                                if (!StringUtils.isEmpty(pastebinEntry.getTitle())) {
                                    newMsg.setHeader("mc_doc_title", pastebinEntry.getTitle());
                                }
                                // The collected date is the entry's created_at, not the time of
                                // this crawl.
                                newMsg.setHeader("mc_doc_collected_date", DateHelper.getSolrDateFormat(entryDate));
                                newMsg.setHeader("mc_doc_meta_syntax", pastebinEntry.getSyntax_name());

                                Date pubdate;
                                try {
                                    // The publication date comes from posted_date_str in W3C form.
                                    // If parsing fails, created_at is used, so an entry with both
                                    // at 10:00 gets 10:00 either way.
                                    pubdate = DateHelper.parseDate(pastebinEntry.getPosted_date_str(), new DateTimeFormatter[]{DateHelper.W3C_FORMATTER});
                                } catch (ParseException ex) {
                                    // Si la date n'est pas parseable, on utilise la date de collecte
                                    LOGGER.debug("pbm parse posted date = " + pastebinEntry.getPosted_date_str());
                                    pubdate = entryDate;
                                }
                                LOGGER.debug("URL = " + pastebinEntry.getUrl() + " Posted date =" + pastebinEntry.getPosted_date_str() + "  pub date =" + DateHelper.getSolrDateFormat(pubdate));
                                newMsg.setHeader("mc_doc_publication_date", DateHelper.getSolrDateFormat(pubdate));

                                if (mongoUid != null) {
                                    // mise à jour
                                    newMsg.setHeader("solr.update", true);
                                    newMsg.setHeader("mc_doc_uid", mongoUid);
                                }

                                // Replaces the publication id set earlier from the URL with the
                                // entry's uid. The unique id is set again to the same value.
                                newMsg.setHeader("mc_doc_publication_id", pastebinEntry.getUid());
                                newMsg.setHeader("mc_doc_publication_unique_id", pubIdUnique);
                                newMsg.setHeader("mc_doc_broadcaster_handler", "archiveservice");

                                newMsg.setBody(pastebinEntry.getRaw_content(), String.class);

                                // The exchange is sent without waiting, so the next entry is
                                // handled right away.
                                mProducer.asyncSend(CamelUtils.prepareEndpoint(false, "web_pastebin_processing"), newExchange);
                            }
                        } catch (ParseException ex) {
                            // A created_at that cannot be parsed aborts the whole response, and
                            // later entries are not sent. lastSinceDate keeps any advance already
                            // made by earlier entries.
                            LOGGER.warn("PastebinClientCrawler | parseDate error = " + ex.getMessage(), ex);
                            throw new MediaCentricException("Pastebin client crawler parseDate error", ex);
                        }

                    } catch (IOException ex) {
                        // A failure while mapping an entry to PastebinEntry also aborts the rest
                        // of the response, with the same effect on lastSinceDate.
                        LOGGER.error("PastebinClientCrawler | parseResponse error = " + ex.getMessage(), ex);
                        throw new MediaCentricException("Pastebin client crawler parseResponse error", ex);
                    }

                }

            } else {
                LOGGER.debug("entriesNode IS null");
            }
        } else {
            LOGGER.debug("jsonResponse IS null");
        }
        // todo est ce qu'on doit faire un deuxième appel pour aller chercher
        // les messages suivants?
        return false;
    }

    @Override
    public void updateQueryString(final ReadOnlyExchangeWrapper exchange, final Map<String, String> queryStringItems) {
        // Only the first call reads the stored resume date. Later calls reuse the value that
        // processResponse advanced.
        if (lastSinceDate == null) {
            // to avoid double pour le premier appel
            lastSinceDate = getLastSinceDate(defaultFeed, "mc_doc_collected_date", defaultLastSinceDate);
        }
        // on recule de 2 secondes la date de reprise
        Date sinceDate = new Date(lastSinceDate.getTime() - 2000);

        queryStringItems.put("since", DateHelper.format(sinceDate, "yyyy-MM-dd'T'HH:mm:ss'Z'"));
        queryStringItems.put("max_results", maxResults);
        // Any other value, including null, leaves ignore_code out of the query.
        if (StringUtils.equals(ignoreCode, "true") || StringUtils.equals(ignoreCode, "1")) {
            queryStringItems.put("ignore_code", "true");
        }
    }

    @Override
    public void handleCommunicationException() {
        // incrément de 1 seconde pour le prochain appel
        lastSinceDate = new DateTime(lastSinceDate.getTime()).plusSeconds(1).toDate();
    }

}
