package com.fenrerex.mediacentric.coredb.api;

/**
 * Keys of the user alert settings (user_alert_settings.s_key; "folder" holds the alert's folder id).
 */
public enum AlertSettingsEnum {
    /** Comma-separated ids of further information contexts the alert watches. */
    CONTEXTS,
    /** Whether the filter must match the text exactly. */
    EXACT_MATCHING,
    /** Maximum age of the matched documents, in days. */
    MAX_AGE
}
