package com.fenrerex.mediacentric.commons.exception;

/**
 * A remote resource does not exist (or no longer does).
 */
public class NotFoundException extends MediaCentricException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }
}
