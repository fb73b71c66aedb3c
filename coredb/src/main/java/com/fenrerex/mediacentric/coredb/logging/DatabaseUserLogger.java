/*
 * Records each user action twice: as an SLF4J info line and as a new UserActionLog entity passed
 * to the DataManager given at construction.
 */
package com.fenrerex.mediacentric.coredb.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

/**
 * The user logger of the programs: each action becomes a row of user_action_log.
 */
public class DatabaseUserLogger implements ILogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseUserLogger.class);

    private final DataManager dataManager;

    public DatabaseUserLogger(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    @Override
    public void log(UserActionType type, int userId, String objectName, String message) {
        LOGGER.info("User {} {} {}: {}", userId, type, objectName, message);
        // A fresh entity per call, so its id is unset and its date is the moment of this call.
        dataManager.merge(new UserActionLog(type, userId, objectName, message));
    }
}
