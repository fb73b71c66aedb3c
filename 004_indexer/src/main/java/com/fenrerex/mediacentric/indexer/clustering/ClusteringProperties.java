package com.fenrerex.mediacentric.indexer.clustering;

import com.fenrerex.mediacentric.commons.PropertiesManager;
import com.fenrerex.mediacentric.commons.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for getting clustering properties needed for algorithm processing
 */
public class ClusteringProperties {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(ClusteringProperties.class);

    private String path;
    /**
     * Null until loadProperties succeeds; getProperties then answers null.
     */
    private PropertiesManager properties;
        
    /**
     * Creates a new instance of ClusteringProperties.
     * 
     * @param	path	path of the properties file
     */
    public ClusteringProperties(String path) {
        this.path = path;
    }

    /**
     * Returns clustering properties needed for algorithm processing
     * 
     * @return	Map of clustering properties values, null when the file was not loaded
     */
    public Map<String, String> getProperties(){
 
        Map<String, String> elements = null;
        if (properties == null)
            return null;

        // A new map is built on each call, with keys and values converted by toString, so callers
        // may change it freely.
        elements = new HashMap<String, String>();
        // List available algorithm properties specific to the algorithm
        elements.putAll(properties.getGlobalProperties().entrySet().stream().collect(
                       Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue().toString())));
       
        LOGGER.debug("Mes properties: {}", elements);

        return elements;
    }
    
    /**
     * Gets the property value for the specified key in list of algorithm properties
     * 
     * @param	key	key value
     * @param	defaultValue	value returned if the key is missing, an empty string if blank
     * @return	value of the key element if found, else {@code defaultValue} string if not in properties
     */
    public String getProperty(String key, String defaultValue){
        String value = defaultValue;
        // A blank default is passed on as an empty string.
        if (StringUtils.isBlank(defaultValue)){
            value = "";
        }

        return properties.getProperty(key, value);
    }

    /**
     * Gets the property value for the specified key in list of algorithm properties
     *
     *
     * @param	key	key value
     * @return	value of the key element
     */
    public String getProperty(String key){
        //  Get the property or NULL if missing
        return properties.getProperty(key);
    }

    
   /**
    * Loads the properties from the file at the configured path
    */
   public void loadProperties() {
        
        try {
            // The single configured path is wrapped in a one-element list.
            properties = new PropertiesManager(Arrays.asList(path));
          
        } catch (ConfigurationException ex) {
            // On failure the previous manager is kept (none on the first load) and the error is
            // only logged.
            LOGGER.error("Erreur de chargement des properties: {}", ex.getMessage());
            LOGGER.debug("=>", ex);
        }
   }
   
}
