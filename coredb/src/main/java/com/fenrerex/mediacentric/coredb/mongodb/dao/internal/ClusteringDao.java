package com.fenrerex.mediacentric.coredb.mongodb.dao.internal;

import com.fenrerex.mediacentric.coredb.mongodb.MongoClustering;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

/**
 * DAO of the clusterings collection (one document per clustering run, the clustering id as _id).
 */
public class ClusteringDao extends AbstractMongoDao {

    public ClusteringDao(DBCollection collection) {
        super(collection);
    }

    /** The clustering stored under that id (a clustering without id when there is none). */
    public MongoClustering findClusteringByUID(String clusteringId) {
        return new MongoClustering(getCollection().findOne(new BasicDBObject("_id", clusteringId)));
    }

    /** Creates the clustering document when it does not exist yet. */
    public void createClusteringUID(String clusteringId) {
        BasicDBObject id = new BasicDBObject("_id", clusteringId);
        if (getCollection().findOne(id) == null) {
            getCollection().insert(id);
        }
    }
}
