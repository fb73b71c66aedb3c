package com.fenrerex.mediacentric.coredb.data;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fenrerex.mediacentric.coredb.db.SystemSettings;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

/**
 * Settings the users give the crawls (Spring bean "userSettingsDAO"); the global ones are the
 * system settings whose key starts with "crawl.".
 */
public class UserSettingsDAO {

    private static final String GLOBAL_CRAWL_PREFIX = "crawl.";

    private final DataManager dataManager;

    public UserSettingsDAO(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /** The global crawl settings, by key without the "crawl." prefix. */
    public Map<String, String> getGlobalCrawlSettings() {
        Map<String, String> settings = new LinkedHashMap<>();
        for (SystemSettings setting : dataManager.list("SELECT s FROM SystemSettings s WHERE s.key LIKE ?1"
                + " ORDER BY s.key", SystemSettings.class, GLOBAL_CRAWL_PREFIX + "%")) {
            settings.put(setting.getKey().substring(GLOBAL_CRAWL_PREFIX.length()), setting.getContent());
        }
        return settings;
    }
}
