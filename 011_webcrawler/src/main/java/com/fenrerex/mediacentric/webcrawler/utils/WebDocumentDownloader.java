/*
 * Downloads the resource named by the mc_doc_link header into a per-feed, per-day, per-host,
 * per-uid directory and writes the local path, content type and related metadata back as answer
 * headers. process decides whether a download runs and checks the file extension unless the
 * configured mode starts with "full", then calls fileDownload. Any exception in that step goes to
 * downloadFailed, which notifies, deletes the stored document and sets the abort header.
 * fileDownload picks a download mode from configuration, media type, host, scheme and an extractor
 * header. It then calls a DownloadUtils method or sends the message to the web_downloader
 * endpoint, whose JSON result loadFromJson copies into headers. After either path, process sets
 * the publication unique id header, even when the download failed.
 */
package com.fenrerex.mediacentric.webcrawler.utils;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.camel.MCHeaders;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.download.DownloadUtils;
import com.fenrerex.mediacentric.commons.exception.IgnoreStreamException;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.io.DownloadFilenameFilter;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.HashingUtils;
import com.fenrerex.mediacentric.commons.io.ImagePlaceHolder;
import com.fenrerex.mediacentric.commons.io.MediaViewUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.io.TikaContentUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebDocumentDownloader extends NotificationProcessor {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(WebDocumentDownloader.class);
    private final boolean doISaveFile;
    /**
     * Not final because process clears it for any mode starting with "full"; since mode is fixed
     * at construction, the extension filter in effect applies only to the other modes.
     */
    private boolean doIApplyFilter;
    /**
     * Read from the webpage.download property with "fullzip" as fallback; fileDownload's switch
     * knows file, full, fullzip, localfile and web_downloader, sends any other value to the
     * HttpClient download, and process treats "none" (any case) as no download.
     */
    private String mode = "fullzip";

    private static final String MAFF_ARCHIVE = "archive.maff";
    /**
     * One formatter per processor instance, giving the day segment of the download directory.
     */
    private final DateFormat SDF = new SimpleDateFormat("yyyyMMdd");

    /**
     * Default constructor, file will be saved.
     */
    public WebDocumentDownloader() {
        this.doISaveFile = true;
        this.doIApplyFilter = true;
        // A missing property leaves mode null, so the null check below is what guarantees a
        // non-null mode for the startsWith call in process.
        this.mode = ApplicationProperties.getInstance().getProperty("webpage.download");
        if (this.mode == null) {
            this.mode = "fullzip";
        }
    }

    public WebDocumentDownloader(boolean saveFile) {
        this.doISaveFile = saveFile;
        this.doIApplyFilter = true;
        this.mode = ApplicationProperties.getInstance().getProperty("webpage.download");
        if (this.mode == null) {
            this.mode = "fullzip";
        }
    }

    /**
     * Downloader constructor.
     *
     * @param saveFile true if bitstream has to be written on disk, false
     * otherwise.
     * @param applyFilter true to apply filter on mc_doc_link extension.
     */
    public WebDocumentDownloader(boolean saveFile, boolean applyFilter) {
        this.doISaveFile = saveFile;
        this.doIApplyFilter = applyFilter;
        this.mode = ApplicationProperties.getInstance().getProperty("webpage.download");
        if (this.mode == null) {
            this.mode = "fullzip";
        }
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) throws Exception {
        String url = exchange.getIn().getHeader("mc_doc_link", "", String.class);

        // Full-page modes download the whole page whatever the link's extension, so the filter is
        // switched off for them and stays off on this instance.
        if (this.mode.startsWith("full")) {
            this.doIApplyFilter = false;
        }

        // Stored on the processor so downloadFailed can later choose between an error notification
        // (user known) and a warning.
        this.setUserId(exchange.getIn().getHeader("mc_tech_user_id", String.class));

        if (this.doISaveFile && !"none".equalsIgnoreCase(mode)) {
            try {
                if (this.doIApplyFilter) {
                    // Filter out bad extensions for raw file download
                    String name;
                    if (url.startsWith("file://")) {
                        name = url.substring(url.lastIndexOf("/") + 1);
                    } else {
                        name = URLUtils.getFilenameFromUrl(url);
                    }
                    final DownloadFilenameFilter filterOnExt = new DownloadFilenameFilter();
                    // Only the file name is checked, so the directory argument is passed as null.
                    if (filterOnExt.accept(/*
                                     * fileBaseName
                                     */null, name)) {
                        LOGGER.debug("Filter fileName : {}", name);
                        LOGGER.debug("File passed filter : {}", ToStringBuilder.reflectionToString(filterOnExt.getGoodExtensions()));
                        this.fileDownload(exchange, answer, url, this.mode);
                    } else {
                        LOGGER.debug("File stopped by filter " + ToStringBuilder.reflectionToString(filterOnExt.getGoodExtensions()));

                        // -1 and "" are the fallbacks when the feed headers are absent, and they
                        // pick which summary wording is used.
                        final Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", -1, Integer.class);
                        final String feedName = exchange.getIn().getHeader("mc_doc_feed_name", "", String.class);
                        String summary;

                        if (feedName.isEmpty()) {
                            summary = "Feed id " + feedId + " : Le fichier " + name + " a été ignoré.";
                            LOGGER.error("WebPageTextDownloader | Feed " + feedId + " | " + summary);
                        } else {
                            summary = "Feed " + feedName + " (id " + feedId + ") : Le fichier " + name + " a été ignoré.";
                            LOGGER.error("WebPageTextDownloader | Feed " + feedId + " | " + summary);
                        }

                        this.pushNotifierInfo(summary, "Le fichier " + name + " a été ignoré à cause de son extension.");

                        // Nothing is downloaded; the abort header tells later steps to stop
                        // handling this document.
                        answer.setHeader("mc_tech_abort_processing", Boolean.TRUE);
                    }
                } else {
                    LOGGER.debug("No apply filter ");
                    this.fileDownload(exchange, answer, url, this.mode);
                }
            } catch (Exception ioe) {
                // Any exception, including the IOException fileDownload throws when no file
                // appears, ends here with only its message passed on.
                downloadFailed(url, ioe.getMessage(), exchange, answer);
            }
        } else {
            LOGGER.debug("No filter and/or mode != none");
            try {
                this.noFileDownload(answer, url);
            } catch (Exception ioe) {
                downloadFailed(url, ioe.getMessage(), exchange, answer);
            }
        }

        String publicationUniqueId;
        if (url.startsWith("file://")) {
            publicationUniqueId = HashingUtils.sha1Hex(url.replaceAll("/$", ""));
        } else {
            publicationUniqueId = MCUtils.getWebSitePublicationID(url);
        }

        CamelUtils.safeSetHeader(answer, "mc_doc_publication_unique_id", publicationUniqueId);

    }

    /**
     * Try to get the bitstream from the URL and save it into file.
     *
     * @param url
     * @throws IOException
     */
    private void fileDownload(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer, String url, String downloadMode) throws IOException, IgnoreStreamException, MediaCentricException {
        // The uid, or "unknown" when missing, becomes the last directory segment.
        final String uid = exchange.getIn().getHeader("mc_doc_uid", "unknown", String.class);
        // defaultString turns a null host into "", so the contains and replace calls below work
        // for local files too.
        final String host = StringUtils.defaultString(URLUtils.getHost(URLUtils.basicPushPrtcl(url))); // none for a local file
        final String cleanHost = StringUtils.replace(host, ".", "_");
        final String theDay = SDF.format(new Date());

        final String broadcasterCat = exchange.getIn().getHeader("mc_doc_broadcaster_category", "", String.class);
        final String broadcaster = exchange.getIn().getHeader("mc_doc_broadcaster", "", String.class);
        // A broadcaster literally named "None" is blanked in the answer.
        if (broadcaster.equals("None")) {
            answer.setHeader("mc_doc_broadcaster", "");
        }
        LOGGER.debug("BC={}", exchange.getIn().getHeader("mc_doc_broadcaster_category", String.class));

        // The repository value is joined by plain concatenation, so it needs a trailing separator;
        // a message of feed 12 gives "<repository>12/<yyyyMMdd>/www_example_org/<uid>", and "lost"
        // stands in for a missing feed id.
        final String defaultPath = ApplicationProperties.getInstance().WEBSITES_REPOSITORY +
                Paths.get(ObjectUtils.toString(exchange.getIn().getHeader("mc_doc_feed_id"), "lost"),
                        theDay, cleanHost, uid);

        // defaultPath is handed to MCHeaders, which returns the directory actually used.
        String dirLocalPath = MCHeaders.getLocalDirPath(exchange, answer, defaultPath);
        // skip the download if the maff archive already exists
        final File maffFile = Paths.get(dirLocalPath, MAFF_ARCHIVE).toFile();

        // When the archive is already there, nothing below runs, so no path, content type, valid
        // flag or collected date is set for this message.
        if (null != downloadMode && !maffFile.exists()) {
            File webFile = null;
            // The overrides below run in order and the last match wins; for example a non-text
            // Dropbox link becomes "file", then "full".
            String mediaType = exchange.getIn().getHeader("mc_doc_media_type", "text", String.class);
            if (!"text".equals(mediaType)) {
                // force mediatype file
                downloadMode = "file";
            }

            if (host.contains("dropbox.com")) {
                // force full page download for dropbox
                url = url.replaceAll("([?&])dl=0", "$1dl=1");
                downloadMode = "full";
            }
            if (url.startsWith("file://")) {
                // force download local file for file protocol
                downloadMode = "localfile";
            }
            if (exchange.getIn().getHeader("mc_tech_web_extractor", String.class) != null) {
                // force download with web_downloader
                downloadMode = "web_downloader";
            }
            boolean loadJsonResult = false;
            // A proxy carried in the headers is used first; the ProxyProvider lookup by URL
            // applies only when there is none or it has no host.
            HttpProxy proxy = CamelUtils.popHttpProxy(exchange.getIn().getHeaders());
            if (proxy == null || proxy.getProxy_host() == null) {
                proxy = ProxyProvider.getInstance().getProxyForUrl(url);
            }
            switch (downloadMode) {
                case "file":
                    webFile = DownloadUtils.downloadWithWGET(dirLocalPath, url, proxy);
                    break;
                case "full":
                    webFile = DownloadUtils.downloadWithWGETStandAloneWebPage(dirLocalPath, url, proxy);
                    break;
                case "fullzip":
                    webFile = DownloadUtils.downloadWithWGETZippedStandAloneWebPage(dirLocalPath, url, proxy);
                    break;
                case "localfile":
                    webFile = DownloadUtils.downloadWithWGET(dirLocalPath, url, proxy);
                    break;
                case "web_downloader":
                    String ext = exchange.getIn().getHeader("mc_tech_web_extractor_result", "html", String.class);
                    // The result file is expected at <publication id or uid>.<extension>, and the
                    // path header is set before the call so the web_downloader route receives it.
                    webFile = Paths.get(dirLocalPath, exchange.getIn().getHeader("mc_doc_publication_id", uid, String.class) + "." + ext).toFile();
                    answer.setHeader("mc_doc_media_local_path", webFile.toString());
                    loadJsonResult = "json".equals(ext);
                    LOGGER.debug("CALL requestBodyAndHeaders for url {}", url);
                    // requestBodyAndHeaders waits for the endpoint's reply, so the file existence
                    // check below runs only after the web_downloader route has finished.
                    mProducer.requestBodyAndHeaders(CamelUtils.prepareEndpoint(true, "web_downloader"), answer.getBody(), answer.getHeaders());
                    break;
                default:
                    LOGGER.debug("httpclient :: download :: IN");
                    webFile = DownloadUtils.downloadWithHttpClient(dirLocalPath, url, true, proxy);
                    LOGGER.debug("httpclient :: download :: OUT");
            }

            // A missing result from any mode becomes an IOException, which process turns into
            // downloadFailed.
            if (webFile == null || !webFile.exists()) {
                throw new IOException("Failed to dowload from url " + url);
            } else {

                LOGGER.info("uid {} : url {} successfully downloaded to {}", uid, url, webFile.toString());
                // After a local file has been copied, its source is deleted; a failed delete is
                // only logged and does not fail the download.
                if (downloadMode.equals("localfile")) {
                    // delete the local source file
                    try {
                        File urlFile = new File(url.replace("file://", ""));
                        Path urlPath = Paths.get(urlFile.getParent(), urlFile.getName());
                        Files.delete(urlPath);
                        LOGGER.info("file successfully deleted : {}", url);
                    } catch (IOException ex) {
                        LOGGER.warn("Exception caught while removing file : url = {}, ex = {}", url, ex.getMessage());
                    }
                }
            }

            String contentType;
            try {
                // Content type is resolved in stages: Tika, then FileUtils when Tika returns
                // empty, a guess from the file name on IOException, and application/octet-stream
                // when everything is still empty.
                contentType = TikaContentUtils.getInstance().getContentType(webFile.toPath());
                if (contentType.isEmpty()) {
                    contentType = FileUtils.getContentType(webFile.toPath());
                }
            } catch (IOException e) {
                LOGGER.debug("Failed to determine file content type for {} : {}", webFile, e.getMessage());
                contentType = URLConnection.guessContentTypeFromName(webFile.getName());
            }
            if (StringUtils.isEmpty(contentType)) {
                contentType = "application/octet-stream";
            }
            LOGGER.debug("Content-type for {} = {}  => isHtml = {}", webFile.toString(), contentType, FileUtils.isHtmlContentType(contentType));

            // A JSON extractor result supplies the document headers itself, so the path header set
            // earlier is removed instead of exposed.
            if (loadJsonResult) {
                answer.removeHeader("mc_doc_media_local_path");
                loadFromJson(answer, webFile);
            } else {
                final String absPathDecoded = webFile.getPath();
                answer.setHeader("mc_doc_media_local_path", absPathDecoded);
                MediaViewUtils.gereDefaultMediaview(exchange, answer, new File(absPathDecoded));
                answer.setHeader("mc_doc_content_type", contentType);
                answer.setHeader("mc_doc_media_exposed_path", PathUtils.getExposedPath(absPathDecoded));

                if (FileUtils.isHtmlContentType(contentType)) {
                    // HTML pages get the default website image as their rasterized image
                    // placeholder in this directory.
                    ImagePlaceHolder.setImageRasterizedPathDefault(answer, PathUtils.getLocalPath(ApplicationProperties.getInstance().IMG_DEFAULT_WEBSITE), dirLocalPath);
                } else if ("text/plain".equals(contentType)) {
                    LOGGER.debug("text/plain : set content header with file content");
                    // Plain-text files are also copied in full into mc_doc_content, decoded as
                    // UTF-8.
                    answer.setHeader("mc_doc_content", FileUtils.readFileToString(webFile, Charset.forName("UTF-8")));
                }

                if (url.startsWith("file://")) {
                    // Local files are re-linked to their exposed path on the configured web
                    // server, since the source file was deleted above.
                    answer.setHeader("mc_doc_link", ApplicationProperties.getInstance().WEB_SERVER + File.separator + PathUtils.getExposedPath(absPathDecoded));
                }

            }

            // Reset broadcaster info for meta search results
            if (broadcasterCat.startsWith("Meta Search") && !url.startsWith("file")) {
                // Meta-search results are reset to Website; the Darknet check runs after the
                // Pastebin one, so a Darknet result on pastebin ends as Darknet with broadcaster
                // "Website".
                String fixedBC = "Website";
                String fixedBroadcaster = "";
                if (StringUtils.containsIgnoreCase(url, "pastebin")) {
                    fixedBC = "Pastebin";
                    fixedBroadcaster = "Pastebin.com";
                }
                if (broadcasterCat.equals("Meta Search Darknet")) {
                    fixedBC = "Darknet";
                    fixedBroadcaster = "Website";
                }
                answer.setHeader("mc_doc_broadcaster", fixedBroadcaster);
                answer.setHeader("mc_doc_broadcaster_category", fixedBC);
            }
            CamelUtils.safeSetHeader(answer, "mc_doc_content_provider", host);
            // Reached only when a download ran, marking the document valid and stamping the
            // collection time in UTC-style ISO format.
            answer.setHeader("mc_doc_valid", Boolean.TRUE);
            answer.setHeader("mc_doc_collected_date", DateHelper.format(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
        }
    }

    /**
     * Logs, notifies as an error when a user id was set in process and as a warning otherwise,
     * deletes the stored document with this uid if there is one, and sets the abort header.
     */
    private void downloadFailed(String url, String message, final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) {
        final String msg = "Failed to download url " + url + "\n" + message;
        LOGGER.warn(msg);
        if (this.getUserId() != null) {
            this.pushNotifierError("Failed to download url", msg);
        } else {
            this.pushNotifierWarning("Failed to download url", msg);
        }
        String uid = exchange.getIn().getHeader("mc_doc_uid", String.class);
        if (uid != null) {
            MongoTools.deleteDocById(uid);
        }

        answer.setHeader("mc_tech_abort_processing", true);
    }

    /**
     * Not supported.
     *
     * @param url
     * @throws Exception
     */
    private void noFileDownload(final AnswerMessageWrapper answer, final String url) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Copies every top-level JSON entry into a header, adding the "mc_doc_" prefix when missing,
     * e.g. "title" becomes "mc_doc_title"; JSON keys can overwrite the text/plain content type and
     * text media type set first.
     */
    private void loadFromJson(final AnswerMessageWrapper answer, final File jsonFile) {
        answer.setHeader("mc_doc_content_type", "text/plain");
        answer.setHeader("mc_doc_media_type", "text");
        LOGGER.debug("loading data from json file {}", jsonFile.toString());
        try {
            ObjectMapper mapper = new ObjectMapper();
            FileReader fr = new FileReader(jsonFile);
            Map<String, String> items = mapper.readValue(fr, Map.class);
            items.entrySet().stream().forEach((e) -> {
                String key = e.getKey();
                if (!key.startsWith("mc_doc_")) {
                    key = "mc_doc_" + e.getKey();
                }
                LOGGER.debug("set {} = {}", key, e.getValue());
                answer.setHeader(key, e.getValue());
            });
        } catch (IOException | IllegalArgumentException ex) {
            LOGGER.error("Invalid json content for file {} : {}", jsonFile.toString(), ex.getMessage());
            // Wrapped as IllegalStateException, which still reaches the catch in process and so
            // goes through downloadFailed.
            throw new IllegalStateException("Invalid json content for file " + jsonFile.toString() + " : " + ex.getMessage(), ex);
        }
    }
}
