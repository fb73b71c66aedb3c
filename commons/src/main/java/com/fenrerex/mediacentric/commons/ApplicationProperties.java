package com.fenrerex.mediacentric.commons;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Global settings of a program, Spring bean {@code applicationProperties} (commons-context.xml),
 * reached everywhere through {@link #getInstance()}.
 * <p>
 * Each public String field takes the value of the key made of its name in lower case with
 * '_' turned into '.', e.g. {@code DISK_USAGE_URI} reads {@code disk.usage.uri}; a missing key
 * leaves the field null.
 */
public class ApplicationProperties {

    private static final ApplicationProperties INSTANCE = new ApplicationProperties();

    /** Endpoint URI of the disk-usage accounting service. */
    public String DISK_USAGE_URI;
    /** Endpoint URI that (re)enables a feed of the external storage module; body = Feed. */
    public String EXTERNAL_STORAGE_MODULE_ENABLE_URI;
    /** Endpoint URI that restarts an external storage feed (header mc_doc_feed_id). */
    public String EXTERNAL_STORAGE_MODULE_RESTART_URI;
    /** Endpoint URI that re-enables a folder feed; body = Feed. */
    public String FOLDER_MODULE_ENABLE_URI;
    /** Local directory of icons and images. */
    public String IMG_REPOSITORY;
    /** Root of the folder-import repository. */
    public String IMPORT_REPOSITORY;
    /** Endpoint URI of the indexer (004): documents to index, and updates with header solr.update=true. */
    public String INDEXER_URI;
    /** Local base directory of the repository (ends with a separator). */
    public String LOCAL_BASE_REPOSITORY;
    /** Local repository root of collected documents. */
    public String LOCAL_PATH_REPOSITORY;
    /** Directory of per-module configuration files. */
    public String MODULES_CONF;
    /** Directory of the FTP idempotent file store. */
    public String PATH_FTP_FILE_STORE;
    /** Directory (ending with a separator) holding app.keystore for mailbox SSL. */
    public String PATH_KEYSTORE_SSL;

    private PropertiesManager propertiesManager;

    public static ApplicationProperties getInstance() {
        return INSTANCE;
    }

    public PropertiesManager getPropertiesManager() {
        return propertiesManager;
    }

    /** Takes the loaded settings and fills the fields from them. */
    public void setPropertiesManager(PropertiesManager propertiesManager) {
        this.propertiesManager = propertiesManager;
        for (Field field : ApplicationProperties.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                try {
                    field.set(this, getProperty(field.getName().toLowerCase().replace('_', '.')));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Value of the key, or null when absent (or when no settings are loaded). */
    public String getProperty(String key) {
        return getProperty(key, null);
    }

    public String getProperty(String key, String defaultValue) {
        return propertiesManager == null ? defaultValue : propertiesManager.getProperty(key, defaultValue);
    }
}
