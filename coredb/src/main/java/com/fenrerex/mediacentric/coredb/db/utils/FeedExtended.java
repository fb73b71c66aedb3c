package com.fenrerex.mediacentric.coredb.db.utils;

import com.fenrerex.mediacentric.coredb.db.Feed;

/**
 * Result of {@link FeedCreator#buildFeed}: the built content (null feed when the request was refused).
 */
public class FeedExtended {

    private final FeedExtendedContent content;

    public FeedExtended(FeedExtendedContent content) {
        this.content = content;
    }

    public Feed getFeed() {
        return content == null ? null : content.getFeed();
    }
}
