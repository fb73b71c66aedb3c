package com.fenrerex.mediacentric.coredb.db.utils;

import com.fenrerex.mediacentric.coredb.db.Feed;

/**
 * What a feed creator built from a request: the feed to store.
 */
public class FeedExtendedContent {

    private Feed feed;

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }
}
