package com.fenrerex.mediacentric.commons;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;

/**
 * Platform helpers.
 */
public final class MCUtils {

    private MCUtils() {
    }

    /**
     * Media type of a document (video, audio, image or text) from its MIME type, or from its
     * file name when the MIME type says nothing.
     */
    public static String getMediaTypeFromContentType(String fileName, String contentType) {
        String type = contentType;
        if (type == null || type.isEmpty() || type.startsWith("application/octet-stream")) {
            type = java.net.URLConnection.guessContentTypeFromName(fileName);
        }
        if (type != null) {
            for (String media : new String[] { "video", "audio", "image" }) {
                if (type.startsWith(media + "/")) {
                    return media;
                }
            }
        }
        return "text";
    }

    private static final Pattern REFRESH_RATE = Pattern.compile("(?i)^\\s*(\\d+)\\s*([smhd]?)\\s*$");

    /** Publication id of a web document: MD5 of its URL. */
    public static String getWebSitePublicationID(String url) {
        return getWebSitePublicationID(url, null);
    }

    /**
     * Publication id of a web document: MD5 of its URL, followed by "_" and the date
     * (yyyyMMddHHmmssSSS) when one is given, for a capture of the page at that time.
     */
    public static String getWebSitePublicationID(String url, Date date) {
        String id = DigestUtils.md5Hex(url == null ? "" : url.trim());
        return date == null ? id : id + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date);
    }

    /**
     * Publication id of a tweet. A status id identifies a tweet on its own, whatever form (screen
     * name or numeric id) the account is known by, so the id is "twitter_" + status id.
     */
    public static String getTwitterPublicationID(String account, long statusId) {
        return "twitter_" + statusId;
    }

    /**
     * The URL in a form where equal pages compare equal: no scheme, no "www.", host in lower
     * case, no fragment, no trailing '/'.
     */
    public static String getComparableUrl(String url) {
        if (url == null) {
            return "";
        }
        String value = url.trim().replaceFirst("#.*$", "").replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
        int slash = value.indexOf('/');
        String host = (slash < 0 ? value : value.substring(0, slash)).toLowerCase(Locale.ROOT).replaceFirst("^www\\.", "");
        return (host + (slash < 0 ? "" : value.substring(slash))).replaceFirst("/+$", "");
    }

    /**
     * Checks an alert filter (Solr query syntax): balanced parentheses and quotes, no boolean
     * operator at an end. Returns what is wrong, or null when it is valid.
     */
    public static String checkAlertFilterValidity(String query) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth < 0) {
                return "Unbalanced closing parenthesis";
            }
        }
        if (quoted) {
            return "Unbalanced quotes";
        }
        if (depth > 0) {
            return "Unbalanced opening parenthesis";
        }
        String trimmed = query.trim();
        if (trimmed.matches("(?is)^(AND|OR)\\s.*") || trimmed.matches("(?is).*\\s(AND|OR|NOT)$")) {
            return "Dangling boolean operator";
        }
        return null;
    }

    /**
     * The query in the form Twitter searches take: "AND" dropped (words are all required), "OR"
     * kept. Null when the query groups terms in parentheses (a factorized boolean query that
     * Twitter cannot take).
     */
    public static String checkFactorizedBooleanQuery(String query) {
        if (query == null || query.contains("(") || query.contains(")")) {
            return null;
        }
        Matcher and = Pattern.compile("(?i)\\s+AND\\s+").matcher(query.trim());
        return and.replaceAll(" ").replaceAll("(?i)\\s+OR\\s+", " OR ").replaceAll("\\s+", " ");
    }

    /** Quartz cron expression running every period given as "30m", "1h", "2d", "45s" (minutes without unit). */
    public static String generateCronExpression(String refreshRate) {
        Matcher m = REFRESH_RATE.matcher(refreshRate == null ? "" : refreshRate);
        if (!m.matches() || Integer.parseInt(m.group(1)) == 0) {
            throw new IllegalArgumentException("Not a refresh rate: " + refreshRate);
        }
        int n = Integer.parseInt(m.group(1));
        String unit = m.group(2).toLowerCase(Locale.ROOT);
        if (unit.equals("s") && n % 60 == 0) {
            n /= 60;
            unit = "m";
        }
        if ((unit.isEmpty() || unit.equals("m")) && n % 60 == 0) {
            n /= 60;
            unit = "h";
        }
        if (unit.equals("h") && n % 24 == 0) {
            n /= 24;
            unit = "d";
        }
        if (n >= (unit.equals("d") ? 32 : unit.equals("h") ? 24 : 60)) {
            throw new IllegalArgumentException("Refresh rate out of cron range: " + refreshRate);
        }
        switch (unit) {
            case "s":
                return "0/" + n + " * * * * ?";
            case "h":
                return "0 0 0/" + n + " * * ?";
            case "d":
                return "0 0 0 1/" + n + " * ?";
            default:
                return "0 0/" + n + " * * * ?";
        }
    }

    /**
     * URI of the RabbitMQ destination of a logical endpoint name for programs outside the
     * platform (scrapers, crawlers) to publish to: the same URI the platform's routes consume
     * (CamelUtils.prepareEndpoint(false, name)).
     */
    public static String getQueueURI(String name) {
        return com.fenrerex.mediacentric.commons.camel.CamelUtils.prepareEndpoint(false, name);
    }

    /**
     * Recognises the site of a URL and sets the broadcaster headers of the answer
     * (mc_doc_broadcaster, mc_doc_broadcaster_category, and mc_doc_media_type for video sites and
     * for the addresses of an image or video file, by extension). Returns whether the page content
     * must be checked for duplicates: true for web pages, false for the sites whose documents are
     * identified by their own ids and for media files.
     */
    public static boolean analyzeUrl(String url, AnswerMessageWrapper answer) {
        String host;
        String path;
        try {
            URI uri = URI.create(url.trim().replace(" ", "%20"));
            host = uri.getHost();
            path = uri.getPath();
        } catch (IllegalArgumentException | NullPointerException e) {
            host = null;
            path = null;
        }
        host = host == null ? "" : host.toLowerCase(Locale.ROOT).replaceFirst("^www\\.", "");
        String[][] sites = { { "youtube.com", "YouTube", "video" }, { "youtu.be", "YouTube", "video" },
            { "dailymotion.com", "Dailymotion", "video" }, { "dai.ly", "Dailymotion", "video" },
            { "pastebin.com", "Pastebin", null }, { "twitter.com", "Twitter", null }, { "x.com", "Twitter", null },
            { "tumblr.com", "Tumblr", null }, { "vk.com", "VK", null }, { "zone-h.org", "Zone-H", null },
            { "archive.org", "Archive.org", null }, { "archive.is", "Archive.is", null } };
        for (String[] site : sites) {
            if (host.equals(site[0]) || host.endsWith("." + site[0])) {
                answer.setHeader("mc_doc_broadcaster", site[1]);
                String ugc = ApplicationProperties.getInstance().UGC;
                answer.setHeader("mc_doc_broadcaster_category", site[2] == null ? "Website" : ugc == null ? "UGC" : ugc);
                if (site[2] != null) {
                    answer.setHeader("mc_doc_media_type", site[2]);
                }
                return false;
            }
        }
        answer.setHeader("mc_doc_broadcaster", host.isEmpty() ? "None" : host);
        answer.setHeader("mc_doc_broadcaster_category", "Website");
        String fileType = path == null ? null : new com.fenrerex.mediacentric.commons.io.ImageFilenameFilter().accept(null, path)
                ? "image" : new com.fenrerex.mediacentric.commons.io.VideoFilenameFilter().accept(null, path) ? "video" : null;
        if (fileType != null) {
            answer.setHeader("mc_doc_media_type", fileType);
            return false;
        }
        return !host.isEmpty();
    }

    /**
     * Whether pages of the host need the full text rather than the main content (hosts, or
     * domains they end with, listed in setting fulltext.extraction.hosts, comma separated).
     */
    public static boolean requiresFullTextExtraction(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        for (String listed : ApplicationProperties.getInstance().getProperty("fulltext.extraction.hosts", "").split(",")) {
            String l = listed.trim().toLowerCase(Locale.ROOT);
            if (!l.isEmpty() && (h.equals(l) || h.endsWith("." + l))) {
                return true;
            }
        }
        return false;
    }
}
