/*
 * Looks up information contexts by id for the beans wired with it. Each lookup goes straight to
 * the shared DataManager, which owns all persistence access.
 */
package com.fenrerex.mediacentric.coredb.data;

import com.fenrerex.mediacentric.coredb.db.InformationContext;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

/**
 * Information contexts (Spring bean "informationContextDAO").
 */
public class InformationContextDAO {

    /**
     * Shared data access, set once by the constructor and never replaced.
     */
    private final DataManager dataManager;

    public InformationContextDAO(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /** The context, or null. */
    public InformationContext find(Integer contextId) {
        return dataManager.getInformationContextById(contextId);
    }
}
