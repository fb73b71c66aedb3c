/*
 * Translates a document carried on a Camel exchange into a configured target language and writes
 * the results as answer headers. process resolves the source language from headers and picks a
 * target from pairs parsed out of the lang.translation property, or the reverse language when the
 * document is already in its target, then calls doTranslate. doTranslate first translates one
 * file: the media file at mc_doc_media_local_path unless it is an image, otherwise the document
 * content from its URI or a temporary file. It then sends the title, description, content,
 * pixel2text and speech headers to the translator as one map. Asynchronous file jobs are recorded
 * in the processing store while they run, and the diagnostic field carries the latest message
 * across these methods into user notifications.
 */
package com.fenrerex.mediacentric.mediaprocessing.text.translation;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.html.HtmlFulltextExtraction;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.ImageFilenameFilter;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.commons.language.LanguageISOCodeFactory;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoProcessing;

import de.l3s.boilerpipe.BoilerpipeProcessingException;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Uses the inherited notifier user id and the pushNotifierError and pushNotifierWarning calls to
 * report outcomes for the document's uid.
 */
public class LightTranslationProcessor extends NotificationProcessor {

    /**
     * Target for a lang.translation entry that names only a source language, so an entry "ger"
     * alone becomes ger to eng.
     */
    private static final String TARGET_LANG_DEFAULT = "eng";
    /**
     * Character count above which content without a URI is written to a temp file and translated
     * as a file. The constructor replaces this default with translation.maxTextLength, and
     * Integer.parseInt throws NumberFormatException if that value is not numeric.
     */
    private int maxTextLength = 1024;
    /**
     * Source-to-target map filled by initLanguagePairs; process reports a defined language that is
     * missing from it as unsupported.
     */
    private Map<LanguageISOCode, LanguageISOCode> lngTranslateFromTo;
    /**
     * Target used when a document is already in its configured target language. It stays null when
     * no reverse trigram was given or when lang.translation yields no pairs.
     */
    private LanguageISOCode translateReverse;
    private Translator translator;
    private static final Logger LOGGER = LoggerFactory.getLogger(LightTranslationProcessor.class);
    private static final String[] MAIN_WEB_IMG_SUFFIXES = {"jpg", "jpeg", "png", "gif"};
    /**
     * Header names whose values are translated; each result is written back under the same name
     * plus "_translated".
     */
    private static final String[] FIELDS_TO_TRANSLATE = {"mc_doc_title", "mc_doc_description", "mc_doc_content",
        "mc_doc_pixel2text", "mc_doc_speech"};

    private final LanguageISOCodeFactory languageISOCodeFactory;
    /**
     * Message from the latest attempt, used as the failure detail in notifications. It is reset at
     * the start of each request.
     */
    private String diagnostic = "Translation done";
    /**
     * When true, process returns at once without touching headers, the user id or diagnostic.
     */
    private boolean bypass = false;
    /**
     * Only accept(null, fileName) is used, and an image media file is sent on to the text content
     * instead.
     */
    private ImageFilenameFilter imgFilter = new ImageFilenameFilter();

    @Override
    protected String getComponent() {
        return "Translation";
    }

    /**
     * The reverse trigram is resolved only when initLanguagePairs reports pairs, so with a blank
     * lang.translation translateReverse stays null and no reverse translation can happen.
     */
    public LightTranslationProcessor(LanguageISOCodeFactory languageISOCodeFactory, Translator trsl, String reverse) {
        this.languageISOCodeFactory = languageISOCodeFactory;
        this.lngTranslateFromTo = new HashMap();
        this.translator = trsl;

        if (this.initLanguagePairs()) {
            if (reverse == null) {
                this.translateReverse = null;
            } else {
                this.translateReverse = languageISOCodeFactory.getLanguageIsoCodeByTrigramm(reverse);
            }
        }
        // Both properties are read once here, not per request.
        this.maxTextLength = Integer.parseInt(ApplicationProperties.getInstance().getProperty("translation.maxTextLength", "1024"));
        this.bypass = Boolean.parseBoolean(ApplicationProperties.getInstance().getProperty("bypass.translation", "false"));
    }

    public LightTranslationProcessor(LanguageISOCodeFactory languageISOCodeFactory, Translator trsl) {
        this(languageISOCodeFactory, trsl, null);
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

        // The language falls back from mc_doc_lang to mc_doc_lang_hint and then to "und"; "yue" is
        // then remapped to "chi" before the lookup.
        String langPresumed = exchange.getIn().getHeader("mc_doc_lang_hint", "und", String.class);
        String lang = exchange.getIn().getHeader("mc_doc_lang", langPresumed, String.class);
        if (lang.equals("yue")) {
            LOGGER.debug("forcing YUE to CHI langCode");
            lang = "chi";
        }
        LanguageISOCode lngDetected = this.languageISOCodeFactory.getLanguageIsoCodeByTrigramm(lang);
        String userId = exchange.getIn().getHeader("mc_tech_user_id", String.class);
        String procRequest = exchange.getIn().getHeader("mc_tech_proc_request", "", String.class);
        String uid = exchange.getIn().getHeader("mc_doc_uid", "", String.class);
        
        // The failure notifications sent by process go out only when a user id is present and the
        // request type is "translation" in any letter case.
        final boolean doNotify = StringUtils.isNotEmpty(userId) && StringUtils.equalsIgnoreCase(procRequest, "translation");
        boolean ok = false;

        if (bypass) {
            LOGGER.debug("Bypassing Translate request for uid {} procRequest {} userId {}", uid, procRequest, userId);
            return;
        }

        LOGGER.debug("Translate request for uid {} procRequest {} userId {}", uid, procRequest, userId);
        // the user of this message (none: no user), not that of the message before
        this.setUserId(userId);
        // Reset here so a failure notification never reports a previous document's message; later
        // steps overwrite it on each failure or file result.
        this.diagnostic = "No translation done for document " + uid + " (lang " + lngDetected.getCode2b() + ")";

        // A defined language gets its mapped target, or null when it is not configured. An
        // undefined one gets UNDEFINED, which then equals the source and can only lead to a
        // reverse translation.
        LanguageISOCode translateTo;
        if (!lngDetected.equals(LanguageISOCode.UNDEFINED)) {
            translateTo = this.lngTranslateFromTo.get(lngDetected);
        } else {
            translateTo = LanguageISOCode.UNDEFINED;
        }

        // Example: with the pair fre-eng, a "fre" document maps to eng, differs from it, and goes
        // to doTranslate(fre, eng). With the single entry eng and reverse fre, an "eng" document
        // maps to itself and is translated from eng to fre.
        if (translateTo != null) {
            if (lngDetected.equals(translateTo)) {
                // The reverse is skipped when none is configured or when it equals the source,
                // since that would translate into the same language.
                boolean noReverse = this.translateReverse == null || lngDetected.equals(this.translateReverse);
                if (!noReverse && lngDetected.equals(translateTo)) {
                    LOGGER.debug("TRAD: for uid "
                            + exchange.getIn().getHeader("mc_doc_uid", "", String.class)
                            + " lang=" + lngDetected.getCode2b());
                    ok = this.doTranslate(exchange, answer, lngDetected, this.translateReverse);
                }
            } else if (this.lngTranslateFromTo.keySet().contains(lngDetected)) {
                LOGGER.debug("TRAD: for uid " + exchange.getIn().getHeader("mc_doc_uid", "", String.class)
                        + " lang=" + lngDetected.getCode2b());

                ok = this.doTranslate(exchange, answer, lngDetected, this.lngTranslateFromTo.get(lngDetected));
            }

            // Also reached when no translation was attempted, such as a same-language document
            // without a reverse target. The detail is then the value set at the start of the request.
            if (doNotify && !ok) {
                this.pushNotifierError("Document " + uid +" : translation failed", this.diagnostic, uid);
            }

        } else {
            // Reached for a defined language that is missing from lngTranslateFromTo.
            LOGGER.debug("TRAD: for uid " + uid + " lang=" + lngDetected.getCode2b() + " not available ! " + procRequest);
            if (doNotify) {
                this.pushNotifierError("Document " + uid +" : translation failed", "Failed to translate Document with uid "
                        + uid + ": unsupported source language " + lngDetected.getCode2b(), uid);
            }
        }

    }

    /**
     * Runs a file step and then a field step. The result is the field step's outcome, true when no
     * field has text, and it replaces the file step's result. The file step's result stands only
     * when an exception stops the field step, and paths under /mcapi return false.
     */
    protected boolean doTranslate(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer, LanguageISOCode from, LanguageISOCode to) {
        // Guard for a missing target; diagnostic then becomes the detail of the failure
        // notification sent by process.
        if (to == null) {
            this.diagnostic = "No available translation engine for lang " + from.getCode2b();
            LOGGER.debug(this.diagnostic);
            return false;
        }

        boolean ok = false;
        String uid = exchange.getIn().getHeader("mc_doc_uid", "", String.class);

        String mediaLocalPath = exchange.getIn().getHeader("mc_doc_media_local_path", "", String.class);
        String procRequest = exchange.getIn().getHeader("mc_tech_proc_request", String.class);
        // Gates only mc_doc_speech in the field step.
        Boolean speechUpdated = exchange.getIn().getHeader("mc_tech_speech_updated", false, Boolean.class);
        boolean isDocText = false;
        boolean fileTranslated = false;

        LOGGER.debug("in do translate uid {}", uid);

        // An existing record with an async job id only triggers a warning; the translation still
        // runs, and the record is handed to translateFile for reuse.
        MongoProcessing processing = MediacentricDaoFactory.getProcessingDao().findByUidAndType(uid, "translation");
        if (processing != null && !StringUtils.isEmpty(processing.getAsyncJobId())) {
            LOGGER.info("An active translation processing request already exists for uid " + uid + " with async id = " + processing.getAsyncJobId());
            // we resend a notification
            if (StringUtils.isNotEmpty(getUserId()) && StringUtils.isNotEmpty(procRequest)) {
                this.pushNotifierWarning("Document " + uid + " : translation processing request already exists", "An active translation processing request already exists for this document (job id = " + processing.getAsyncJobId() + ")", uid);
            }
        } else {
            LOGGER.trace("No registered processing for uid {} proc {}", uid, "translation");
        }


        Path largeContentFile = null;
        try {
            // on traduit d'abord le contenu
            String encoding = exchange.getIn().getHeader("mc_doc_source_encoding", "UTF-8", String.class);
            Path fileToTranslate = null;
            // recherche de l'image media principale
            // mediaLocalPath ==> image media principale à traduire
            if (mediaLocalPath.isEmpty() || this.imgFilter.accept(null, Paths.get(mediaLocalPath).getFileName().toString())) {
                // sinon on regarde si mc_doc_content_uri est rempli => contenu du document à traduire
                fileToTranslate = largeContentFile = this.getLargeContentFile(uid, exchange);
                LOGGER.trace(" file to translate is large content file");
            } else {
                fileToTranslate = Paths.get(mediaLocalPath);
                LOGGER.trace(" file to translate is mediafile {}", mediaLocalPath);
            }
            if (fileToTranslate != null) {
                // Path.startsWith compares whole name elements, so /mcapi/x matches but /mcapi2/x
                // does not; the finally block still removes any temp file.
                if (fileToTranslate.startsWith("/mcapi")) {
                    // les fichiers sous /mcapi ne sont pas traduits
                    return false;
                }
                // mediaDir is fixed from the first candidate, so the translation of a fallback
                // content file is also written beside the media file.
                Path mediaDir = fileToTranslate.getParent();
                Path translatedPath = fileToTranslate;
                // Each pass tries one candidate. A missing or unsupported file ends the loop,
                // while a media file whose translation fails is replaced by the content file.
                while (fileToTranslate != null && !fileTranslated) {

                    LOGGER.debug("Check filetotranslate {}\u00a0", fileToTranslate);
                    String mediaName = fileToTranslate.getFileName().toString();
                    // Example: with target code2b "eng" and media /data/a/report.pdf, the result
                    // path is /data/a/eng.report.pdf.
                    translatedPath = Paths.get(mediaDir.toString(), to.getCode2b() + "." + mediaName);

                    if (!fileToTranslate.toFile().exists()) {
                        fileToTranslate = null;
                        continue;
                    }
                    LOGGER.debug("File to translate exists");

                    isDocText = FileUtils.isTextDocument(fileToTranslate);
                    LOGGER.info("fileToTranslate = {} ", mediaLocalPath);
                    if (!this.translator.canTranslateFile(fileToTranslate)) {
                        fileToTranslate = null;
                        continue;
                    }


                    fileTranslated = this.translateFile(uid, answer, fileToTranslate, translatedPath, encoding, from, to, processing);
                    LOGGER.debug("!!!!!!!!!!! fileTranslated {} for fileToTranslate {}", fileTranslated, fileToTranslate);
                    // The target language and engine headers are set after a success, and also
                    // after any content-file attempt whatever its result, which ends the loop.
                    // Only a failed media-file attempt goes on to the content file.
                    if (fileTranslated || !fileToTranslate.toString().equals(mediaLocalPath)) {
                        answer.setHeader("mc_doc_target_lang", to.getCode2b());
                        answer.setHeader("mc_doc_idx_translation_engine", this.translator.getEngine());
                        break;
                    }

                    // A null here ends the loop with fileTranslated false.
                    fileToTranslate = largeContentFile = this.getLargeContentFile(uid, exchange);
                }

                if (fileTranslated) {
                    // on créé le lien symbolique de la mediaview pour la traduction
                    if (StringUtils.isNotEmpty(mediaLocalPath)) {
                        String mediaview = answer.getHeader("mc_doc_media_view_path", String.class);
                        if (!StringUtils.isBlank(mediaview)) {

                            // The media view path is made local through PathUtils and compared as
                            // a string with mediaLocalPath; equal paths need no link.
                            Path mediaviewPath = Paths.get(PathUtils.getLocalPath(mediaview).toString());
                            // A media view at another path gets a symlink with the same language
                            // prefix, pointing at the translated media file. An existing file of
                            // that name is deleted first because Files.createSymbolicLink fails
                            // when the link path exists.
                            if (mediaLocalPath.compareTo(mediaviewPath.toString()) != 0) {
                                // Cela veut dire que le chemin de la mediaview est différent du chemin du master
                                Path translatedViewPath = Paths.get(mediaDir.toString(), to.getCode2b() + "." + mediaviewPath.getFileName());
                                try {
                                    if (translatedViewPath.toFile().exists()) {
                                        translatedViewPath.toFile().delete();
                                    }
                                    Files.createSymbolicLink(translatedViewPath, translatedPath);
                                } catch (IOException ex) {
                                    // A failed link is only logged and does not change the result.
                                    LOGGER.error("Failed to create translation symlink " + ex.getMessage());
                                }
                            }
                        } else {
                            // on warn et on ne fait rien sur disque
                            LOGGER.warn("La mediaview "+ mediaview + " n'existe pas --> on ne crée pas de mediaview pour la trad");
                        }
                    } else {
                        // With no media path the translated text file is temporary. When the
                        // engine has no native file translation, its text is copied into
                        // mc_doc_content_translated here; otherwise translateFile has already set
                        // that header. The file is then deleted.
                        if (!this.translator.translateFileAvailable()) {
                            String translatedContent = FileUtils.readFileToString(translatedPath.toFile(), encoding);
                            answer.setHeader("mc_doc_content_translated", translatedContent);
                        }
                        // Il faut supprimer les fichiers
                        translatedPath.toFile().delete();
                        // Without a content URI the source is the temp file from
                        // getLargeContentFile; with one it is the caller's file and is kept.
                        if (exchange.getIn().getHeader("mc_doc_content_uri", String.class) == null) {
                            fileToTranslate.toFile().delete();
                        }
                    }
                    ok = true;
                }
            }
            // ensuite le reste
            try {
                Map<Object, String> textContents = new HashMap();
                for (int i = 0; i < FIELDS_TO_TRANSLATE.length; i++) {
                    if (FIELDS_TO_TRANSLATE[i].equals("mc_doc_content")) {
                        // Content is sent as a field unless the engine's native file translation
                        // has already translated a text document. It is read from the answer, not
                        // the exchange.
                        if (!this.translator.translateFileAvailable() || !isDocText || !fileTranslated) {
                            Object value = answer.getHeader(FIELDS_TO_TRANSLATE[i]);
                            if (value != null) {
                                LOGGER.debug("Will translate {} for uid {}", FIELDS_TO_TRANSLATE[i], uid);
                                if (value instanceof String) {
                                    if (!StringUtils.isEmpty((String) value)) {
                                        textContents.put(FIELDS_TO_TRANSLATE[i] + "_translated", (String) value);
                                    }
                                } else if (value instanceof java.io.DataInputStream) {
                                    // Read into a String with IOUtils; an IOException lands in the
                                    // catch below.
                                    textContents.put(FIELDS_TO_TRANSLATE[i] + "_translated", IOUtils.toString((DataInputStream) value));

                                } else {
                                    LOGGER.warn("NON STRING VALUE FOR uid {} class {}", uid, value.getClass().toString());
                                }
                            }
                        }
                    } // Ne traduire le SPEECH que si il vient justement d'être mis à jour
                    else if (FIELDS_TO_TRANSLATE[i].equals("mc_doc_speech") && speechUpdated
                            || !FIELDS_TO_TRANSLATE[i].equals("mc_doc_speech")) {

                        // Reached for every field other than content, and for speech only when
                        // mc_tech_speech_updated is true (default false), as && binds tighter than
                        // ||.
                        Object value = exchange.getIn().getHeader(FIELDS_TO_TRANSLATE[i]);
                        if (value != null) {
                            if (value instanceof String) {
                                if (!StringUtils.isEmpty((String) value)) {
                                    LOGGER.debug("translating {} for uid {}", FIELDS_TO_TRANSLATE[i], uid);
                                    textContents.put(FIELDS_TO_TRANSLATE[i] + "_translated", (String) value);
                                }

                            } else if (value instanceof ArrayList) {
                                if (((ArrayList) value).size() > 1) {
                                    LOGGER.trace("demande de traduction du champ " + FIELDS_TO_TRANSLATE[i] + " de taille " + ((ArrayList) value).size() + " ITEMS for uid " + uid);
                                }
                                // Only the first list element is used, because of the break:
                                // ["a","b"] gives "a" and ["","b"] gives nothing. A non-String
                                // element throws ClassCastException, which the outer handler
                                // catches, abandoning the field step.
                                for (Object content : ((ArrayList) value)) {
                                    if (!StringUtils.isBlank((String) content)) {
                                        textContents.put(FIELDS_TO_TRANSLATE[i] + "_translated", (String) content);
                                    }
                                    break;
                                }
                            } else {
                                LOGGER.warn("NON STRING VALUE FOR uid " + uid + " class=" + value.getClass().toString());
                            }
                        }
                    }
                }
                // Each key is a field name plus "_translated", so the map holds at most one entry
                // per field.
                if (textContents.size() > 0) {
                    ok = this.translateAndHeaderize(uid, answer, textContents, from, to, fileTranslated);
                } else {
                    // With nothing to translate the step counts as success, even if the file step
                    // failed.
                    ok = true;
                }

            } catch (IOException ex) {
                // The result keeps the file step's value.
                this.diagnostic = "Failed to translate doc headers : " + ex.getMessage();
                LOGGER.error(this.diagnostic, ex);
            }
        } catch (Exception ex) {
            // Any failure before or during the field step ends here, and the result keeps whatever
            // was set before.
            this.diagnostic = "Translation failed with message " + ex.getMessage();
            LOGGER.error(this.diagnostic, ex);
        } finally {
            // a temp file made by getLargeContentFile is removed whatever the outcome
            if (largeContentFile != null && StringUtils.isEmpty(exchange.getIn().getHeader("mc_doc_content_uri", "", String.class))) {
                largeContentFile.toFile().delete();
            }
        }
        return ok;
    }


    /**
     * Returns the local path of the content URI if one is set, else a temp file for content longer
     * than maxTextLength, else null. Example: with the default 1024, content of 1024 characters
     * returns null and goes through the field step, while 1025 characters gets a trans_*.txt temp
     * file. doTranslate's finally deletes that temp file when no content URI is set.
     */
    private Path getLargeContentFile(String uid, ReadOnlyExchangeWrapper exchange) {
        String contentFile = exchange.getIn().getHeader("mc_doc_content_uri", "", String.class);
        if (!StringUtils.isEmpty(contentFile)) {
            return PathUtils.getLocalPath(contentFile).toPath();
        }
        String content = exchange.getIn().getHeader("mc_doc_content", "", String.class);
        if (content.length() > this.maxTextLength) {
            try {
                Path tmpFile = Files.createTempFile("trans_", ".txt");
                // the content is written with the encoding used to read it back for translation
                String encoding = exchange.getIn().getHeader("mc_doc_source_encoding", "UTF-8", String.class);
                // An unknown encoding name makes getBytes throw UnsupportedEncodingException, an
                // IOException, so null is returned.
                Files.write(tmpFile, content.getBytes(encoding));
                LOGGER.info("uid {} has large text content, using tmp file {}", uid, tmpFile.toString());
                return tmpFile;
            } catch (IOException ex) {
                LOGGER.error("uid {} : failed to create tmp file for content translation : {}", uid, ex.getMessage());
                return null;
            }
        }

        return null;
    }

    /**
     * Sends all fields to the translator in one call and copies each non-blank result onto the
     * answer, using its key as the header name. Returns true even for an empty result, and false
     * only on MediaCentricException, which is also notified without a uid.
     */
    private boolean translateAndHeaderize(String uid, AnswerMessageWrapper answer, Map<Object, String> fields, LanguageISOCode from, LanguageISOCode to, boolean fileTranslated) {
        boolean ok = false;
        LOGGER.trace("IN translateAndHeaderize for uid {}", uid);
        try {
            boolean hasFieldTrans = false;
            Map<Object, String> translated = this.translator.translate(fields, from, to);
            if (translated.isEmpty()) {
                LOGGER.info("NO translation result for uid {}  from {} to {}", uid, from.getCode2b(), to.getCode2b());
            }
            for (Object k : translated.keySet()) {
                String value = translated.get(k);
                if (StringUtils.isNotBlank(value)) {
                    LOGGER.trace("SET HEADER  uid " + uid + " key " + k.toString() + " = " + value);
                    answer.setHeader(k.toString(), value);
                    hasFieldTrans = true;
                }
            }
            ok = true;
            // When a file was translated, the loop in doTranslate has already set these headers.
            if (hasFieldTrans && !fileTranslated) {
                answer.setHeader("mc_doc_target_lang", to.getCode2b());
                answer.setHeader("mc_doc_idx_translation_engine", this.translator.getEngine());
            }
        } catch (MediaCentricException ex) {
            this.pushNotifierError("Translation error", "Failed to translate text contents for uid  " + uid + "\nerror:" + ex.getMessage());
            LOGGER.error("Failed to translate text contents for uid {}, error= {}", uid, ex.getMessage());
        }
        return ok;
    }

    /**
     * Translates path into translatedPath and returns true on success. With native file
     * translation the engine's request is either synchronous, giving a result path at once, or
     * asynchronous and waited on; the trimmed HTML text of the result file becomes
     * mc_doc_content_translated. Without it, the file is read, translated as one string and
     * written to translatedPath, and doTranslate handles the header.
     */
    private boolean translateFile(String uid, AnswerMessageWrapper answer, Path path, Path translatedPath, String encoding, LanguageISOCode from, LanguageISOCode to, MongoProcessing processing) {
        boolean ok = false;
        try {

            if (this.translator.translateFileAvailable()) {
                LOGGER.debug("TRAD FILE : (" + this.translator.getEngineVersion() + ") translating file " + path);
                FileTranslationRequest fileTranslationRequest = this.translator.translateFile(path, translatedPath, from, to);
                // diagnostic is left unchanged, so process reports the message set at the start of
                // the request.
                if (fileTranslationRequest == null) {
                    LOGGER.debug("unable to retrieve translation request (null) for file : {}", path);
                    return ok;
                }

                String resultPath = null;
                if (fileTranslationRequest.isAsync()) {
                    // Reuses the record found in doTranslate when there is one, otherwise creates
                    // it.
                    if (processing == null) {
                        processing = new MongoProcessing();
                    }
                    // The uid comes from the answer header and is empty if absent.
                    processing.setUid(answer.getHeader("mc_doc_uid", "", String.class));
                    processing.setProcessingType("translation");
                    processing.setAsyncJobId(fileTranslationRequest.getAsyncJobId());
                    if (StringUtils.isNotEmpty(getUserId())) {
                        processing.setUserId(getUserId());
                    }
                    processing.setProcessingState("running");
                    // Written before waiting, so a request for the same uid during the wait finds
                    // the job and warns.
                    MediacentricDaoFactory.getProcessingDao().upsert(processing);
                    
                    // Blocks until the wait returns. When it yields no file the record stays in
                    // state running, so later requests for this uid find it and warn.
                    File translatedFile = this.translator.waitForAsyncResult(fileTranslationRequest);
                    if (translatedFile != null) {
                        resultPath = translatedFile.getPath();
                        MediacentricDaoFactory.getProcessingDao().deleteById(processing.getId());
                    }
                } else {
                    resultPath = fileTranslationRequest.getResultPath();
                }
                
                if (StringUtils.isNotEmpty(resultPath)) {
                    File translatedFile = null;
                    // The result is accepted at translatedPath or at any other existing path the
                    // engine reports, and only if it is non-empty.
                    if (resultPath.equals(translatedPath.toString())) {
                        LOGGER.debug("TRAD FILE: result translating content file (translatedPath) " + translatedPath.toString());
                        translatedFile = new File(translatedPath.toUri());
                    } else if (new File(resultPath).exists()) {
                        LOGGER.debug("TRAD FILE: result translating content file (resultPath) " + resultPath);
                        translatedFile = new File(resultPath);
                    }
                    else
                        this.diagnostic = String.format("Translation failed for %s : translated file %s not found", path, resultPath);
                    if (translatedFile != null && translatedFile.exists() && translatedFile.length() > 0) {
                        this.diagnostic = String.format("Translation successful for %s into %s ", path, resultPath);
                        String cleanTranslatedContent;
                        try {
                            HtmlFulltextExtraction extractor = new HtmlFulltextExtraction(FileUtils.readFileToString(translatedFile));
                            // trim() du texte extrait du contenu traduit
                            cleanTranslatedContent = extractor.getTextContent(false).trim();
                        } catch (BoilerpipeProcessingException e) {
                            LOGGER.error("Could not clean translated content");
                            cleanTranslatedContent = "";
                        }
                        answer.setHeader("mc_doc_content_translated", cleanTranslatedContent);
                        ok = true;
                    } else {
                        this.diagnostic = String.format("Translation failed for %s : translated file %s not found", path, resultPath);
                    }

                } else {
                    this.diagnostic = String.format("Translation failed for %s : translated file %s not found", path, resultPath);
                }
                // Every branch above sets diagnostic, so success messages are also logged at warn
                // level.
                if (!this.diagnostic.isEmpty()) {
                    LOGGER.warn(this.diagnostic);
                }
            } else {
                LOGGER.debug("TRAD FILE: translating content file " + path);
                // Non-native path: the whole file is loaded into memory and translated in one
                // call.
                String srcContent = FileUtils.readFileToString(new File(path.toUri()), encoding);
                String translatedContent = this.translator.translate(srcContent, from, to);
                FileUtils.writeStringToFile(new File(translatedPath.toUri()), translatedContent, encoding);
                ok = true;
            }
        } catch (MediaCentricException | IOException | SAXException ex) {
            this.diagnostic = "Failed to translate file " + path + ",  error is '" + ex.getMessage() + "'";
            this.pushNotifierError("Document " + uid +" : Translation error", this.diagnostic, uid);
            LOGGER.trace(this.diagnostic, ex);
            // Deletes the processing record passed in or created here, including one that
            // doTranslate found.
            if (processing != null) {
                MediacentricDaoFactory.getProcessingDao().deleteById(processing.getId());
            }
        }
        return ok;
    }

    /**
     * Parses lang.translation, whose entries are separated by spaces, commas or pipes, each being
     * src-dst or src alone with eng as target. Example: "fre-eng,ger" gives fre to eng and ger to
     * eng, and "fre-" also counts as source only. Entries with an unknown trigram are skipped,
     * entries with more than one dash are warned about and skipped, and a later entry for a source
     * replaces an earlier one. Returns false only for a blank property or an empty split.
     */
    private boolean initLanguagePairs() {
        boolean ok = true;
        String supportedLanguages = ApplicationProperties.getInstance().getProperty("lang.translation");
        if (!StringUtils.isBlank(supportedLanguages)) {
            String[] pairesLangSupported = supportedLanguages.split("[ ,|]+");
            if (pairesLangSupported.length > 0) {
                for (String paireLang : pairesLangSupported) {                                   
                    String[] lang = paireLang.split("-");
                
                    switch (lang.length) {
                        case 1:
                            LanguageISOCode isoLngFrom = languageISOCodeFactory.getLanguageIsoCodeByTrigramm(lang[0]);
                            if (!isoLngFrom.equals(LanguageISOCode.UNDEFINED)) {
                                LanguageISOCode isoLngTo = languageISOCodeFactory.getLanguageIsoCodeByTrigramm(TARGET_LANG_DEFAULT);
                                this.lngTranslateFromTo.put(isoLngFrom, isoLngTo);
                                LOGGER.warn("Problème lors du parsing du champ lang.translation de "
                                        + "mediacentric.properties : Pas de la langue cible pour " + lang[0] 
                                        + " --> on utilise la langue cible par défaut (" + TARGET_LANG_DEFAULT + ") !");                                
                            }
                            break;
                        case 2:
                            isoLngFrom = languageISOCodeFactory.getLanguageIsoCodeByTrigramm(lang[0]);
                            LanguageISOCode isoLngTo = languageISOCodeFactory.getLanguageIsoCodeByTrigramm(lang[1]);
                            if (!isoLngFrom.equals(LanguageISOCode.UNDEFINED) && !isoLngTo.equals(LanguageISOCode.UNDEFINED)) {
                                this.lngTranslateFromTo.put(isoLngFrom, isoLngTo);
                            }                        
                            break;
                        default:
                            LOGGER.warn("Problème lors du parsing du champ lang.translation de "
                                    + "mediacentric.properties : la paire de langues " + paireLang + " est mal formée !");
                            break;
                    }                    
                }
            } else {
                LOGGER.warn("Problème lors du parsing du champ lang.translation de "
                        + "mediacentric.properties : aucune paire de langues trouvées !");
                ok = false;
            }
        } else {
            ok = false;
        }
        return ok;
    }

}
