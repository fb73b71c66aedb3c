package com.fenrerex.mediacentric.commons.rest.utils;

/**
 * Answer of an HTTP request: status, reason phrase and body text.
 */
public class RestResponse {

    private final int status;
    private final String statusMessage;
    private final String entity;

    public RestResponse(int status, String statusMessage, String entity) {
        this.status = status;
        this.statusMessage = statusMessage;
        this.entity = entity;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /** The body, or null when the answer has none. */
    public String getEntity() {
        return entity;
    }
}
