/*
 * Parses a key store that may hold several Twitter OAuth key sets into a list of TwitterKeys.
 * inject counts the numbered access-token keys and builds one TwitterKeys per number, starting at
 * 1. It falls back to a single unnumbered set when no numbered set was found. defaultContent
 * supplies the numbered key names for set 1.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter.connector.pool;

import com.fenrerex.mediacentric.commons.file.KeyStoreUtils;
import com.fenrerex.mediacentric.coredb.auth.Credentials;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.socialmediatracker.twitter.connector.TwitterKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Also exposes the four OAuth property names as public constants, which
 * MultiTwitterConfigurationFactory uses when it builds each configuration.
 */
public class MultiTwitterKeys extends Credentials implements KeyStoreUtils.Injectable, KeyStoreUtils.Initializor {
    
    public static final String CONSUMER_KEY = "oauth.consumerKey";
    public static final String CONSUMER_SECRET = "oauth.consumerSecret";
    public static final String ACCESS_TOKEN = "oauth.accessToken";
    public static final String ACCESS_TOKEN_SECRET = "oauth.accessTokenSecret";

    /**
     * Filled only by inject, in set-number order, and returned as the live list by
     * getTwitterKeysList.
     */
    private final List<TwitterKeys> twitterKeysList = new ArrayList<>();

    public MultiTwitterKeys(DataManager manager) {
        super(manager);
    }

    @Override
    public void inject(Properties properties) {
        setProperties(properties);
        // numDef counts the keys ending in .oauth.accessToken; the Secret keys end differently and
        // are not counted. Sets must be numbered 1 to numDef without gaps. With prefixes 1. and
        // 2., numDef is 2, and an extra unnumbered oauth.accessToken is not counted.
        long numDef = properties.keySet().stream().filter(c -> StringUtils.endsWith((String) c, "." + ACCESS_TOKEN)).count();
        // Every set from 1 to numDef must hold all four keys. A missing one makes getProperty
        // return nothing usable, and trim then fails on it.
        for (int i=1; i<=numDef; i++) {
            Properties definitionProp = new Properties();
            String consumerKey = getProperty(i + "." + CONSUMER_KEY);
            String consumerSecret = getProperty(i + "." + CONSUMER_SECRET);
            String accessToken = getProperty(i + "." + ACCESS_TOKEN);
            String accessTokenSecret = getProperty(i + "." + ACCESS_TOKEN_SECRET);

            // Values are trimmed, so stray spaces around a token in the store file never reach the
            // OAuth headers.
            definitionProp.put(CONSUMER_KEY, consumerKey.trim());
            definitionProp.put(CONSUMER_SECRET, consumerSecret.trim());
            definitionProp.put(ACCESS_TOKEN, accessToken.trim());
            definitionProp.put(ACCESS_TOKEN_SECRET, accessTokenSecret.trim());
            // Each set gets its own TwitterKeys, injected with unprefixed names, so it reads the
            // same as a single-account key store.
            TwitterKeys twitterKeys = new TwitterKeys(getManager());
            twitterKeys.inject(definitionProp);
            twitterKeysList.add(twitterKeys);
        }
        // Reached only when no key ends in .oauth.accessToken and the list is still empty. The list
        // is never cleared, so repeated inject calls append to it.
        if (twitterKeysList.isEmpty()) {
            Properties definitionProp = new Properties();
            String consumerKey = getProperty(CONSUMER_KEY);
            String consumerSecret = getProperty(CONSUMER_SECRET);
            String accessToken = getProperty(ACCESS_TOKEN);
            String accessTokenSecret = getProperty(ACCESS_TOKEN_SECRET);

            definitionProp.put(CONSUMER_KEY, consumerKey.trim());
            definitionProp.put(CONSUMER_SECRET, consumerSecret.trim());
            definitionProp.put(ACCESS_TOKEN, accessToken.trim());
            definitionProp.put(ACCESS_TOKEN_SECRET, accessTokenSecret.trim());
            TwitterKeys twitterKeys = new TwitterKeys(getManager());
            twitterKeys.inject(definitionProp);
            twitterKeysList.add(twitterKeys);
        }
    }

    public List<TwitterKeys> getTwitterKeysList() {
        return twitterKeysList;
    }

    /**
     * Seeds the key list with the names for set 1 only, so a new file starts in the numbered form
     * that inject counts.
     */
    @Override
    public void defaultContent(List<String> properties) {
        properties.add("1."+ACCESS_TOKEN);
        properties.add("1."+ACCESS_TOKEN_SECRET);
        properties.add("1."+CONSUMER_KEY);
        properties.add("1."+CONSUMER_SECRET);
    }

}
