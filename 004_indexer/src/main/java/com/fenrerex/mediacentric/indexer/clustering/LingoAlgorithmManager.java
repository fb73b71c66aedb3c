package com.fenrerex.mediacentric.indexer.clustering;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for managing Lingo carrot2 algorithm
 */
public class LingoAlgorithmManager  {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(LingoAlgorithmManager.class);

    private Map attributes;
    private ClusteringProperties properties;

    /**
     * Creates a new instance of LingoAlgorithmManager.
     *
     * @param 	attributes	Carrot2 attributes to fill
     * @param	properties	 {@link ClusteringProperties} object     
     */
    public LingoAlgorithmManager(Map attributes, ClusteringProperties properties) {
        this.attributes = attributes;     
        this.properties = properties;
    }

 
    /**
     * Sets Lingo algorithm parameters.<br>  
     * Lingo parameters concern: cluster count base, cluster merging threshold, phrase label boost, phrase length penalties and preprocessing mode.
     *
     */
    public void setParameter(){

        // Same scheme as GlobalAlgorithmManager: only keys equal to a LingoAlgorithmParams
        // constant name, such as CLUSTER_COUNT_BASE, are applied.
        Map <String, String> map = properties.getProperties();
        if (map == null) {
            LOGGER.warn("Couldn't load properties for algorithm manager. Will use default algorithm parameters");
        } else {
            map.entrySet().forEach((entry) -> {

                for (LingoAlgorithmParams param : LingoAlgorithmParams.values()){
                    // Once we know that algorithm param is a Lingo one, set value directly on the param
                    if (param.toString().equals(entry.getKey())){
                        // A value that fails to parse throws out of forEach. The remaining entries
                        // are then not applied and no algorithm runs.
                        LingoAlgorithmParams.valueOf(entry.getKey()).setParameter(entry.getValue(), attributes);
                    }
                }
            });
       }
    }
}
