/*
 * Holds a YouTube API key loaded through the Credentials base class: defaultContent registers the
 * youtube.key property name, and inject stores the supplied properties and reads that key, so
 * getKey returns null until inject has run.
 */
package com.fenrerex.mediacentric.webcrawler.utils;

import com.fenrerex.mediacentric.commons.file.KeyStoreUtils;
import com.fenrerex.mediacentric.coredb.auth.Credentials;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

import java.util.List;
import java.util.Properties;

public class YoutubeKeys extends Credentials implements KeyStoreUtils.Injectable, KeyStoreUtils.Initializor {

    private static final String KEY = "youtube.key";

    private String key;

    public YoutubeKeys(DataManager mongo) {
        super(mongo);
    }

    @Override
    public void defaultContent(List<String> keys) {
        keys.add(KEY);
    }

    @Override
    public void inject(Properties props) {
        setProperties(props);
        key = getProperty(KEY);
    }

    public String getKey() {
        return key;
    }

}
