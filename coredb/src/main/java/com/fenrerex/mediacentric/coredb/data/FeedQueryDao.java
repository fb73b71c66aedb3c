package com.fenrerex.mediacentric.coredb.data;

import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

/**
 * Queries of the feeds (Spring bean "feedQueryDAO").
 */
public class FeedQueryDao {

    private final DataManager dataManager;

    public FeedQueryDao(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /** Stores the changes of a stored query (text, metadata). */
    public void update(FeedQuery query) {
        dataManager.mergeAndReturn(query);
    }
}
