package com.fenrerex.mediacentric.coredb.data;

import com.fenrerex.mediacentric.coredb.db.MediumEntity;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

/**
 * Broadcasters (media) found by name (Spring bean "broadcasterDAO").
 */
public class BroadcasterDAO {

    private final DataManager dataManager;

    public BroadcasterDAO(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /** The medium of that name, or null. */
    public MediumEntity findByName(String name) {
        return dataManager.getMediumEntity(name);
    }
}
