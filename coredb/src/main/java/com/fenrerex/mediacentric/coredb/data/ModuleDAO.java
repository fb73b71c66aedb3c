/*
 * Resolves a MediacentricModule enum value to its stored Module row by handing the lookup to the
 * shared DataManager. The bean keeps no state of its own besides that manager.
 */
package com.fenrerex.mediacentric.coredb.data;

import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.coredb.db.Module;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

/**
 * Module rows (Spring bean "moduleDAO").
 */
public class ModuleDAO {

    private final DataManager dataManager;

    public ModuleDAO(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public Module findByMediacentricModule(MediacentricModule module) {
        return dataManager.getModuleByEnum(module);
    }
}
