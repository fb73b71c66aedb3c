package com.fenrerex.mediacentric.coredb.mongodb;

import com.mongodb.DBObject;

/**
 * A clustering run stored in the clusterings collection (its id is the clustering id).
 */
public class MongoClustering {

    private final String clusteringId;

    /** The clustering of the stored document; a null document gives a clustering without id. */
    public MongoClustering(DBObject document) {
        this.clusteringId = document == null || document.get("_id") == null ? null : document.get("_id").toString();
    }

    public String getClusteringId() {
        return clusteringId;
    }
}
