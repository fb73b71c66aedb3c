package com.fenrerex.mediacentric.coredb.data;

import com.fenrerex.mediacentric.coredb.db.SystemSettings;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

/**
 * System settings (Spring bean "systemSettingsDAO").
 */
public class SystemSettingsDAO {

    private final DataManager dataManager;

    public SystemSettingsDAO(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /** The setting of that key, or null. */
    public SystemSettings find(String key) {
        return dataManager.read(em -> em.find(SystemSettings.class, key));
    }
}
