/*
 * Activates the crawl of each active Hornet feed on every run and records when it did so. For each
 * feed with status 1 it asks the Hornet controller to activate the project whose id is the feed's
 * query, stores the current time in an in-memory map keyed by feed id that lives across runs on
 * this instance, and saves the same time as the feed's LAST_ACTIVATED setting. A failed save
 * raises a warning notification and the loop goes on to the next feed.
 */
package com.fenrerex.mediacentric.webcrawler.hornet;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedSettings;
import com.fenrerex.mediacentric.coredb.hornet.HornetController;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HornetActivateCrawl extends NotificationProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(HornetActivateCrawl.class);

    // Map of feed identifiers and the time at which their crawl was last activated
    private final Map<Integer, DateTime> lastCrawlDate = new HashMap<>();

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        LOGGER.debug("IN HORNET ACTIVATE CRAWL");

        for(Feed feed : CamelFeedsUtils.getInstance().getDataManager().getHornetFeeds()) {
            if(feed.getStatus() == 1) {
                LOGGER.debug("Found active feed " + feed.getFeedId());

                final DateTime now = new DateTime();
                // The in-memory map is consulted first; it is empty for a new processor instance,
                // so the first run for a feed falls back to the stored setting.
                DateTime lastDate = lastCrawlDate.get(feed.getFeedId());

                if(lastDate == null) {
                    final FeedSettings fs = feed.getSetting(FeedSettingsEnum.LAST_ACTIVATED);
                    if(fs != null) {
                        // The stored setting is parsed with the long W3C formatter as its only
                        // accepted pattern.
                        lastDate = new DateTime(DateHelper.parseDate(fs.getSValue(), new DateTimeFormatter[]{DateHelper.W3C_FORMATTER_LONG}));
                        lastCrawlDate.put(feed.getFeedId(), lastDate);
                    }
                }

                LOGGER.debug("Hornet feed : " + feed.getFeedId() + "  do activate at " + DateHelper.getSolrDateFormat(now.toDate()));
                // The feed's query must hold the project id as a decimal integer; Integer.valueOf
                // throws NumberFormatException otherwise, which leaves process and skips the
                // remaining feeds. Activation does not depend on the previous date, so each active
                // feed is activated on every run.
                HornetController.getInstance().activateProject(Integer.valueOf(feed.getQuery()), true);
                // Overwrites any entry loaded above, so after this run the map holds this run's
                // time for the feed.
                lastCrawlDate.put(feed.getFeedId(), now);

                final FeedSettings fs = feed.set(FeedSettingsEnum.LAST_ACTIVATED, DateHelper.getSolrDateFormat(now.toDate()));
                Boolean mergeOk = CamelFeedsUtils.getInstance().getDataManager().merge(fs);
                // A failed save only warns: the project is already activated and the map already
                // updated, so the stored date lags until a later save succeeds.
                if(!mergeOk) {
                    pushNotifierWarning("Failed to save last activation date", "Failed to save last activation date for hornet feed " + feed.getFeedId());
                }
            }
        }
    }
}
