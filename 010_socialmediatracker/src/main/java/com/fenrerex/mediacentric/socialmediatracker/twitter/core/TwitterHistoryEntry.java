/*
 * Holds one tweet from a history record as a plain bean: its text, tweet and retweet ids, raw and
 * parsed publication times as strings, entity arrays and two user entries. Getter and setter names
 * keep the snake_case field names, so bean-based mapping uses properties such as "tweet_id" and
 * "timeline_user_info".
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter.core;

public class TwitterHistoryEntry {
    private TwitterHistoryUserEntry timeline_user_info = null;
    public TwitterHistoryUserEntry getTimeline_user_info() {
        return timeline_user_info;
    }
    public void setTimeline_user_info(TwitterHistoryUserEntry timeline_user_info) {
        this.timeline_user_info = timeline_user_info;
    }       

    private TwitterHistoryUserEntry user = null;
    public TwitterHistoryUserEntry getUser() {
        return user;
    }
    public void setUser(TwitterHistoryUserEntry user) {
        this.user = user;
    }

    /**
     * String fields start empty rather than null, except parsed_published_at, which stays null
     * until set.
     */
    private String tweet_id = "";
    public String getTweet_id() {
        return tweet_id;
    }
    public void setTweet_id(String tweet_id) {
        this.tweet_id = tweet_id;
    }

    private String text = "";
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }

    private String published_at = "";
    /**
     * Nothing here parses published_at; parsed_published_at is filled only by whoever calls its
     * setter.
     */
    private String parsed_published_at;
    public String getPublished_at() {
        return published_at;
    }
    public void setPublished_at(String published_at) {
        this.published_at = published_at;
    }
    public String getParsed_published_at() {
        return parsed_published_at;
    }
    public void setParsed_published_at(String parsed_published_at) {
        this.parsed_published_at = parsed_published_at;
    }

    /**
     * A Boolean defaulting to false, but the setter accepts null.
     */
    private Boolean is_retweet = false;
    public Boolean getIs_retweet() {
        return is_retweet;
    }
    public void setIs_retweet(Boolean is_retweet) {
        this.is_retweet = is_retweet;
    }

    private String retweet_id = "";
    public String getRetweet_id() {
        return retweet_id;
    }
    public void setRetweet_id(String retweet_id) {
        this.retweet_id = retweet_id;
    }

    /**
     * Arrays start null and are stored and returned as given, without copying.
     */
    private String [] url_entities;
    public String[] getUrl_entities() {
        return url_entities;
    }
    public void setUrl_entities(String[] url_entities) {
        this.url_entities = url_entities;
    }

    private String [] media_entities;
    public String[] getMedia_entities() {
        return media_entities;
    }
    public void setMedia_entities(String[] media_entities) {
        this.media_entities = media_entities;
    }
    /**
     * media_thumbnails is a separate array from media_entities; nothing here ties their lengths
     * together.
     */
    private String [] media_thumbnails;
    public String[] getMedia_thumbnails() {
        return media_thumbnails;
    }
    public void setMedia_thumbnails(String[] media_thumbnails) {
        this.media_thumbnails = media_thumbnails;
    }
    
}
