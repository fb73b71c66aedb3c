package com.fenrerex.mediacentric.servicescommon.rest.requests;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Push Request
 */
public class PushRequest extends AbstractRequest {

    /**
     * Set the url parameter
     *
     * @param url The media URL
     */
    public void setUrl(String url) {
        // A search URL is never stored as url: query and target are extracted instead. If the
        // pattern does not match, nothing is stored.
        if (StringUtils.contains(url, "/search/")) {
            setQueryFromUrl(url);
        } else {
            put("url", url);
        }
    }

    /**
     * Set the feed_id parameter
     *
     * @param feed_id The feed identifier
     */
    public void setFeedId(Integer feed_id) {
        put("feed_id", feed_id);
    }

    /**
     * Set the crawl_options parameter
     *
     * @param crawl_options The options for the given crawl
     */
    public void setCrawlOptions(Map<String, Object> crawl_options) {
        put("crawl_options", crawl_options);
    }

    /**
     * Get the url parameters
     *
     * @return The url
     */
    public String getUrl() {
        return get("url").toString();
    }

    /**
     * Get the feed_id parameters
     *
     * @return The feed identifier
     */
    public Integer getFeedId() {
        return get("feed_id") instanceof Integer ? (Integer) get("feed_id") : null;
    }

    /**
     * Get the crawl_options parameters
     *
     * @return The options for the given crawl
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getCrawlOptions() {
        return get("crawl_options") instanceof Map ? (Map<String, Object>) get("crawl_options") : null;
    }


    /**
     * Set the level parameter
     *
     * @param level The depth
     */
    public void setLevel(Integer level) {
        put("level", level);
    }

    /**
     * Get the level parameters
     *
     * @return The depth
     */
    public Integer getLevel() {
        return get("level") instanceof Integer ? (Integer) get("level") : null;
    }

    /**
     * Set the query parameter
     *
     * @param query search query
     */
    public void setQuery(String query) {
        put("query", query);
    }

    /**
     * Get the query parameters
     *
     * @return The search query
     */
    public String getQuery() {
        // An unset query returns the empty string.
        return (String) get("query");
    }

    /**
     * Set the target parameter
     *
     * @param target The search target
     */
    public void setTarget(String target) {
        put("target", target);
    }

    /**
     * Get the target parameters
     *
     * @return The search target
     */
    public String getTarget() {
        String res = (String)get("target");
        // An unset or empty target falls back to "posts".
        if (StringUtils.isEmpty(res))
            res = "posts";
        return res;
    }

    /**
     * Set the query and the target from a Search URL
     *
     * @param urlStr The url
     */
    private void setQueryFromUrl(String urlStr) {
        // For ".../search/people/?q=john+doe&x=1", group 1 is "people" and group 2 is "john+doe",
        // which gives target "people" and query "john doe".
        Pattern p = Pattern.compile("^.*/search/([^/?]+)[/?]+q=([^&]+)");
        Matcher m = p.matcher(urlStr);
        if (m.find()) {
            // Only plus signs become spaces; percent escapes stay as they are.
            setQuery(m.group(2).replaceAll("\\+", " "));
            setTarget(m.group(1));
        }
    }

    /**
     * Set the query id
     *
     * @param scrapQueryId The query id
     */
    public void setScrapQueryId(Integer scrapQueryId) {
        put("query_id", scrapQueryId);
    }

    /**
     * Get the query id
     *
     * @return The query id
     */
    public String getScrapQueryId() {
        // The id is stored as an Integer but returned as its string form.
        return get("query_id").toString();
    }
}
