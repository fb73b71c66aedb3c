package com.fenrerex.mediacentric.commons.trace;

/**
 * Logging helpers.
 */
public final class LoggerUtils {

    private LoggerUtils() {
    }

    /** The Camel options string with every password value masked, for logging. */
    public static String getCleanedPasswordCamelOption(String options) {
        return options == null ? null : options.replaceAll("(?i)(password=)(RAW\\(.*?\\)|[^&]*)", "$1******");
    }
}
