/*
 * Starts an asynchronous speech transcription of one document's media. process checks the uid and
 * refuses to start when the processing store already holds a job id for it. It then resolves the
 * media file, picks the language, type and options, extracts a WAV track and submits it to the
 * IAsr engine. The returned job id is stored with a "running" state and the headers the polling
 * needs. When the file is missing, the language is unsupported, or extraction or submission fails,
 * the stored processing entry is deleted so a later request can start afresh. The engine comes
 * from selectASRVersion, which needs the Spring context already set, or from setTranscriptor.
 */
package com.fenrerex.mediacentric.mediaprocessing.audio.asr;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoProcessing;
import com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys.MsfMessageStatus;
import com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys.MsfRemoteAsr;
import com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys.MsfRemoteAsrV6;
import com.fenrerex.mediacentric.mediaprocessing.audio.extract.AvconvExtractAudio;
import com.fenrerex.mediacentric.mediaprocessing.mediaview.BuildMediaViewVideo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.camel.Exchange;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The engine and the supported-language string are per-bean state shared by every call to process,
 * and both must be set before the first message arrives.
 */
public class AsrProcessor extends NotificationProcessor implements ApplicationContextAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(AsrProcessor.class);

    /** The document's headers its media views are rebuilt from when the result comes back: all they show. */
    private static final String[] VIEW_HEADERS = ArrayUtils.addAll(new String[] {"mc_doc_title", "mc_doc_description",
        "mc_doc_title_translated", "mc_doc_description_translated", "mc_doc_target_lang", "mc_doc_image_path"},
        ArrayUtils.addAll(BuildMediaViewVideo.META_PROPERTIES, BuildMediaViewVideo.DATE_PROPERTIES));

    /**
     * Extension of the extracted track; getAudioLocalPath compares against it ignoring case.
     */
    static final String FORMAT_AUDIO = "wav";
    private IAsr transcriptor;
    /**
     * One plain string searched with contains, not a parsed list: with a value such as "fre,eng"
     * the code "eng" passes, and an empty language code is never checked against it.
     */
    private String supportedLanguages;
    private ApplicationContext applicationContext;

    /**
     * Chooses the engine from the asr.version property: only "v6" picks the msfV6asr bean, and any
     * other value, including the default "v5", picks MSFAsr. It replaces any engine given through
     * setTranscriptor.
     */
    public void selectASRVersion() {
        String asrVersion = ApplicationProperties.getInstance().getProperty("asr.version", "v5");
        if ("v6".equals(asrVersion)) {
            transcriptor = applicationContext.getBean("msfV6asr", MsfRemoteAsrV6.class);
        } else {
            transcriptor = applicationContext.getBean("MSFAsr", MsfRemoteAsr.class);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        LOGGER.trace("AsrProcessor | START");
        ReadOnlyMessageWrapper msgIn = exchange.getIn();

        // An empty uid returns before any answer header is set, so that answer carries no abort
        // flag.
        String uid = msgIn.getHeader("mc_doc_uid", "", String.class);
        if (uid.isEmpty()) {
            LOGGER.error("No uid header found");
            return;
        }
        String userId = msgIn.getHeader("mc_tech_user_id", String.class);
        String procRequest = exchange.getIn().getHeader("mc_tech_proc_request", String.class);
        // the user of this message (none: no user), not that of the message before
        setUserId(userId);
        // Set before any further check, so every return below leaves it set, including after a job
        // is started. It is removed only in the manual already-processed case.
        answer.setHeader("mc_tech_abort_processing", true);

        MongoProcessing processing = MediacentricDaoFactory.getProcessingDao().findByUidAndType(uid, "audio");
        // A stored async job id means a transcription is still pending for this uid, so a second
        // one is not submitted and the entry is left as it is.
        if (processing != null && !StringUtils.isEmpty(processing.getAsyncJobId())) {
            LOGGER.warn("An active ASR processing request already exists for uid " + uid + " with async id = " + processing.getAsyncJobId());
            return;
        }

        String mediaExposedPath = msgIn.getHeader("mc_doc_media_exposed_path", "", String.class);
        String mediaLocalPath = msgIn.getHeader("mc_doc_media_local_path", "", String.class);
        LOGGER.debug("AsrProcessor | mediaExposedPath = " + mediaExposedPath + " mediaLocalPath = " + mediaLocalPath);

        File fileToProcess = null;

        if (!mediaLocalPath.isEmpty()) {
            fileToProcess = new File(mediaLocalPath);
        }

        // The exposed path is mapped to a local file when no local path was given, or when the
        // given local file is missing and an exposed path exists.
        if (fileToProcess == null || (!fileToProcess.exists() && !mediaExposedPath.isEmpty())) {
            fileToProcess = PathUtils.getLocalPath(mediaExposedPath);
        }
        if (fileToProcess != null && fileToProcess.exists()) {
            LOGGER.debug("AsrProcessor | Le fichier " + fileToProcess.getAbsolutePath() + " a été trouvé !!");

            answer.setHeader("mc_doc_media_exposed_path", PathUtils.getExposedPath(fileToProcess));

            String langCode3 = msgIn.getHeader("mc_doc_lang", "", String.class);

            // The "mul" code is treated like no language and replaced by the hint, which may also
            // be empty and is then passed on as it is.
            if (langCode3.isEmpty() || langCode3.equalsIgnoreCase("mul")) {
                langCode3 = msgIn.getHeader("mc_doc_lang_hint", "", String.class);
            }

            // An empty code skips this check and goes to the engine as an empty language.
            if (!langCode3.isEmpty() && !supportedLanguages.contains(langCode3)) {
                LOGGER.info("uid " + uid + " : unsupported ASR lang " + langCode3);
                // A notification needs both a user id and a request header; automatic runs only
                // log.
                if (userId != null && procRequest != null) {
                    pushNotifierWarning("Document " + uid + ": unsupported ASR language", "Not ASR available for language " + langCode3, uid);
                }

                if (processing != null) {
                    MediacentricDaoFactory.getProcessingDao().deleteById(processing.getId());
                }

                return;
            }

            answer.setHeader("mc_doc_lang", langCode3);

            File outputXmlFile = new File(PathUtils.getASRResultPath(fileToProcess.getPath()));
            // A non-empty result file means an earlier run finished. Only a user request stops
            // here. An automatic run falls through and submits the file again.
            if (outputXmlFile.exists() && outputXmlFile.length() > 0) {
                LOGGER.info("uid {} : file has already been processed, lang = {}", uid, langCode3);
                if (userId != null && procRequest != null) {
                    pushNotifierWarning("Document " + uid + ": file has already been processed ", "file has already been processed", uid);
                    answer.removeHeader("mc_tech_abort_processing");
                    // On supprime la tâche dans mongo
                    if (processing != null)
                        MediacentricDaoFactory.getProcessingDao().deleteById(processing.getId());

                    return;
                }
            }

            // Each header is looked up under its own key and then under the key returned by
            // CamelUtils.cleanKeyPrefix. The type falls back to "bn", while the options may stay
            // empty.
            String audioType = msgIn.getHeader("mc_doc_meta_asr_type", "", String.class).toLowerCase();
            if (audioType.isEmpty())
                audioType = msgIn.getHeader(CamelUtils.cleanKeyPrefix("mc_doc_meta_asr_type", true, false), "", String.class).toLowerCase();
            if (audioType.isEmpty())
                audioType = "bn";

            String audioOpts = msgIn.getHeader("mc_doc_meta_asr_opts", "", String.class).toLowerCase();
            if (audioOpts.isEmpty())
                audioOpts = msgIn.getHeader(CamelUtils.cleanKeyPrefix("mc_doc_meta_asr_opts", true, false), "", String.class).toLowerCase();

            LOGGER.debug("AsrProcessor | file : {} lang {} type {}  opts {}", fileToProcess.getAbsolutePath(), langCode3, audioType, audioOpts);

            //extract audio first
            String fileAudioExtracted = "";
            try {
                LOGGER.debug("file to process {}", fileToProcess.toString());
                // The track is written next to the source with a .wav extension, e.g. /m/a.mp4
                // gives /m/a.wav. A caught failure leaves fileAudioExtracted empty, which routes
                // control to the extraction-failure branch below instead of throwing.
                fileAudioExtracted = AvconvExtractAudio.extractAudio(fileToProcess.toString(), AsrProcessor.getAudioLocalPath(fileToProcess.toString()));
                LOGGER.debug(" result file {} and exist ? {}", fileAudioExtracted, Files.exists(Paths.get(fileAudioExtracted)));
            } catch (MediaCentricException | IllegalArgumentException me) {
                LOGGER.error("Error during audio extraction: {}", me.getMessage());
                LOGGER.info("Deleting mongo processing entry due to audio extraction failure");
            }
            //do transcript if everything is ok
            if (StringUtils.isNotBlank(fileAudioExtracted)) {

                MsfMessageStatus msgStatus = new MsfMessageStatus();
                // A reply that is not an integer, or the value -1 itself, counts as a failed
                // submission; "1234" is parsed to 1234 and starts a job.
                Integer jobId = -1;
                String jobIdString = transcriptor.transcript(fileAudioExtracted, audioType, audioOpts, langCode3, msgStatus);
                try {
                    jobId = Integer.valueOf(jobIdString);
                } catch (NumberFormatException ex) {
                    LOGGER.trace("NumberFormatException caught while parsing job ID for ASR", ex);
                }

                LOGGER.info("AsrProcessor | Demande de transcription pour  (jobid " + jobId + ") [OK]");
                if (jobId != -1) {
                    // A new entry is built only when none was found. Otherwise the entry from the
                    // lookup is updated in place, and upsert stores either.
                    if (processing == null) {
                        processing = new MongoProcessing();
                        processing.setUid(uid);
                        processing.setProcessingType("audio");
                    }
                    processing.setAsyncJobId(jobIdString);
                    if (userId != null) {
                        processing.setUserId(userId);
                    }
                    processing.setProcessingState("running");
                    // Kept for the polling, which sends the result on with them (the stored
                    // document need not hold them): the media type, else that of the file (a
                    // user's request has none), and what the media views show; a user's request
                    // is a manual one.
                    processing.setMediaLocalPath(fileToProcess.getPath());
                    processing.setLang(langCode3);
                    processing.setMediaType(msgIn.getHeader("mc_doc_media_type",
                            FileUtils.getContentType(fileToProcess.toPath()).replaceFirst("/.*", ""), String.class));
                    for (String name : VIEW_HEADERS) {
                        if (msgIn.getHeader(name) != null) {
                            processing.getViewHeaders().put(name, msgIn.getHeader(name));
                        }
                    }
                    processing.setManualProc(procRequest != null);
                    MediacentricDaoFactory.getProcessingDao().upsert(processing);
                } else {
                    LOGGER.error("AsrProcessor | Error after transcript level = " + msgStatus.getLevel() + " " + msgStatus.toString());
                    pushNotifierError("Document " + uid + " : ASR Failed ", "ASR failed for file " + fileToProcess.getPath() + " : " + msgStatus.toString(), uid);
                    // Deletes only the extracted WAV, never the source media.
                    cleanLocalDir(fileToProcess.getPath());
                    if (processing != null)
                        MediacentricDaoFactory.getProcessingDao().deleteById(processing.getId());
                }
            } else {
                // Extraction failed: the entry is removed and the user notified, with the feed id
                // taken straight from the incoming headers.
                if (processing != null)
                    MediacentricDaoFactory.getProcessingDao().deleteById(processing.getId());
                String errorMessage = "The audio extraction of the document " + fileToProcess.toString() + " has failed (feed_id: " + exchange.getIn().getHeader("mc_doc_feed_id", String.class) + ")";
                pushNotifierError("Audio extraction failed", errorMessage, uid);
            }
            LOGGER.trace("AsrProcessor | END");
        } else {
            if (processing != null)
                MediacentricDaoFactory.getProcessingDao().deleteById(processing.getId());
            LOGGER.error("AsrProcessor | Le fichier " + (fileToProcess != null ? fileToProcess.getAbsolutePath() : mediaExposedPath) + " est introuvable ou n'est pas un fichier !!");
        }
    }

    /**
     * Replaces any other extension with .wav, e.g. "/m/clip.mp4" gives "/m/clip.wav". A name
     * already ending in .wav or .WAV is returned unchanged, so the extractor's output path equals
     * its input.
     */
    public static String getAudioLocalPath(String inputFilePath) {
        String extension = FilenameUtils.getExtension(inputFilePath);
        if (!StringUtils.equalsIgnoreCase(extension, FORMAT_AUDIO)) {
            return FilenameUtils.removeExtension(inputFilePath).concat(".").concat(FORMAT_AUDIO);
        } else {
            return inputFilePath;
        }
    }

    /**
     * When the source itself is a WAV, both paths are equal and nothing is deleted, so source
     * media is kept.
     */
    public static void cleanLocalDir(String mediaLocalPath) {

        String audioPath = getAudioLocalPath(mediaLocalPath);
        if (!mediaLocalPath.equals(audioPath))
            FileUtils.deleteQuietly(new File(audioPath));
    }

    public void setTranscriptor(IAsr transcriptor) {
        this.transcriptor = transcriptor;
    }

    public void setSupportedLanguages(String supportedLanguages) {
        this.supportedLanguages = supportedLanguages;
    }
}
