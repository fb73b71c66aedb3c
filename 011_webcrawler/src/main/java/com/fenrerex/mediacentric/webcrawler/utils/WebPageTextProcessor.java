/*
 * Puts the plain text of a collected document into the mc_doc_content header. When that header is
 * null or blank, the text is read from the file named by mc_doc_media_local_path, as UTF-8 for one
 * site and with Tika's charset detection otherwise, and the encoding is recorded in
 * mc_doc_source_encoding. The text then goes through HtmlFulltextExtraction for HTML content types
 * or null content, and through Tika's generic parser for anything else. The result is stored as an
 * InputStream, not as a String.
 */
package com.fenrerex.mediacentric.webcrawler.utils;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.html.HtmlFulltextExtraction;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.webcrawler.tumblr.TumblrCaller;

import de.l3s.boilerpipe.BoilerpipeProcessingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.camel.Exchange;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.Tika;
import org.apache.tika.detect.AutoDetectReader;
import org.apache.tika.exception.TikaException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebPageTextProcessor reads the content of a web page (from the mc_doc_content header or from the downloaded file)
 * and outputs its extracted text content in the mc_doc_content header.
 *
 */
public class WebPageTextProcessor extends AbstractMediacentricProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger( WebPageTextProcessor.class );
    /**
     * A shared Tika facade, used only for content that is not HTML.
     */
    private static final Tika TIKA = new Tika();

    /**
     * Set only through the constructor and passed unchanged to
     * HtmlFulltextExtraction.htmlTextExtraction.
     */
    private boolean fullTextContent = false;

    public WebPageTextProcessor() {
    }

    public WebPageTextProcessor(boolean fullTextContent) {
        this.fullTextContent = fullTextContent;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }


    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

        CamelUtils.safeSetHeader(answer, "mc_doc_broadcaster_category" , "Website");

        String url = exchange.getIn().getHeader("mc_doc_link", "", String.class);
        String content_text = (String) exchange.getIn().getHeader("mc_doc_content");
        // The file is read only when the header is missing or holds nothing but whitespace;
        // existing content is never replaced.
        if (content_text == null || StringUtils.isBlank(content_text)) {
            File downloaded = com.fenrerex.mediacentric.commons.io.FileUtils.readableFile(
                    exchange.getIn().getHeader( "mc_doc_media_local_path", "", String.class )
                );
            // When no readable file is returned, content_text keeps its null or blank value and
            // extraction still runs on it.
            if (downloaded != null) {
                try {
                    if (url.startsWith("http://www.defense.gouv.fr")) {
                        // pour ce site, le fichier est lu directement en UTF-8
                        content_text = com.fenrerex.mediacentric.commons.io.FileUtils.readFileToString(downloaded, "UTF-8");
                        answer.setHeader("mc_doc_source_encoding", "UTF-8");
                    }
                    else {
                        // Two streams are opened on the same file: the detector consumes the
                        // first, and the second is read from its start with the detected charset,
                        // so no bytes are lost to the detector's buffering.
                        try (FileInputStream fileInputStreamAutoDect = com.fenrerex.mediacentric.commons.io.FileUtils.openInputStream(downloaded);
                             FileInputStream fileInputStream = com.fenrerex.mediacentric.commons.io.FileUtils.openInputStream(downloaded);
                             AutoDetectReader autoDetectReaderHtmlCleaned = new AutoDetectReader(fileInputStreamAutoDect)) {
                            content_text = IOUtils.toString(fileInputStream, autoDetectReaderHtmlCleaned.getCharset().name());

                            LOGGER.debug(url + " seems to be encoded with " + autoDetectReaderHtmlCleaned.getCharset());
                            // This branch stores the Charset object, while the UTF-8 branch stores
                            // a String.
                            answer.setHeader("mc_doc_source_encoding", autoDetectReaderHtmlCleaned.getCharset());
                        }
                    }
                } catch (IOException ioe) {
                    LOGGER.warn("unable to read downloaded file :" + downloaded.getAbsolutePath() + ". No text will be extracted.", ioe);
                }
            }
        }
        TumblrCaller.checkIsTumblr(exchange, answer);
        // Stays empty when extraction throws, so the header then receives an empty stream.
        String htmlTextExtraction = "";
        try {
            // an HTML page gives its article; another file (XML, CSV...) has none: its text as Tika reads it
            htmlTextExtraction = com.fenrerex.mediacentric.commons.io.FileUtils.isHtmlContentType(exchange.getIn().getHeader("mc_doc_content_type", String.class))
                    || content_text == null ? HtmlFulltextExtraction.htmlTextExtraction(content_text, fullTextContent)
                    : TIKA.parseToString(IOUtils.toInputStream(content_text, "UTF-8"));
        } catch (BoilerpipeProcessingException | TikaException bpe) {
            LOGGER.warn("Failed to extract meaningful text from data retrieved from " + url, bpe);
        }
        // IOUtils.toInputStream without a charset encodes the text with the platform default.
        try( InputStream isExtract = IOUtils.toInputStream(htmlTextExtraction); )
        {
            LOGGER.debug("setting header {} to {} ", "mc_doc_content",
                    StringUtils.left(htmlTextExtraction, 100));
            // The header holds an InputStream over the text, unlike the String it was read from.
            answer.setHeader("mc_doc_content", isExtract);
        }
        catch (IOException ex) {
            LOGGER.warn("!!!!!!!!!!!!!! Probleme de stockage du contenu texte :"+ex.getLocalizedMessage());
        }
    }
}
