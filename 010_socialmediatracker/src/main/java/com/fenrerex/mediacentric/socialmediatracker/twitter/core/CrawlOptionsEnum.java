/*
 * Names crawl options whose toString gives the lowercase name, e.g. MAX_AGE becomes "max_age";
 * Locale.ROOT keeps that result the same whatever the default locale.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter.core;

import java.util.Locale;

public enum CrawlOptionsEnum {
	// General
	LEVEL, FETCH_POSTS, FETCH_RELATIONS, FETCH_COMMENTS, FETCH_ABOUT, FETCH_RECENT, MAX_AGE, MAX_DEPTH, MAX_FRIENDS, MAX_POSTS, MAX_COMMENTS, TIMELINE, EVENTS, REACTIONS, PHOTOS, FRIENDS, FOLLOWERS, MEMBERS, LIKERS, COMMENTERS, MAX_LIKERS, MAX_MEMBERS, DOWNLOAD_VIDEOS, DOWNLOAD_IMAGES, DOWNLOAD_AUDIOS, MAX_VIDEO_SIZE, MAX_VIDEO_DURATION, LAST_CRAWL_DATE, UNTIL_DATE, NO_WAIT;

	public String toString() {
		return super.toString().toLowerCase(Locale.ROOT);
	}
}
