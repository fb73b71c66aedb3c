/*
 * Composite key of a feed setting, with the setting key in a column of at most 64 characters.
 * equals and hashCode compare both parts by value, so two keys built separately for the same feed
 * id and key are equal and hash alike.
 */
package com.fenrerex.mediacentric.coredb.db;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a feed setting: the feed id and the setting key.
 */
@Embeddable
public class FeedSettingsPK implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "feed_id")
    private Integer feedId;

    @Column(name = "s_key", length = 64)
    private String sKey;

    public FeedSettingsPK() {
    }

    public FeedSettingsPK(Integer feedId, String sKey) {
        this.feedId = feedId;
        this.sKey = sKey;
    }

    public Integer getFeedId() {
        return feedId;
    }

    public String getSKey() {
        return sKey;
    }

    @Override
    public boolean equals(Object other) {
        // Objects.equals accepts null parts: two keys with a null feed id and the same setting key
        // are equal.
        return other instanceof FeedSettingsPK && Objects.equals(feedId, ((FeedSettingsPK) other).feedId)
                && Objects.equals(sKey, ((FeedSettingsPK) other).sKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(feedId, sKey);
    }
}
