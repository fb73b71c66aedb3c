/*
 * Collects metadata and a thumbnail for one video document described by Camel headers. `process`
 * resolves a default HTTP proxy from the headers. For social-network categories that carry a user
 * id, it only refreshes the thumbnail. Otherwise it runs `collect`, either once with the default
 * proxy or, in rolling mode, repeatedly through random central proxies until an attempt succeeds.
 * `collect` merges API-supplied JSON metadata, runs youtube-dl info extraction for hosts matching
 * the extractor list, maps that JSON into headers through per-extractor mapper files, then fetches
 * the thumbnail and upserts a MongoDB record. Mappers are cached across calls, while the proxy
 * fields are recomputed on every `process` call.
 */
package com.fenrerex.mediacentric.webcrawler.video;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.camel.MCHeaders;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.download.DownloadUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.ImagePlaceHolder;
import com.fenrerex.mediacentric.commons.io.ImageUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationWebServiceProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.commons.proxy.Proxy;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.proxy.request.HeaderRequest;
import com.fenrerex.mediacentric.coredb.camel.ForwardItems;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fenrerex.mediacentric.coredb.neo4j.Neo4jAffiliation;
import com.fenrerex.mediacentric.coredb.proxy.CentralProxyRequester;
import com.fenrerex.mediacentric.webcrawler.service.IOSINTClientService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoMetaDataCollector extends NotificationWebServiceProcessor {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(VideoMetaDataCollector.class);

    /**
     * Only used in rolling mode when `centralproxy.enable` is true, so it must be set through its
     * setter before such a run.
     */
    private CentralProxyRequester mCentralProxyRequester;
    /**
     * Loaded lazily from `youtube-dl.mapper` and shared by every extractor without its own mapper
     * file. It stays null while that file is missing, so loading is retried on later calls.
     */
    private JSONObject mDefaultMapper = null;
    private HttpProxy mDefaultProxy;
    /**
     * The constructor overrides this default of 3 from `video.download.attempts`.
     */
    private Integer mDownloadAttempts = 3;
    /**
     * Keyed by extractor name, not by full host. Only non-null mappers are stored, so a missing
     * mapper is looked up again on each call.
     */
    private final Map<String, JSONObject> mMappers = new HashMap<>();
    private Boolean mRollingProxyMode = false;
    /**
     * Extractor names, each matched as a substring of a link's host in `getYoutubeDlMapper`.
     */
    private final String[] mYoutubeDlSupported;
    protected IOSINTClientService mOsintClientService;

    public VideoMetaDataCollector() {

        // The list file is optional. When it is absent or unreadable, the built-in names below are
        // used.
        File listFile = Paths.get(ApplicationProperties.getInstance().CONF, "module", "webtracker", "youtube-dl-extractors.list").toFile();
        String extractors = "vimeo youtube dailymotion twitter facebook pscp";

        if (listFile.exists()) {
            try {
                // Any whitespace run, including newlines, collapses to one space. For example,
                // "vimeo\nyoutube\n" becomes "vimeo youtube ", and `StringUtils.split` drops the
                // empty trailing token, giving two names.
                extractors = FileUtils.readFileToString(listFile).replaceAll("\\s+", " ");
            } catch (IOException ex) {
                LOGGER.error("Failed to load youtube-dl extractors list {} : {}", listFile.toString(), ex.getMessage());
            }
        }
        mYoutubeDlSupported = StringUtils.split(extractors, " ");
        try {
            // A non-numeric value keeps the default of 3 and is only traced.
            mDownloadAttempts = Integer.valueOf(ApplicationProperties.getInstance().getProperty("video.download.attempts", "3"));
        } catch (NumberFormatException ex) {
            LOGGER.trace("NumberFormatException caught", ex);
        }
    }


    /**
     * Returns false only when youtube-dl info extraction throws, which tells the rolling loop in
     * `process` to retry with another proxy; every other path returns true. An empty or malformed
     * `mc_doc_link` makes `getYoutubeDlMapper` throw `MalformedURLException`, which is not caught
     * here.
     */
    private Boolean collect(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer, HttpProxy httpProxy) throws Exception {
        ReadOnlyMessageWrapper in = exchange.getIn();
        String url = in.getHeader("mc_doc_link", "", String.class);
        String broadcaster = in.getHeader("mc_doc_broadcaster", "", String.class);
        String uid = in.getHeader("mc_doc_uid", String.class);
        // The video id falls back to the document uid when no publication id header exists.
        String videoId = in.getHeader("mc_doc_publication_id", uid, String.class);
        String userId = in.getHeader("mc_tech_user_id", "", String.class);

        LOGGER.debug("metadata collector for url {} ", url);

        String dirLocalPath = in.getHeader("mc_doc_directory_local_path", "", String.class);
        // Without a directory header, the directory is the feed root plus the uid. For example,
        // root "/data/f12" and uid "abc" give "/data/f12/abc"; with an empty root the result is
        // the bare relative path "abc".
        if (dirLocalPath.isEmpty()) {
            String parentDir = getMCHeader(exchange, "mc_tech_feed_root_dir", "", String.class);
            dirLocalPath = Paths.get(parentDir, uid).toString();
            answer.setHeader("mc_doc_directory_local_path", dirLocalPath);
        }

        // The body holds JSON fetched from an API. `collectAPIMetadata` may compute and set a
        // different directory, so the header is read back from the answer afterwards.
        if (in.getHeader("mc_tech_fetched_content", false, Boolean.class)) {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode videoInfo = mapper.readTree(in.getBody(String.class));
            this.collectAPIMetadata(exchange, answer, broadcaster, videoId, videoInfo, httpProxy);
            dirLocalPath = answer.getHeader("mc_doc_directory_local_path", dirLocalPath, String.class);
        }

        // get metadata from url with youtube-dl
        JSONObject metaMapper = this.getYoutubeDlMapper(url);
        // A null mapper means the host matched no extractor, or no mapper could be loaded. The
        // document is then marked valid without youtube-dl metadata.
        if (metaMapper != null) {
            try {
                // The proxy passed in is used for the extraction, so each rolling attempt goes
                // through its own proxy.
                File metaFile = DownloadUtils.getVideoInfos(dirLocalPath, url, videoId, httpProxy);
                if (metaFile != null && metaFile.exists()) {
                    this.parseVideoInfos(answer, metaMapper, metaFile);
                }
                answer.setHeader("mc_doc_valid", true);
            } catch (Exception ex) {
                LOGGER.error("Failed to retrieve video metadata for {} : {}", url, ex.getMessage());
                this.setUserId(userId);
                pushNotifierWarning("Failed to retrieve video metadata", "Document " + uid + " with url = " + url + " : video not found", uid);
                this.setUserId("");
                return false;
            }
        } else {
            answer.setHeader("mc_doc_valid", true);
        }

        // Thumbnail handling and the MongoDB record only happen for a valid document.
        if (answer.getHeader("mc_doc_valid", false, Boolean.class)) {
            this.downloadThumbnail(exchange, answer, httpProxy);
            // the video's record, as the comments trigger selects the videos and their comments are filed
            Map<String, Object> record = new HashMap<>(Map.of("mc_doc_broadcaster", broadcaster, "mc_doc_media_type", "video",
                    "mc_doc_valid", true, "mc_doc_directory_local_path", dirLocalPath));
            // `Map.of` rejects null values; `broadcaster` and `dirLocalPath` default to "" so they
            // are never null, and the `HashMap` copy allows this extra `put`. An unparsable or
            // empty publication date only leaves the date out of the record.
            try {
                record.put("mc_doc_publication_date", DateHelper.parseDate(answer.getHeader("mc_doc_publication_date", "", String.class), DateHelper.COMMONS_FORMATTERS));
            } catch (ParseException noDate) {
                LOGGER.debug("video {} has no publication date", uid);
            }
            // The record is keyed by the document uid.
            MongoTools.upsert(uid, record, null, null);
        } else {
            // removing mongo doc and local dir
            MongoTools.deleteDocById(uid);
            File todel = new File(dirLocalPath);
            if (todel.exists()) {
                FileUtils.deleteDirectory(todel);
            }
            // Flags the exchange so later steps skip this document after its stored data and
            // directory are removed.
            answer.setHeader("mc_tech_abort_processing", true);
        }
        return true;
    }    

    /**
     * Resolves the directory in this order: the existing header, then the feed root dir plus the
     * uid, then `LOCAL_VIDEO_REPOSITORY/<broadcaster or www>/<feed id or lostAndFound>/<yyyyMMdd
     * of today>/<videoId>`. For example, broadcaster "YouTube" with feed 7 gives
     * `repo/youtube/7/<yyyyMMdd>/<videoId>`. The JSON fields are then copied into headers and into
     * an affiliation that is attached to the answer.
     */
    private void collectAPIMetadata(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer, String broadcaster, String videoId, JsonNode fetchedContent, HttpProxy httpProxy) throws Exception {
        Path dirLocalPath;
        String strVal;

        strVal = getMCHeader(exchange, "mc_doc_directory_local_path", "", String.class);
        if (strVal.isEmpty()) {
            String parentDir = getMCHeader(exchange, "mc_tech_feed_root_dir", "", String.class);
            String docId = getMCHeader(exchange, "mc_doc_uid", videoId, String.class);
            if (parentDir.isEmpty()) {

                dirLocalPath = Paths.get(
                        ApplicationProperties.getInstance().LOCAL_VIDEO_REPOSITORY,
                        (broadcaster.isEmpty() ? "www" : broadcaster.toLowerCase()),
                        getMCHeader(exchange, "mc_doc_feed_id", "lostAndFound", String.class),
                        DateHelper.format(new Date(), "yyyyMMdd"),
                        videoId
                );
            } else {
                dirLocalPath = Paths.get(parentDir, docId);
            }
            answer.setHeader("mc_doc_directory_local_path", dirLocalPath.toString());
        } else {
            dirLocalPath = Paths.get(strVal);
        }

        if (fetchedContent != null) {
            Neo4jAffiliation affiliation = new Neo4jAffiliation();
            affiliation.setBroadcaster(broadcaster);
            affiliation.setAccountType("account");

            JsonNode node = fetchedContent.get("published_at");
            if (node != null) {
                // replace 2018-07-21T01:13:52.000Z par 2018-07-21T01:13:52Z
                String val = node.asText().replaceAll("\\.[0-9][0-9][0-9]Z", "Z");
                answer.setHeader("mc_doc_publication_date", val);
            }
            // The value "unk" is treated as absent. `mc_doc_content_provider` is written in order
            // from user_account, then user_id or channel_id, then user_name; user_name sets it
            // unconditionally, so it wins when present.
            node = fetchedContent.get("user_account");
            if (node != null && !"unk".equals(node.asText())) {
                answer.setHeader("mc_doc_user_account", node.asText());
                answer.setHeader("mc_doc_content_provider", node.asText());
                affiliation.setUserAccount(node.asText());
            }
            node = fetchedContent.get("user_id");
            if (node != null && !"unk".equals(node.asText())) {
                answer.setHeader("mc_doc_user_id", node.asText());
                CamelUtils.safeSetHeader(answer, "mc_doc_content_provider", node.asText());
                affiliation.setUserId(node.asText());
            } else {
                // channel_id is used only when user_id is missing or "unk".
                node = fetchedContent.get("channel_id");
                if (node != null && !"unk".equals(node.asText())) {
                    answer.setHeader("mc_doc_user_id", node.asText());
                    CamelUtils.safeSetHeader(answer, "mc_doc_content_provider", node.asText());
                    affiliation.setUserId(node.asText());
                }
            }
            node = fetchedContent.get("user_name");
            if (node != null && !"unk".equals(node.asText())) {
                answer.setHeader("mc_doc_user_name", node.asText());
                answer.setHeader("mc_doc_content_provider", node.asText());
                affiliation.setUserName(node.asText());
            }
            node = fetchedContent.get("user_url");
            if (node != null && !"unk".equals(node.asText())) {
                answer.setHeader("mc_doc_profile_link", node.asText());
                affiliation.setProfileLink(node.asText());
            }
            node = fetchedContent.get("user_photo_url");
            if (node != null && !"unk".equals(node.asText())) {
                affiliation.setProfileImgUrl(node.asText());
            }
            node = fetchedContent.get("title");
            if (node != null) {
                answer.setHeader("mc_doc_title", node.asText());
            }
            node = fetchedContent.get("description");
            if (node != null) {
                answer.setHeader("mc_doc_description", node.asText());
            }
            // `thumbnail_url` is preferred; `thumbnail` is the fallback key.
            node = fetchedContent.get("thumbnail_url");
            if (node == null) {
                node = fetchedContent.get("thumbnail");
            }
            if (node != null) {
                // The directory is created first so the download has somewhere to write. The image
                // is then resized in place, overwriting the downloaded file. Download or resize
                // failures are only logged, and metadata collection continues.
                FileUtils.ensureDirExists(dirLocalPath.toFile());
                Path pathFileThumb = Paths.get(dirLocalPath.toString(), videoId + "_thumb.jpg");
                try {
                    DownloadUtils.simpleDownload(node.asText(), pathFileThumb.toFile(), httpProxy);
                    if (pathFileThumb.toFile().exists()) {
                        ImageUtils.resizeImageWithHint(pathFileThumb.toFile(), 
                            pathFileThumb.toFile(), 
                            -1,
                            90);
                        ImagePlaceHolder.setImageExposedPath(exchange.getIn(), answer, pathFileThumb.toFile());
                    } else {
                        LOGGER.warn("Failed to download thumb image for videoid " + videoId + " url =" + node.asText());
                    }
                } catch (IOException | MediaCentricException e) {
                    LOGGER.warn("Failed to download thumb image for videoid " + videoId + " url =" + node.asText() + " : " + e.getMessage());
                }
                LOGGER.debug("VIDEO THUMB =>  {}", answer.getHeader("mc_doc_image_path"));
            }
            node = fetchedContent.get("keywords");
            if (node != null) {
                // Arrays are joined with newlines; for example, ["news","sport"] becomes
                // "news\nsport". Scalars are stored as their text.
                answer.setHeader("mc_doc_keywords", node.isArray() ? StringUtils.join(new ObjectMapper().convertValue(node, java.util.List.class), "\n") : node.asText());
            }

            node = fetchedContent.get("duration");
            if (node != null) {
                // Jackson's `asLong` and `asInt` return 0 for non-numeric values, so a textual
                // duration or count is stored as 0.
                answer.setHeader("mc_doc_duration", node.asLong());
            }
            node = fetchedContent.get("view_count");
            if (node != null) {
                answer.setHeader("mc_doc_meta_view_count", node.asInt());
            }

            // API-supplied content always marks the document valid, before youtube-dl runs in
            // `collect`.
            answer.setHeader("mc_doc_valid", true);

            node = fetchedContent.get("liveBroadcastContent");
            if ((node != null) && ("live".equals(node.asText()))) {
                answer.setHeader("mc_doc_meta_is_livestream", true);
            }

            // Attaches the affiliation built from the account fields above to the answer message.
            ForwardItems forwardData = new ForwardItems();
            forwardData.setAffiliation(affiliation);
            forwardData.pushInMessage(answer);

            if ((node != null) && StringUtils.equals(node.asText(),"live")) {
                answer.setHeader("mc_doc_meta_is_livestream", true);
            }

        } else {
            // Without fetched content, the body is cleared and no metadata headers are set.
            answer.setBody(null);
        }

    }

    /**
     * Acts only when `<videoId>_thumb.jpg` is missing or is a symbolic link, and returns true only
     * when it produces that thumbnail. The source is the cached local thumbnail if it exists with
     * at least 10 bytes; otherwise it is the thumbnail link. An http link is downloaded to
     * `<videoId>_thumbLarge.jpg`, and any other link is read as a local file path.
     */
    private boolean downloadThumbnail(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer, HttpProxy httpProxy) {
        String dirLocalPath = answer.getHeader("mc_doc_directory_local_path", String.class);
        String cachedThumbnail = answer.getHeader("mc_tech_thumbnail_cached_local_path", String.class);
        String thumbUrl = answer.getHeader("mc_tech_thumbnail_link", String.class);
        String videoId = answer.getHeader("mc_doc_publication_id", "", String.class);
        File thumbnailFile = Paths.get(dirLocalPath, videoId + "_thumb.jpg").toFile();

        if (!thumbnailFile.exists() || Files.isSymbolicLink(thumbnailFile.toPath())) {
            try {
                File mainImageFile = null;
                if (StringUtils.isNotEmpty(cachedThumbnail)) {
                    mainImageFile = new File(cachedThumbnail);
                    // Files under 10 bytes are treated as unusable, and the link is tried instead.
                    if (!mainImageFile.exists() || mainImageFile.length() < 10) {
                        mainImageFile = null;
                    }
                }
                if (mainImageFile == null && StringUtils.isNotEmpty(thumbUrl)) {
                    LOGGER.debug("Download thumbnail for videoId {} from {} ", videoId, thumbUrl);
                    if (thumbUrl.startsWith("http")){
                        mainImageFile = Paths.get(dirLocalPath, videoId + "_thumbLarge.jpg").toFile();
                        DownloadUtils.simpleDownload(thumbUrl, mainImageFile, httpProxy);
                    }
                    else {
                        mainImageFile = new File(thumbUrl.replaceFirst("file:/+", "/"));
                    }
                    LOGGER.debug("VIDEO THUMB =>  {}",mainImageFile.toString());
                }

                if (mainImageFile != null && mainImageFile.exists()) {

                    FileUtils.ensureDirExists(thumbnailFile.getParentFile());
                    LOGGER.debug("Adding main_image_path {}\u00a0for doc {}",
                            PathUtils.getExposedPath(mainImageFile), videoId);
                    // The main image header points at the full-size source, while the resized copy
                    // becomes the exposed thumbnail.
                    answer.setHeader("mc_doc_main_image_path", PathUtils.getExposedPath(mainImageFile));
                    ImageUtils.resizeImageWithHint(mainImageFile, thumbnailFile, -1, 90);
                    ImagePlaceHolder.setImageExposedPath(exchange.getIn(), answer, thumbnailFile);
                    // The source image is deleted afterwards unless it is the cached thumbnail or
                    // the downloaded large image named by the main image header.
                    // This includes a local file named by a non-http link.
                    if (!StringUtils.equals(cachedThumbnail, mainImageFile.toString())
                            && !mainImageFile.getName().equals(videoId + "_thumbLarge.jpg")
                            && !mainImageFile.delete()) {
                        LOGGER.warn("The tmp thumbnail{} cannot be cleaned", mainImageFile.getCanonicalPath());
                    }
                    return true;

                } else {
                    LOGGER.warn("Failed to download thumb image for videoid {}, url: {}", videoId, thumbUrl);
                    return false;
                }
            } catch (IOException ex) {
                LOGGER.warn("Failed to download thumb image for videoid {}, url: {}", videoId, thumbUrl);
                LOGGER.debug("=>", ex);
                return false;
            } catch (MediaCentricException ex) {
                // This exception is logged through `java.util.logging` at SEVERE level, unlike the
                // slf4j logging used elsewhere.
                java.util.logging.Logger.getLogger(VideoMetaDataCollector.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }
        // An existing regular thumbnail file is left untouched, and the method reports false.
        return false;
    }


    private JSONObject getYoutubeDlMapper(String link) throws MalformedURLException {
        URL url = new URL(link);
        String domain = url.getHost();
        for (String n : mYoutubeDlSupported) {
            if (domain.contains(n)) {
                JSONObject metaMapper = mMappers.get(n);
                if (metaMapper == null) {
                    try {
                        File mapperFile = Paths.get(ApplicationProperties.getInstance().CONF, "mapper", n + ".mapper").toFile();
                        if (mapperFile.exists()) {
                            metaMapper = new JSONObject(FileUtils.readFileToString(mapperFile));
                        } else {
                            LOGGER.info("Using default youtube-dl mapper for domain {}", domain);

                            if (mDefaultMapper == null) {
                                mapperFile = Paths.get(ApplicationProperties.getInstance().CONF, "mapper", "youtube-dl.mapper").toFile();
                                if (mapperFile.exists()) {
                                    mDefaultMapper = new JSONObject(FileUtils.readFileToString(mapperFile));
                                } else {
                                    LOGGER.error("Default mapper not found for youtube-dl : {}", mapperFile.toString());
                                }
                            }
                            metaMapper = mDefaultMapper;
                        }
                    } catch (IOException ex) {
                        LOGGER.error("Failed to load mapper file for {} : {}", n, ex.getMessage());
                    }
                    if (metaMapper != null) {
                        mMappers.put(n, metaMapper);
                    }
                }
                return metaMapper;
            }
        }
        return null;
    }


    /**
     * Skips missing or empty info files. A mapper with a "mapping" entry must also have a
     * "date_format" string, because `getString` throws `JSONException` when that key is absent.
     */
    private void parseVideoInfos(AnswerMessageWrapper answer, JSONObject metaMapper, File metaFile) throws Exception {

        if (metaMapper != null) {
            LOGGER.debug("getting video metadata from {}", metaFile.toString());

            if (metaFile.exists() && metaFile.length() > 0) {
                LOGGER.debug("ok exists {}", metaFile.toString());
                JSONObject jsonMeta = new JSONObject(FileUtils.readFileToString(metaFile, "UTF-8"));

                if (metaMapper.has("mapping")) {
                    LOGGER.debug("before call loadFromJSON");
                    MCHeaders.loadFromJSON(answer.getMessage(), jsonMeta, metaMapper.getJSONObject("mapping"), metaMapper.getString("date_format"));
                    LOGGER.debug("after call loadFromJSON");
                } else {
                    LOGGER.error("Invalid mapper file {} : no mapping entry found", metaFile.toString());
                }
            }
        }
    }


    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        
        // The proxy is chosen from the incoming headers; a null result falls back to `NO_PROXY`
        // below.
        mDefaultProxy = ProxyProvider.getInstance().getProxyByQuery(
                HeaderRequest.create(exchange.getIn().getHeaders(), true)
        );

        String bc = getMCHeader(exchange, "mc_doc_broadcaster_category", "", String.class);
        String userId = getMCHeader(exchange, "mc_doc_user_id", String.class);
        // True when the category text contains either phrase; for example, "Social Networks -
        // Video" counts.
        boolean isRS =  StringUtils.containsAny(bc, new CharSequence[]{"Micro Blogging", "Social Networks"});
        boolean rollingModeEnabled = Boolean.valueOf(ApplicationProperties.getInstance().getProperty("video.download.rollingMode", "true"));
        
        if( mDefaultProxy == null ) {
        	LOGGER.debug("defaulting to no::proxy");
        	mDefaultProxy = HttpProxy.NO_PROXY;
        }
        
        // Rolling mode needs the property (default true), a non-proxied default, and a
        // non-social-network category.
        mRollingProxyMode = ( rollingModeEnabled && !mDefaultProxy.isProxied() && !isRS );

        // Social-network documents with a user id only get their thumbnail refreshed; no metadata
        // is collected and no record is upserted.
        if (isRS && StringUtils.isNotBlank(userId)) {
            this.downloadThumbnail(exchange, answer, mDefaultProxy);
            return;
        }
                
        if( !mRollingProxyMode ) {
            // A single attempt is made, and its result is not checked.
            collect( exchange, answer, mDefaultProxy );
        } else {
            Integer attemptsCounter = 0;
            
            // Each attempt picks a fresh random central proxy when `centralproxy.enable` is true,
            // and goes direct otherwise. The counter is incremented inside the log call, so that
            // line also drives the loop. The loop stops at the first successful `collect`; with 3
            // attempts that all fail, three warnings are pushed and the method returns with
            // nothing collected.
            while( attemptsCounter < mDownloadAttempts ) {
                LOGGER.info("collecting metadata :: attempt {}",++attemptsCounter);
                Proxy proxy = Boolean.valueOf(ApplicationProperties.getInstance().getProperty("centralproxy.enable"))
                        ? mCentralProxyRequester.getRandomProxy() : null;
                HttpProxy httpProxy = HttpProxy.NO_PROXY;                
                if(Objects.nonNull(proxy)) {
                    // The port is passed as a string, and the last argument is left empty.
                    httpProxy = new HttpProxy(
                            proxy.getHost(), String.valueOf(proxy.getPort()),
                            proxy.getUser(), proxy.getPassword(), ""
                    );
                }
                
                if( this.collect(exchange, answer, httpProxy)) {
                    LOGGER.info("metadata successfully collected on attempt {}", attemptsCounter);
                    return;
                } 
            }
        }

    }

    public void setCentralProxyRequester(CentralProxyRequester centralProxyRequester) {
        this.mCentralProxyRequester = centralProxyRequester;
    }

    public void setOsintClientService(IOSINTClientService osintClientService) {
        this.mOsintClientService = osintClientService;
    }
}
