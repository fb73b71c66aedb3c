/*
 * Wraps one twitter4j stream built from a configuration. The constructor creates the stream and
 * registers a StreamerListener that holds this streamer, start opens a filtered connection, and
 * shutdown closes it. It also keeps a stall counter that callers raise and reset.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter.connector.stream;

import com.fenrerex.mediacentric.socialmediatracker.twitter.TwitterStreamingCrawler;

import twitter4j.FilterQuery;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.conf.Configuration;

public class TwitterStreamer {

    private final String identifiant; 
    private final TwitterStream twitterStream;
    private final TwitterStreamingCrawler twitterStreamingCrawler;
    
    /**
     * Package-visible with no getter here; only addStalledCount and resetStalledCount change it.
     */
    int stalledCount = 0;
    
    public TwitterStreamer(Configuration configuration, TwitterStreamingCrawler twitterStreamingCrawler) {
        this.identifiant = configuration.getOAuthAccessToken();
        this.twitterStream = new TwitterStreamFactory(configuration).getInstance();
        this.twitterStreamingCrawler = twitterStreamingCrawler;
        this.twitterStream.addListener(new StreamerListener(this));
    }

    public void start(long [] users, String [] track, double[][] locations) {
        // The leading 0 is the backlog count of the twitter4j FilterQuery, so no past messages are
        // requested before live ones.
        twitterStream.filter(new FilterQuery(0, users , track, locations));
    }    

    public void shutdown() {
        twitterStream.shutdown();
    }

    public String getIdentifiant() {
        return identifiant;
    }

    public void addStalledCount() {
        this.stalledCount++;
    }
    
    public void resetStalledCount() {
        this.stalledCount = 0;
    }  
}
