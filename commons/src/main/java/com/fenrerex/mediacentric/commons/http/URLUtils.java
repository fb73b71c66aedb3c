package com.fenrerex.mediacentric.commons.http;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /** Links to Tor hidden services (.onion, v2 or v3 addresses), with or without scheme. */
    public static final Pattern TOR_LINK_PATTERN = Pattern.compile(
            "(?i)\\b(?:https?://)?(?:[a-z0-9-]+\\.)*[a-z2-7]{16}(?:[a-z2-7]{40})?\\.onion\\b(?:[/?#][^\\s\"'<>]*)?");
    /** Links to I2P sites (.i2p), with or without scheme. */
    public static final Pattern I2P_LINK_PATTERN = Pattern.compile(
            "(?i)\\b(?:https?://)?(?:[a-z0-9-]+\\.)+i2p\\b(?:[/?#][^\\s\"'<>]*)?");

    /** Hosts of link shorteners and redirectors whose target can be asked for. */
    private static final Set<String> SHORTENERS = Set.of("t.co", "bit.ly", "goo.gl", "tinyurl.com", "ow.ly", "buff.ly",
        "is.gd", "dlvr.it", "fb.me", "lnkd.in", "tiny.cc", "shorturl.at", "rebrand.ly", "cutt.ly", "trib.al", "ift.tt");
    /** Query parameters that only track the click. */
    private static final Pattern TRACKING_PARAM = Pattern.compile("(?i)^(utm_[a-z]+|fbclid|gclid|dclid|mc_cid|mc_eid|igshid|ref_src|ref_url|_ga)$");

    /** Host of the URL (lower case), or null when the text has none. */
    public static String basicGetHost(String url) {
        if (url == null) {
            return null;
        }
        try {
            String host = URI.create(basicPushPrtcl(url.trim()).replace(" ", "%20")).getHost();
            return host == null ? null : host.toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Host of the URL without a leading "www." (lower case), or null. */
    public static String getHost(String url) {
        return basicGetDomainName(url);
    }

    /** The URL with "http://" in front when it has no scheme. */
    public static String basicPushPrtcl(String url) {
        if (url == null) {
            return null;
        }
        return url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") || url.startsWith("file:") ? url : "http://" + url;
    }

    /**
     * The URL with its unsafe characters percent-encoded in UTF-8 (blanks, quotes, angle brackets,
     * non-ASCII...); reserved characters and existing %XX escapes are kept.
     */
    public static String basicUrlProtect(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (byte b : url.trim().getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c > 32 && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) {
                out.append((char) c);
            } else {
                out.append('%').append(String.format("%02X", c));
            }
        }
        return out.toString();
    }

    /** The URL made safe for an HTTP request (see {@link #basicUrlProtect(String)}). */
    public static String escapeUrl(String url) {
        return basicUrlProtect(url);
    }

    /** Whether the URL is that of a link shortener or redirector whose target can be resolved. */
    public static boolean canSolve(String url) {
        String host = getHost(url);
        return host != null && SHORTENERS.contains(host);
    }

    /**
     * The URL freed of sponsoring wrappers (redirect pages of search engines and social sites,
     * whose target is a query parameter) and of the query parameters that only track the click.
     */
    public static String cleanSponsoredLinks(String url) {
        if (url == null) {
            return null;
        }
        String host = basicGetHost(url);
        Map<String, String> query = getQueryMap(url);
        if (host != null && (host.matches("(www\\.)?google\\.[a-z.]+") && url.contains("/url?")
                || host.matches("l[m]?\\.facebook\\.com") || host.endsWith("l.instagram.com"))) {
            String target = query.getOrDefault("q", query.getOrDefault("url", query.get("u")));
            if (target != null && target.matches("(?i)^https?://.*")) {
                return cleanSponsoredLinks(target);
            }
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        int hash = url.indexOf('#', q);
        String fragment = hash < 0 ? "" : url.substring(hash);
        StringBuilder kept = new StringBuilder();
        for (String pair : url.substring(q + 1, hash < 0 ? url.length() : hash).split("&")) {
            String name = pair.split("=", 2)[0];
            if (!pair.isEmpty() && !TRACKING_PARAM.matcher(name).matches()) {
                kept.append(kept.length() == 0 ? "" : "&").append(pair);
            }
        }
        return url.substring(0, q) + (kept.length() == 0 ? "" : "?" + kept) + fragment;
    }

    /** Query parameters of the URL, decoded (the first value of a repeated name). */
    public static Map<String, String> getQueryMap(String url) {
        Map<String, String> map = new LinkedHashMap<>();
        if (url == null || url.indexOf('?') < 0) {
            return map;
        }
        String query = url.substring(url.indexOf('?') + 1).replaceFirst("#.*$", "");
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                map.putIfAbsent(decodeOrKeep(kv[0]),
                        kv.length > 1 ? decodeOrKeep(kv[1]) : "");
            }
        }
        return map;
    }

    /** The text percent-decoded in UTF-8, or left as it is when it holds a malformed escape. */
    private static String decodeOrKeep(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Last segment of the URL path (decoded, query and fragment left out); "index.html" when empty. */
    public static String getFilenameFromUrl(String url) {
        String path = url.replaceFirst("[?#].*$", "").replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*", "");
        String name = decodeOrKeep(path.substring(path.lastIndexOf('/') + 1));
        return name.isEmpty() ? "index.html" : name;
    }

    /** Last non-empty segment of the URL path, e.g. the paste id of https://pastebin.com/raw/AbCd12. */
    public static String getIdFromUrl(String url) {
        String path = url.replaceFirst("[?#].*$", "").replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*", "").replaceFirst("/+$", "");
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Id of a YouTube video (watch?v=, youtu.be/, /embed/, /shorts/, /v/ forms), or null. */
    public static String getYoutubeIdFromUrl(String url) {
        String v = getQueryMap(url).get("v");
        if (v != null && !v.isEmpty()) {
            return v;
        }
        Matcher m = Pattern.compile("(?:youtu\\.be/|/embed/|/shorts/|/v/)([A-Za-z0-9_-]+)").matcher(url);
        return m.find() ? m.group(1) : null;
    }

    /** Id of a Dailymotion video (dailymotion.com/video/ID_title or dai.ly/ID), or null. */
    public static String getDailymotionIdFromUrl(String url) {
        Matcher m = Pattern.compile("(?:/video/|dai\\.ly/)([A-Za-z0-9]+)").matcher(url);
        return m.find() ? m.group(1) : null;
    }

    /** Id of a Zone-H mirror (.../mirror/id/ID), or null. */
    public static String getZoneHIdFromUrl(String url) {
        Matcher m = Pattern.compile("/mirror/id/(\\d+)").matcher(url);
        return m.find() ? m.group(1) : null;
    }

    /** IP address of the URL host (resolved when it is a name), or null. */
    public static String ipFromUrl(String url) {
        String host = basicGetHost(url);
        if (host == null) {
            return null;
        }
        try {
            return InetAddress.getByName(host.replaceAll("^\\[|\\]$", "")).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * A hidden-service URL as written in threat reports brought back to its plain form:
     * "hxxp" schemes, "[.]", "(.)" and "[dot]" separators undone, host in lower case.
     */
    public static String normalizeHiddenUrl(String url) {
        if (url == null) {
            return null;
        }
        String plain = url.trim().replaceAll("(?i)^hxxp", "http").replaceAll("(?i)\\[\\.\\]|\\(\\.\\)|\\[dot\\]|\\(dot\\)", ".")
                .replaceAll("(?i)\\[:\\]", ":");
        return normalizeUrl(plain);
    }

    /**
     * Canonical form of a URL: scheme added when missing, scheme and host in lower case, default
     * port and fragment removed, empty path made "/". Null for null.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            URI uri = new URI(basicUrlProtect(basicPushPrtcl(url.trim())));
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            if (uri.getHost() == null) {
                return url.trim();
            }
            int port = uri.getPort();
            if (port == 80 && scheme.equals("http") || port == 443 && scheme.equals("https")) {
                port = -1;
            }
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            return scheme + "://" + (uri.getRawUserInfo() == null ? "" : uri.getRawUserInfo() + "@")
                    + uri.getHost().toLowerCase(Locale.ROOT) + (port < 0 ? "" : ":" + port) + path
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (URISyntaxException e) {
            return url.trim();
        }
    }
}
