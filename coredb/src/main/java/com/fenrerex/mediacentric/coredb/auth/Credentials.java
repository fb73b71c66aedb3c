package com.fenrerex.mediacentric.coredb.auth;

import java.util.Properties;

import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

/**
 * API credentials of a collector, read from its credentials file (the subclass receives the
 * file's properties). A key the file leaves empty is looked up among the system settings.
 */
public abstract class Credentials {

    private final DataManager manager;

    private Properties properties = new Properties();

    protected Credentials(DataManager manager) {
        this.manager = manager;
    }

    public DataManager getManager() {
        return manager;
    }

    public void setProperties(Properties properties) {
        this.properties = properties == null ? new Properties() : properties;
    }

    /** The value of the key: from the file, else from the system settings, else "". */
    public String getProperty(String key) {
        String value = properties.getProperty(key);
        if ((value == null || value.isEmpty()) && manager != null) {
            value = manager.getSystemSetting(key);
        }
        return value == null ? "" : value;
    }
}
