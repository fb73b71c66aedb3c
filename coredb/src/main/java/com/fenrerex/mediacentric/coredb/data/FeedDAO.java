package com.fenrerex.mediacentric.coredb.data;

import java.util.List;

import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedCategory;
import com.fenrerex.mediacentric.coredb.db.FeedSettings;
import com.fenrerex.mediacentric.coredb.db.Module;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

/**
 * Feeds and their settings (Spring bean "feedDAO").
 */
public class FeedDAO {

    private final DataManager dataManager;

    public FeedDAO(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /** The feed, or null. */
    public Feed find(Integer feedId) {
        return dataManager.getFeed(feedId);
    }

    public List<Feed> findAll() {
        return dataManager.list("SELECT f FROM Feed f ORDER BY f.feedId", Feed.class);
    }

    /** The feeds of the module with that status (1 active, 0 inactive). */
    public List<Feed> findByActivationAndModule(int status, MediacentricModule module) {
        return dataManager.list("SELECT f FROM Feed f WHERE f.status = ?1 AND f.module.name = ?2 ORDER BY f.feedId",
                Feed.class, status, module.getName());
    }

    public List<Feed> findByModule(Module module) {
        return dataManager.getFeedsByModule(module);
    }

    /** The settings stored under that key, over all feeds. */
    public List<FeedSettings> getAllSettingsByKey(String key) {
        return dataManager.list("SELECT s FROM FeedSettings s WHERE s.feedSettingsPK.sKey = ?1", FeedSettings.class,
                key);
    }

    public FeedCategory getFeedCategory(String name) {
        return dataManager.getFeedCategory(name);
    }

    /** The percolation filter of the feed (its PROC_PERCOLATE setting), or null. */
    public String getFeedPercolationFilter(Integer feedId) {
        return dataManager.single("SELECT s.sValue FROM FeedSettings s WHERE s.feedSettingsPK.feedId = ?1"
                + " AND s.feedSettingsPK.sKey = ?2", String.class, feedId, FeedSettingsEnum.PROC_PERCOLATE.name());
    }

    public void update(Feed feed) {
        dataManager.mergeAndReturn(feed);
    }
}
