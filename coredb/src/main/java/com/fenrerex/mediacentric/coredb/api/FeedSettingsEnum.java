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
    /** Quartz cron expression of the comments crawl. */
    CRON_EXP_COMMENTS,
    /** Quartz cron expression of the documents crawl. */
    CRON_EXP_DOCUMENT,
    DOCKER_IMAGE,
    DOCKER_ROUTING_KEY,
    DOCKER_URI,
    DOWNLOAD_AUDIO,
    DOWNLOAD_IMAGE,
    DOWNLOAD_VIDEO,
    DOWNLOAD_WEBPAGE,
    DO_PROCESSINGS,
    FEED_URL,
    FETCH_COMMENTS,
    FETCH_HISTORY,
    FETCH_MESSAGES,
    FETCH_RELATIONS,
    FETCH_TWEET_TYPES,
    I2P,
    /** Date the feed's crawl was last activated. */
    LAST_ACTIVATED,
    LOCKABLE_FEED,
    MAPPING_ENABLED,
    /** Maximum age of the collected documents. */
    MAX_AGE,
    /** Maximum number of results of one crawl. */
    MAX_RESULTS,
    PROC_ASR,
    /** Percolation filter of the feed: the collected documents must match it. */
    PROC_PERCOLATE,
    PROC_SCREENSHOT,
    PROC_TRANS,
    PROC_VIDEO,
    QUERY_FILTERS,
    QUERY_TYPE,
    SAME_DOMAIN,
    SOURCE_KEY,
    TARGET_RELATIONS,
    TECH_AFTER_DATE,
    TOR
}
