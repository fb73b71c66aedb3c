/*
 * Builds a media view through the inherited builder, then enriches and saves it. process runs the
 * superclass step and calls constructMediaView. Only when that returns a file does it convert any
 * pending ASR result, set speech, add overview and faces for video or a waveform otherwise, and
 * write the view object as pretty-printed JSON next to the output file.
 */
package com.fenrerex.mediacentric.mediaprocessing.mediaview;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.language.LanguageISOCodeFactory;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.data.UserDAO;
import com.fenrerex.mediacentric.coredb.mediaview.AbstractMediaViewBuilder;
import com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys.VecsysASRResultParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Objects;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildMediaView extends AbstractMediaViewBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(BuildMediaView.class);

    public BuildMediaView(LanguageISOCodeFactory languageISOCodeFactory, UserDAO userDAO) {
        super(languageISOCodeFactory, userDAO);
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        // Superclass processing runs before the view is constructed; the steps below then work on
        // inherited fields such as mMessage, mMediaType and mMediaView.
        super.process(exchange, answer);
        File outputMediaFile = constructMediaView();

        LOGGER.debug("AFTER constructMediaView  outputMediaFile = {}",outputMediaFile);

        // A null result skips all enrichment, and no JSON file is written.
        if (Objects.nonNull(outputMediaFile)) {

            // Runs before the setters, so text and meta files derived from a raw ASR result are
            // already on disk when they run.
            checkResources(answer);

            setSpeech(false);
            // Case is ignored, so "VIDEO" counts as video; every other type, audio included, gets
            // a waveform.
            if (mMediaType.equalsIgnoreCase("video")) {
                setOverviewAndFaces();
            } else {
                setWaveframe();
            }

            ObjectMapper mapper = new ObjectMapper();
            String mediaviewJsonFileName = String.format("mediaview_%s.json",this.mMediaView.getUid());
            // For a view uid of abc, the file is mediaview_abc.json in the output file's
            // directory.
            File mediaviewJsonFile = new File(outputMediaFile.getParentFile().getAbsolutePath() + "/" + mediaviewJsonFileName);
            LOGGER.debug("Generating JSON mediaview file: {}", mediaviewJsonFile.getAbsolutePath());
            mapper.writerWithDefaultPrettyPrinter().writeValue(mediaviewJsonFile, this.mMediaView);
        }
    }


    /**
     * Converts a raw ASR result only when its text file is absent, so a rerun reuses earlier
     * output. Headers go onto the answer first, and the text and meta files are written only if
     * that step succeeds.
     */
    private void checkResources(AnswerMessageWrapper answer) {

        String mediaLocalPath = this.mMessage.getHeader("mc_doc_media_local_path", "", String.class);
        // Defaults to 1.0 when the property is absent; a non-numeric value makes parseFloat throw.
        Float minScore = Float.parseFloat(ApplicationProperties.getInstance().getProperty("asr.confidenceMinScore", "1.0"));

        File asrResultFile = new File(PathUtils.getASRResultPath(mediaLocalPath));
        File txtSpeechFile = new File(PathUtils.getASRTxtPath(mediaLocalPath));
        File metaSpeechFile = new File(PathUtils.getASRMetaPath(mediaLocalPath));

        if (asrResultFile.exists() && !txtSpeechFile.exists()) {

            LOGGER.debug("AsrResultProcessor | Recuperation du resultat [OK] --> outputXmlFile = "+asrResultFile.getAbsolutePath());

            VecsysASRResultParser parser = new VecsysASRResultParser();
            boolean isProcessOk = parser.toHeaders(asrResultFile, answer);

            if (isProcessOk)
                parser.toTxt(asrResultFile, txtSpeechFile, metaSpeechFile, minScore);
        }

    }

}
