package com.fenrerex.mediacentric.commons.exception;

/**
 * A server the processing needs (index, database...) did not answer.
 */
public class ServerNotAvailableException extends MediaCentricException {

    private static final long serialVersionUID = 1L;

    public ServerNotAvailableException(String message) {
        super(message);
    }
}
