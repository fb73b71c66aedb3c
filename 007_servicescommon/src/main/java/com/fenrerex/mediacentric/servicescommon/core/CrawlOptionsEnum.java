/*
 * Names the crawl options as constants whose text form is the lower-case constant name.
 */
package com.fenrerex.mediacentric.servicescommon.core;

import java.util.Locale;

/**
 * Crawl Options list
 */
public enum CrawlOptionsEnum {
        LEVEL,
        FETCH_POSTS,
        FETCH_RELATIONS,
        FETCH_COMMENTS,
        FETCH_ABOUT,
        FETCH_RECENT,
        TARGET_RELATIONS,
        TARGET_POSTS,
        MAX_AGE,
        MAX_DEPTH,
        MAX_FRIENDS,
        MAX_POSTS,
        MAX_COMMENTS,
        TIMELINE,
        EVENTS,
        REACTIONS,
        PHOTOS,
        FRIENDS,
        FOLLOWERS,
        FOLLOWING,
        MEMBERS,
        LIKERS,
        COMMENTERS,
        MAX_LIKERS,
        MAX_MEMBERS,
        DOWNLOAD_VIDEOS,
        DOWNLOAD_IMAGES,
        DOWNLOAD_AUDIOS,
        MAX_VIDEO_SIZE,
        MAX_VIDEO_DURATION,
        LAST_CRAWL_DATE,
        MAX_COMMENTS_LOOKUP,
        NO_WAIT;

        @Override
        public String toString() {
            // Locale.ROOT keeps the result the same whatever the default locale, so FETCH_POSTS
            // always prints as "fetch_posts". valueOf still expects the upper-case name, so the
            // printed text must be upper-cased before being turned back into a constant.
            return super.toString().toLowerCase(Locale.ROOT);
        }     
    }
