package com.fenrerex.mediacentric.indexer.clustering;

/**
 * Enumeration for global Carrot2 clustering parameters
 */
public enum GlobalClusteringParams {

    ALGO_LINGO("lingo"),

    ALGO_STC("stc");

    private String type = "";

    // Creates the parameter with its algorithm name
    GlobalClusteringParams (String type ){
        this.type = type;
    }

    @Override
    public String toString(){
        // Returns "lingo" or "stc"; this string is compared case-insensitively and stored as
        // mc_doc_algo.
        return type;
    }

}
