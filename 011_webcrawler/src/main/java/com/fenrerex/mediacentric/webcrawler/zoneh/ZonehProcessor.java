/*
 * Turns one Zone-H defacement record into document headers on the answer message, stores some of
 * its fields in MongoDB and fetches its snapshot files. process first tries to read the message
 * body as a JSON ZonehEntry. If that fails, it builds a minimal entry from the mirror link and
 * date headers of a tweet. Both paths then derive the publication ids, the storage directory and,
 * through addHeaders, the descriptive headers. Last comes the snapshot stage: a default thumbnail
 * is set, then a downloaded raster image, when there is one, replaces it with a cropped and
 * resized copy, and an archive file is either downloaded or passed on as a URL.
 */
package com.fenrerex.mediacentric.webcrawler.zoneh;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.download.DownloadUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.ImagePlaceHolder;
import com.fenrerex.mediacentric.commons.io.ImageUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.DBObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Date;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.impl.DefaultExchange;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZonehProcessor extends NotificationProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationProcessor.class);

    private static final int IMG_WIDTH = 160;
    private static final int IMG_HEIGHT = 120;
    public static final String DEFAULT_THUMBNAIL = Paths.get(ApplicationProperties.getInstance().REPOSITORY, "img", "default", "defaultwebsite.thumb.jpg").toString();
    /**
     * Instance initializers run after super() and before the constructor body, so the lookup has
     * finished by the time the null check below runs. A missing feed is only logged; process then
     * skips adding feed headers.
     */
    private final Feed defaultFeed = CamelFeedsUtils.getInstance().getDataManager().getFeedByNameAndModule(ZONEH_FEED_NAME, MediacentricModule.ZONEH.getName());
    public static final String ZONEH_FEED_NAME = "Zone-H Archives";
    public static final String BROADCASTER_NAME = "Zone-H";

    private final boolean downloadMaffFiles;

    public ZonehProcessor(String doDownload) {
        super();
        if (defaultFeed == null) {
            LOGGER.error("Default feed not found for name {}", ZONEH_FEED_NAME);
        }

        // Only "true" in any letter case or exactly "1" enables archive downloads. For example,
        // "TRUE" gives true, while "yes", "0" and null give false.
        downloadMaffFiles = "true".equalsIgnoreCase(doDownload) || "1".equals(doDownload);
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, false);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        ZonehEntry zonehEntry = null;
        HttpProxy httpProxy = ProxyProvider.getInstance().getDefaultProxy();
        // recupere uniquement si le media vient du zoneh
        try {
            // Jackson parse errors are IOExceptions, so a body that is not a ZonehEntry JSON
            // leaves zonehEntry null. That null selects the tweet branch below rather than failing
            // the exchange.
            zonehEntry = mapper.readValue(exchange.getIn().getBody(String.class), ZonehEntry.class);
        } catch (IOException ex) {
            LOGGER.warn(exchange.getIn().getBody(String.class) + " n'est pas un json --> il ne vient pas du crawler zoneh !");
            LOGGER.debug("IOException caught", ex);
        }

        answer.setHeader("mc_doc_device", "Web");
        answer.setHeader("mc_doc_broadcaster_category", "Defacement");
        answer.setHeader("mc_doc_broadcaster", BROADCASTER_NAME);

        String publicationId;
        String pubUniqueId;
        // Tweet branch: the entry holds only the mirror URL and saved date taken from headers.
        // Every other field keeps its ZonehEntry default, and both ids are derived from the same
        // mirror URL.
        if (zonehEntry == null) {
            LOGGER.debug("ZONE H FROM TWEET");
            zonehEntry = new ZonehEntry();
            String urlMirror = exchange.getIn().getHeader("mc_doc_link", "", String.class);
            zonehEntry.setMirror_url(urlMirror);
            zonehEntry.setSaved_at(exchange.getIn().getHeader("mc_doc_publication_date", "", String.class));

            publicationId = URLUtils.getZoneHIdFromUrl(urlMirror);
            pubUniqueId = MCUtils.getWebSitePublicationID(urlMirror);
            //check if document exist
            String fatherUid = exchange.getIn().getHeader("mc_doc_father_uid", String.class);
            DBObject mongoDoc = MediacentricDaoFactory.getDocumentDao().findDocumentObjectByPublicationUID(pubUniqueId);
            // An existing document is not skipped; processing continues in full. It is only linked
            // to the father document when the incoming message names one.
            if (mongoDoc != null) {
                //check if document have father
                if (fatherUid != null) {
                    // A separate InOnly exchange on the same Camel context carries just the father
                    // uid and the existing document's _id. It is sent asynchronously, so this
                    // processor neither waits for the children update nor sees its failures.
                    Exchange newExchange = new DefaultExchange(exchange.getContext());

                    newExchange.setPattern(ExchangePattern.InOnly);
                    newExchange.getIn().setHeader("mc_doc_father_uid", fatherUid);
                    newExchange.getIn().setHeader("mc_doc_uid", mongoDoc.get("_id"));

                    mProducer.asyncSend(CamelUtils.prepareEndpoint(false, "core_children_uids_update"), newExchange);
                }

            } else {
                // For a new document, a non-empty mc_doc_uid header becomes the entry id. That id
                // is used only in the log lines of the snapshot stage.
                String uid = exchange.getIn().getHeader("mc_doc_uid", "", String.class);
                if (!uid.isEmpty()) {
                    zonehEntry.setId(uid);
                }
            }
        } else {
            // add Default Feed if exists
            if (defaultFeed != null) {
                // The default feed headers are added only for entries read from the crawler's
                // JSON, never on the tweet path.
                CamelFeedsUtils.getInstance().pushFeedInHeaders(answer.getHeaders(), defaultFeed);
            }

            publicationId = URLUtils.getZoneHIdFromUrl(zonehEntry.getMirror_url());
            pubUniqueId = MCUtils.getWebSitePublicationID(zonehEntry.getMirror_url());
            LOGGER.debug("PROCESSING ZONEH ENTRY {}", pubUniqueId);
        }

        String collectedDate = exchange.getIn().getHeader("mc_doc_collected_date", "", String.class);
        // With no mc_doc_collected_date header the current time is used. A header that fails to
        // parse throws ParseException out of process, because nothing here catches it.
        Date entryDate = new Date();
        if (!collectedDate.isEmpty()) {
            entryDate = DateHelper.parseDate(collectedDate, new DateTimeFormatter[]{DateHelper.W3C_FORMATTER_LONG});
        }

        // The root directory depends on entryDate. Its header value is read back below to build
        // the per-publication download directory.
        answer.setHeader("mc_tech_feed_root_dir", CamelFeedsUtils.getInstance().getZoneHDefaultDir(entryDate));
        addHeaders(answer, zonehEntry, entryDate);

        answer.setHeader("mc_doc_publication_unique_id", pubUniqueId);
        answer.setHeader("mc_doc_publication_id", publicationId);
        // a new entry takes the uid of its record (as PastebinProcessor does); the record keeps what
        // the crawler compares at its next poll (detailed entry, date of its metadata)
        String uid = answer.getHeader("mc_doc_uid", String.class);
        // A uid already present on the answer is kept. Otherwise one is derived from the
        // publication unique id and set as a header, so the Mongo update below and later
        // processors use the same uid.
        if (uid == null) {
            uid = MongoTools.getMongoID(new MongoDBObject("mc_doc_publication_unique_id", pubUniqueId));
            answer.setHeader("mc_doc_uid", uid);
        }
        // The meta update date comes from the answer's mc_doc_meta_update_date header when
        // present, else from the entry's created_at.
        MediacentricDaoFactory.getDocumentDao().addOrUpdateFieldsForUID(new MongoDBObject("mc_doc_is_detailed", zonehEntry.isIs_detailed())
                .append("mc_doc_meta_update_date", answer.getHeader("mc_doc_meta_update_date", zonehEntry.getCreated_at(), String.class)), null, uid);

        // download des images liees a cette URL si necessaire
        Path localDirPath = Paths.get(answer.getHeader("mc_tech_feed_root_dir", String.class), publicationId);

        // The directory root/publicationId must exist before the default thumbnail is placed there
        // and before any download writes into it.
        FileUtils.ensureDirExists(localDirPath.toFile());
        /**
         * On set un thumbnail par défaut. Si on en trouve un, on le remplacera par celui qui a été trouvé.
         */
        ImagePlaceHolder.setImageExposedPathDefault(exchange, answer, PathUtils.getLocalPath(DEFAULT_THUMBNAIL), localDirPath.toString(), publicationId + "_thumb");

        // Ajout image raster
        if (zonehEntry.isIs_snapshoted() && zonehEntry.getSnapshot_status() == 0) {

            // Only an entry flagged as snapshotted with status 0 reaches the download stage.
            // addHeaders uses a wider test to record snapshot metadata.
            if (zonehEntry.getSnapshot_raster_url() != null && !zonehEntry.getSnapshot_raster_url().isEmpty()) {
                try {
                    LOGGER.debug("ZonehProcessor |  BEFORE download snapshotFile for id {}, proxy = {}", pubUniqueId, httpProxy.getProxyChain());
                    Date t = new Date();
                    // The raster image is saved into the publication directory through the default
                    // proxy, and the returned File is used to name the derived images.
                    File snapshotFile = DownloadUtils.downloadWithHttpClient(localDirPath.toString(), zonehEntry.getSnapshot_raster_url(), false, httpProxy);
                    Date now = new Date();
                    LOGGER.debug("ZonehProcessor |  download in {}\u00a0millis for snapshotFile {}", (now.getTime() - t.getTime()), snapshotFile.getAbsolutePath());

                    if (snapshotFile.exists()) {
                        String outputPath = snapshotFile.getAbsolutePath();
                        // Derived names are appended to the full downloaded path. For example,
                        // dir/shot.png gives dir/shot.png_crop.jpg and dir/shot.png_thumb.jpg.
                        File resizeOutputFile = new File(outputPath.concat("_thumb.jpg"));
                        File cropOutputFile = new File(outputPath.concat("_crop.jpg"));
                        try {
                            // The crop must be written before the resize step, which reads the
                            // cropped file. If either step fails, the default thumbnail set
                            // earlier stays exposed.
                            ImageUtils.crop(snapshotFile, cropOutputFile);
                            ImageUtils.resizeImageWithHint(cropOutputFile, resizeOutputFile, -1, 90);
                            ImagePlaceHolder.setImageExposedPath(exchange.getIn(), answer, resizeOutputFile);
                        } catch (IOException ex) {
                            LOGGER.warn("ZonehProcessor |  FAILED TO CROP " + outputPath, ex);
                        }
                        // This is outside the crop try, so the raw image path is recorded even
                        // when cropping or resizing failed.
                        ImagePlaceHolder.setImageRasterizedPath(exchange.getIn(), answer, snapshotFile);
                    } else {
                        LOGGER.warn("ZonehProcessor | ERREUR POUR LE CROP " + snapshotFile.getAbsolutePath() + " n'existe pas !!!!!");
                    }
                } catch (IOException ex) {
                    LOGGER.error("ZonehProcessor | Erreur lors du download de l'image raster via l'url " + zonehEntry.getSnapshot_raster_url(), ex);
                }
            } else {
                LOGGER.debug("ZonehProcessor | zonehEntry.getId() = " + zonehEntry.getId() + " - Pas d'image raster disponible... " + zonehEntry.getSnapshot_raster_url());
            }

            // Ajout archive MAFF
            if (zonehEntry.getSnapshot_archive_url() != null && !zonehEntry.getSnapshot_archive_url().isEmpty()) {
                // The archive is downloaded into the same publication directory, but its file path
                // is not put in any header. When downloads are disabled, only its URL is passed
                // on.
                if (downloadMaffFiles) {
                    try {
                        DownloadUtils.downloadWithHttpClient(localDirPath.toString(), zonehEntry.getSnapshot_archive_url(), false, httpProxy);
                    } catch (IOException ex) {
                        LOGGER.error("ZonehProcessor | Erreur lors du download de l'archive maff via l'url " + zonehEntry.getSnapshot_archive_url(), ex);
                    }
                } else {
                    answer.setHeader("mc_doc_meta_maff_url", zonehEntry.getSnapshot_archive_url());
                }
            } else {
                LOGGER.warn("ZonehProcessor | zonehEntry.getId() = " + zonehEntry.getId() + " - Pas d'archive maff disponible... " + zonehEntry.getSnapshot_archive_url());
            }
        } else {
            LOGGER.warn("ZonehProcessor | pas de snapshot engendré pour zonehEntry.getId() = " + zonehEntry.getId()
                    + " - zonehEntry.isIs_snapshoted() = " + zonehEntry.isIs_snapshoted()
                    + " - zonehEntry.getSnapshot_status() = " + zonehEntry.getSnapshot_status());
        }
    }

    /**
     * Fills the descriptive headers from the entry. It always ends by setting mc_doc_valid to
     * true, even when some optional fields are empty or a date fails to parse.
     */
    private void addHeaders(AnswerMessageWrapper answer, ZonehEntry zonehEntry, Date entryDate) {
        answer.setHeader("mc_doc_profile_link", "http://www.zone-h.org/archive/notifier=" + zonehEntry.getNotifier_name());
        answer.setHeader("mc_doc_user_account", zonehEntry.getNotifier_name());
        answer.setHeader("mc_doc_is_detailed", zonehEntry.isIs_detailed());
        answer.setHeader("mc_doc_link", zonehEntry.getMirror_url());

        // A non-empty domain is preferred for mc_doc_url; otherwise the absolute targeted URL
        // computed by the entry is used.
        if (!zonehEntry.getDomain().isEmpty()) {
            answer.setHeader("mc_doc_url", zonehEntry.getDomain());
        } else {
            answer.setHeader("mc_doc_url", zonehEntry.computeTargeted_url_absolute());
        }
        answer.setHeader("mc_doc_title", zonehEntry.getTargeted_url());
        answer.setHeader("mc_doc_country", zonehEntry.getCountry_name());
        // An mc_doc_publication_date already on the answer is never overwritten.
        if (!answer.getHeaders().containsKey("mc_doc_publication_date")) {
            Date pubDate;
            try {
                // A blank saved_at, or one starting with "0001", falls back to entryDate, and so
                // does a value that fails to parse. For example, an empty saved_at yields
                // entryDate formatted with a literal trailing Z.
                if (StringUtils.isNotBlank(zonehEntry.getSaved_at()) && !StringUtils.startsWith(zonehEntry.getSaved_at(), "0001")) {
                    pubDate = DateHelper.parseDate(zonehEntry.getSaved_at(), new DateTimeFormatter[]{DateHelper.CLIENT_CRAWLER_FORMATTER_3});
                } else {
                    pubDate = entryDate;
                }
            } catch (ParseException | IllegalArgumentException ex) {
                LOGGER.error("Failed to parse entry.saved_at = " + zonehEntry.getSaved_at());
                pubDate = entryDate;
            }
            answer.setHeader("mc_doc_publication_date", DateHelper.format(pubDate, "yyyy-MM-dd'T'HH:mm:ss'Z'"));
        }
        answer.setHeader("mc_doc_content_type", "text/html");

        // metadonnees IP
        if (!zonehEntry.getIp_address().isEmpty()) {
            // Only the IP address is trimmed; the other optional fields are copied as they are,
            // and only when non-empty.
            answer.setHeader("mc_doc_ip", zonehEntry.getIp_address().trim());
        }
        if (!zonehEntry.getIp_country().isEmpty()) {
            answer.setHeader("mc_doc_meta_ip_country", zonehEntry.getIp_country());
        }
        if (!zonehEntry.getOs_name().isEmpty()) {
            answer.setHeader("mc_doc_os_name", zonehEntry.getOs_name());
        }
        if (!zonehEntry.getSystem().isEmpty()) {
            answer.setHeader("mc_doc_meta_system", zonehEntry.getSystem());
        }
        if (!zonehEntry.getWeb_server().isEmpty()) {
            answer.setHeader("mc_doc_meta_web_server", zonehEntry.getWeb_server());
        }
        if (!zonehEntry.getSection().isEmpty()) {
            answer.setHeader("mc_doc_meta_section", zonehEntry.getSection());
        }

        // Unlike the download stage, this also runs for failed snapshots (status above 0). Those
        // record their status and message without any download having taken place.
        if (zonehEntry.isIs_snapshoted() || zonehEntry.getSnapshot_status() > 0) {
            if (!zonehEntry.getSnapshoted_at().isEmpty()) {
                try {
                    // The snapshot date is parsed as UTC. An unparsable value only logs a warning
                    // and leaves mc_doc_meta_snapshot_date unset; the status headers are still
                    // written.
                    Date date = DateHelper.parseUTCDate(zonehEntry.getSnapshoted_at(), new DateTimeFormatter[]{DateHelper.CLIENT_CRAWLER_FORMATTER});
                    answer.setHeader("mc_doc_meta_snapshot_date", DateHelper.getSolrDateFormat(date));
                } catch (ParseException ex) {
                    LOGGER.warn("Invalid date format : " + zonehEntry.getSnapshoted_at());
                }
            }
            answer.setHeader("mc_doc_meta_snapshot_status", zonehEntry.getSnapshot_status());
            if (zonehEntry.getSnapshot_status() > 0) {
                answer.setHeader("mc_doc_meta_snapshot_status_message", zonehEntry.getSnapshot_status_message());
            }
        }

        answer.setHeader("mc_doc_valid", true);
    }

}
