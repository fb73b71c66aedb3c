package com.fenrerex.mediacentric.coredb.api;

/**
 * Keys of the feed settings (column feed_settings.s_key holds the constant name).
 */
public enum FeedSettingsEnum {
    /** Camel component (scheme) of the feed's consumer route: ftp, sftp, imap, file... */
    CAMEL_COMPONENT,
    /** Endpoint options of the feed's consumer route (query string without '?'). */
    CAMEL_OPTIONS,
    /** Endpoint the feed's route sends the consumed items to. */
    CAMEL_OUTPUT_ENDPOINT,
    /** Id of the feed's route in the Camel context. */
    CAMEL_ROUTE_ID,
    DOWNLOAD_VIDEO,
    DO_PROCESSINGS,
    MAPPING_ENABLED,
    PROC_ASR,
    PROC_TRANS,
    PROC_VIDEO
}
