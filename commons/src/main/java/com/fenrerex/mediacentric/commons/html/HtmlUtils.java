package com.fenrerex.mediacentric.commons.html;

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
}
