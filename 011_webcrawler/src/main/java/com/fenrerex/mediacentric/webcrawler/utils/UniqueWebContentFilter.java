/*
 * Decides whether a crawled URL's content duplicates an already stored Mongo document, and either
 * flags the message for abort or records the page as a new document. process drives the flow: it
 * calls getUniqueTextDocument, which downloads the page, hashes or extracts its text and compares
 * it with a candidate record. That candidate is found by existing id, by the latest valid record
 * for the same publication id, or by equal hash and base URL. For new content it writes the page
 * to disk, inserts a record if needed, fills media, icon and path headers and stores the hash for
 * later checks. The per-message fields checkDuplicateMode and url_counter are set at the start of
 * process and read by every helper, so the helpers depend on process having run first. A father
 * uid on the message also triggers an asynchronous parent-child link update.
 */
package com.fenrerex.mediacentric.webcrawler.utils;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.camel.MCHeaders;
import com.fenrerex.mediacentric.commons.download.DownloadUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.html.HtmlFulltextExtraction;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.HashingUtils;
import com.fenrerex.mediacentric.commons.io.ImagePlaceHolder;
import com.fenrerex.mediacentric.commons.io.MediaViewUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ContentUtils;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.text.PdfUtils;
import com.fenrerex.mediacentric.commons.text.TextComparator;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.mongodb.BasicDBList;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import de.l3s.boilerpipe.BoilerpipeProcessingException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * The notification support of NotificationProcessor (setUserId, pushNotifierError) is used to tell
 * a user about skipped or failed URLs. Each call to process overwrites the per-message fields, so
 * the instance holds the state of the message being processed.
 */
public class UniqueWebContentFilter extends NotificationProcessor {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(UniqueWebContentFilter.class);
    /**
     * Passed to DownloadUtils.simpleDownloadWithRedirects as the redirect limit for each page
     * download.
     */
    private static final int MAX_REDIRECT = 3;

    /**
     * Formats the day folder name under lostAndFound as an eight-digit year, month and day.
     */
    private final DateFormat SDF = new SimpleDateFormat("yyyyMMdd");

    /**
     * Mode used for top-level pages, those without a father uid, unless the message carries
     * mc_tech_check_duplicates; it is read once from webpage.deduplicate and defaults to "text".
     */
    private final String defaultCheckDuplicateMode;
    /**
     * Similarity threshold handed to TextComparator.fuzzyEquals; it falls back to 0.7 when the
     * setting is missing or cannot be parsed.
     */
    private Float similarityThreshold;
    /**
     * Overwritten at the start of every process call, so the initial "url" value is only seen if a
     * helper runs before process.
     */
    private String checkDuplicateMode = "url";
    /**
     * Mode used for child pages, those with a father uid, read from children.deduplicate with
     * "fuzzy" as the default.
     */
    private final String childrenCheckDuplicateMode;
    /**
     * Taken from the mc_tech_counter header (0 when absent) and used only to prefix log lines.
     */
    private int url_counter = 0;

    public UniqueWebContentFilter(DataManager manager) {
        try {
            // A NumberFormatException leaves the field null, and the finally block then restores
            // the 0.7 default.
            similarityThreshold = Float.parseFloat(getProperty(manager, "deduplicate.fuzzy.threshold", "0.7"));
        } catch (NumberFormatException ex) {
            LOGGER.warn("Property deduplicate.fuzzy.threshold NOT FOUND or UNPARSABLE in app.properties : " + ex.getMessage());
        } finally {
            if (similarityThreshold == null) {
                similarityThreshold = 0.7f;
            }
        }

        defaultCheckDuplicateMode = getProperty(manager, "webpage.deduplicate", "text");
        childrenCheckDuplicateMode = getProperty(manager, "children.deduplicate", "fuzzy");

        LOGGER.info("processor initialized with defaultCheckDuplicateMode = {}, childrenCheckDuplicateMode = {}", defaultCheckDuplicateMode, childrenCheckDuplicateMode);
    }

    /**
     * A non-empty system setting from the DataManager wins. A null manager, or a null or empty
     * setting, falls back to the application properties with the given default.
     */
    private String getProperty(DataManager manager, String key, String defval) {
        String val = "";
        if (manager != null) {
            val = manager.getSystemSetting(key);
        }
        if (StringUtils.isEmpty(val)) {
            val = ApplicationProperties.getInstance().getProperty(key, defval);
        }
        return val;
    }

    private String getCounter() {
        // Produces a log prefix such as " ##12   " for counter 12.
        return String.format(" ##%d   ", url_counter);
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        // The answer message the process method fills is built by CamelUtils with all four flags
        // set to true.
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) {        

        // A father uid marks a child page: it selects the children mode and later triggers the
        // parent link update.
        String fatherUid = exchange.getIn().getHeader("mc_doc_father_uid", String.class);
        String url = exchange.getIn().getHeader("mc_doc_link", String.class);
        // The counter is stored in the instance field so every helper's log prefix shows the same
        // message number.
        url_counter = exchange.getIn().getHeader("mc_tech_counter", 0, Integer.class);

        boolean abortProcessing = false;
        // An explicit mc_tech_check_duplicates header overrides both configured defaults.
        this.checkDuplicateMode = exchange.getIn().getHeader("mc_tech_check_duplicates", (fatherUid == null) ? defaultCheckDuplicateMode : childrenCheckDuplicateMode, String.class);
        
        MongoDBObject existingDoc = null;        
        String broadcasterCategory = exchange.getIn().getHeader("mc_doc_broadcaster_category", "Website", String.class);        
        String uid = exchange.getIn().getHeader("mc_doc_uid", String.class);
        
        LOGGER.info(getCounter() + "Processing url = {} uid {} checkDuplicateMode {}", url, uid, checkDuplicateMode);
       
        boolean needFatherUpdate = fatherUid != null;
        // Built without a date, this id groups every fetch of the same URL; it is the key used to
        // look up the previous version.
        String pubId = MCUtils.getWebSitePublicationID(url, null);
        String userId = exchange.getIn().getHeader("mc_tech_user_id", "", String.class);

        try {
            // Returns the stored record only when the new content counts as a duplicate. For new
            // content it has already saved the page and set the media path and hash headers.
            existingDoc = getUniqueTextDocument(exchange, answer, url, pubId, broadcasterCategory);
            if (null != existingDoc) {
                abortProcessing = true;
                // Notifications go out only for messages with a user id. The id is reset to ""
                // afterwards so later notifications from this processor are not tied to that user.
                if (!userId.isEmpty()) {
                    setUserId(userId);
                    pushNotifierError("Skipped duplicate url", "Document uid " + existingDoc.getId() + " already exists for url " + url, uid);
                    setUserId("");
                }                
            }
        } catch (MediaCentricException ex) {
            LOGGER.error(ex.getMessage());
            if (!userId.isEmpty()) {
                setUserId(userId);
                pushNotifierError("Failed to read URL contents", ex.getMessage(), uid);
                setUserId("");
            }
            abortProcessing = true;
            needFatherUpdate = false;
        }

        if (!abortProcessing) {
            // When the message has no unique publication id, one is derived from the URL and the
            // current date.
            String pubUniqueId = exchange.getIn().getHeader("mc_doc_publication_unique_id", MCUtils.getWebSitePublicationID(url, new Date()), String.class);

            // A message without a uid gets a new record with link, feed, publication ids, category
            // and optional father. The fields returned by getMap("mc_doc_") and the new uid are
            // copied into the answer headers.
            if (uid == null) {
                MongoDBObject mongoDoc = new MongoDBObject("mc_doc_link", url);
                mongoDoc.put("mc_doc_feed_id", exchange.getIn().getHeader("mc_doc_feed_id", Integer.class));
                mongoDoc.put("mc_doc_publication_id", pubId);
                mongoDoc.put("mc_doc_broadcaster_category", broadcasterCategory);
                mongoDoc.put("mc_doc_publication_unique_id", pubUniqueId);
                if (fatherUid != null) {
                    mongoDoc.put("mc_doc_father_uid", fatherUid);
                }               

                uid = MongoTools.insert(mongoDoc);
                LOGGER.info(getCounter() + "Document uid {} inserted for url {} with pubUid {}", uid, url, pubUniqueId);                

                answer.getHeaders().putAll(mongoDoc.getMap("mc_doc_"));
                answer.setHeader("mc_doc_uid", uid);
            }

            // The media path header is set by getUniqueTextDocument only for new content, so the
            // block below runs only when a file was saved.
            String mediaLocalPathStr = answer.getHeader("mc_doc_media_local_path", String.class);
            if (mediaLocalPathStr != null) {
                mediaLocalPathStr = PathUtils.getNormalizedPath(mediaLocalPathStr);

                Path thePath = Paths.get(mediaLocalPathStr);
                Path dirLocalPath = thePath.getParent();
                
                // The default directory ends with the publication id. Once the uid is known, that
                // folder is renamed to the uid, so .../<pubId>/index.html becomes
                // .../<uid>/index.html. A failed rename is only logged, and the headers still use
                // the new path.
                if(pubId.equals(dirLocalPath.getFileName().toString())) {
                    Path newParent = Paths.get(dirLocalPath.getParent().toString(), uid);
                    if (!dirLocalPath.toFile().renameTo(newParent.toFile())) {
                        LOGGER.warn("We cannot rename directory {} to {}", dirLocalPath.toString(), newParent.toString());
                    }
                    mediaLocalPathStr = Paths.get(newParent.toString(), thePath.getFileName().toString()).toString();
                    LOGGER.debug(getCounter() + "Media local path renamed to " + mediaLocalPathStr);
                    answer.setHeader("mc_doc_media_local_path", mediaLocalPathStr);
                    String fullContentPath = answer.getHeader(ContentUtils.getContentKey("mc_doc_content"), null, String.class);
                    if(fullContentPath != null) {
                            // The stored content path points inside the old folder, so its exposed
                            // prefix is rewritten to the renamed folder.
                            fullContentPath = fullContentPath.replace(PathUtils.getExposedPath(dirLocalPath.toString()), PathUtils.getExposedPath(newParent.toString()));
                            answer.setHeader(ContentUtils.getContentKey("mc_doc_content"), fullContentPath);
                    }
                    dirLocalPath = newParent;
                }

                answer.setHeader("mc_doc_media_exposed_path", PathUtils.getExposedPath(mediaLocalPathStr));
                String mediaType = "text";
                try {                    
                    String icon = "_blank";
                    // Probing works from the file name, so an extension-less name like "unnamed"
                    // can yield null, and the type is then read from the content.
                    String contentType = Files.probeContentType(Paths.get(mediaLocalPathStr));
                    if (contentType == null) {
                        // a file name without extension: the type is read from the content
                        contentType = FileUtils.getContentType(mediaLocalPathStr);
                    }
                    // Media type can be updated based on content type or NOT.
                    mediaType = MCUtils.getMediaTypeFromContentType(thePath.getFileName().toString(), contentType);
                    // Icon choice in order: html, then xml, then the file extension for archives,
                    // then mail; anything else keeps "_blank". A PDF overrides this below.
                    if (FileUtils.isHtmlContentType(contentType)) {
                        icon = "html";
                    } else if (contentType.endsWith("xml")) {
                        icon = "xml";
                    } else if ("archive".equals(mediaType)) {
                        icon = StringUtils.substringAfterLast(mediaLocalPathStr, ".");
                    } else if ("mail".equals(mediaType)) {
                        icon = "mail";
                    }
                    LOGGER.debug("Content-type: {}, extracted media_type: {}", contentType, mediaType);
                    answer.setHeader("mc_doc_media_type", mediaType);
                    answer.setHeader("mc_doc_content_type", contentType);
                    File thumbnailFile = null;
                    // Placeholder icons live in img/mimetypes under the repository path and are
                    // named <icon>.png, for example pdf.png.
                    String defaultDir = Paths.get(ApplicationProperties.getInstance().LOCAL_PATH_REPOSITORY, "img", "mimetypes").toString();
                    if (contentType.contains("pdf")) {
                        icon = "pdf";
                        try {
                            // A thumbnail failure is logged and the code falls back to the
                            // placeholder icon.
                            thumbnailFile = PdfUtils.getThumbnailFirstPage(new File(mediaLocalPathStr));
                        } catch (Exception ex) {
                            LOGGER.error("getThumbnailFirstPage exception " + ex.getMessage(), ex);
                        }
                    }
                    if ((thumbnailFile == null) || (!thumbnailFile.exists())) {                        
                        File defaultFile = Paths.get(defaultDir, icon + ".png").toFile();
                        if (!defaultFile.exists()) {
                            // Used when no icon file exists for the chosen name.
                            defaultFile = Paths.get(ApplicationProperties.getInstance().LOCAL_PATH_REPOSITORY, "img", "default", "osint.ico.png").toFile();
                        }

                        // The document directory is created if absent, since it is passed to
                        // setImageExposedPathDefault together with the placeholder.
                        if (!dirLocalPath.toFile().exists()) {
                            dirLocalPath.toFile().mkdirs();
                        }

                        String imgExposedPath = exchange.getIn().getHeader("mc_doc_image_path", "", String.class);
                        ImagePlaceHolder.setImageExposedPathDefault(imgExposedPath, answer, defaultFile, dirLocalPath.toString());
                    } else {
                        ImagePlaceHolder.setImageExposedPath(exchange.getIn(), answer, thumbnailFile);
                    }
                    if ("text".equals(mediaType)) {
                        // Text documents also get the default website image as their rasterized
                        // image.
                        ImagePlaceHolder.setImageRasterizedPathDefault(answer, PathUtils.getLocalPath(ApplicationProperties.getInstance().IMG_DEFAULT_WEBSITE), dirLocalPath.toString());
                    }                    
                    // Set only when type probing succeeded. Only records marked valid are found by
                    // the publication id lookup in getUniqueTextDocument.
                    answer.setHeader("mc_doc_valid", true);
                } catch (IOException ex) {
                    LOGGER.error("Failed to probe content type for file " + mediaLocalPathStr, ex);
                }               

                answer.setHeader("mc_doc_directory_local_path", dirLocalPath.toString());
                // the record keeps what the next check of the page compares (getDocMD5, lookupDocMD5)
                MediacentricDaoFactory.getDocumentDao().addOrUpdateFieldsForUID(new MongoDBObject("mc_doc_hash_md5", answer.getHeader("mc_doc_hash_md5"))
                        .append("mc_doc_hash_md5_mode", answer.getHeader("mc_doc_hash_md5_mode")).append("mc_doc_media_local_path", mediaLocalPathStr), null, uid);
                // Builds the default media view from the saved file, after all path headers have
                // their final values.
                MediaViewUtils.gereDefaultMediaview(exchange, answer, new File(mediaLocalPathStr));
            }
        }

        LOGGER.debug(getCounter()+"NeedFatherUpdate {} fatherUid {} for uid {} ", needFatherUpdate, fatherUid, uid);

        if (needFatherUpdate) {
            String childUid = uid;
            // For a duplicate, the child to link is the stored record. A link is sent only when
            // its current father is missing or differs from this message's father.
            if (existingDoc != null) { // checks if father uid has changed for the existing document
                String currentFather = (String) existingDoc.get("mc_doc_father_uid");
                childUid = existingDoc.getId();
                needFatherUpdate = (currentFather == null) || ! currentFather.equals(fatherUid);
                LOGGER.debug(getCounter()+" .. uid {} existingDoc {} currentFather {} NeedFatherUpdate {} ", uid, existingDoc.getId(), currentFather, needFatherUpdate);
            }
            if (needFatherUpdate && (childUid != null)) { // only link a child whose uid is known
                // A separate InOnly exchange is sent asynchronously, so the link update does not
                // wait for or change the answer of this message.
                Exchange newExchange = new DefaultExchange(exchange.getContext());
                newExchange.setPattern(ExchangePattern.InOnly);
                newExchange.getIn().setHeader("mc_doc_father_uid", fatherUid);
                newExchange.getIn().setHeader("mc_doc_uid", childUid);
                LOGGER.debug(getCounter()+"Send to core_children_uids_update father {} child {}", fatherUid, childUid);
                mProducer.asyncSend(CamelUtils.prepareEndpoint(false, "core_children_uids_update"), newExchange);
            }
        }

        if (abortProcessing) {
            answer.setHeader("mc_tech_abort_processing", true);

            // On abort, uid is still the incoming mc_doc_uid header, because a new document is
            // only inserted when processing is not aborted. So this removes the document that came
            // in as a duplicate or failed to download, unless it is the existing one (a local file
            // sent again comes with the stored record's uid).
            if (uid != null && (existingDoc == null || !uid.equals(existingDoc.getId()))) {
                LOGGER.debug("Document uid {} deleted ", uid);
                MongoTools.deleteDocById(uid);
            }            
        }

        LOGGER.debug(getCounter()+" for url {}  abort = {}\u00a0", url, answer.getHeader("mc_tech_abort_processing", false, Boolean.class));
        // Set on every path, aborted or not, to mark that the check has run.
        answer.setHeader("mc_tech_deduplicated", true);
    }

    /**
     * Provide a document if already stored in mongo otherwise null. 
     * make MD5 hash the text content (strip all HTML)
     * 
     * @throws MediaCentricException 
     */
    @SuppressWarnings("ConvertToTryWithResources")
    private MongoDBObject getUniqueTextDocument(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer, String url, String pubId, String broadcasterCategory) throws MediaCentricException {
        // Returns the duplicate record, or null when the content is new. In the null case it also
        // saves the page and sets the path, title, content, encoding and hash headers that process
        // relies on.
        LOGGER.debug(getCounter()+"getUniqueTextDocument url {}\u00a0uid {} pubId {}\u00a0", url, pubId);
        
        MongoDBObject existingDoc = null;
        // Candidate criteria: same publication id, same broadcaster category, and marked valid by
        // a previous successful run.
        MongoDBObject searchByPubId = new MongoDBObject("mc_doc_publication_id", pubId);
        searchByPubId.put("mc_doc_broadcaster_category", broadcasterCategory);
        searchByPubId.put("mc_doc_valid", true);
        
        // An explicit existing id takes precedence over the lookup. If that id is not found, the
        // error is logged and the page is treated as having no candidate yet.
        String existingId = exchange.getIn().getHeader("mc_tech_existing_id", String.class);
        if (existingId != null) {
            DBObject existingObject = MediacentricDaoFactory.getDocumentDao().findById(existingId);
            if (existingObject != null) {
                existingDoc = new MongoDBObject(existingObject);
                LOGGER.debug(getCounter()+"Loaded existing doc with id {}", existingDoc.getId());
            } else {
                LOGGER.error("!!!  Failed to find mongo obj with id {}", existingId);
            }
        } else {
            // Without an explicit id, the most recent matching record is the one compared against.
            Map<String, Object> objMap = MediacentricDaoFactory.getDocumentDao().findMostRecentDocument(searchByPubId);
            if (objMap != null) {
                existingDoc = new MongoDBObject(objMap);
                LOGGER.debug(getCounter()+" check content : found another existing doc  uid {} for url {}  pubId {}", url, existingDoc.getId(), existingDoc.get("mc_doc_publication_id"));
            }
        }


        // get host from url, regardless of the schema
        String host = URLUtils.getHost(URLUtils.basicPushPrtcl(url));
        // Directory used when no explicit one applies; it ends with the publication id, which
        // process later renames to the uid.
        String defaultDir = getDefaultDirectoryPath(exchange, answer, pubId);        

        String textContent = null;
        String docMD5;
        boolean alreadyStored = false;
        boolean isHtmlContent;
        DownloadUtils.ContentWithCharset pageContent;
        try {
            // The proxy is popped from the message headers. It falls back to the provider's
            // default when absent or when it has no host.
            HttpProxy httpProxy = CamelUtils.popHttpProxy(exchange.getIn().getHeaders());
            if ((httpProxy == null) || (httpProxy.getProxy_host() == null)) {                
                httpProxy = ProxyProvider.getInstance().getDefaultProxy();
            }
            pageContent = DownloadUtils.simpleDownloadWithRedirects(url, httpProxy, MAX_REDIRECT);
            // After redirects, the final URL replaces the requested one for file naming, hashing
            // lookups and the mc_doc_link header.
            if(!pageContent.url.equals(url)) {
                url = pageContent.url;
                answer.setHeader("mc_doc_link", url);
            }

        } catch (IOException | IllegalStateException | MediaCentricException ex) {
            // All download failures are wrapped in one exception type, which process catches to
            // abort the message.
            throw new MediaCentricException("Failed to read URL contents from " + url + " : " + ex.getMessage());
        }

        isHtmlContent = FileUtils.isHtmlContentType(pageContent.contentType);

        // ensure filename = everything after last slash conforms to utf-8 charset
        String decodedUrl;
        try {
            // The URL is decoded so the saved file name holds readable characters. On failure the
            // raw URL is used.
            decodedUrl = URLDecoder.decode(url, "UTF-8");
        } catch (IOException | IllegalArgumentException ex) {
            LOGGER.error("Failed to decode URL from " + url, ex);
            decodedUrl = url;
        }
        String name = StringUtils.substringAfterLast(StringUtils.substringBefore(decodedUrl, "?"), "/");
        name = name.substring(name.lastIndexOf('\\') + 1);
        if (StringUtils.isBlank(name) || ".".equals(name.trim()) || "..".equals(name.trim())) {
            name = isHtmlContent ? "index.html" : "unnamed";
        }
        String title = null;

        // A local copy, so per-page overrides below do not change the mode used for other
        // messages.
        String checkMode = checkDuplicateMode;
        String newContent = "";

        if (isHtmlContent) {
            // Hosts flagged by MCUtils always compare full extracted text, whatever mode was
            // configured.
            if (MCUtils.requiresFullTextExtraction(host)) {
                checkMode = "fulltext";
            }
            try {
                LOGGER.debug(getCounter()+"url {} : doing full extract = {}", url, "fulltext".equals(checkMode));
                HtmlFulltextExtraction extractor = new HtmlFulltextExtraction(pageContent.content);
                // extract main text content
                textContent = extractor.getMainContent("fulltext".equals(checkMode)).trim();
                // set document title with html extraction case
                if (extractor.getTitle() != null) {
                    title = extractor.getTitle().trim();
                }
            } catch (BoilerpipeProcessingException | SAXException ex) {
                LOGGER.error("Failed to parse html page for url " + url, ex);
                // A page that cannot be parsed is handled like non-HTML: it is compared by its raw
                // content.
                isHtmlContent = false;
                checkMode = "page";
            }
        } else {
            // Non-HTML content is always compared by its raw content, so the raw bytes decide.
            checkMode = "page";
        }
        if (checkMode.startsWith("fuzzy")) {
            checkMode = "fuzzy"; // any fuzzy variant is handled as plain fuzzy
        }

        // Page mode hashes the raw download. Other modes hash the extracted text with whitespace
        // runs collapsed, so layout-only changes such as "a\n  b" against "a b" give the same
        // hash.
        if ("page".equals(checkMode)) {
            newContent = pageContent.content;
        } else if(textContent != null) {
            newContent = normalizeContent(textContent);
        }
        // getBytes uses the platform default charset, as getDocMD5 does, so hashes stay comparable
        // on one host.
        docMD5 = HashingUtils.md5Hex(newContent.getBytes());
        LOGGER.debug(getCounter()+"url {} deduplicate using {} mode  isHtml = {}  contentSize = {} MD5 = {}", url, checkMode, isHtmlContent, newContent.length(), docMD5);       

        // With no publication id candidate, any record with the same hash and the same base URL is
        // a duplicate without further checks.
        if (existingDoc == null) {
            existingDoc = lookupDocMD5(url, docMD5);
            if(existingDoc != null) {
                LOGGER.info("Document uid {} with similar URL and same content already exists, skipping url {}", existingDoc.getId(), url);
                alreadyStored = true;
            }            
        }
        // A candidate found by id or publication id still has to match. Fuzzy comparison applies
        // only to parsed HTML; every other mode compares hashes in the current mode.
        if (existingDoc != null && !alreadyStored) {
            if (isHtmlContent && "fuzzy".equals(checkMode)) {                
                alreadyStored = fuzzyCheckSimilarity(exchange, newContent, existingDoc);
            } else {
                String storedMD5 = getDocMD5(existingDoc, checkMode);
                // A blank stored hash cannot match, so the page is treated as new.
                if (StringUtils.isNotBlank(storedMD5)) {
                    alreadyStored = storedMD5.equals(docMD5);
                    LOGGER.debug(getCounter()+"Got existing doc with same MD5, alreadyStored = true");
                }
            }
        }

        if (!alreadyStored) {
            LOGGER.debug(getCounter()+"Document is new for pubId {}  url {}", pubId, url);
            // The file goes under the directory chosen by MCHeaders from the message and the
            // default directory, then the path is normalized.
            Path mediaLocalPath = Paths.get(MCHeaders.getLocalDirPath(exchange, answer, defaultDir), name);
            String mediaLocalPathStr = PathUtils.getNormalizedPath(mediaLocalPath.toString());
            mediaLocalPath = Paths.get(mediaLocalPathStr);
            answer.setHeader("mc_doc_media_local_path", mediaLocalPath.toString());

            if (!StringUtils.isEmpty(title)) {
                answer.setHeader("mc_doc_title", title);
            }
            if(textContent != null) {
                // The extracted text travels as a stream in mc_doc_content, while the raw page
                // goes to the file.
                InputStream is = IOUtils.toInputStream(textContent);
                answer.setHeader("mc_doc_content", is);
            }

            LOGGER.debug(getCounter()+"save url {} content to file {}", url, mediaLocalPath);
            // The file is written in the detected charset, or the platform default when none was
            // detected, and mc_doc_source_encoding records that charset. getStoredContent later
            // reads the file back with that recorded charset.
            try {
                if (pageContent.charset != null) {
                    FileUtils.writeStringToFile(mediaLocalPath.toFile(), pageContent.content, pageContent.charset);
                } else {
                    pageContent.charset = Charset.defaultCharset();
                    FileUtils.writeStringToFile(mediaLocalPath.toFile(), pageContent.content, pageContent.charset);
                }
                answer.setHeader("mc_doc_source_encoding", pageContent.charset.name());

                if (docMD5 != null) {
                    // The hash and its mode are stored together, so a later run can see whether
                    // the mode changed and needs a recomputed hash.
                    answer.setHeader("mc_doc_hash_md5", docMD5);
                    answer.setHeader("mc_doc_hash_md5_mode", checkMode);
                }
            } catch (IOException ex) {
                // A write failure is only logged; the path header is already set and the document
                // still counts as new.
                LOGGER.error(getCounter()+"Failed to write content for url {} into file {} : {}", url, mediaLocalPath.toString(), ex.getMessage());
            }
        } else {
            LOGGER.debug(getCounter()+"DUPLICATE pubId = {} url {} --> IGNORED ", pubId, url);
        }
        // Null tells process to continue with the new document; a record tells it to abort as a
        // duplicate.
        return (alreadyStored)?existingDoc:null;
    }
    
    /**
     * Parent directory, in order: the message's directory header, then the feed root directory
     * from the answer, then LOCAL_STORAGE/lostAndFound/<year>/<yyyyMMdd>. The last argument is
     * appended as a subfolder; getUniqueTextDocument passes the publication id.
     */
    String getDefaultDirectoryPath(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer, String uid) {
        String parentDir = exchange.getIn().getHeader("mc_doc_directory_local_path", "", String.class);
        if(parentDir.isEmpty()) {
            parentDir = answer.getHeader("mc_tech_feed_root_dir", "", String.class);            
            if(parentDir.isEmpty()) {
                DateTime now = new DateTime();
                parentDir = Paths.get(ApplicationProperties.getInstance().LOCAL_STORAGE,"lostAndFound", Integer.toString(now.getYear()), SDF.format(now.toDate())).toString();
            }
        }
        return Paths.get(parentDir, uid).toString();
    }

    
    /**
     * The new content arrives already normalized. The stored content is re-extracted in fuzzy mode
     * and normalized the same way, so both sides are comparable.
     */
    private boolean fuzzyCheckSimilarity(ReadOnlyExchangeWrapper exchange, String newContent, MongoDBObject existingDoc) {
        boolean alreadyStored = false;
        
        String pubId = (String) existingDoc.get("mc_doc_publication_id");
        String storedContent = normalizeContent( getStoredContent(existingDoc, "fuzzy") );

        // An empty side counts as a duplicate, so pages whose text extracts to nothing are not
        // stored again.
        if (StringUtils.isEmpty(storedContent) || newContent.isEmpty()) { // if either new or stored content is empty, consider deduplicated
            alreadyStored = true;
        } else {
            String feedCategory = exchange.getIn().getHeader("mc_doc_feed_category", String.class);
            // If the new text only extends the stored one, it is a duplicate only for Syndication
            // feeds. For stored "A B" and new "A B C" on a Website feed, the prefix rule gives
            // false and the fuzzy check below decides.
            if (newContent.length() > storedContent.length()) {
                if (newContent.startsWith(storedContent)) {
                    alreadyStored = StringUtils.equals(feedCategory, "Syndication");
                }
                LOGGER.debug(getCounter()+"-------- pubId = {} uid = {} - new larger content found => alreadyStored = {}", pubId, existingDoc.getId(), alreadyStored);
            }
            else {
                // When the stored text is as long or longer and begins with the new text, the new
                // page is a truncated copy and counts as stored.
                alreadyStored = storedContent.startsWith(newContent);
                LOGGER.debug(getCounter()+"-------- pubId = {} uid = {} - stored larger content found => alreadyStored = {}", pubId, existingDoc.getId(), alreadyStored);
            }
        }

        if(!alreadyStored) {
            // A failed prefix rule still leaves the threshold-based similarity as a final chance
            // to match.
            alreadyStored = TextComparator.fuzzyEquals(similarityThreshold, newContent, storedContent);
            LOGGER.debug(getCounter()+"-------- pubId = {} uid = {} - threshold = {}  => alreadyStored = {}", pubId, existingDoc.getId(), similarityThreshold, alreadyStored);
        }
        
        return alreadyStored;
    }
    
    /**
     * Returns the stored hash, valid for the given mode. If the record was hashed under another
     * mode, the hash is recomputed from the stored content and saved both in the database and in
     * the in-memory record.
     */
    private String getDocMD5(MongoDBObject existingDoc, String mode) {
        LOGGER.debug(getCounter()+"getDocMD5 for url {}  mode {}", existingDoc.get("mc_doc_link"), mode );
        String prevMode = (String) existingDoc.get("mc_doc_hash_md5_mode");
        if(!StringUtils.equals(prevMode, mode)) { // check if deduplication mode has changed since last time, if yes => update stored MD5
            LOGGER.debug(getCounter()+"url {} dedup mod has changed (was {})", existingDoc.get("mc_doc_link"), (prevMode == null) ? "(null)" : prevMode);
            // Like the new content, the stored content is hashed raw in page mode and
            // whitespace-normalized in every other mode; otherwise the two hashes would never
            // match.
            String storedContent = "page".equals(mode) ? getStoredContent(existingDoc, mode) : normalizeContent( getStoredContent(existingDoc, mode) );
            // Empty stored content leaves the old hash and mode untouched, and that hash is what
            // gets returned.
            if (!StringUtils.isEmpty(storedContent)) {
                String docMD5 = HashingUtils.md5Hex(storedContent.getBytes());
                MongoDBObject upd = new MongoDBObject("mc_doc_hash_md5", docMD5)
                        .append("mc_doc_hash_md5_mode", mode);
                MediacentricDaoFactory.getDocumentDao().addOrUpdateFieldsForUID(upd, null, existingDoc.getId());    
                LOGGER.debug(getCounter()+"updating md5 for uid {} md5 = {} mode = {}", existingDoc.getId(), docMD5, mode);
                existingDoc.put("mc_doc_hash_md5", docMD5);
                existingDoc.put("mc_doc_hash_md5_mode", mode);
            }
        }
        return (String) existingDoc.get("mc_doc_hash_md5");
    }
    
    private String getStoredContent(MongoDBObject existingDoc, String mode) {
        String storedContent = null;
        
        // The saved file is preferred, and its .bak copy when one exists. Its text is re-extracted
        // in the requested mode so it is comparable with the new text (page mode keeps the raw
        // page). Otherwise the content is
        // taken from the content URI, or from the inline mc_doc_content. For a list, only its
        // first element is used.
        String mediaPath = (String)existingDoc.get("mc_doc_media_local_path");
        if( (mediaPath != null) && Paths.get(mediaPath).toFile().exists() ) {
            // The .bak copy, when present, is read instead of the saved file.
            if(Paths.get(mediaPath+".bak").toFile().exists()) {
                mediaPath = mediaPath+".bak"; // use the .bak file if it exists
            }
            LOGGER.debug(getCounter()+"url {}  getStoredContent from {}", existingDoc.get("mc_doc_link"), mediaPath );
            try {
                // The file is read with the charset recorded when it was written, UTF-8 when none
                // was recorded.
                String charset = (String)existingDoc.get("mc_doc_source_encoding");
                if(charset == null) {
                    charset = "UTF-8";
                }
                String pageContent = FileUtils.readFileToString( new File(mediaPath), charset);
                if ("page".equals(mode)) {
                    return pageContent;
                }
                LOGGER.debug(getCounter()+"uid {} : re-extract from stored doc with mode {}", existingDoc.getId(), mode);
                HtmlFulltextExtraction extractor = new HtmlFulltextExtraction(pageContent);
                storedContent = extractor.getMainContent("fulltext".equals(mode)).trim();
                
            } catch (BoilerpipeProcessingException | SAXException | IOException ex) {
                // An unreadable or unparsable file is logged and null is returned, which callers
                // treat as empty content.
                LOGGER.error(getCounter()+"uid {} : Failed to re-extract from html page : {}", existingDoc.getId(), ex.getMessage());
            }
        }
        else  {           
            LOGGER.debug(getCounter()+"url {}  getStoredContent reload content", (Object) existingDoc.get("mc_doc_link") );
            Object contentUri = existingDoc.get(ContentUtils.getContentKey("mc_doc_content") );
            if (contentUri != null) {
                if (contentUri instanceof BasicDBList) {
                    BasicDBList mongo_content_uri = (BasicDBList) contentUri;
                    if (!mongo_content_uri.isEmpty()) {
                        storedContent = ContentUtils.retrieveContent((String) mongo_content_uri.get(0));
                    }
                } else {
                    String mongo_content_uri = (String) contentUri;
                    if (!mongo_content_uri.isEmpty()) {
                        storedContent = ContentUtils.retrieveContent(mongo_content_uri);
                    }
                }
            } else {
                Object content = existingDoc.get("mc_doc_content");
                if (content != null) {
                    if (content instanceof BasicDBList) {
                        BasicDBList mongo_content = (BasicDBList) content;
                        if (!mongo_content.isEmpty()) {
                            storedContent = mongo_content.get(0).toString();
                        }
                    } else {
                        String mongo_content = content.toString();
                        if (!mongo_content.isEmpty()) {
                            storedContent = mongo_content;
                        }
                    }
                }
            }
        }

        return storedContent;
    }
    
    /**
     * Collapses every whitespace run to one space and trims: "  a\n\t b  " becomes "a b". Null
     * gives "", so callers can hash or compare without null checks.
     */
    String normalizeContent(String content) {
        if(content != null) {
            return content.replaceAll("\\s+", " ").trim(); // remove all consecutive spaces with a simple space and strip
        }
        return "";
    }
    
    /**
     * Finds a record with exactly this hash whose link matches the URL after its query, fragment
     * and one trailing slash are removed. The first match in cursor order is returned.
     */
    private MongoDBObject lookupDocMD5(String url, String docMD5) {
        LOGGER.debug("IN lookupDocMD5 url = {} md5 = {}", url, docMD5);
        
        // Only the hash, mode, link and father fields are fetched, plus the id; process reads the
        // id and father uid of the result.
        MongoDBObject fields = new MongoDBObject("mc_doc_hash_md5", 1)
                .append("mc_doc_hash_md5_mode", 1)
                .append("mc_doc_link", 1)
                .append("mc_doc_father_uid", 1);
        
        String baseUrl = url.replaceFirst("[?#].*$","").replaceFirst("/$","");

        // Try-with-resources closes the cursor even when a match returns early.
        try  (DBCursor cursor = MediacentricDaoFactory.getDocumentDao().find(new MongoDBObject("mc_doc_hash_md5", docMD5), fields)){
            while(cursor.hasNext() ) {
                MongoDBObject doc = new MongoDBObject(cursor.next());
                String prevUrl = doc.getString("mc_doc_link", "").replaceFirst("[?#].*$","").replaceFirst("/$", "");
                if(prevUrl.equals(baseUrl)) {
                    LOGGER.debug("lookupDocMD5 found prev uid {} url = {}", doc.getId(), doc.getString("mc_doc_link", ""));
                    return doc;
                }                
            }
        }
        return null;
    }
}
