package com.fenrerex.mediacentric.commons.html;

import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import de.l3s.boilerpipe.BoilerpipeExtractor;
import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.document.TextDocument;
import de.l3s.boilerpipe.extractors.ArticleExtractor;
import de.l3s.boilerpipe.extractors.DefaultExtractor;
import de.l3s.boilerpipe.extractors.KeepEverythingExtractor;
import de.l3s.boilerpipe.sax.BoilerpipeSAXInput;

/**
 * Text of an HTML page, by boilerpipe: the main content (article body), the full content (all
 * blocks boilerpipe judges to be content) or every text block, and the title.
 */
public class HtmlFulltextExtraction {

    private final String html;
    private final String title;

    public HtmlFulltextExtraction(String html) throws BoilerpipeProcessingException, SAXException {
        this.html = html;
        this.title = document().getTitle();
    }

    /** Text of the page (see {@link #getMainContent(boolean)}). */
    public static String htmlTextExtraction(String html, boolean fullText) throws BoilerpipeProcessingException {
        try {
            return new HtmlFulltextExtraction(html).getMainContent(fullText);
        } catch (SAXException e) {
            throw new BoilerpipeProcessingException(e);
        }
    }

    /** The page title, or null. */
    public String getTitle() {
        return title;
    }

    /** The article text (fullText false) or all the content blocks (fullText true). */
    public String getMainContent(boolean fullText) throws BoilerpipeProcessingException {
        return extract(fullText ? DefaultExtractor.INSTANCE : ArticleExtractor.INSTANCE);
    }

    /** Every text block of the page (contentOnly false) or the content blocks only (true). */
    public String getTextContent(boolean contentOnly) throws BoilerpipeProcessingException {
        return extract(contentOnly ? DefaultExtractor.INSTANCE : KeepEverythingExtractor.INSTANCE);
    }

    private String extract(BoilerpipeExtractor extractor) throws BoilerpipeProcessingException {
        try {
            TextDocument document = document();
            extractor.process(document);
            return document.getContent();
        } catch (SAXException e) {
            throw new BoilerpipeProcessingException(e);
        }
    }

    private TextDocument document() throws BoilerpipeProcessingException, SAXException {
        return new BoilerpipeSAXInput(new InputSource(new StringReader(html == null ? "" : html))).getTextDocument();
    }
}
