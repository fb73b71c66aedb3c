/*
 * Turns each OAuth key set held by a MultiTwitterKeys into its own twitter4j Configuration. The
 * constructor loads the multi-account key store file and injects it, which fills the key-set list.
 * getConfigs then walks that list in order. For each set, it merges the proxy-aware Twitter
 * properties with that set's four OAuth values.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter.connector.pool;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.file.KeyStoreUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.socialmediatracker.twitter.connector.TwitterKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import twitter4j.conf.Configuration;
import twitter4j.conf.PropertyConfiguration;

public class MultiTwitterConfigurationFactory {    
    private static final String KEY_STORE_FILE = "multi-twitter-access";

    private final MultiTwitterKeys multiTwitterKeys;
    private final DataManager manager;
        
    public MultiTwitterConfigurationFactory(DataManager manager) throws MediaCentricException {
        this.manager = manager;
        multiTwitterKeys = new MultiTwitterKeys(this.manager);
        KeyStoreUtils keyStore = KeyStoreUtils.getInstance(KEY_STORE_FILE, multiTwitterKeys);
        keyStore.inject(multiTwitterKeys);        
    }
    
    /**
     * Returns one configuration per key set, in list order. A store with sets 1 to 3 gives three
     * configurations, and that order is what TwitterFactoryPool numbers twitter1 to twitter3.
     */
    public List<Configuration> getConfigs(){
        List<Configuration> confs = new ArrayList<>();
        List<TwitterKeys> twitterKeysList = multiTwitterKeys.getTwitterKeysList();
        for(TwitterKeys twitterKeys: twitterKeysList) {
            // The proxy and base properties are fetched again for every key set rather than once
            // before the loop.
            HttpProxy proxy = ProxyProvider.getInstance().getProxyForTypeModule(MediacentricModule.TWITTER);
            Properties props = ApplicationProperties.getInstance().getPropertiesManager().getTwitterProp(proxy);
            
            props.put(MultiTwitterKeys.ACCESS_TOKEN, twitterKeys.getAccessToken());
            props.put(MultiTwitterKeys.ACCESS_TOKEN_SECRET, twitterKeys.getAccessTokenSecret());
            props.put(MultiTwitterKeys.CONSUMER_KEY, twitterKeys.getConsumerKey());
            props.put(MultiTwitterKeys.CONSUMER_SECRET, twitterKeys.getConsumerSecret());   
            
            // Each PropertyConfiguration takes in the four OAuth values set just above.
            confs.add(new PropertyConfiguration(props));
        }
        return confs;
    }
}
