package com.fenrerex.mediacentric.commons;

import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.ConfigurationConverter;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

import com.fenrerex.mediacentric.commons.http.HttpProxy;

/**
 * Loads one or more properties files; a key of an earlier file wins over the same key of a
 * later one. Values are kept whole (no list splitting on commas).
 */
public class PropertiesManager {

    private final CompositeConfiguration configuration = new CompositeConfiguration();

    public PropertiesManager(List<String> paths) throws ConfigurationException {
        for (String path : paths) {
            PropertiesConfiguration file = new PropertiesConfiguration();
            file.setDelimiterParsingDisabled(true);
            file.load(path);
            configuration.addConfiguration(file);
        }
    }

    public String getProperty(String key) {
        return configuration.getString(key);
    }

    public String getProperty(String key, String defaultValue) {
        return configuration.getString(key, defaultValue);
    }

    /** All loaded keys and values. */
    public Properties getGlobalProperties() {
        return ConfigurationConverter.getProperties(configuration);
    }

    /**
     * Twitter4J settings: the API base URLs (keys twitter.restBaseURL, twitter.streamBaseURL, when
     * set) and the proxy (http.proxyHost/Port/User/Password) when it applies to the Twitter API.
     */
    public Properties getTwitterProp(HttpProxy proxy) {
        Properties properties = new Properties();
        for (String key : new String[] { "restBaseURL", "streamBaseURL" }) {
            String value = getProperty("twitter." + key);
            if (value != null && !value.isEmpty()) {
                properties.setProperty(key, value);
            }
        }
        if (proxy != null && proxy.shouldBeProxied("https://api.twitter.com")) {
            properties.setProperty("http.proxyHost", proxy.getProxy_host());
            properties.setProperty("http.proxyPort", proxy.getProxy_port());
            if (!proxy.getProxy_user().isEmpty()) {
                properties.setProperty("http.proxyUser", proxy.getProxy_user());
                properties.setProperty("http.proxyPassword", proxy.getProxy_pass());
            }
        }
        return properties;
    }
}
