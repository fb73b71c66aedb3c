/*
 * Signals a LocationIQ request refused for exceeding a per-second or per-minute rate limit;
 * ConvertLocationProcessor throws it with a message only. Each constructor forwards its message,
 * i18n string, i18n parameters or cause unchanged to the matching MediaCentricException
 * constructor.
 */
package com.fenrerex.mediacentric.mediaprocessing.text.geomap;

import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.exception.MediaCentricExceptionParamsKey;

import java.util.Map;

public class TooManyLocationIQRequestsException extends MediaCentricException {

    /**
     * Passes nothing, leaving every field to MediaCentricException's no-argument constructor.
     */
    public TooManyLocationIQRequestsException() {
    }

    public TooManyLocationIQRequestsException(String msg) {
        super(msg);
    }

    public TooManyLocationIQRequestsException(String msg, String i18n) {
        super(msg, i18n);
    }

    public TooManyLocationIQRequestsException(String msg, String i18n, Map<MediaCentricExceptionParamsKey, String> i18nParams) {
        super(msg, i18n, i18nParams);
    }

    public TooManyLocationIQRequestsException(Throwable throwable) {
        super(throwable);
    }

    public TooManyLocationIQRequestsException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    public TooManyLocationIQRequestsException(String msg, String i18n, Throwable throwable) {
        super(msg, i18n, throwable);
    }

}
