package com.fenrerex.mediacentric.snalib.relationsextraction.atomic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Structure used for handling tweets.
 * 
 */
public class HandlableTweet extends SocialMediaComponent {
    /**
     * Constructor of this class.
     * 
     * @param tweetProperties
     *            The properties of this tweet.
     */
    public HandlableTweet(final Map<String, Object> tweetProperties) {
        super(tweetProperties);
    }

    /**
     * Constructor of this class.
     * 
     * @param rawTweet
     *            The raw JSON describing this tweet.
     * @throws IOException
     *             If the given raw JSON cannot be parsed.
     */
    public HandlableTweet(final String rawTweet) throws IOException {
        super(rawTweet);
    }

    /**
     * Getter.
     * 
     * @return Entities embedded in this tweet.
     */
    private Map<String, Object> getEntities() {
        return getEmbeddedProperties("entities");
    }

    /**
     * Getter.
     * 
     * @return Content of this tweet.
     */
    public String getContent() {
        return getStringProperty("text");
    }

    /**
     * Getter.
     * 
     * @return The hashtags used in this tweet, in lower case.
     */
    public Set<String> getHashtags() {
        final Set<String> hashtags = new HashSet<>();

        @SuppressWarnings("unchecked")
        final List<Map<String, Object>> auxHashtags = (List<Map<String, Object>>) getEntities().getOrDefault("hashtags",
                new ArrayList<>());

        auxHashtags.stream().map(hashtagProps -> {
            return (String) hashtagProps.getOrDefault("text", "");
        }).filter(hashtagValue -> {
            return !hashtagValue.isEmpty();
        }).forEach(hashtagValue -> {
            hashtags.add("#" + hashtagValue.toLowerCase(Locale.ROOT));
        });

        return hashtags;
    }

    /**
     * Getter.
     * 
     * @return The broadcasters who has been mentionned in this tweet.
     */
    public Set<TweetPublisher> getMentionnedUsers() {
        final Set<TweetPublisher> mentionnedUsers = new HashSet<>();

        @SuppressWarnings("unchecked")
        final List<Map<String, Object>> auxMentionnedUsers = (List<Map<String, Object>>) getEntities().getOrDefault(
                "user_mentions", new ArrayList<>());

        auxMentionnedUsers.stream().forEach(mentionnedUser -> {
            mentionnedUsers.add(new TweetPublisher(mentionnedUser));
        });

        return mentionnedUsers;
    }

    /**
     * Getter.
     * 
     * @return The original tweet shared by this one.
     */
    public HandlableTweet getOriginalTweet() {
        return new HandlableTweet(getEmbeddedProperties("retweeted_status"));
    }

    /**
     * Getter.
     * 
     * @return The posted URLs in this tweet.
     */
    public Set<String> getPostedURLs() {
        final Set<String> postedURLs = new HashSet<>();

        @SuppressWarnings("unchecked")
        final List<Map<String, Object>> auxPostedURLs = (List<Map<String, Object>>) getEntities().getOrDefault("urls",
                new ArrayList<>());

        auxPostedURLs.stream().forEach(postedURLProps -> {
            postedURLs.add((String) postedURLProps.getOrDefault("expanded_url", ""));
        });

        return postedURLs;
    }

    /**
     * Getter.
     * 
     * @return The publication date of this tweet.
     */
    public Date getPublicationDate() {
        return getDate("created_at");
    }

    /**
     * Getter.
     * 
     * @return The broadcaster who published this tweet.
     */
    public TweetPublisher getPublisher() {
        return new TweetPublisher(getEmbeddedProperties("user"));
    }

    /**
     * Getter.
     * 
     * @return The broadcaster this tweet replies to, built from the reply
     *         fields of this tweet.
     */
    public TweetPublisher getRepliedUser() {
        final Map<String, Object> repliedUserProperties = new HashMap<>();

        repliedUserProperties.put("id_str", getStringProperty("in_reply_to_user_id_str"));

        repliedUserProperties.put("screen_name", getStringProperty("in_reply_to_screen_name"));

        return new TweetPublisher(repliedUserProperties);
    }

    /**
     * Call this function to check if this tweet is a reply.
     * 
     * @return True if this tweet is a reply.
     */
    public boolean isReplyTo() {
        return !getStringProperty("in_reply_to_screen_name").isEmpty()
                && !getStringProperty("in_reply_to_user_id_str").isEmpty();
    }

    /**
     * Call this function to check if this tweet is a retweet.
     * 
     * @return True if this tweet is a retweet.
     */
    public boolean isRetweet() {
        return !getOriginalTweet().isEmpty();
    }
}
