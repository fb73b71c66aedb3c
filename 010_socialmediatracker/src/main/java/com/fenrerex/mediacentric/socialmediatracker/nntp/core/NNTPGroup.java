/*
 * Links one newsgroup name to the feed registered for it and to the last article number crawled
 * for it.
 */
package com.fenrerex.mediacentric.socialmediatracker.nntp.core;

import com.fenrerex.mediacentric.coredb.db.Feed;

import java.util.ArrayList;
import java.util.List;

public class NNTPGroup {
	private String mName = "undefined";
	private Feed mFeed = null;
	private final List<NNTPArticle> mArticles;
	/**
	 * -1 means no position is known yet; crawl then falls back to the feed's stored position or to
	 * the group's first article.
	 */
	private long mLastArticleId = -1;
	
	public NNTPGroup(String groupName) {
		mArticles = new ArrayList<NNTPArticle>();
		mName = groupName;
	}
	public void setFeed(Feed feed) {
		mFeed = feed;
	}
	
	public Feed getFeed() {
		return mFeed;
	}
	public void removeFeed() {
		mFeed = null;
	}
	
	public boolean hasFeed() {
		return (mFeed != null);
	}
	
	public long getLastArticleId() {
		return this.mLastArticleId;
	}
		
	public void setLastArticleId(long lastArticleId) {
		this.mLastArticleId = lastArticleId;
	}
}
