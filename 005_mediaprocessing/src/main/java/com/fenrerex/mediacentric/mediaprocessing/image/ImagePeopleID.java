/*
 * Runs the PeopleID tool on the image at mc_doc_media_local_path and puts any recognized text
 * lines into the mc_doc_content header as a stream. When a language is known it is passed to the
 * tool paired with English. A failure of the tool is only logged; the outcome depends on whether
 * its XML report exists next to the image, which is then queried with XPath. Every failure path
 * logs and returns without throwing, so the exchange goes on with no content header.
 */
package com.fenrerex.mediacentric.mediaprocessing.image;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.io.PeopleIDWrapper;
import com.fenrerex.mediacentric.commons.language.LanguageISOCodeFactory;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.xml.XPathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.camel.Exchange;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ImagePeopleID extends AbstractMediacentricProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImagePeopleID.class);
    /**
     * Maps a three-letter language code to its ISO record; consulted only when the language is not
     * eng.
     */
    private final LanguageISOCodeFactory languageISOCodeFactory;

    public ImagePeopleID(LanguageISOCodeFactory languageISOCodeFactory) {
        super();
        this.languageISOCodeFactory = languageISOCodeFactory;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) {

        String imagePath = exchange.getIn().getHeader("mc_doc_media_local_path", "", String.class);
        final String uid = exchange.getIn().getHeader("mc_doc_uid", "", String.class);

        // A blank path ends processing, with a warning only when mc_tech_download_image is true or
        // absent, since it defaults to true.
        if (StringUtils.isBlank(imagePath)) {
            if(exchange.getIn().getHeader("mc_tech_download_image", true, boolean.class)) {
                LOGGER.warn("uid " + uid + " missing media_local_path");
            }
            return;
        }

        // compute language, in peopleID command known as option -l 
        String lang = exchange.getIn().getHeader("mc_doc_lang", exchange.getIn().getHeader("mc_doc_lang_hint", "", String.class), String.class);
        // Language falls back from mc_doc_lang to mc_doc_lang_hint to empty; e.g. 'eng' gives '-f
        // -l eng', another trigram T gives '-f -l eng+' plus T's code2t, and empty leaves just '-f
        // '.
        String options = "-f ";
        if (!lang.isEmpty()) {
            options += "-l " + ("eng".equals(lang) ? lang : "eng+"+languageISOCodeFactory.getLanguageIsoCodeByTrigramm(lang).getCode2t());
        }
        
        File imageFile = new File(imagePath);
        try {
            LOGGER.debug("Call PeopleId for uid " + uid + " image path " + imagePath);
            // The parent directory is passed apart from the full image path; exceptions are caught
            // so the report check below still runs.
            PeopleIDWrapper.peopleIDExec(imageFile.getParentFile(), options, imagePath);
        } catch (IOException | MediaCentricException ex) {
            LOGGER.warn("uid " + uid + " ImagePeopleId failed for " + imagePath, ex);
        }
        // The report path replaces the last extension: /data/a/photo.jpg looks for
        // /data/a/photo.pid/xml/recognition.xml; a path with no dot keeps its whole name.
        File peopleOutput = new File(StringUtils.substringBeforeLast(imagePath, ".") + ".pid/xml/recognition.xml");

        if (!peopleOutput.exists()) {
        	LOGGER.warn("uid " + uid + " No report from peopleId after analysis of " + imagePath);
        	return;
        }

        StringBuilder textFound = new StringBuilder();
        try {
            // Each text line of each event is appended with a newline, in document order.
            NodeList extractedLines = XPathUtils.retrieve(peopleOutput.getAbsolutePath(), "/report/timeline/event/text/line", null);
            for (int i = 0; i < extractedLines.getLength(); i++) {
                textFound.append(extractedLines.item(i).getTextContent()).append("\n");
            }

            // Whitespace-only text sets no header.
            if (StringUtils.isNotBlank(textFound.toString())) {
                LOGGER.debug("uid " + uid + " Text found in image " + imagePath + " : " + textFound.toString());
                InputStream is = IOUtils.toInputStream(textFound.toString());
                answer.setHeader("mc_doc_content", is);
            }
        } catch (IOException | ParserConfigurationException | XPathExpressionException | DOMException | SAXException ex) {
            LOGGER.warn("uid " + uid + "ImagePeopleId failed to read peopleId report (" + peopleOutput.getAbsolutePath(), ex);
        }

    }
}
