/*
 * Holds Twitter OAuth credential values that inject copies out of the Properties object it
 * receives, on top of the Credentials base built from a DataManager. defaultContent appends the
 * four property key names to a list the caller passes in.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter.connector;

import com.fenrerex.mediacentric.commons.file.KeyStoreUtils;
import com.fenrerex.mediacentric.coredb.auth.Credentials;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

import java.util.List;
import java.util.Properties;

import lombok.Getter;

/**
 * Holds one set of Twitter OAuth credentials read from the stored credential properties.
 * Until inject has run, the getters return null.
 */
@Getter
public class TwitterKeys extends Credentials implements KeyStoreUtils.Injectable,
        KeyStoreUtils.Initializor {

    /**
     * Property keys looked up in the injected properties, and the same names that defaultContent
     * lists.
     */
    public static final String CONSUMER_KEY = "oauth.consumerKey";
    public static final String CONSUMER_SECRET = "oauth.consumerSecret";
    public static final String ACCESS_TOKEN = "oauth.accessToken";
    public static final String ACCESS_TOKEN_SECRET = "oauth.accessTokenSecret";

    private String consumerKey;
    private String consumerSecret;
    private String accessToken;
    private String accessTokenSecret;

    public TwitterKeys(DataManager manager) {
        super(manager);
    }

    @Override
    public void inject(Properties properties) {
        // The properties are handed to the parent before the four getProperty reads; calling
        // inject again replaces all four values.
        setProperties(properties);
        consumerKey = getProperty(CONSUMER_KEY);
        consumerSecret = getProperty(CONSUMER_SECRET);
        accessToken = getProperty(ACCESS_TOKEN);
        accessTokenSecret = getProperty(ACCESS_TOKEN_SECRET);
    }

    @Override
    public void defaultContent(List<String> properties) {
        // Appends to the caller's list without checking it, so two calls on the same list add
        // every key twice.
        properties.add(ACCESS_TOKEN);
        properties.add(ACCESS_TOKEN_SECRET);
        properties.add(CONSUMER_KEY);
        properties.add(CONSUMER_SECRET);
    }

}
