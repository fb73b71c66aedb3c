package com.fenrerex.mediacentric.coredb.camel;

import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

/**
 * The SimpleCrawler bean the module starters and feed restarts are given (spring/coredb-context.xml).
 */
public class TemporaryDefaultSimpleCrawler extends SimpleCrawler {

    public TemporaryDefaultSimpleCrawler(DataManager dataManager) {
        super(dataManager);
    }
}
