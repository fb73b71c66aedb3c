package com.fenrerex.mediacentric.webcrawler.inspect;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.commons.language.LanguageISOCodeFactory;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.camel.Exchange;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.langdetect.OptimaizeLangDetector;
import org.apache.tika.language.detect.LanguageDetector;
import org.apache.tika.language.detect.LanguageResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identifies the main language of a collected text (the mc_doc_content header, String or stream,
 * else the body) and sets mc_doc_lang to its three-letter code with the detection score in
 * mc_doc_main_language_detected_score. A language already given in mc_doc_lang is kept; an
 * uncertain detection sets nothing, so readers fall back to mc_doc_lang_hint.
 */
public class LanguageIdentificationProcessor extends AbstractMediacentricProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(LanguageIdentificationProcessor.class);

    /** Loaded once; detection keeps state between addText and detectAll, hence the lock. */
    private final LanguageDetector detector = new OptimaizeLangDetector().loadModels();

    private LanguageISOCodeFactory languageISOCodeFactory;

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        if (StringUtils.isNotBlank(exchange.getIn().getHeader("mc_doc_lang", "", String.class))) {
            return;
        }
        Object content = exchange.getIn().getHeader("mc_doc_content");
        String text;
        if (content instanceof InputStream) {
            // The stream is consumed here, so the next steps get a fresh one over the same bytes.
            byte[] bytes = IOUtils.toByteArray((InputStream) content);
            answer.setHeader("mc_doc_content", new ByteArrayInputStream(bytes));
            text = new String(bytes, StandardCharsets.UTF_8);
        } else if (content != null) {
            text = content.toString();
        } else {
            text = exchange.getIn().getBody(String.class);
        }
        if (StringUtils.isBlank(text)) {
            return;
        }
        LanguageResult result;
        synchronized (detector) {
            result = detector.detect(text);
        }
        if (result.isReasonablyCertain()) {
            LanguageISOCode code = languageISOCodeFactory.getLanguageIsoCodeByBigramm(
                    StringUtils.substringBefore(result.getLanguage(), "-"));
            if (code != null) {
                answer.setHeader("mc_doc_lang", code.getCode2b());
                answer.setHeader("mc_doc_main_language_detected_score", result.getRawScore());
            }
        } else {
            LOGGER.debug("No reliable language for {} ({})", exchange.getIn().getHeader("mc_doc_link"), result);
        }
    }

    public void setLanguageISOCodeFactory(LanguageISOCodeFactory languageISOCodeFactory) {
        this.languageISOCodeFactory = languageISOCodeFactory;
    }
}
