package com.fenrerex.mediacentric.commons.exception;

/**
 * Checked exception of the platform. An optional i18n key names the user-interface message
 * that goes with it.
 */
public class MediaCentricException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String i18nKey;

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

    public MediaCentricException(Throwable cause) {
        super(cause);
        this.i18nKey = null;
    }

    public String getI18nKey() {
        return i18nKey;
    }
}
