package com.fenrerex.mediacentric.indexer.clustering;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for managing Carrot2 global algorithm parameters
 */
public class GlobalAlgorithmManager {
    
    private static final transient Logger LOGGER = LoggerFactory.getLogger(GlobalAlgorithmManager.class);

    private Map attributes;
    private ClusteringProperties properties;

    /**
     * Creates a new instance of GlobalAlgorithmManager.
     * 
     * @param 	attributes	Carrot2 attributes to fill
     * @param	properties	 {@link ClusteringProperties} object    
     */
    public GlobalAlgorithmManager(Map attributes, ClusteringProperties properties) {
        this.attributes = attributes;
        this.properties = properties;
    }
    
    /**
     * Sets global algorithm parameters which are not specific to either Lingo or STC algorithm.<br>
     * Global parameters concern query language and query language strategy.
     */
    public void setParameter(){
        
        // The file holds global, Lingo and processor keys together. Only keys spelled exactly like
        // a GlobalAlgorithmParams constant name are applied here; the others are ignored.
        Map <String, String> map = properties.getProperties();
        if (map == null) {
            LOGGER.warn("Couldn't load properties for algorithm manager. Will use default algorithm parameters");
        } else {
            map.entrySet().forEach((entry) -> {       
                for (GlobalAlgorithmParams param : GlobalAlgorithmParams.values()){
                    // Once we know that algorithm param is a global one, set value directly on the param
                    if (param.toString().equals(entry.getKey())){
                        // Matching is case-sensitive on the constant name, since the enum keeps
                        // the default toString.
                        GlobalAlgorithmParams.valueOf(entry.getKey()).setParameter(entry.getValue(), attributes);
                    }
                }
            });
        }
    }
}
