package com.fenrerex.mediacentric.servicescommon.rest.requests;

/**
 * Connect Request
 */
public class ConnectRequest extends AbstractRequest {

    /**
     * Set the platform parameter
     *
     * @param platform The platform name
     */
    public void setPlatform(String platform) {
        put("platform", platform);
    }

    /**
     * Set the login parameter
     *
     * @param login The login
     */
    public void setLogin(String login) {
        put("login", login);
    }

    /**
     * Set the password parameter
     *
     * @param password The password
     */
    public void setPassword(String password) {
        // The password sits in the same map as every other parameter, so toJSON() includes it.
        put("password", password);
    }

    /**
     * Set the user_agent parameter
     *
     * @param user_agent -
     */
    public void setUserAgent(String user_agent) {
        put("user_agent", user_agent);
    }

    /**
     * Set the proxy parameter
     *
     * @param proxyUrl -
     */
    public void setProxy(String proxyUrl) {
        put("proxy", proxyUrl);
    }

    /**
     * Set the locale parameter
     *
     * @param locale -
     */
    public void setLocale(String locale) {
        put("locale", locale);
    }

    /**
     * Set the timezone parameter
     *
     * @param timezone -
     */
    public void setTimezone(String timezone) {
        put("timezone", timezone);
    }

    /**
     * Set the result uri parameter
     *
     * @param result_queue The callback result queue
     */
    public void setPublishUri(String result_queue) {
        // The value is stored under publish_uri, whatever name the caller gives it.
        put("publish_uri", result_queue);
    }

    /**
     * Set the avatar id parameter
     *
     * @param avatarId -
     */
    public void setAvatarId(Integer avatarId) {
        // Passing null keeps any earlier avatar id, because put() ignores null values.
        put("avatar_id", avatarId);
    }

    /**
     * Get the platform parameter
     *
     * @return The platform name
     */
    public String getPlatform() {
        // Every string getter here returns the empty string for an unset key, never null.
        return get("platform").toString();
    }

    /**
     * Get the login parameter
     *
     * @return The login value
     */
    public String getLogin() {
        return get("login").toString();
    }

    /**
     * Get the password parameter
     *
     * @return The password value
     */
    public String getPassword() {
        return get("password").toString();
    }

    /**
     * Get the user_agent parameter
     *
     * @return -
     */
    public String getUserAgent() {
        return get("user_agent").toString();
    }

    /**
     * Get the proxy url parameter
     *
     * @return -
     */
    public String getProxy() {
        return get("proxy").toString();
    }

    /**
     * Get the locale parameter
     *
     * @return -
     */
    public String getLocale() {
        return get("locale").toString();
    }

    /**
     * Get the timezone parameter
     *
     * @return -
     */
    public String getTimezone() {
        return get("timezone").toString();
    }

    /**
     * Get the result uri
     *
     * @return The result uri parameter
     */
    public String getPublishUri() {
        return get("publish_uri").toString();
    }

    /**
     * Get the avatar Id
     *
     * @return - Avatar id
     */
    public Integer getAvatarId() {
        // An unset key yields the empty-string default, not an Integer, so null is
        // returned in that case.
        Object avatarId = get("avatar_id");
        return avatarId instanceof Integer ? (Integer) avatarId : null;
    }
}
