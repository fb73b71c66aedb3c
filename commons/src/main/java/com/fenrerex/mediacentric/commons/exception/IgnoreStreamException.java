package com.fenrerex.mediacentric.commons.exception;

/**
 * A downloaded stream is of a kind the processing leaves aside.
 */
public class IgnoreStreamException extends MediaCentricException {

    private static final long serialVersionUID = 1L;

    public IgnoreStreamException(String message) {
        super(message);
    }
}
