package com.fenrerex.mediacentric.coredb.mongodb;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A collected document of the documents collection, read through {@link MongoService} (field names
 * as stored: the "mc_doc_" header names without the prefix). The collected date is a Date or the
 * text the collector stored.
 */
@Document(collection = "documents")
public class MongoDocument {

    @Id
    private String id;

    private String uid;

    private String link;

    private Integer feed_id;

    private String directory_local_path;

    private Object collected_date;

    public String getId() {
        return id;
    }

    /** The uid field, else the document id (the uid of the documents the platform stores). */
    public String getUid() {
        return uid != null ? uid : id;
    }

    public String getLink() {
        return link;
    }

    public Integer getFeed_id() {
        return feed_id;
    }

    public String getDirectory_local_path() {
        return directory_local_path;
    }

    public Object getCollected_date() {
        return collected_date;
    }
}
