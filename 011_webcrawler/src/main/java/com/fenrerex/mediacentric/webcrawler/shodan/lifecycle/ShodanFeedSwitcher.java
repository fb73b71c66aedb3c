/*
 * Reacts to a message carrying a feed id by deleting or switching that Shodan feed. A delete
 * action removes any scheduled job and then calls ShodanManager.deleteAll. Any other action,
 * including none, loads the feed and makes the scheduler match its status: it adds a job for an
 * active feed and removes the job for an inactive one.
 */
package com.fenrerex.mediacentric.webcrawler.shodan.lifecycle;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedSettings;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.webcrawler.shodan.integration.ShodanManager;
import com.fenrerex.mediacentric.webcrawler.shodan.schedule.ShodanScheduler;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShodanFeedSwitcher extends AbstractMediacentricProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ShodanFeedSwitcher.class);

    private final ShodanScheduler shodanScheduler;
    private final ShodanManager shodanManager;

    public ShodanFeedSwitcher(ShodanScheduler shodanScheduler, ShodanManager shodanManager) {
        this.shodanScheduler = shodanScheduler;
        this.shodanManager = shodanManager;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        // A missing id header ends processing with only an error log; no exception is thrown.
        Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
        if (feedId == null) {
            LOGGER.error("Null feed id received, giving up");
            return;
        }

        String action = (String) exchange.getIn().getHeader("mc_tech_feed_route_action");
        // StringUtils.equals is null-safe, so a missing action header falls through to the switch
        // path.
        if (StringUtils.equals("delete", action)) {
            processDelete(feedId);
        } else {

            Feed feed = shodanManager.getDataManager().getFeed(feedId);
            if (feed == null) {
                LOGGER.error("No feed found for id {}", feedId);
                return;
            }

            processSwitch(feed);
        }
    }

    private void processSwitch(Feed feed) {
        boolean activated = (feed.getStatus() == 1);
        Integer id = feed.getFeedId();
        // An inactive feed loses its job if it has one. An active feed that already has a job
        // keeps it unchanged, so a new cron value is not applied here.
        if (!activated) {
            if (shodanScheduler.isScheduledJob(id)) {
                shodanScheduler.deleteJob(id);
            }
        } else {
            if (!shodanScheduler.isScheduledJob(id)) {
                DataManager dataManager = shodanManager.getDataManager();
                // The feed is fetched again by id before its cron setting is read. A missing or
                // blank cron leaves the active feed unscheduled, with no log.
                feed = dataManager.getFeed(feed.getFeedId());
                FeedSettings settings = feed.getSetting(FeedSettingsEnum.CRON_EXP_DOCUMENT);
                if (settings != null && StringUtils.isNotBlank(settings.getSValue())) {
                    shodanScheduler.scheduleJob(id, settings.getSValue());
                }
            }
        }
    }

    private void processDelete(Integer id) {
        // The job is removed before deleteAll runs. Deleting a feed that was never scheduled still
        // reaches deleteAll.
        if (shodanScheduler.isScheduledJob(id)) {
            shodanScheduler.deleteJob(id);
        }

        shodanManager.deleteAll(id);
    }

}
