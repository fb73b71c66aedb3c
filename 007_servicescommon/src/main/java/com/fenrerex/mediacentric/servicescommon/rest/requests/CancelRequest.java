package com.fenrerex.mediacentric.servicescommon.rest.requests;

/**
 * Holds url and feed_id only; unlike PushRequest, a search URL is stored here exactly as given.
 */
public class CancelRequest extends AbstractRequest {

    /**
     * Set the url parameter
     *
     * @param url -
     */
    public void setUrl(String url) {
        put("url", url);
    }

    /**
     * Set the feed_id parameter
     *
     * @param feed_id -
     */
    public void setFeedId(Integer feed_id) {
        put("feed_id", feed_id);
    }

    /**
     * Get the url parameters
     *
     * @return -
     */
    public String getUrl() {
        return get("url").toString();
    }

    /**
     * Get the feed_id parameters
     *
     * @return -
     */
    public Integer getFeedId() {
        Object feedId = get("feed_id");
        return feedId instanceof Integer ? (Integer) feedId : null;
    }
}
