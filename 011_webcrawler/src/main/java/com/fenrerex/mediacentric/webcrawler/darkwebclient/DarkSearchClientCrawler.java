package com.fenrerex.mediacentric.webcrawler.darkwebclient;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.io.ArchiveFilenameFilter;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.data.FeedDAO;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.webcrawler.darkwebclient.bean.DarkSearchDoc;
import com.fenrerex.mediacentric.webcrawler.ws.rest.ClientCrawler;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.DBObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.impl.DefaultExchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dark search rest API client. It requires an access token, sent in the
 * "Authorization" header.
 *
 */
public class DarkSearchClientCrawler extends ClientCrawler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DarkSearchClientCrawler.class);
    private final ArchiveFilenameFilter archiveFilenameFilter = new ArchiveFilenameFilter();
    private Feed feed;
    private final FeedDAO feedDAO;

    /**
     * Sends the token as "Authorization" instead of the base class's "X-Access-Token", and pages
     * in rows of 20 through rows/start parameters.
     */
    public DarkSearchClientCrawler(FeedDAO feedDAO, String accessToken, String baseUrlCrawler, String clientCertificateAbsPath, String clientCertificatePwd) {
        super(accessToken, baseUrlCrawler, clientCertificateAbsPath, clientCertificatePwd);
        headersItems.put("Authorization", accessToken);
        headersItems.remove("X-Access-Token");
        this.feedDAO = feedDAO;
        pageSize = 20;
        paginationFmt = "rows=%d&start=%d";
    }

    /**
     * Provide the "from date" to fetch dark web data of a given feed
     *
     * @return "*" if no date is found (let the solr server to fill the date)
     */
    private String getFromDate(Integer feedId) {
        // Let's find the last document of the feed
        MongoDBObject query = new MongoDBObject("mc_doc_feed_id", feedId);
        // Only the collected date is fetched, and the descending sort makes findOne return the
        // newest document of the feed.
        MongoDBObject projection = new MongoDBObject("mc_doc_collected_date", 1);
        MongoDBObject sort = new MongoDBObject("mc_doc_collected_date", -1);
        DBObject obj = MediacentricDaoFactory.getDocumentDao().getCollection().findOne(query, projection, sort);
        if (obj != null) {
            MongoDBObject dbObj = new MongoDBObject(obj);
            String dateStr = dbObj.getString("mc_doc_collected_date");
            try {
                // If the date does not parse, this falls back to "*", an open lower bound. The
                // range is inclusive, so the newest stored document can come back again; it is
                // then filtered out by the publication id check.
                Date fromDate = DateHelper.parseDate(dateStr, DateHelper.COMMONS_FORMATTERS);
                return DateHelper.getSolrDateFormat(fromDate);
            } catch (ParseException ex) {
                LOGGER.warn("Failed to parse mongo date fmt {}", dateStr);
                LOGGER.debug("=>", ex);
            }
        }
        return "*";
    }

    /**
     * Is the document refering to an "archive" file type ?
     */
    private boolean isArchiveType(DarkSearchDoc darkSearchDoc) {
        // With a content type, only the part after the first slash is checked. For example,
        // "application/zip" is checked as "zip".
        String contentType = darkSearchDoc.getContent_type();
        if (StringUtils.isNotBlank(contentType)) {
            return StringUtils.containsAny(
                    contentType.replaceFirst("[^/]*/", ""), "zip", "tar", "7z", "compressed");
        } else {
            // Without a content type, the URL path is passed to the archive filename filter; a
            // malformed link counts as not an archive.
            try {
                URL url = new URL(darkSearchDoc.getLink());
                return archiveFilenameFilter.accept(null, url.getPath());
            } catch (MalformedURLException ex) {
                LOGGER.warn("invalid URL {}", darkSearchDoc.getLink());
                return false;
            }
        }
    }

    /**
     * Manage a communication exception
     */
    @Override
    public void handleCommunicationException() {
    }

    /**
     * Parse API response and send each new document to camel
     *
     * @param exchange
     * @param jsonResponse json response of the API query
     * @return true if more results remain to be fetched, false otherwise
     * @throws MediaCentricException
     */
    @Override
    public boolean processResponse(ReadOnlyExchangeWrapper exchange, JsonNode jsonResponse) throws MediaCentricException {
        // Returns false on a null response or a missing docs node, which ends paging. Example:
        // with numFound 45 and maxResults 100, nbProcessed goes 20, 40 (continue), then 45 (stop).
        // Requires feed to have been loaded by updateQueryString.
        boolean hasNext = false;
        if (jsonResponse != null) {
            // The limit is re-read on each page from the feed setting, defaulting to
            // darkcrawler.maxResults or 100.
            maxResults = Integer.parseInt(feed.getSettingSValue(FeedSettingsEnum.MAX_RESULTS,
                    ApplicationProperties.getInstance().getProperty("darkcrawler.maxResults", "100")));
            LOGGER.debug("BLAT Now, we want maxResults {}", maxResults);

            // A missing or non-numeric numFound gives -1, so hasNext is false after this page.
            JsonNode numFoundNode = jsonResponse.findValue("numFound");
            int numFound = numFoundNode != null ? numFoundNode.asInt(-1) : -1;
            JsonNode docsNode = jsonResponse.findValue("docs");
            MongoDBObject fields = new MongoDBObject("mc_doc_publication_unique_id", 1);

            if (docsNode != null) {
                LOGGER.debug("parseResponse : numFound = {} - {}\u00a0entriesNode" , numFound, docsNode.size());
                Iterator<JsonNode> iterEntry = docsNode.elements();

                ObjectMapper mapper = new ObjectMapper();

                while (iterEntry.hasNext()) {
                    JsonNode entryNode = iterEntry.next();
                    // Counts every entry, including skipped archives and already stored ones, so
                    // paging progress matches the server's offsets.
                    ++nbProcessed;
                    try {
                        DarkSearchDoc darkSearchDoc = mapper.readValue(entryNode.traverse(), DarkSearchDoc.class);
                        LOGGER.debug("BLAT bean dark doc: {}", darkSearchDoc);

                        if (isArchiveType(darkSearchDoc)) {
                            LOGGER.info("Skipping archive entry {}", darkSearchDoc.getLink());
                            continue;
                        }

                        String docContent = DarkSearchDoc.getStrValueOf(darkSearchDoc.getContent());
                        Date entryDate = DateHelper.parseDate(darkSearchDoc.getTimestamp(), DateHelper.CLIENT_CRAWLER_FORMATTERS);
                        // The dedupe key: uid "abc" becomes "darknet_abc".
                        String pubIdUnique = String.format("darknet_%s", darkSearchDoc.getUid());
                        MongoDBObject query = new MongoDBObject("mc_doc_publication_unique_id", pubIdUnique);
                        DBObject obj = MediacentricDaoFactory.getDocumentDao().findOne(query, fields);
                        if (obj == null) {
                            // Let's create the message and send it to camel
                            LOGGER.debug("new entry :url={} entryDate={} contentSize={}", darkSearchDoc.getLink(), entryDate, docContent.length());

                            // Each new document goes in its own InOnly exchange, sent
                            // asynchronously so this loop does not wait for processing.
                            Exchange newExchange = new DefaultExchange(exchange.getContext());
                            newExchange.setPattern(ExchangePattern.InOnly);
                            AnswerMessageWrapper newMsg = AnswerMessageWrapper.create(newExchange.getIn());

                            newMsg.setHeader("mc_doc_publication_unique_id", pubIdUnique);
                            newMsg.setHeader("mc_doc_publication_id", darkSearchDoc.getUid());
                            newMsg.setHeader("mc_doc_link", darkSearchDoc.getLink());
                            newMsg.setHeader("mc_doc_content_provider", darkSearchDoc.getDomain_name());
                            if (StringUtils.isNotBlank(darkSearchDoc.getHash_md5())) {
                                newMsg.setHeader("mc_doc_hash_md5", darkSearchDoc.getHash_md5());
                            }
                            String docTitle = DarkSearchDoc.getStrValueOf(darkSearchDoc.getTitle());
                            if (StringUtils.isNotBlank(docTitle)) {
                                newMsg.setHeader("mc_doc_title", docTitle);
                            }

                            newMsg.setHeader("mc_doc_collected_date", DateHelper.getSolrDateFormat(entryDate));

                            if (StringUtils.isNotBlank(darkSearchDoc.getFile_path())) {
                                newMsg.setHeader("mc_doc_media_exposed_path", darkSearchDoc.getFile_path());
                            }
                            if (StringUtils.isNotBlank(darkSearchDoc.getScreenshot_path())) {
                                newMsg.setHeader("mc_doc_website_rasterized_path", darkSearchDoc.getScreenshot_path());
                            }

                            // This must run first: it sets mc_tech_feed_root_dir, which the next
                            // lines read and rewrite.
                            CamelFeedsUtils.getInstance().pushFeedInHeaders(newMsg, feed);
                            // Replace the "websites/none" particular path
                            String feedRootDir = newMsg.getHeader("mc_tech_feed_root_dir", String.class);
                            newMsg.setHeader("mc_tech_feed_root_dir", feedRootDir.replace("websites/none", "darknet"));

                            if (darkSearchDoc.isInvalid_domain()) {
                                newMsg.setHeader("mc_doc_meta_invalid_domain", true);
                            }
                            String docTags = DarkSearchDoc.getStrValueOf(darkSearchDoc.getTags());
                            if (StringUtils.isNotBlank(docTags)) {
                                // The header carries the raw tags value, not the string form
                                // checked above.
                                newMsg.setHeader("mc_doc_meta_tags", darkSearchDoc.getTags());
                            }

                            newMsg.setBody(docContent, String.class);
                            mProducer.asyncSend(CamelUtils.prepareEndpoint(false, "web_darksearch_doc_processing"), newExchange);
                        } else {
                            LOGGER.debug("Found existing doc with uid {} for pubUid {}", obj.get("_id"), pubIdUnique);
                        }

                    } catch (ParseException ex) {
                        LOGGER.warn("DarkSearchClientCrawler | parseDate error= {}", ex.getMessage());
                        LOGGER.debug("=>", ex);
                        throw new MediaCentricException("Darksearch client crawler parseDate error", ex);
                    } catch (IOException ex) {
                        LOGGER.error("DarkSearchClientCrawler | parseResponse error= {}", ex.getMessage());
                        LOGGER.debug("=>", ex);
                        throw new MediaCentricException("Darksearch client crawler parseResponse error", ex);
                    }

                }

                // More pages remain while below both the hit count and the configured limit
                hasNext = (nbProcessed < numFound) && (nbProcessed < maxResults);
                LOGGER.debug("hasNext {}: nbProcessed= {},  numFound= {}, maxResults {}", hasNext, nbProcessed, numFound, maxResults);

            } else {
                LOGGER.debug("entriesNode IS null");
            }
        } else {
            LOGGER.debug("jsonResponse IS null");
        }

        return hasNext;
    }

    @Override
    public void updateQueryString(ReadOnlyExchangeWrapper exchange, Map<String, String> queryStringItems) {
        try {
            // Without a feed id or a stored feed, no q or fq is added, and the feed field keeps
            // its previous value.
            Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
            if (feedId == null) {
                LOGGER.debug("Missing feed id, giving up");
                return;
            }
            feed = feedDAO.find(feedId);
            if (feed == null) {
                LOGGER.debug("Unable to find feed {}", feedId);
                return;
            }
            // Values are URL-encoded here because they are placed into the query string as they
            // are.
            String searchCriteria = URLEncoder.encode(feed.getQuery(), "UTF-8");
            queryStringItems.put("q", searchCriteria);

            // Let's prepare the date interval
            String toDate = DateHelper.getSolrDateFormat(new Date());
            // The filter covers the time from the newest stored document up to now, and results
            // are sorted newest first.
            String fromDate = getFromDate(feedId);

            // Let's define FQ (filter queries) to limit data returned by server
            // Let's define FL (field list) to get the field we want returned by server
            queryStringItems.put("fq", URLEncoder.encode(String.format("timestamp:[%s TO %s]", fromDate, toDate), "UTF-8"));
            queryStringItems.put("sort", URLEncoder.encode("timestamp desc", "UTF-8"));
            queryStringItems.put("fl", URLEncoder.encode("uid,link,domain_name,father,file_path,screenshot_path,broadcaster,hash_md5,title,publication_date,content,content_type,media_type,lang,document_status,broadcaster_category,timestamp,full_content,tags,invalid_domain", "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            LOGGER.warn("Problem with url encoding");
            LOGGER.debug("=>", ex);
        }

    }
}
