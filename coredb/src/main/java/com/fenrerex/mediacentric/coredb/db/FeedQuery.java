/*
 * Stores one query row of a feed: its text in a column of up to 4096 characters and free-form
 * metadata, linked to the owning Feed by a feed_id column that may not be null. The id is
 * generated by the database on insert, so a query added in memory has a null id until it is saved.
 * Feed.addQuery sets the back link, and Feed.takeQueryIds uses takeId to copy ids from a saved
 * copy of the feed.
 */
package com.fenrerex.mediacentric.coredb.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A query of a feed (URL, folder, channel id...) with its JSON metadata. A feed keeps the history of
 * its queries; the newest one is the feed's current query.
 */
@Entity
@Table(name = "feed_query")
public class FeedQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "feed_query_id")
    private Integer feedQueryId;

    @ManyToOne
    @JoinColumn(name = "feed_id", nullable = false)
    private Feed feed;

    @Column(name = "query", length = 4096)
    private String query;

    @Column(name = "metadata", columnDefinition = "TEXT")
    private String metadata;

    public Integer getFeedQueryId() {
        return feedQueryId;
    }

    /**
     * Only a null id is filled, so a query read from the database keeps its identity even if
     * paired with a different stored query.
     */
    void takeId(FeedQuery stored) {
        if (feedQueryId == null) {
            feedQueryId = stored.feedQueryId;
        }
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }
}
