/*
 * Turns the DEFAULT_LANGUAGE and LANGUAGE_STRATEGY property values into Carrot2 multilingual
 * clustering attributes; GlobalAlgorithmManager calls setParameter on the constant whose name
 * equals a property key, writing into the attribute map that is later passed to the controller.
 */
package com.fenrerex.mediacentric.indexer.clustering;

import java.util.Map;

import org.carrot2.core.LanguageCode;
import org.carrot2.text.clustering.MultilingualClustering;
import org.carrot2.text.clustering.MultilingualClusteringDescriptor;

/**
 * Enumeration for global Carrot2 algorithm parameters
 */
public enum GlobalAlgorithmParams {

    DEFAULT_LANGUAGE {
        @Override
        public void setParameter(Object value, Map attributes){
     	    MultilingualClusteringDescriptor.attributeBuilder(attributes).defaultLanguage(LanguageCode.forISOCode((String)value));
        }
    },

    LANGUAGE_STRATEGY{
        @Override
        public void setParameter(Object value, Map attributes){
            
            // Values arrive as strings from ClusteringProperties, so this cast holds for every
            // call from GlobalAlgorithmManager.
            String strategy = (String)value;

            if (strategy.equalsIgnoreCase("flatten_major_language")){
                MultilingualClusteringDescriptor.attributeBuilder(attributes).languageAggregationStrategy(
                                MultilingualClustering.LanguageAggregationStrategy.FLATTEN_MAJOR_LANGUAGE);            
            }

            // Matching ignores case; a value that is neither option sets no strategy and leaves
            // the attribute as it was.
            if (strategy.equalsIgnoreCase("flatten_none")){
                MultilingualClusteringDescriptor.attributeBuilder(attributes).languageAggregationStrategy(
                                MultilingualClustering.LanguageAggregationStrategy.FLATTEN_NONE);            
            }
        }
    };


    // Set parameters of the algorithm
    public abstract void setParameter(Object value, Map attributes);

}
