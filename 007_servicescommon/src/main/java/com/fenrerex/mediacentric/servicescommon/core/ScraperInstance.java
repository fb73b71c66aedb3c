/*
 * Holds one scraper's address, assigned avatar, running counters and current crawl position as a
 * JavaBean, mapped by Jackson to snake_case JSON with unknown keys ignored. The constructor calls
 * reset, so the counters start at 0 and target and step start empty rather than null. reset clears
 * only the crawl progress; port, host, status, avatar id and target URL keep their values.
 * Together with setStatus refusing null, this keeps status a number at all times.
 */
package com.fenrerex.mediacentric.servicescommon.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;
import java.util.Objects;

/**
 * This JavaBeans class represent a Scraper instance
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScraperInstance implements Serializable {

    
    private Integer port;
    private String host;
    /**
     * Starts at 0 and keeps a number at all times, because setStatus discards null.
     */
    private Integer status = 0;
    private Integer avatarId;
    private Long uptime;
    private Long urlsCount;
    private Long searchCount;
    private Long relatedCount;
    private Long eventsCount;
    private Long postsCount;
    private Long commentsCount;
    private Long photosCount;
    private Long videosCount;
    private Long processingTime;
    private String currentTarget;
    private String currentTargetUrl;
    private String currentStep;
    /**
     * Plain ints, so unlike the Long counters these can never be null; reset sets both back to 0.
     */
    private int currentDepth;
    private int processState;
    
    /**
     * Constructor, starts with reset counters
     */
    public ScraperInstance() {
        // reset is final, so a subclass cannot change what this call does while the object is
        // still being built.
        reset();
    }

    /**
     * Construct Base URL
     * @return http://host:port/scraper
     */
    public String getBaseUrl() {
        return String.format("http://%s:%s/scraper", host, port);
    }

    /**
     * Return port the scraper listen to
     * @return Integer
     */
    public Integer getPort() {
        return port;
    }

    /**
     * Set listen port
     * @param port
     */
    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * Get the scraper hostname
     */
    public String getHost() {
        return host;
    }

    /**
     * Set hostname
     * @param host
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Get Status
     * @return Integer
     */
    public Integer getStatus() {
        return status;
    }

    /**
     * Set Status, null values are ignored
     *
     * @param status
     */
    public void setStatus(Integer status) {
        // A JSON null or a null argument keeps the current value, so status stays 0 or whatever it
        // held before.
        if (Objects.nonNull(status)) {
            this.status = status;
        }
    }

    public Long getUptime() {
        return uptime;
    }

    public void setUptime(Long uptime) {
        this.uptime = uptime;
    }

    public Integer getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(Integer avatarId) {
        this.avatarId = avatarId;
    }

    public Long getUrlsCount() {
        return urlsCount;
    }

    /**
     * Counter setters accept null; only the next reset puts 0 back.
     */
    public void setUrlsCount(Long urlsCount) {
        this.urlsCount = urlsCount;
    }

    public Long getSearchCount() {
        return searchCount;
    }

    public void setSearchCount(Long searchCount) {
        this.searchCount = searchCount;
    }

    public Long getRelatedCount() {
        return relatedCount;
    }

    public void setRelatedCount(Long relatedCount) {
        this.relatedCount = relatedCount;
    }

    public Long getEventsCount() {
        return eventsCount;
    }

    public void setEventsCount(Long eventsCount) {
        this.eventsCount = eventsCount;
    }

    public Long getPostsCount() {
        return postsCount;
    }

    public void setPostsCount(Long postsCount) {
        this.postsCount = postsCount;
    }

    public Long getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(Long commentsCount) {
        this.commentsCount = commentsCount;
    }

    public Long getPhotosCount() {
        return photosCount;
    }

    public void setPhotosCount(Long photosCount) {
        this.photosCount = photosCount;
    }

    public Long getVideosCount() {
        return videosCount;
    }

    public void setVideosCount(Long videosCount) {
        this.videosCount = videosCount;
    }

    public Long getProcessingTime() {
        return processingTime;
    }

    public void setProcessingTime(Long processingTime) {
        this.processingTime = processingTime;
    }

    public String getCurrentTarget() {
        return currentTarget;
    }

    public void setCurrentTarget(String currentTarget) {
        this.currentTarget = currentTarget;
    }

    public String getCurrentTargetUrl() {
        return currentTargetUrl;
    }

    /**
     * reset leaves this field alone, so after a reset the target is empty but the old URL remains.
     */
    public void setCurrentTargetUrl(String currentTargetUrl) {
        this.currentTargetUrl = currentTargetUrl;
    }

    public String getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(String currentStep) {
        this.currentStep = currentStep;
    }

    public int getCurrentDepth() {
        return currentDepth;
    }

    public void setCurrentDepth(int currentDepth) {
        this.currentDepth = currentDepth;
    }

    public int getProcessState() {
        return processState;
    }

    public void setProcessState(int processState) {
        this.processState = processState;
    }

    /**
     * Zeroes every counter and the depth and process state, and empties target and step, so the
     * instance can be reused for a new run. port, host, status, avatarId and currentTargetUrl are
     * left unchanged.
     */
    public final void reset() {
        // Sets Long objects to 0 rather than null, so the getters can be unboxed or added up
        // without a null check.
        this.uptime = new Long(0);
        this.urlsCount = new Long(0);
        this.searchCount = new Long(0);
        this.relatedCount = new Long(0);
        this.eventsCount = new Long(0);
        this.postsCount = new Long(0);
        this.commentsCount = new Long(0);
        this.photosCount = new Long(0);
        this.videosCount = new Long(0);
        this.processingTime = new Long(0);
        // Empty strings rather than null, so callers can print or compare these fields directly
        // after a reset.
        this.currentTarget = "";
        this.currentStep = "";
        this.currentDepth = 0;
        this.processState = 0;
    }
}
