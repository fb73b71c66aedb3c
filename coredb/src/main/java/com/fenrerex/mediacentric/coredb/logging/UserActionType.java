package com.fenrerex.mediacentric.coredb.logging;

/**
 * Kinds of the user actions recorded by the {@link ILogger}.
 */
public enum UserActionType {
    FEED_CREATION,
    FEED_MODIFICATION,
    FEED_DEACTIVATION,
    FEED_DELETION
}
