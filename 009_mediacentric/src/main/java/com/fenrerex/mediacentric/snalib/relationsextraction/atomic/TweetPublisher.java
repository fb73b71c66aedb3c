package com.fenrerex.mediacentric.snalib.relationsextraction.atomic;

import java.util.Locale;
import java.util.Map;

/**
 * Structure used for handling tweet publishers.
 * 
 */
public class TweetPublisher extends SocialMediaComponent implements Comparable<TweetPublisher> {
    /**
     * Constructor of this class.
     * 
     * @param userProperties
     *            The properties of the associated Twitter account.
     */
    public TweetPublisher(final Map<String, Object> userProperties) {
        super(userProperties);
    }

    @Override
    public int compareTo(TweetPublisher other) {
        return getUserKey().compareTo(other.getUserKey());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (getClass() == o.getClass()) {
            return compareTo((TweetPublisher) o) == 0;
        }

        return false;
    }

    /**
     * Getter.
     * 
     * @return The unique id_str of the associated Twitter account.
     */
    public String getID() {
        return getStringProperty("id_str");
    }

    /**
     * Getter.
     * 
     * @return The name of the associated Twitter account.
     */
    public String getName() {
        return getStringProperty("name");
    }

    /**
     * Getter.
     * 
     * @return The screen_name of the associated Twitter account.
     */
    public String getScreenName() {
        return getStringProperty("screen_name");
    }

    /**
     * Getter.
     * 
     * @return The unique key associated to this account.
     */
    public String getUserKey() {
        final String userAccount = getScreenName();

        if (userAccount.isEmpty()) {
            return "Twitter_" + getID();
        } else {
            return "Twitter_" + userAccount.toLowerCase(Locale.ROOT);
        }
    }

    @Override
    public int hashCode() {
        return getUserKey().hashCode();
    }
}
