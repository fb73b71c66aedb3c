package com.fenrerex.mediacentric.commons.http;

import java.net.URI;

/**
 * URL helpers.
 */
public final class URLUtils {

    private URLUtils() {
    }

    /**
     * Domain of a URL: its host without a leading "www.", or null when the text has no host.
     */
    public static String basicGetDomainName(String url) {
        if (url == null) {
            return null;
        }
        String withScheme = url.contains("://") ? url : "http://" + url;
        try {
            String host = URI.create(withScheme.trim().replace(" ", "%20")).getHost();
            return host == null ? null : host.toLowerCase().replaceFirst("^www\\.", "");
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Value of an option of a "k1=v1&amp;k2=v2" options string (or of a URI query), or null. */
    public static String getOptionFromUrl(String option, String options) {
        if (options == null) {
            return null;
        }
        String query = options.contains("?") ? options.substring(options.indexOf('?') + 1) : options;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(option)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }
}
