package com.fenrerex.mediacentric.commons;

import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.ConfigurationConverter;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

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
}
