// Stand-in for the restshodan client (not served by any registry): an error reply of the API.
package com.restshodan.client.exception;

/** The message starts with the HTTP status, e.g. "401: Invalid API key". */
public class ShodanApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ShodanApiException(String message) {
        super(message);
    }
}
