// Stand-in for the restshodan client (not served by any registry): the API could not be reached.
package com.restshodan.client.exception;

public class ShodanNetworkException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ShodanNetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
