package com.fenrerex.mediacentric.commons.exception;

/**
 * A free-text date could not be read.
 */
public class DateNotTransformedException extends MediaCentricException {

    private static final long serialVersionUID = 1L;

    public DateNotTransformedException(String message) {
        super(message);
    }
}
