package com.fenrerex.mediacentric.commons.html;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;

/**
 * HTML helpers.
 */
public final class HtmlUtils {

    private HtmlUtils() {
    }

    /** Escapes the markup characters (&amp;, &lt;, &gt;) so that the text shows as it is. */
    public static String escapeTags(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Plain text of an HTML fragment: tags removed, entities decoded, line breaks and blocks kept as new lines. */
    public static String htmlCleaner(String html) {
        if (html == null) {
            return "";
        }
        Document document = Jsoup.parse(html);
        document.outputSettings(new Document.OutputSettings().prettyPrint(false));
        document.select("br").append("\\n");
        document.select("p, div, li, h1, h2, h3, h4, h5, h6, tr").prepend("\\n");
        String text = Jsoup.clean(document.body().html().replace("\\n", "\n"), "", Safelist.none(),
                new Document.OutputSettings().prettyPrint(false));
        return Parser.unescapeEntities(text, false).replace('\u00a0', ' ').replaceAll("[ \t]+\n", "\n")
                .replaceAll("\n{3,}", "\n\n").trim();
    }

    /** The text without its tags (inner text kept, e.g. that of links). */
    public static String removeMarkups(String text) {
        return text == null ? null : Jsoup.parse(text).text();
    }
}
