/*
 * Camel processor that downloads the audio or video named in the message headers into a document
 * directory, then writes the local and exposed paths, MD5 hash and validity flags back as answer
 * headers. process first resolves a proxy from the request headers. When rolling mode applies, it
 * calls download repeatedly with random central proxies until one call returns true or the attempt
 * budget runs out; otherwise it calls download once with the resolved proxy. download works out
 * the broadcaster, ids and target directory and picks a filename filter to detect an existing
 * file. It then copies a cached file, fetches audio with wget, or fetches video with youtube-dl
 * and falls back to wget. mDefaultProxy and mRollingProxyMode are rewritten on every process call,
 * so each instance holds per-call state.
 */
package com.fenrerex.mediacentric.webcrawler.video;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.download.DownloadUtils;
import com.fenrerex.mediacentric.commons.exception.NotFoundException;
import com.fenrerex.mediacentric.commons.file.MediaFile;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.io.AudioFilenameFilter;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.HashingUtils;
import com.fenrerex.mediacentric.commons.io.ImagePlaceHolder;
import com.fenrerex.mediacentric.commons.io.MediaViewUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.io.VideoFilenameFilter;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.Proxy;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.proxy.request.HeaderRequest;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoProcessing;
import com.fenrerex.mediacentric.coredb.proxy.CentralProxyRequester;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoDownloader extends NotificationProcessor {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(VideoDownloader.class);
    private static final Pattern TWITTER_VIDEO_PATTERN = Pattern.compile("https://[^/]*twitter.com/[^/]*/status/([^/]*)/video/([^/?#]*)");
    /**
     * Folder of placeholder icons, looked up as <format>.png when downloaded media has no image.
     */
    private static final String ICONS_ROOT_DIR = Paths.get(ApplicationProperties.getInstance().IMG_REPOSITORY, "mimetypes").toString();
    /**
     * Must be injected through setCentralProxyRequester before process runs with
     * centralproxy.enable set to true, because rolling mode calls getRandomProxy on it.
     */
    private CentralProxyRequester mCentralProxyRequester;
    private HttpProxy mDefaultProxy;
    private Boolean mRollingProxyMode = false; // if true enables proxy rolling in case of failure
    private Integer mDownloadAttempts = 3; //default 3 attempts

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    /**
     * A non-numeric video.download.attempts is only traced and the default of 3 stays; a value of
     * zero or less makes the rolling loop end without calling download at all.
     */
    public VideoDownloader() {
        try {
            mDownloadAttempts = Integer.valueOf(ApplicationProperties.getInstance().getProperty("video.download.attempts", "3"));
        } catch (NumberFormatException ex) {
            LOGGER.trace("NumberFormatException caught", ex);
        }
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange,
            AnswerMessageWrapper answer) throws Exception {
        // first grab  the proxy from the query
        setUserId(exchange.getIn().getHeader("mc_tech_user_id", String.class));
        // Returns null when no proxy matches the headers; the null check below swaps in NO_PROXY,
        // so isProxied is never called on null.
        mDefaultProxy = ProxyProvider.getInstance()
                .getProxyByQuery(HeaderRequest.create(exchange.getIn().getHeaders(), true));

        String bc = exchange.getIn().getHeader("mc_doc_broadcaster_category", "", String.class);
        // A substring test on the category, so for example "Social Networks / Video" counts as a
        // social source.
        boolean isRS = StringUtils.containsAny(bc, "Micro Blogging", "Social Networks");
        // check if the proxy rolling mode is enabled
        boolean rollingModeEnabled = Boolean.valueOf(ApplicationProperties.getInstance().getProperty("video.download.rollingMode", "true"));
        // check if a proxy was found
        if (mDefaultProxy == null) {
            LOGGER.debug("defaulting to no::proxy");
            mDefaultProxy = HttpProxy.NO_PROXY;
        }
        // rolling mode enabled globally && no proxy in use && not a social network
        mRollingProxyMode = rollingModeEnabled && !mDefaultProxy.isProxied() && !isRS;

        if (!mRollingProxyMode) {
            // regular proxy use
            download(exchange, answer, mDefaultProxy);
        } else {
            // roll a proxy to download the content
            Integer attemptsCounter = 0;
            // download() returns false for a missing URL or a failed fetch, and the loop then
            // tries again with another proxy. Any other outcome returns true and ends the loop.
            while (attemptsCounter < mDownloadAttempts) {
                // If every attempt fails, the loop ends and process returns normally, leaving the
                // abort header set by the last failed download.
                LOGGER.info("downloading content :: attempt {}", ++attemptsCounter);
                if (attemptsCounter > 1) {
                    // Clears the abort flag left by the previous failed attempt, so a success on
                    // this attempt is not aborted; download sets the flag again if this attempt
                    // fails too.
                    answer.removeHeader("mc_tech_abort_processing");
                }
                // With centralproxy.enable missing or false, Boolean.valueOf gives false, so every
                // attempt uses NO_PROXY and repeats the same direct connection.
                Proxy proxy = Boolean.valueOf(ApplicationProperties.getInstance().getProperty("centralproxy.enable"))
                        ? mCentralProxyRequester.getRandomProxy() : null; // proxy can be null
                HttpProxy httpProxy = HttpProxy.NO_PROXY;
                if (Objects.nonNull(proxy)) {
                    httpProxy = new HttpProxy(proxy.getHost(), String.valueOf(proxy.getPort()), proxy.getUser(), proxy.getPassword(), "");
                }
                if (download(exchange, answer, httpProxy)) {
                    LOGGER.info("download successful on attempt {}", attemptsCounter);
                    return;
                }
            }
        }
    }

    /**
     * Returns false when no URL is available or the fetch fails, after setting the abort header.
     * Every other path, whether cached, async, skipped or downloaded, returns true.
     */
    private Boolean download(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer, HttpProxy httpProxy) throws Exception {

        LOGGER.debug("selected proxy : {}", httpProxy.getProxyChain());

        String uid = exchange.getIn().getHeader("mc_doc_uid", String.class);
        Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
        String link = exchange.getIn().getHeader("mc_doc_link", String.class);
        // The download URL falls back to the document link when its own header is absent.
        String url = exchange.getIn().getHeader("mc_doc_download_url", link, String.class);

        if (StringUtils.isEmpty(url)) {
            LOGGER.error("Missing URL for audio/video medium");
            answer.setHeader("mc_tech_abort_processing", true);
            return false;
        }

        String cachedUrl = exchange.getIn().getHeader("mc_tech_media_cached_local_path", "", String.class);
        
        // A non-empty cached path means the media was already fetched elsewhere, or, with the
        // "__async__" marker, that another job is still fetching it.
        Boolean cacheMode = !cachedUrl.isEmpty();
        if (cacheMode) {
            //cacheMode=true means file already exists or that a concurrent job is ongoing, we should use that cached video url                            
            if ("__async__".equals(cachedUrl)) {
                LOGGER.info("Async download still ongoing for uid {} url {}", uid, url);
                url = URLUtils.cleanSponsoredLinks(url);
                // The job id is the CRC32 of the cleaned URL, so the same cleaned URL always maps
                // to the same job id.
                String asyncId = HashingUtils.crc32(url);
                MongoProcessing processing = MediacentricDaoFactory.getProcessingDao().findByUidAndType(uid, "download");
                String pid;
                // A processing record is created only once per uid and "download" type; later
                // passes update that record instead of adding a second one.
                if (processing == null) {
                    processing = new MongoProcessing(uid, feedId, "download", "running", asyncId, getUserId());
                    LOGGER.debug("Storing async download job for uid {}  jobId {} url {}", uid, asyncId, url);
                    pid = MediacentricDaoFactory.getProcessingDao().insert(processing);
                } else {
                    processing.setProcessingState("running");
                    processing.setAsyncJobId(asyncId);
                    processing.setUserId(getUserId());
                    pid = MediacentricDaoFactory.getProcessingDao().upsert(processing);
                }
                LOGGER.debug("Inserted processing with pid {}", pid);
                answer.setHeader("mc_doc_valid", true);
                answer.setHeader("mc_tech_abort_processing", true);
                answer.setHeader("mc_tech_ongoing_download", true);
                // Returns true, so the rolling loop stops, while the abort header stops further
                // processing of this message.
                return true;
            }
            LOGGER.info("remote media is already cached here : {}", cachedUrl);
        }

        String broadcaster = exchange.getIn().getHeader("mc_doc_broadcaster", "", String.class);
        if (broadcaster.isEmpty()) {
            // analyzeUrl writes its findings into the answer, and the broadcaster is read back
            // from there; it can still be empty afterwards.
            MCUtils.analyzeUrl(url, answer);
            broadcaster = answer.getHeader("mc_doc_broadcaster", "", String.class);
        }

        String pubUniqueId = exchange.getIn().getHeader("mc_doc_publication_unique_id", "", String.class);
        if (pubUniqueId.isEmpty()) {
            pubUniqueId = MCUtils.getWebSitePublicationID(url);
            answer.setHeader("mc_doc_publication_unique_id", pubUniqueId);
        }

        //deduce the video id from the publication unique id
        String videoId = exchange.getIn().getHeader("mc_doc_publication_id", "", String.class);
        if (videoId.isEmpty()) {
            // Strips everything up to and including the first underscore, so "youtube_abc123"
            // becomes "abc123" and "a_b_c" becomes "b_c"; a value with no underscore is kept as it
            // is.
            videoId = pubUniqueId.replaceAll("^[^_]*_", "");
            answer.setHeader("mc_doc_publication_id", videoId);
        }

        String docId = exchange.getIn().getHeader("mc_doc_uid", videoId, String.class);

        String filename = "";
        // Read from the answer, not the input message, so a media type set earlier in this call,
        // for example by analyzeUrl, is seen; it defaults to video.
        String mediaType = answer.getHeader("mc_doc_media_type", "video", String.class);

        //local directory of the document
        String dirLocalPath = exchange.getIn().getHeader("mc_doc_directory_local_path", "", String.class);
        if (dirLocalPath.isEmpty()) {
            String parentDir = exchange.getIn().getHeader("mc_tech_feed_root_dir", "", String.class);
            if (parentDir.isEmpty()) {
                // Built as <repository>/<broadcaster in lower case, or www>/<feed id, or
                // lostAndFound>/<today as yyyyMMdd>/<videoId>.
                dirLocalPath = Paths.get(ApplicationProperties.getInstance().LOCAL_VIDEO_REPOSITORY, broadcaster.isEmpty() ? "www" : broadcaster.toLowerCase(), exchange.getIn().getHeader("mc_doc_feed_id", "lostAndFound", String.class), DateHelper.format(new Date(), "yyyyMMdd"), videoId).toString();
            } else {
                dirLocalPath = Paths.get(parentDir, docId).toString();
            }
        }

        Matcher m = TWITTER_VIDEO_PATTERN.matcher(url);
        FilenameFilter filenameFilter;
        // The Twitter video test comes before the broadcaster tests, so such URLs keep an empty
        // filename and match any video file.
        if (m.find()) {
            //detect an existing file with the video filter only
            filenameFilter = new VideoFilenameFilter();
        } else if ("dailymotion".equalsIgnoreCase(broadcaster)) {
            //detect an existing file with the dailymotion id
            filenameFilter = new VideoFilenameFilter(URLUtils.getDailymotionIdFromUrl(url));
        } else if ("facebook".equalsIgnoreCase(broadcaster) || "twitter".equalsIgnoreCase(broadcaster)) {
            filename = url.replaceFirst("\\?.*$", "");
            filename = filename.substring(filename.lastIndexOf(File.separatorChar) + 1);
            filenameFilter = new VideoFilenameFilter();
        } else if ("youtube".equalsIgnoreCase(broadcaster)) {
            //force the filename to ID.mp4
            filenameFilter = new VideoFilenameFilter(URLUtils.getYoutubeIdFromUrl(url));
            // The YouTube id becomes both the filter key and the wget filename, for example
            // "abc123.mp4".
            filename = URLUtils.getYoutubeIdFromUrl(url) + ".mp4";
        } else if ("periscope".equalsIgnoreCase(broadcaster) || "instagram".equalsIgnoreCase(broadcaster)) {
            filenameFilter = new VideoFilenameFilter(URLUtils.getIdFromUrl(url));
            filename = URLUtils.getIdFromUrl(url) + ".mp4";
        } else {
            filename = url.replaceFirst("\\?.*$", "");
            filename = filename.substring(filename.lastIndexOf(File.separatorChar) + 1);
            if ("video".equals(mediaType)) {
                filenameFilter = new VideoFilenameFilter();
            } else {
                filenameFilter = new AudioFilenameFilter();
            }
        }
        // Set before any download, so the directory is reported even when nothing is fetched.
        answer.setHeader("mc_doc_directory_local_path", dirLocalPath);

        boolean doDownload;
        switch (mediaType) {
            case "video":
                doDownload = exchange.getIn().getHeader("mc_tech_download_video", true, boolean.class);
                break;
            case "audio":
                doDownload = exchange.getIn().getHeader("mc_tech_download_audio", true, boolean.class);
                break;
            default:
                // Any media type other than video or audio disables downloading and ends in the
                // branch below that only marks the document valid.
                doDownload = false;
        }

        if (doDownload) {
            // A live stream is never downloaded: it raises a warning and the abort flag, yet still
            // reaches the no-download branch, which marks it valid and returns true.
            doDownload = !exchange.getIn().getHeader("mc_doc_meta_is_livestream", false, Boolean.class);
            if (!doDownload) {
                pushNotifierWarning("Video not downloaded", "Video at " + url + " is a live stream, it will not be downloaded.", uid);
                answer.setHeader("mc_tech_abort_processing", true);
            }
        }
        // Only a non-empty file matching the filter counts as present; if one is found,
        // downloading is skipped and its path is reused.
        File avFile = fileAlreadyExists(dirLocalPath, filenameFilter);
        if (doDownload && avFile == null) {
            //create destination dir
            FileUtils.ensureDirExists(new File(dirLocalPath));
            String errorMsg = "";

            if (cacheMode) {
                //Video is already local, should be copied...
                File cachedFile = new File(cachedUrl);
                filename = cachedFile.getName();
                // The cached file keeps its own name, normalized, inside the document directory.
                avFile = new File(dirLocalPath, PathUtils.getNormalizedPath(filename));
                LOGGER.info("videoFile -> cache rewriting task : cachedUrl = {}, targetUrl = {}", cachedFile.getAbsolutePath(), avFile.getAbsolutePath());
                FileUtils.copyFile(cachedFile, avFile);
            } else if (mediaType.equalsIgnoreCase("audio")) {
                LOGGER.debug("download audio file : {}", url);
                // Audio always goes through wget with a proxy chosen for the URL itself, not the
                // proxy passed in for this attempt.
                HttpProxy proxyForUrl = ProxyProvider.getInstance().getProxyForUrl(url);
                avFile = DownloadUtils.downloadWithWGET(filename, dirLocalPath, url, proxyForUrl);
            } else {
                boolean tryWithWget = true;
                try {
                    //download
                    LOGGER.debug("call downloadWithYoutubeDl for {} ", url);
                    // use selected proxy
                    avFile = DownloadUtils.downloadWithYoutubeDl(dirLocalPath, url, videoId, httpProxy);

                    // An empty or missing result is retried once with the document link, but only
                    // when the download URL differs from that link.
                    if ((avFile == null || avFile.length() == 0) && !url.equals(link)) {
                        //retry with link
                        LOGGER.debug("Failed to download file from url {}, retry with {}", url, link);
                        avFile = DownloadUtils.downloadWithYoutubeDl(dirLocalPath, link, videoId, httpProxy);
                    }
                    tryWithWget = avFile == null || avFile.length() == 0;
                    if (tryWithWget) {
                        //test url before repeating attempt with wget
                        URL tmp = new URL(url);
                        // wget is tried only when the URL path passes the video filename filter,
                        // which is called with a null directory.
                        tryWithWget = new VideoFilenameFilter().accept(null, tmp.getPath());
                    }
                } catch (IOException | NotFoundException e) {
                    // A malformed URL throws here after tryWithWget was already set to true, so
                    // unless the message says the video was removed, wget is still tried.
                    errorMsg = e.getMessage();
                    if (errorMsg.contains("video has been removed")) {
                        answer.setHeader("mc_doc_message_deleted", "true");
                        // A removed video is flagged as a deleted message and wget is skipped,
                        // because another download method cannot bring it back.
                        tryWithWget = false;
                    }
                }
                if (tryWithWget) {
                    //try with a second method
                    LOGGER.debug("Will download video with wget filename=" + filename);
                    HttpProxy proxyForUrl = ProxyProvider.getInstance().getProxyForUrl(url);
                    avFile = DownloadUtils.downloadWithWGET(filename, dirLocalPath, url, proxyForUrl);
                }
            }

            // Success means a file that exists with at least one byte; anything less goes to the
            // failure branch.
            if (avFile != null && avFile.length() > 0) {
                //ok file properly dowloaded! Set headers!
                String absolutePath = avFile.getAbsolutePath();
                String exposedPath = PathUtils.getExposedPath(absolutePath);
                answer.setHeader("mc_doc_media_local_path", absolutePath);
                answer.setHeader("mc_doc_media_exposed_path", exposedPath);
                MediaViewUtils.gereDefaultMediaview(exchange, answer, avFile);
                // The hash covers the downloaded file's content.
                answer.setHeader("mc_doc_hash_md5", HashingUtils.md5Hex(avFile));
                answer.setHeader("mc_doc_valid", true);

                MediaFile file = new MediaFile(absolutePath);
                file.pushPropertiesInHeaders(answer.getHeaders());

                //try to put image place holder if none found!
                String imagePath = exchange.getIn().getHeader("mc_doc_image_path", "", String.class);
                // Without an image, the icon for the media format is used, or the default image
                // when no format is known or no icon exists for it.
                if (imagePath.isEmpty()) {
                    File iconFile = null;
                    if (file.getFormat() != null) {
                        iconFile = Paths.get(ICONS_ROOT_DIR, file.getFormat() + ".png").toFile();
                        if (!iconFile.exists()) {
                            iconFile = null;
                        }
                    }
                    if (iconFile == null) {
                        iconFile = PathUtils.getLocalPath(ApplicationProperties.getInstance().IMG_DEFAULT_MC);
                    }
                    ImagePlaceHolder.setImageExposedPathDefault(imagePath, answer, iconFile, file.getParent());
                }

                //If media is local we should rewrite mc_doc_link
                if (url.startsWith("file://")) {
                    answer.setHeader("mc_doc_link", ApplicationProperties.getInstance().WEB_SERVER + File.separator + exposedPath);
                }

            } else {
                LOGGER.error("Failed to download video for uid {}  url {} msg = {}", docId, url, errorMsg);
                // The user id is set only for the warning and then cleared, so later calls on this
                // instance see an empty user id until process sets it again.
                setUserId(exchange.getIn().getHeader("mc_tech_user_id", "", String.class));
                pushNotifierWarning("Video download failed", "Failed to download video for uid = " + docId + " url = " + url + "\n" + errorMsg, docId);
                setUserId("");
                answer.removeHeader("mc_doc_media_local_path");
                if (avFile != null && avFile.exists()) {
                    // A zero-length or partial file is removed, so the next attempt, or the
                    // existing-file check, does not mistake it for a finished download.
                    boolean delete = avFile.delete();
                    if (!delete) {
                        LOGGER.warn("The video {} cannod be deleted", avFile.getCanonicalPath());
                    }
                }
                answer.setHeader("mc_tech_abort_processing", true);
                // Returning false makes the rolling loop in process retry with another proxy.
                return false;
            }
        } else {
            // Reached when the file already exists or no download is wanted; the local path header
            // points to the existing file, or is removed when there is none.
            answer.setHeader("mc_doc_valid", true);
            if (avFile != null) {
                answer.setHeader("mc_doc_media_local_path", avFile.toString());
            } else {
                answer.removeHeader("mc_doc_media_local_path");
            }
        }
        return true;
    }

    /**
     * Returns the first listed match only when it is non-empty; File.list gives no order and
     * returns null for a missing directory, which here means no file.
     */
    private File fileAlreadyExists(String localPath, FilenameFilter filenameFilter) {
        File directory = new File(localPath);
        String[] files = directory.list(filenameFilter);
        //Check that the video already exists locally
        if (files != null && files.length > 0) {
            File videoFile = new File(localPath, files[0]);
            if (videoFile.exists()
                    && videoFile.length() > 0) {
                return videoFile;
            }
        }
        return null;
    }

    public void setCentralProxyRequester(CentralProxyRequester centralProxyRequester) {
        mCentralProxyRequester = centralProxyRequester;
    }

}
