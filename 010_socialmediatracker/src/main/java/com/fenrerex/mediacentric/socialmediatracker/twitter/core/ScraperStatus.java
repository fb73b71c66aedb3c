package com.fenrerex.mediacentric.socialmediatracker.twitter.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of the Twitter scraper's "scraper/status" reply; status is a TwitterScraperStatusEnum code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScraperStatus {

    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
