/*
 * Gates incoming events so that at most one is released per minimum interval, marking each
 * released one with the mc_tech_event_released header. The time of the last release and a count of
 * blocked events live on the instance and carry over between calls. Early user events are counted
 * and the requesting user is told how long to wait, while early cron-marked events are dropped;
 * the first cron tick past the interval then releases the backlog.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;

import java.util.Date;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwitterBufferedListener extends NotificationProcessor {
    protected final static Logger LOGGER = LoggerFactory.getLogger(TwitterBufferedListener.class);

    private Date lastReleasedEvent = null; 
    int nbBlockedEvents = 0;   
    private final long minElapsed;

    public TwitterBufferedListener(String seconds) {
        super();
        // The argument is a count of seconds, kept in milliseconds; a non-numeric string makes
        // parseLong throw, so construction fails.
        minElapsed = Long.parseLong(seconds) * 1000L;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true,true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) {

        String userId = exchange.getIn().getHeader("mc_tech_user_id","",String.class);
        
        String cronMark = exchange.getIn().getHeader("mc_tech_twitter_listener_cron",String.class);

        Date now = new Date();
        
        // cron events arriving too early are just dropped
        if ( lastReleasedEvent != null && now.getTime() - lastReleasedEvent.getTime() < minElapsed) {
            if ( cronMark == null) {
                // Remaining wait, truncated to whole seconds: with a 60 s interval and the last
                // release 20 s ago, delay is 40.
                long delay = minElapsed - (now.getTime() - lastReleasedEvent.getTime());
                delay = delay / 1000;
                LOGGER.debug("Block event  for " + delay + " s  minElapsed = " + (minElapsed  / 1000) + "  lastReleased = " + DateHelper.getSolrDateFormat(lastReleasedEvent) + "  user_id = "+ userId );
                nbBlockedEvents +=1;

                // Send delay notification to the requesting user only
                if (!userId.isEmpty()){
                    // The user id is set only for this push and cleared right after it.
                    setUserId(userId);
                    pushNotifierInfo("Twitter Crawler delayed operation", "Twitter crawler update operation will be delayed for "+ delay + " seconds due to twitter API rate limit");
                    //remove user_Id
                    setUserId("");
                }

            }
        } else if ( lastReleasedEvent == null || cronMark == null || nbBlockedEvents > 0 ) {
            // either 1st time, or real event, or after block release : pass it through
            LOGGER.debug("Release events");
            // A cron tick past the interval with no blocked events is not released. With a 60 s
            // interval, a user event blocked at 20 s and a cron tick at 70 s, nbBlockedEvents is
            // 1, so the tick is released and the counter reset.
            answer.setHeader("mc_tech_event_released","true");
            lastReleasedEvent = new Date();
            nbBlockedEvents = 0;

        }
    }
}
