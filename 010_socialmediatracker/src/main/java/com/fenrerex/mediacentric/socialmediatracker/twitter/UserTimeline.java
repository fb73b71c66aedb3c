/*
 * Pages backward through one user's timeline for the REST crawler, COUNT statuses per request. The
 * constructor reads the feed query as a numeric user id and can cap the first page with a max
 * tweet id. Each requestNext call fetches a page and moves the max id below the oldest status it
 * returned.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter;

import com.fenrerex.mediacentric.coredb.db.FeedQuery;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class UserTimeline extends Requester {


    private final Paging paging;
    private final Long userId;
    private final static int COUNT=  200;
    private final static Logger LOGGER = LoggerFactory.getLogger(UserTimeline.class);

    /**
     *
     * @param twitter where to connect
     * @param fq query is a Long, which is the user id
     * @param maxTweetId initial max id
     */
    public UserTimeline(Twitter twitter, FeedQuery fq, Long maxTweetId) {
        super(twitter);
        this.userId = Long.parseLong(fq.getQuery());
        LOGGER.debug("Rest backward browsing following twitter user : {}", fq.getMetadata());
        // Page 1 with COUNT items. Paging further back is done by lowering the max id, not by
        // raising the page number.
        this.paging = new Paging(1, COUNT);
        if (maxTweetId != null) {
            this.paging.setMaxId(maxTweetId);
        }
    }


    @Override
    public List<Status> requestNext() {
        ResponseList<Status> resultsUser = null;
        try {
            resultsUser = twitter.getUserTimeline(userId, paging);
            // A full page suggests more may follow. Returning fewer than COUNT statuses ends the
            // paging.
            if (resultsUser.size() >= COUNT) {
                setHasNext(true);
                // If the oldest status on the page has id 5000, the next request asks for ids up
                // to 4999, which avoids returning it twice.
                paging.setMaxId(resultsUser.get(resultsUser.size() - 1).getId() - 1);
            } else {
                setHasNext(false);
            }
        } catch (TwitterException ex) {
            // The error is only logged and null is returned, with the has-next flag left as it
            // was.
            LOGGER.error("Twitter API seems to be offline (https://dev.twitter.com/status).", ex);
        }
        return resultsUser;
    }
}
