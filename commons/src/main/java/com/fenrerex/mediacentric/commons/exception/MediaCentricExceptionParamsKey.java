package com.fenrerex.mediacentric.commons.exception;

/**
 * Names of the values inserted in the user-interface message of a MediaCentricException.
 */
public enum MediaCentricExceptionParamsKey {
    FEED, DOCUMENT, SERVICE, LIMIT, DATE
}
