package com.fenrerex.mediacentric.coredb.api;

/**
 * Special filters of a user alert (user_alert.special_filter holds the constant name).
 */
public enum AlertFilterEnum {
    /** Only the documents of the watched accounts. */
    ACCOUNT_ONLY,
    /** Only the replies to the watched accounts. */
    REPLIES_ONLY
}
