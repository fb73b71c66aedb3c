/*
 * Carries an optional i18n key and a map of named values beside the usual message and cause, so a
 * caller can pick a user-interface message and fill it in. Constructors without a key leave it
 * null, and the parameter map is always present, empty unless the map-taking constructor fills it.
 */
package com.fenrerex.mediacentric.commons.exception;

import java.util.EnumMap;
import java.util.Map;

/**
 * Checked exception of the platform. An optional i18n key names the user-interface message
 * that goes with it.
 */
public class MediaCentricException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String i18nKey;
    /**
     * EnumMap keeps the entries in the declaration order of MediaCentricExceptionParamsKey and
     * accepts no null key.
     */
    private final Map<MediaCentricExceptionParamsKey, String> i18nParams = new EnumMap<>(MediaCentricExceptionParamsKey.class);

    public MediaCentricException() {
        // The cast selects the String constructor, because a bare null would match both the String
        // and the Throwable constructors.
        this((String) null);
    }

    public MediaCentricException(String message) {
        this(message, (String) null);
    }

    public MediaCentricException(String message, String i18nKey) {
        super(message);
        this.i18nKey = i18nKey;
    }

    public MediaCentricException(String message, Throwable cause) {
        super(message, cause);
        this.i18nKey = null;
    }

    public MediaCentricException(String message, String i18nKey, Throwable cause) {
        super(message, cause);
        this.i18nKey = i18nKey;
    }

    /** With values to insert in the user-interface message. */
    public MediaCentricException(String message, String i18nKey, Map<MediaCentricExceptionParamsKey, String> i18nParams) {
        this(message, i18nKey);
        // The values are copied into this exception's own map, so a later change to the caller's
        // map does not reach it.
        this.i18nParams.putAll(i18nParams);
    }

    public MediaCentricException(Throwable cause) {
        super(cause);
        this.i18nKey = null;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public Map<MediaCentricExceptionParamsKey, String> getI18nParams() {
        // The live map is returned, so a caller's changes show in this exception.
        return i18nParams;
    }
}
