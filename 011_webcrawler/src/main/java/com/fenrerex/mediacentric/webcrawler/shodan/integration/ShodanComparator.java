/*
 * Runs after a collect for the feed named in the mc_doc_feed_id header.
 * ShodanManager.mergeCollects compares the feed's base and new collections and writes the JSON
 * export report. The feed's recurring collect is then scheduled with ShodanScheduler, using its
 * CRON_EXP_DOCUMENT setting. The merge relies on an earlier collect having recorded the
 * collections, and scheduling happens once per feed.
 */
package com.fenrerex.mediacentric.webcrawler.shodan.integration;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.webcrawler.shodan.schedule.ShodanScheduler;

import org.apache.camel.Exchange;

/**
 * The processor comparing collect dynamics and scheduling the feed's next collect.
 * <p>
 * Work with {@link ShodanManager}
 */
public class ShodanComparator extends AbstractMediacentricProcessor {

    private final ShodanScheduler shodanScheduler;

    private final DataManager dataManager;

    private final ShodanManager shodanManager;

    public ShodanComparator(DataManager dataManager, ShodanManager shodanManager, ShodanScheduler shodanScheduler) {
        this.dataManager = dataManager;
        this.shodanManager = shodanManager;
        this.shodanScheduler = shodanScheduler;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    /**
     * Processes message
     *
     * @param exchange The exchange to process
     * @param answer   The answer to fulfill
     * @throws Exception Throws an exception if any occurs
     */
    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        final ReadOnlyMessageWrapper in = exchange.getIn();
        final Integer feedId = in.getHeader("mc_doc_feed_id", Integer.class);
        Feed feed = null;
        if (feedId != null) {
            feed = dataManager.getFeed(feedId);
        }

        // If only a base collection is recorded, the merge still writes a report, with empty
        // merged, added and removed lists.
        shodanManager.mergeCollects(feedId);

        // The isScheduledJob check stops later runs from scheduling the same feed again: the first
        // merge for a feed starts its cron job, and later ones only merge. A feed that can't be
        // loaded gets no schedule.
        if (!shodanScheduler.isScheduledJob(feedId) && feed != null) {
            shodanScheduler.scheduleJob(feedId, feed.get(FeedSettingsEnum.CRON_EXP_DOCUMENT));
        }
    }
}
