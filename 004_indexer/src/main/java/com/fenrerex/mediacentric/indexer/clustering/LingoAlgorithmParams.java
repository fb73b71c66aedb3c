package com.fenrerex.mediacentric.indexer.clustering;

import java.util.Map;

import org.carrot2.clustering.lingo.ClusterBuilderDescriptor;
import org.carrot2.clustering.lingo.LingoClusteringAlgorithmDescriptor;
import org.carrot2.text.preprocessing.pipeline.BasicPreprocessingPipeline;
import org.carrot2.text.preprocessing.pipeline.CompletePreprocessingPipeline;

/**
 * Enumeration for Carrot2 LINGO algorithm parameters
 */
 public enum LingoAlgorithmParams {

    
    /**
     * A base value for calculating the desired number of clusters. The number is calculated as a square root of the number of input documents multiplied by this base value. 
     * Higher values will result in a higher number of clusters (large sets of documents)
     */
    CLUSTER_COUNT_BASE {
        @Override
        public void setParameter(Object value, Map attributes){
            // The value must be an integer string; otherwise Integer.parseInt throws
            // NumberFormatException.
            int param = Integer.parseInt((String)value);
            LingoClusteringAlgorithmDescriptor.attributeBuilder(attributes).desiredClusterCountBase(param);
        }
    },
    /**
     * This value determines the minimum required similarity between cluster candidates to pass the cluster merging stage. 
     * It is compared to the binary cosine similarity between two base vectors representing cluster candidates. 
     * In practice, using values below 0.9 will result in over-merging of clusters, while values above 0.95 will most likely result in no merging at all. 
     * If you would like to interactively fine-tune this value, a good range to start with is 0.91 to 0.94
     */
    CLUSTER_MERGING_THRESHOLD{
        @Override
        public void setParameter(Object value, Map attributes){
            // Parsed as a double such as "0.92"; a non-numeric value throws NumberFormatException.
            double param = Double.parseDouble((String)value);   
            ClusterBuilderDescriptor.attributeBuilder(attributes).clusterMergingThreshold(param);
                
        }
    },
    /**
     * This value determines the score boost for cluster labels containing phrases, as opposed to single words. 
     * The higher the value, the more likely it is that the algorithm will choose cluster labels with phrases over shorter one-word labels. 
     * The boost value helps to avoid comparing scores of vastly different magnitudes.
    */
    PHRASE_LABEL_BOOST {
        @Override
        public void setParameter(Object value, Map attributes){
            // Parsed as a double; a non-numeric value throws NumberFormatException.
            double param = Double.parseDouble((String)value);   
            ClusterBuilderDescriptor.attributeBuilder(attributes).phraseLabelBoost(param);
        }
    },    
    /**
     * A length of the longest phrase at which the score of the phrase is not penalized. 
     * Penalty of 0 means that longer phrases are not penalized. 
     * Penalision means that longer phrases will have their score lowered. 
     * Used by the ClusterBuilder
    */
    PHRASE_LENGHT_PENALTY_START {
        // The property key keeps the constant's spelling, PHRASE_LENGHT_PENALTY_START, so the file
        // must use it exactly as written.
        @Override
        public void setParameter(Object value, Map attributes){
            int param = Integer.parseInt((String)value);   
            ClusterBuilderDescriptor.attributeBuilder(attributes).phraseLengthPenaltyStart(param);
        }
    },
    /**
     * Phrase length at which the phrase length penalty stops.
     * Used by the ClusterBuilder
    */
    PHRASE_LENGHT_PENALTY_STOP {
        // The same spelling rule applies to PHRASE_LENGHT_PENALTY_STOP. The value must be an
        // integer string.
        @Override
        public void setParameter(Object value, Map attributes){
            int param = Integer.parseInt((String)value);   
            ClusterBuilderDescriptor.attributeBuilder(attributes).phraseLengthPenaltyStop(param);
        }
    },    
    /**
     * Accepts "preprocessing_basic" or "preprocessing_complete", case-insensitively. Any other
     * value leaves the pipeline attribute unset, and the Carrot2 default applies.
     */
    PREPROCESSING_MODE{
        @Override
        public void setParameter(Object value, Map attributes){            

            String strategy = (String)value;           

            // Build the input matrices with the basic preprocessing pipeline
            if (strategy.equalsIgnoreCase("preprocessing_basic")){
                LingoClusteringAlgorithmDescriptor.attributeBuilder(attributes).preprocessingPipeline(BasicPreprocessingPipeline.class);
            }

            // Build the input matrices with the complete preprocessing pipeline
            if (strategy.equalsIgnoreCase("preprocessing_complete")){
                LingoClusteringAlgorithmDescriptor.attributeBuilder(attributes).preprocessingPipeline(CompletePreprocessingPipeline.class);
            }
  
        }
    };
    
 
    // Set parameters of the algorithm
    public abstract void setParameter(Object value, Map attributes);
}
