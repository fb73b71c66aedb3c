/*
 * Represents one feed setting row keyed by feed id and setting key. @MapsId ties the feed-id part
 * of that key to the feed relation, so the key and the linked Feed must agree. The package
 * constructor that Feed uses sets both at once. Values are stored as TEXT beside an optional type
 * label.
 */
package com.fenrerex.mediacentric.coredb.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;

/**
 * A key/value setting of a feed (keys are {@link com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum}
 * names).
 */
@Entity
@Table(name = "feed_settings")
public class FeedSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private FeedSettingsPK feedSettingsPK;

    @MapsId("feedId")
    @ManyToOne
    @JoinColumn(name = "feed_id")
    private Feed feed;

    @Column(name = "s_value", columnDefinition = "TEXT")
    private String sValue;

    @Column(name = "type")
    private String type;

    public FeedSettings() {
    }

    public FeedSettings(Integer feedId, String key) {
        this.feedSettingsPK = new FeedSettingsPK(feedId, key);
    }

    FeedSettings(Feed feed, String key) {
        this(feed.getFeedId(), key);
        this.feed = feed;
    }

    public FeedSettingsPK getFeedSettingsPK() {
        return feedSettingsPK;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSValue() {
        return sValue;
    }

    public void setSValue(String sValue) {
        this.sValue = sValue;
    }
}
