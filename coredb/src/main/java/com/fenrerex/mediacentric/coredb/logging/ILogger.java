package com.fenrerex.mediacentric.coredb.logging;

/**
 * Records the actions done on behalf of a user (Spring bean "userLogger").
 */
public interface ILogger {

    /** Records that the user did the action on the named object. */
    void log(UserActionType type, int userId, String objectName, String message);
}
