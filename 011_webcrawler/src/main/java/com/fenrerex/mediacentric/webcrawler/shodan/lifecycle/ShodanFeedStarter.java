/*
 * When triggered, loads every Shodan feed from the DataManager and passes the id and stored cron
 * of each feed with status 1 to ShodanScheduler.
 */
package com.fenrerex.mediacentric.webcrawler.shodan.lifecycle;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.webcrawler.shodan.schedule.ShodanScheduler;

import java.util.List;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starter for Shodan: schedules all activated Shodan feeds
 */
public class ShodanFeedStarter extends AbstractMediacentricProcessor {
    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(ShodanFeedStarter.class);

    private final DataManager dataManager;
    private final ShodanScheduler shodanScheduler;

    public ShodanFeedStarter(DataManager dataManager, ShodanScheduler shodanScheduler) {
        this.dataManager = dataManager;
        this.shodanScheduler = shodanScheduler;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        // An empty feed list schedules nothing.
        List<Feed> feeds = dataManager.getShodanFeeds();
        for (Feed feed : feeds) {
            // Only status 1 counts as activated; every other status is skipped.
            boolean activated = (feed.getStatus() == 1);
            if (activated) {
                Integer feedId = feed.getFeedId();
                // The cron comes from the CRON_EXP_DOCUMENT setting written by ShodanFeedCreator.
                // The feed id is the key that ShodanFeedSwitcher later passes to isScheduledJob
                // and deleteJob.
                String cron = feed.get(FeedSettingsEnum.CRON_EXP_DOCUMENT);
                LOG.info("Start shodan feed #{} with cron {}", feedId, cron);
                shodanScheduler.scheduleJob(feedId, cron);
            }
        }
    }
}
