/*
 * Imports the results of an external speech recognition run into a feed. process takes the path of
 * a JSON configuration file from the exchange headers. loadConfiguration fills the instance fields
 * from that file, so processAsrMapFile, which reads those fields, must run after it. Each line of
 * the audio map file pairs a transcript name with an audio path; both are resolved under their
 * configured roots, a document uid is found or created in MongoDB, headers are gathered from the
 * stored record, the path-based extract rules, the transcript language and an optional JSON
 * sidecar, and a new exchange is sent asynchronously to the media_audio_remote_result_processing
 * queue. The configuration file is deleted once processing ends.
 */
package com.fenrerex.mediacentric.foldertracker.asr.audit;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.file.MediaFile;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fenrerex.mediacentric.foldertracker.processor.ImportFolderCopyFile;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.DBObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.impl.DefaultExchange;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportAsrAuditResults extends NotificationProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportAsrAuditResults.class);

    private final DataManager dataManager;

    /**
     * Read from copy_audio. When true, the audio is copied or converted into the document folder;
     * when false, a symbolic link to the source file is made there instead.
     */
    private boolean copyAudio;

    /**
     * Text file with one entry per line: a transcript name, whitespace, then an audio path
     * relative to audioRootPath.
     */
    private File audioMapFile;

    private File audioRootPath;

    private File transRootPath;

    /**
     * Suffix of the JSON sidecar file that holds extra metadata for an audio file. When it is
     * null, no sidecar is looked for.
     */
    private String metadataExt = null;

    /**
     * Keyed by a substring that an audio relative path must contain. Each value maps a metadata
     * field name to a regex whose first group gives the field value.
     */
    protected Map<String, Map<String, Pattern>> extractRules = new HashMap();

    /**
     * Joda formatters keyed "ruleKey/fieldKey", present only for rule items that gave a format.
     * Other _date fields fall back to DateHelper.COMMONS_FORMATTERS.
     */
    private final Map<String, DateTimeFormatter> dateFormat = new HashMap();

    /**
     * Extensions tried, in this order, when no file has the exact transcript name.
     */
    private final String[] transResSuffixes = {"vml", "xml"};

    /**
     * Both letter cases are listed so that upper-case extensions are found where file lookups are
     * case-sensitive.
     */
    private final String[] audioSuffixes = {"wav", "WAV", "mp3", "MP3"};

    /**
     * Captures the lang attribute of a Speaker element: a line containing <Speaker id="s1"
     * lang="fra"> yields fra.
     */
    private static final Pattern LANG_PATTERN = Pattern.compile("<Speaker [^>]*lang=\\\"([^\\\"]+)\\\"");

    /**
     * Computed once when the class loads. Icons named after an audio format, such as wav.png, are
     * looked up in this folder.
     */
    private static final String ICONS_ROOT_DIR = PathUtils
            .getExposedPath(Paths.get(ApplicationProperties.getInstance().IMG_REPOSITORY, "mimetypes").toString());

    public ImportAsrAuditResults(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);

    }


    /**
     * A missing feed id or an unknown feed pushes an error and returns before the try block, so
     * the configuration file is left on disk in those two cases. Otherwise the file is deleted in
     * finally, whether or not processing failed.
     */
    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        String filePath = exchange.getIn().getHeader("camelfileabsolutepath", "", String.class);
        LOGGER.info("Processing asr audit results for {}", filePath);

        setUserId(exchange.getIn().getHeader("mc_tech_user_id", String.class));
        Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
        if (feedId == null) {
            LOGGER.debug("No feed_id found in headers");
            pushNotifierError("Missing feed_id header", "No feed_id found in headers");
            return;
        }

        Feed feed = dataManager.getFeed(feedId);
        if (feed == null) {
            LOGGER.debug("No feed with id " + feedId + " found in database");
            pushNotifierError("Invalid feed id", "No feed with id " + feedId + " found in database");
            return;
        }
        // A blank path skips all work without any notification or deletion.
        if (StringUtils.isNotBlank(filePath)) {
            try {
                LOGGER.debug("load config");
                loadConfiguration(filePath);
                LOGGER.debug("processAsrMapFile");

                processAsrMapFile(exchange, feed);
            } catch (Exception ex) {
                String msg = String.format(
                        "Failed to process input file %s: %s %s",
                        filePath,
                        ex.getClass().getName(),
                        ex.getMessage());
                LOGGER.error(msg, ex);
                pushNotifierError("Failed to process input file", msg);
            } finally {
                File f = new File(filePath);
                if (f.exists()) {
                    boolean isDeleted = f.delete();
                    if (!isDeleted) {
                        LOGGER.warn("Failed to delete file {}", filePath);
                    }
                }
                // Called even when the file was already gone or could not be deleted.
                ImportFolderCopyFile.forgetDeletedFile(exchange, feed, f);
            }


        }

    }


    /**
     * Checks audio_map_file, audio_root_path and trans_path in that order and throws at the first
     * one that is absent or names nothing on disk, so the fields from earlier entries may already
     * be overwritten by then. For extract_rules {"/radio/": {"pub_date": {"regex": "_(\\d{8})_",
     * "format": "yyyyMMdd"}}}, extractRules gains "/radio/" mapped to a pub_date pattern, and
     * dateFormat gains the key "/radio//pub_date".
     */
    protected void loadConfiguration(String configFile) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> params = mapper.readValue(new File(configFile), Map.class);

        String value = (String) params.get("audio_map_file");
        if (StringUtils.isEmpty(value)) throw new Exception("Invalid asr audit configuration file : missing audio_map_file entry");
        audioMapFile = new File(value);
        if (!audioMapFile.exists()) {
            throw new Exception(String.format("File not found : %s", audioMapFile));
        }

        value = (String) params.get("audio_root_path");
        if (StringUtils.isEmpty(value))
            throw new Exception("Invalid asr audit configuration file : missing audio_root_path entry");

        this.audioRootPath = new File(value);
        if (!(this.audioRootPath.exists() && this.audioRootPath.isDirectory()))
            throw new Exception(String.format("Directory not found : %s", this.audioRootPath));

        value = (String) params.get("trans_path");
        if (StringUtils.isEmpty(value))
            throw new Exception("Invalid asr audit configuration file : missing trans_path entry");
        this.transRootPath = new File(value);
        if (!(this.transRootPath.exists() && this.transRootPath.isDirectory()))
            throw new Exception(String.format("Directory not found : %s", transRootPath));

        // A value that is present but not a JSON boolean makes the cast throw, which reaches the
        // catch in process.
        copyAudio = (Boolean) params.getOrDefault("copy_audio", Boolean.FALSE);

        Map<String, Object> rules = (Map<String, Object>) params.get("extract_rules");
        if (rules != null) {
            rules.entrySet().stream().forEach(rule -> {
                Map<String, Pattern> patterns = new HashMap<String, Pattern>();
                ((Map<String, Map<String, String>>) rule.getValue()).entrySet().stream().forEach(item -> {
                    Map<String, String> subItem = item.getValue();
                    String regex = subItem.get("regex");
                    // An item without a regex is only logged. The rule itself is still stored with
                    // its remaining patterns.
                    if (StringUtils.isEmpty(regex)) {
                        String msg = String.format("Missing regex for %s - %s", rule.getKey(), item.getKey());
                        LOGGER.warn(msg);
                    } else {
                        patterns.put(item.getKey(), Pattern.compile(regex));
                        String format = subItem.get("format");
                        if (!StringUtils.isEmpty(format))
                            this.dateFormat.put(String.format("%s/%s", rule.getKey(), item.getKey()), DateTimeFormat.forPattern(format));
                    }
                });
                // A rule key that was already loaded has its patterns replaced.
                this.extractRules.put(rule.getKey(), patterns);
            });

        } else  LOGGER.info("No extract rules found");

        // An absent metadata_ext entry leaves the field null, which turns off sidecar loading.
        metadataExt = (String) params.get("metadata_ext") ;
    }

    protected void processAsrMapFile(ReadOnlyExchangeWrapper exchange, Feed feed) {
        // An IOException raised outside the per-item audio block, such as from the transcript
        // read, the sidecar read or the transcript copy, leaves the loop here, and the remaining
        // map lines are not processed.
        try {
            File feedRootDirectory = new File(CamelFeedsUtils.getInstance().getFeedRootDir(feed));
            FileUtils.ensureDirExists(feedRootDirectory);
            // Splits at the first whitespace run: "rec01 news/show/rec01" gives group 1 rec01 and
            // group 2 news/show/rec01. Group 2 may itself contain spaces. A line with only one
            // token does not match and is skipped without a warning.
            Pattern splitter = Pattern.compile("^([^\\s]+)\\s(.+)$");
            for (String line : Files.readAllLines(this.audioMapFile.toPath())) {
                LOGGER.debug("Processing : {}", line);
                Matcher m = splitter.matcher(line.trim());

                if (m.matches()) {
                    Path transresultPath = getActualPath(this.transRootPath.getPath(), m.group(1), transResSuffixes);
                    if (transresultPath == null) {
                        String msg = String.format("No readable transcript file with name %s found in folder %s", m.group(1), this.transRootPath);
                        LOGGER.warn(msg);
                        pushNotifierWarning("transcript file not found", msg);
                    } else {

                        String audioRelPath = m.group(2);
                        LOGGER.debug("processing trans {} ", transresultPath.toString());
                        // Drops only the last extension: rec01.xml gives rec01. A transcript found
                        // under its exact name without an extension keeps that name.
                        String pubId = transresultPath.getFileName().toString().replaceFirst("\\.[a-zA-Z0-9]+$", "");
                        // test if the record already exists
                        MongoDBObject query = new MongoDBObject("mc_doc_feed_id", feed.getFeedId()).append("mc_doc_publication_id", pubId);
                        DBObject dbobj = MediacentricDaoFactory.getDocumentDao().findOne(query);
                        String uid = null;
                        boolean isUpdate = false;
                        // a record without media path (its audio failed) is taken as a new item
                        if (dbobj != null && dbobj.get("media_local_path") != null) {
                            LOGGER.info("Document uid {} already exists for feed {} pubid {}, updating it", dbobj.get("_id"), feed.getFeedId(), pubId);
                            // Reusing the stored _id makes the update overwrite the same document
                            // and folder.
                            uid = dbobj.get("_id").toString();
                            isUpdate = true;
                        }
                        Path audioPath = getActualPath(this.audioRootPath.getPath(), audioRelPath, audioSuffixes);
                        // For an update, a missing audio file is tolerated because the media path
                        // stored in the record is reused instead.
                        if (audioPath == null &&  !isUpdate) {
                            String msg = String.format("No readable audio file with subpath %s found in folder %s", m.group(2), this.audioRootPath);
                            LOGGER.warn(msg);
                            pushNotifierWarning("audio file not found", msg);
                        } else {

                            // A separate InOnly exchange is built for each map line, so every
                            // document is sent on its own and no reply is awaited.
                            Exchange newExchange = new DefaultExchange(exchange.getContext());
                            newExchange.setPattern(ExchangePattern.InOnly);
                            AnswerMessageWrapper newMsg = AnswerMessageWrapper.create(newExchange.getIn());

                            // Stored fields become mc_doc_ headers. Collections are joined with
                            // newlines, so ["a","b"] becomes "a\nb".
                            if (isUpdate) {
                                for (String key : dbobj.keySet()) {
                                    if (!"_id speech speech_translated".contains(key)) {
                                        Object value = dbobj.get(key);
                                        if (value instanceof Collection) {
                                            LOGGER.debug("UPDATE COLLECTION {}", key);
                                            newMsg.setHeader("mc_doc_" + key, StringUtils.join((Collection) (dbobj.get(key)), "\n"));
                                        } else {
                                            LOGGER.debug("UPDATE KEY {}", key);
                                            newMsg.setHeader("mc_doc_" + key, dbobj.get(key));
                                        }
                                    }
                                }

                            }

                            // get lang
                            String lang = extractMetaData(newMsg.getHeaders(), transresultPath.toString(), audioRelPath);
                            // The headers already written by extractMetaData are dropped with the
                            // unsent exchange.
                            if (lang == null) {
                                LOGGER.warn("Failed to extract lang from {}, skipping file", transresultPath);
                            } else {
                                if (uid == null) {
                                    // Only new items reach this call, which asks MongoTools for an
                                    // id for the same feed and publication query.
                                    uid = MongoTools.getMongoID(query, false);
                                }
                                // extract metadata (kept in the record too, which the update branch copies)
                                Map<String, Object> kept = new HashMap<>();
                                // Sidecars are read only for new items.
                                if (metadataExt != null && ! isUpdate) {
                                    // With metadata_ext set to .json, rec01.wav.json is tried
                                    // first, then rec01.json, which replaces the audio extension.
                                    File metadataFile = new File(audioPath.toString() + metadataExt);
                                    if (!metadataFile.exists()) {
                                        metadataFile = new File(audioPath.toString().replaceFirst("\\.[a-zA-Z0-9]*$", metadataExt));
                                    }
                                    if (metadataFile.exists()) {
                                        LOGGER.debug("loading metadata from  {} for uid {}", metadataFile.toString(), uid);
                                        ObjectMapper mapper = new ObjectMapper();
                                        Map<String, Object> metadata = mapper.readValue(metadataFile, Map.class);
                                        for (Map.Entry<String, Object> e : metadata.entrySet()) {
                                            // Keys ending in _date are parsed as W3C dates and given in
                                            // Solr date format. A key that fails to parse is dropped and
                                            // logged, and the others are still set.
                                            if (e.getKey().endsWith("_date")) {
                                                try {
                                                    kept.put("mc_doc_" + e.getKey(), DateHelper.getSolrDateFormat(
                                                            DateHelper.parseDate(e.getValue().toString(), DateHelper.W3C_FORMATTER)));
                                                } catch (ParseException ex) {
                                                    LOGGER.error("Failed to parse date for json {} : {}", metadataFile.toString(), ex.getMessage());
                                                }
                                            } else {
                                                kept.put("mc_doc_" + e.getKey(), e.getValue());
                                            }
                                        }
                                    }
                                }
                                // Added after the rule-based headers, so a sidecar value overrides
                                // a path-extracted value with the same key.
                                newMsg.getHeaders().putAll(kept);
                                // PUSH metadata in answer headers
                                CamelFeedsUtils.getInstance().pushFeedInHeaders(newMsg, feed);
                                newMsg.setHeader("mc_doc_uid",                      uid);
                                newMsg.setHeader("mc_doc_publication_id",           pubId);
                                // For feed 7 and publication rec01 this gives folder_7_rec01.
                                newMsg.setHeader("mc_doc_publication_unique_id",    String.format("folder_%d_%s", feed.getFeedId(), pubId));
                                // Reset to the current time on every run, updates included.
                                newMsg.setHeader("mc_doc_collected_date",           DateHelper.getSolrDateFormat(new Date()));

                                // prepare local directory
                                Path directoryLocalPath = Paths.get(newMsg.getHeader("mc_tech_feed_root_dir", String.class), uid);
                                FileUtils.ensureDirExists(directoryLocalPath.toFile());

                                // create media files
                                File mediaFile;

                                if (! isUpdate) {
                                    try {
                                        // get info from audio file
                                        MediaFile audioFile = new MediaFile(audioPath.toString());
                                        audioFile.pushPropertiesInHeaders(newMsg.getHeaders());
                                        // generate the local path
                                        String mcName = audioPath.toString();
                                        // The suffix runs from the last dot, so /src/rec01.WAV
                                        // gives .WAV before PathUtils normalizes it.
                                        String mediaSuffix = mcName.substring(mcName.lastIndexOf("."));
                                        mediaFile = Paths.get(directoryLocalPath.toString(), pubId + PathUtils.getNormalizedPath(mediaSuffix)).toFile();
                                        // copy/encode in destination
                                        if (copyAudio) {
                                            // WAV audio with a PCM codec, and formats contained in
                                            // "mp3 mpeg", are copied unchanged. Any other format
                                            // is converted.
                                            if (    ("wav".equals(audioFile.getFormat()) && StringUtils.containsIgnoreCase(audioFile.getACodec(), "pcm"))
                                                    || StringUtils.contains("mp3 mpeg", audioFile.getFormat())) {
                                                // just copy file
                                                FileUtils.copyFile(audioFile, mediaFile);
                                            } else {
                                                // convert for HTML5Audio
                                                audioFile.convertForHtml5Audio(mediaFile.toString());
                                            }
                                        } else {
                                            // create symbolic link
                                            Files.createSymbolicLink(mediaFile.toPath(), audioPath);
                                        }
                                        newMsg.setHeader("mc_doc_media_local_path", mediaFile.getPath());

                                        // A wav format selects ICONS_ROOT_DIR/wav.png; an unknown
                                        // format selects _blank.png.
                                        String icon = audioFile.getFormat();
                                        if (icon != null) {
                                            icon = Paths.get(ICONS_ROOT_DIR, icon + ".png").toString();
                                        } else {
                                            icon = Paths.get(ICONS_ROOT_DIR, "_blank.png").toString();
                                        }
                                        newMsg.setHeader("mc_doc_title", audioFile.getName());
                                        newMsg.setHeader("mc_doc_valid", true);

                                        Path mediaViewPath = Paths.get(directoryLocalPath.toString(), String.format("mediaview_%s", uid));
                                        // Files.copy without options fails if mediaview_<uid>
                                        // already exists, which also skips the item.
                                        Files.copy(PathUtils.getLocalPath(icon).toPath(), mediaViewPath);
                                        newMsg.setHeader("mc_doc_media_view_path", PathUtils.getExposedPath(mediaViewPath.toFile()));
                                        newMsg.setHeader("mc_doc_image_path", icon);
                                        // the media path and document headers kept in the record, which the update branch copies
                                        audioFile.pushPropertiesInHeaders(kept);
                                        for (String key : new String[] {"mc_doc_media_local_path", "mc_doc_title", "mc_doc_valid",
                                                "mc_doc_media_view_path", "mc_doc_image_path"}) {
                                            kept.put(key, newMsg.getHeaders().get(key));
                                        }
                                        MongoTools.upsert(uid, kept, null, null);
                                    } catch (IOException e) {
                                        LOGGER.error("Failed to analyse audio file {}, giving up", audioPath);
                                        // The item is skipped: its transcript is not copied and
                                        // nothing is sent.
                                        continue;
                                    }
                                } else {
                                    // For an update, the media path comes from the record copied
                                    // into the headers above.
                                    String mediaLocalPath = newMsg.getHeader("mc_doc_media_local_path", String.class);
                                    if (StringUtils.isEmpty(mediaLocalPath)) {
                                        LOGGER.error("Empty media_local_path for uid {} trans {}, skipping file", uid, transRootPath);
                                        continue;
                                    }
                                    mediaFile = new File(mediaLocalPath);
                                }

                                // copy asr result
                                FileUtils.copyFile(transresultPath.toFile(), new File(PathUtils.getASRResultPath(mediaFile.toString())));

                                LOGGER.info("Sending uid {} file {} to {} queue", uid, transresultPath.toString(), "media_audio_remote_result_processing");
                                mProducer.asyncSend(CamelUtils.prepareEndpoint(false, "media_audio_remote_result_processing"), newExchange);
                            }
                        }
                    }
                }

            }
        } catch (IOException ex) {
            // process() sees no exception, so the notifier error is pushed here.
            java.util.logging.Logger.getLogger(ImportAsrAuditResults.class.getName()).log(Level.SEVERE, null, ex);
            pushNotifierError("Failed to process audio map file",
                    String.format("Failed to process audio map file %s: %s %s", this.audioMapFile, ex.getClass().getName(), ex.getMessage()));
        }

    }

    /**
     * Rejects a name that escapes rootDir after normalization, such as ../x. An existing exact
     * name is returned without a readability check. Otherwise each extension is tried in order,
     * and only a readable file is accepted. For name rec01 under /t, if /t/rec01 and /t/rec01.vml
     * are absent but /t/rec01.xml exists, /t/rec01.xml is returned. The method returns null when
     * nothing is found.
     */
    private Path getActualPath(String rootDir, String name, String[] extensions) {
        Path root = Paths.get(rootDir).toAbsolutePath().normalize();
        Path p = Paths.get(rootDir, name);
        if (!isUnderRoot(root, p)) {
            LOGGER.warn("Path {} is outside of folder {}, ignoring it", name, rootDir);
            return null;
        }
        if (p.toFile().exists()) return p;

        for (String ext : extensions) {
            p = Paths.get(rootDir, name + "." + ext);
            if (isUnderRoot(root, p) && p.toFile().exists() && p.toFile().canRead()) {
                return p;
            }
        }
        return null;
    }

    private static boolean isUnderRoot(Path root, Path p) {
        // Path.startsWith compares whole name elements, so /t2/a is not under /t.
        return p.toAbsolutePath().normalize().startsWith(root);
    }

    /**
     * Applies every rule whose key occurs in audioRelPath. For each pattern, the first group of
     * the first match becomes the mc_doc_ value. A _date field is parsed with the rule's Joda
     * format if one was given, else with DateHelper.COMMONS_FORMATTERS. A common-format failure
     * drops the field, while a Joda parse failure throws an unchecked exception that this method
     * does not catch.
     */
    protected String extractMetaData(Map<String, Object> answer, String transResult, String audioRelPath) throws IOException {
        extractRules.entrySet().stream()
                .filter(e -> audioRelPath.contains(e.getKey()))
                .forEach(e -> {
                    System.out.println(" OK  " + audioRelPath);
                    e.getValue().entrySet().stream().forEach(p -> {
                        Matcher m1 = p.getValue().matcher(audioRelPath);
                        if (m1.find()) {
                            String value = m1.group(1);
                            if (p.getKey().endsWith("_date")) {
                                DateTimeFormatter dtf = this.dateFormat.get(String.format("%s/%s", e.getKey(), p.getKey()));
                                if (dtf != null) {
                                    value = DateHelper.getSolrDateFormat(dtf.parseDateTime(m1.group(1)).toDate());
                                } else {
                                    try {
                                        value = DateHelper.getSolrDateFormat(DateHelper.parseDate(m1.group(1), DateHelper.COMMONS_FORMATTERS));
                                    } catch (ParseException ex) {
                                        LOGGER.error("Failed to parse date {} : {}", m1.group(1), ex.getMessage());
                                        value = null;
                                    }
                                }
                            }

                            if (value != null) answer.put("mc_doc_" + p.getKey(), value);
                        }
                    });
                });
        // Only the first lang attribute found is used. A transcript without one returns null, and
        // the caller then skips the item.
        for (String line : FileUtils.readLines(new File(transResult), Charset.forName("UTF-8"))) {
            Matcher m = LANG_PATTERN.matcher(line);
            if (m.find()) {
                answer.put("mc_doc_lang", m.group(1));
                return m.group(1);
            }
        }
        return null;
    }
}
