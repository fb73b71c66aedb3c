/*
 * Turns a finished transcription result into answer headers and derived files for one document.
 * process takes the media's local path, from the exposed path when no local one is given, and
 * derives the result file's path from it. A parsed result yields headers plus text, metadata and
 * HTML files filtered by minScore, and a stored translation is reloaded into a header. Finally,
 * when the document has no image and is not a Solr update, it sets a default icon and media view.
 */
package com.fenrerex.mediacentric.mediaprocessing.audio.asr;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.file.MediaFile;
import com.fenrerex.mediacentric.commons.io.MediaViewUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys.MsfMessageStatus;
import com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys.MsfRemoteAsr;
import com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys.MsfRemoteAsrV6;
import com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys.VecsysASRResultParser;

import java.io.File;
import java.nio.file.Paths;

import org.apache.camel.Exchange;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AsrResultProcessor extends NotificationProcessor implements ApplicationContextAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsrResultProcessor.class);
    private IAsr transcriptor;
    private ApplicationContext applicationContext;
    /**
     * Read once per instance from asr.confidenceMinScore, default 1.0, and passed to both toTxt
     * and toHtml. A value that is not a float makes construction fail.
     */
    private final float minScore = Float.parseFloat(ApplicationProperties.getInstance().getProperty("asr.confidenceMinScore", "1.0"));
    /**
     * Computed once at class load: the exposed form of the mimetypes folder under the image
     * repository, the root of every default icon path.
     */
    private static final String ICONS_ROOT_DIR = PathUtils.getExposedPath(Paths.get(ApplicationProperties.getInstance().IMG_REPOSITORY, "mimetypes").toString());

    /**
     * Same choice as in AsrProcessor: only "v6" selects msfV6asr, any other value selects MSFAsr,
     * and the context must already be set.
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
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        LOGGER.trace("AsrResultProcessor | START");
        ReadOnlyMessageWrapper msgIn = exchange.getIn();
        // True only for manual reprocessing (a user's request; every result is a Solr update).
        // Parse and empty-result warnings are sent only in that case.
        boolean manualProcessing = msgIn.getHeader("mc_tech_proc_request") != null;

        MsfMessageStatus msgStatus = new MsfMessageStatus();
        // Used only in the log when no media path can be found.
        String jobid = msgIn.getHeader("mc_tech_jobId", "", String.class);
        String mediaLocalPath = msgIn.getHeader("mc_doc_media_local_path", "", String.class);

        // The exposed path is used only when no local path header is given.
        if (mediaLocalPath.isEmpty())
            mediaLocalPath = PathUtils.getLocalPath(msgIn.getHeader("mc_doc_media_exposed_path", "", String.class)).toString();

        if (!mediaLocalPath.isEmpty()) {
            File asrResultFile = new File(PathUtils.getASRResultPath(mediaLocalPath));
            String uid = msgIn.getHeader("mc_doc_uid", "", String.class);
            MediaFile inputFile = new MediaFile(mediaLocalPath);

            if (asrResultFile.exists()) {
                LOGGER.debug("AsrResultProcessor | Recuperation du resultat [OK] --> outputXmlFile = " + asrResultFile.getAbsolutePath());
                VecsysASRResultParser parser = new VecsysASRResultParser();
                // toHeaders writes into the answer directly. The text, metadata and HTML files are
                // written only when it reports success.
                boolean isProcessOk = parser.toHeaders(asrResultFile, answer);
                if (!isProcessOk) {
                    // parsing errors are only reported for manual reprocessing
                    if (manualProcessing) {
                        pushNotifierWarning("Document " + uid + " : Erreur de parsing du résultat de transcription du fichier " + inputFile.getName(), msgStatus.toString(), uid);
                    }
                } else {
                    //parse attended files
                    File txtSpeechFile = new File(PathUtils.getASRTxtPath(mediaLocalPath));
                    File metaSpeechFile = new File(PathUtils.getASRMetaPath(mediaLocalPath));
                    parser.toTxt(asrResultFile, txtSpeechFile, metaSpeechFile, minScore);
                    // the speech section of the HTML media view
                    parser.toHtml(asrResultFile, new File(PathUtils.getASRHtmlPath(mediaLocalPath)), minScore);
                }
                //read translation if any
                File asrTxtTranslatedFile = new File(PathUtils.getASRTxtTranslatedPath(mediaLocalPath));
                // The translation is reloaded whether or not parsing succeeded, and an empty file
                // sets no header.
                if (asrTxtTranslatedFile.exists()) {
                    LOGGER.debug("Reloading existing translation results from {}", asrTxtTranslatedFile.toString());
                    String translated = FileUtils.readFileToString(asrTxtTranslatedFile, "UTF-8");
                    if (StringUtils.isNotEmpty(translated)) {
                        answer.setHeader("mc_doc_speech_translated", translated);
                    }
                }

            } else {
                LOGGER.error("AsrResultProcessor | outputXmlFile {} NULL ou VIDE", asrResultFile);

                if (manualProcessing) {
                    pushNotifierWarning("Document " + uid + " : Le résulat de la transcription du fichier " + inputFile.getName() + " est vide", msgStatus.toString(), uid);
                }
            }

            //deal with default imagePath of image
            String imagePath = exchange.getIn().getHeader("mc_doc_image_path", String.class);
            // A default icon is set only when no image path exists and the document is not a Solr
            // update (it would replace the indexed image). For example, format "mp4" gives
            // "<icons dir>/mp4.png", and an unknown format gives "_blank.png".
            if (StringUtils.isEmpty(imagePath) && !msgIn.getHeader("solr.update", false, Boolean.class)) {
                String icon = inputFile.getFormat();
                if (icon != null) {
                    icon = Paths.get(ICONS_ROOT_DIR, icon + ".png").toString();
                } else {
                    icon = Paths.get(ICONS_ROOT_DIR, "_blank.png").toString();
                }
                answer.setHeader("mc_doc_image_path", icon);
                // The default media view is built only together with the default icon, after the
                // icon header is set.
                MediaViewUtils.gereDefaultMediaview(exchange, answer, inputFile);
            }

        } else {
            LOGGER.error("AsrResultProcessor | Le document correspondant au job " + jobid + " n'a pas de media_exposed_path ! tres etrange...");
        }

        LOGGER.trace("AsrResultProcessor | END");
    }

    public void setTranscriptor(IAsr transcriptor) {
        this.transcriptor = transcriptor;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
