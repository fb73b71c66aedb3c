/*
 * Builds one twitter4j Configuration from the proxy-aware Twitter properties plus four OAuth
 * values. The constructor loads the key store file into a TwitterKeys holder, then fills the OAuth
 * values from system settings read through the DataManager. It swaps in the key-store values only
 * when the system-setting access token is empty. The result is built once in the constructor and
 * kept in a final field.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter.connector;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.file.KeyStoreUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

import java.util.Properties;

import twitter4j.conf.Configuration;
import twitter4j.conf.PropertyConfiguration;

public class TwitterConfiguration {
    private static final String KEY_STORE_FILE = "twitter-access";
    
    private static final String CONSUMER_KEY = "oauth.consumerKey";
    private static final String CONSUMER_SECRET = "oauth.consumerSecret";
    private static final String ACCESS_TOKEN = "oauth.accessToken";
    private static final String ACCESS_TOKEN_SECRET = "oauth.accessTokenSecret";
    
    public final Configuration twitterConf;
    public final TwitterKeys twitterKeys;
    public final DataManager manager;
        
    public TwitterConfiguration(DataManager manager) throws MediaCentricException {
        this.manager = manager;
        twitterKeys = new TwitterKeys(this.manager);
        // The key store is loaded and its values injected into twitterKeys before any property is
        // read, so the fallback below can use them.
        KeyStoreUtils keyStore = KeyStoreUtils.getInstance(KEY_STORE_FILE, twitterKeys);
        keyStore.inject(twitterKeys);

        HttpProxy proxy = ProxyProvider.getInstance().getProxyForTypeModule(MediacentricModule.TWITTER);
        Properties props = ApplicationProperties.getInstance().getPropertiesManager().getTwitterProp(proxy);
        // System settings are written first. Properties rejects null values, so each of these
        // settings must yield a non-null string.
        props.put(ACCESS_TOKEN, manager.getSystemSetting(ACCESS_TOKEN));
        props.put(ACCESS_TOKEN_SECRET, manager.getSystemSetting(ACCESS_TOKEN_SECRET));
        props.put(CONSUMER_KEY, manager.getSystemSetting(CONSUMER_KEY));
        props.put(CONSUMER_SECRET, manager.getSystemSetting(CONSUMER_SECRET));
        // Asks twitter4j for extended tweet mode, so the full tweet text is returned.
        props.put("tweetModeExtended", "true");
        // Fall back to the key store when no token is set in the system settings
        if (props.getProperty(ACCESS_TOKEN).isEmpty()) {
            // All four values are replaced together, even though only the access token is checked,
            // so one set never mixes settings with key-store values.
            props.put(ACCESS_TOKEN, twitterKeys.getAccessToken());
            props.put(ACCESS_TOKEN_SECRET, twitterKeys.getAccessTokenSecret());
            props.put(CONSUMER_KEY, twitterKeys.getConsumerKey());
            props.put(CONSUMER_SECRET, twitterKeys.getConsumerSecret());
        }
        // PropertyConfiguration reads the finished property set once, so later changes to props do
        // not reach twitterConf.
        twitterConf = new PropertyConfiguration(props);        
    }
    
    public Configuration getConfiguration(){
        return twitterConf;
    }    
    
}
