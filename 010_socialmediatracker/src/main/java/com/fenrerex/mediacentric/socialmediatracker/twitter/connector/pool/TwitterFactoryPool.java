/*
 * Rotates among several twitter4j configurations when Twitter rate limits are hit. The
 * configurations are keyed twitter1 to twitterN on the first getInstance call, and current points
 * at the active one. After a TwitterException, a caller passes it to isRateLimitEvent. On a rate
 * limit, that marks the current instance as limited and drops its factory. The next getInstance
 * then moves to the next key, sleeping until MIN_WAIT has passed since that key was last limited.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter.connector.pool;

import com.fenrerex.mediacentric.commons.exception.MediaCentricException;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.RateLimitStatus;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;

public class TwitterFactoryPool {

    /**
     * One-based index of the active configuration. The prefix twitter plus this number is the map
     * key.
     */
    private int current = 1;
    private boolean firstTime = true;
    /**
     * Set by setHasLimitEvent and cleared by the next getInstance call, which then advances
     * current by one.
     */
    private boolean hasLimitEvent = false;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(TwitterFactoryPool.class);
    
    private static final int MAX_POOL_SIZE = 100;
    private static final long MIN_WAIT = 15 * 60; // 15 minutes, in seconds
    
    private TwitterFactory twitterFactory = null;
    
    private Map<String, Configuration> twitterConfs = null;
    /**
     * Holds, per prefix, the time that instance was last rate limited, or null if it never was.
     */
    private Map<String, Date> rateLimited = null;

    private final List<Configuration> twitterConfigurationList;
    
    private static final String TWITTER_PREFIX = "twitter";
    
    private TwitterFactoryPool(List<Configuration> twitterConfigurationList){
        LOGGER.info("Init with {} configuration(s)", twitterConfigurationList.size());
        this.twitterConfigurationList = twitterConfigurationList;
    }
    
    public Twitter getInstance() throws TwitterException, MediaCentricException {
        if (twitterConfs == null) {
            initializePool(MAX_POOL_SIZE);
        }
        // Without a pending limit event, the same instance is reused. The first call uses
        // twitter1.
        String prefix = TWITTER_PREFIX + current;
        if (hasLimitEvent) {
            LOGGER.debug("In HasLimitEvent for current = "+prefix);
            hasLimitEvent = false;
            // Wraps around after the last configuration. With three configurations and current at
            // 3, current becomes 0 and then 1, so twitter1 is next.
            if (current == twitterConfs.size())  {
                current = 0;
            }

            current++;
            prefix = "twitter"+current;
            
            LOGGER.info("Will get next instance = " + prefix);

            Date lastTime = rateLimited.get(prefix);
            if (lastTime == null && firstTime) {
                
            }
            Date now = new Date();
            // Seconds since the next instance was limited. It is zero when that instance has never
            // been limited, so no wait follows.
            long diff = lastTime == null ? 0 : ((now.getTime() - lastTime.getTime())/1000);
            LOGGER.debug("LastTime = {} diff = {}, MIN = {}", lastTime, diff, MIN_WAIT);
            // Example: limited 300 seconds ago gives a sleep of 900 minus 300, that is 600
            // seconds, in one-second steps, with progress logged at every multiple of 30.
            if (lastTime != null && diff < MIN_WAIT) {
                // We have to wait for this new instance to be ready to go...
                try {
                    long nbsecs = MIN_WAIT - diff;
                    LOGGER.warn("Instance not yet available, waiting for "+nbsecs+" secs");
                    for (; nbsecs>0; nbsecs--) {
                        Thread.sleep(1000);
                        if (nbsecs%30 ==0) {
                            LOGGER.info(nbsecs +" secs remaining");
                        }
                    }
                } catch (InterruptedException ex) {
                   LOGGER.error("Got InterruptedException while waiting for new twitter instance : {}", ex.getMessage());
                   Thread.currentThread().interrupt();
                   // The interrupt flag is restored before the exception is thrown, so callers
                   // higher up can still see it.
                   throw new MediaCentricException("Got InterruptedException while waiting for new twitter instance :" + ex.getMessage(), ex);
                }
            }
        }
        
        // twitterFactory is null on first use and after each limit event, so a new factory is
        // built only then, for the configuration at the current prefix.
        if (twitterFactory == null) {
            LOGGER.info("Rotate pool, prefix="+prefix);
            Configuration conf = twitterConfs.get(prefix);
            if (conf != null){
                twitterFactory = new TwitterFactory(conf);
            } else {
                LOGGER.error("Invalid pool prefix " + prefix);
            }
        }
        
        Twitter twitter = twitterFactory.getInstance();
        if (twitter == null) {
            throw new MediaCentricException("TwitterFactoryPool got null instance from twitterFactory");
        }
        // getInstance does not read firstTime itself. After the first successful return it stays
        // false.
        firstTime = false;
        return twitter;
    }
    
    /**
     * Numbers the configurations in list order as twitter1, twitter2 and so on. It stops with an
     * exception at the first one whose access token is empty, for example twitter2 if the second
     * has none.
     */
    private void initializePool(int maxConn) throws MediaCentricException {
        int i=1;
        twitterConfs = new HashMap<>();
        rateLimited = new HashMap<>();
        for(Configuration configuration: twitterConfigurationList) {
            String key = TWITTER_PREFIX + i;
            if (StringUtils.isEmpty(configuration.getOAuthAccessToken())){
                LOGGER.error("Missing tokens for twitter configuration no {}", i);
                throw new MediaCentricException("Missing tokens for twitter configuration no "+i);
            }
            twitterConfs.put(key, configuration);
            rateLimited.put(key, null);
            i++;
        }
        
        LOGGER.info("initializePool : " + twitterConfs.size() + " configs loaded");
    }
    
    /**
     * Stamps the current prefix as rate limited now and discards its factory, so the next
     * getInstance builds a factory for another configuration. With no factory yet, only the flag
     * is set.
     */
    public void setHasLimitEvent(boolean b, long secondsUntilReset) {
        String prefix = TWITTER_PREFIX + current;

        hasLimitEvent = b;
        if(twitterFactory !=null) {
            LOGGER.info("Closing current twitter instance " + prefix);
            rateLimited.put(prefix, new Date());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                LOGGER.error("", ex);
                Thread.currentThread().interrupt();
            }
            twitterFactory = null;
        }
    }

    /**
     * Needs an earlier getInstance call, because it reads twitterFactory for the status dump.
     * Returns false and changes nothing when the exception is not a rate limit.
     */
    public boolean isRateLimitEvent(String apiMethod, TwitterException te) {
        if (te.exceededRateLimitation()) {
            long retryAfter = te.getRetryAfter();
            // Keeps retryAfter between 1 and MIN_WAIT. A value of -1 or 1200 becomes 900, and 60
            // stays 60.
            if (retryAfter <= 0 || retryAfter > MIN_WAIT) {
                retryAfter = MIN_WAIT;
            }
            LOGGER.info(apiMethod+": got rate limit event {} with retry_after={} => will retry in {} secs", te.getMessage(), te.getRetryAfter(), retryAfter);
            
            try {
                Map<String, RateLimitStatus> status = twitterFactory.getInstance().getRateLimitStatus();
                status.entrySet().stream().forEach((e) -> {
                    LOGGER.debug("Status : " + e.getKey() + " = " + e.getValue().toString());
                });
            } catch (TwitterException ex) {
                LOGGER.error("Failed to get Twitter rate limit status", ex);
            }
            setHasLimitEvent(true, retryAfter);
            return true;
        } else {
            return false;
        }
		
    }
    
    /**
     * The status map from twitter4j is keyed by API resource path, so apiMethod must match that
     * form, such as /search/tweets, to find an entry.
     */
    public String getRateLimitStatus(String apiMethod) {
        try {
            Map<String, RateLimitStatus> status = twitterFactory.getInstance().getRateLimitStatus();
            Object value = status.get(apiMethod);
            if (value!=null) {
                return apiMethod+" :"+value.toString();
            }
        } catch (TwitterException ex) {
            LOGGER.error("Failed to get Twitter rate limit status", ex);
        }
        return apiMethod+": no status found";
    }
}
