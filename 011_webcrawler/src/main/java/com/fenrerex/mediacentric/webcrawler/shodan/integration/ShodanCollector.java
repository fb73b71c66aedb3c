/*
 * Acts as a Camel processor that reads the feed id from the mc_doc_feed_id header, loads that feed
 * and hands it to ShodanManager.collect, which runs the Shodan search and records the resulting
 * collection. The search type comes from the feed's QUERY_TYPE setting, and the query or IP comes
 * from the feed's query. Shodan network and API exceptions are caught here, logged and turned into
 * an error notification for the feed's owner; other exceptions propagate.
 */
package com.fenrerex.mediacentric.webcrawler.shodan.integration;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.restshodan.client.exception.ShodanApiException;
import com.restshodan.client.exception.ShodanNetworkException;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connector between feeder and shodan Api.
 *
 */
public class ShodanCollector extends NotificationProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(ShodanCollector.class);

    private final DataManager dataManager;

    private final ShodanManager shodanManager;

    public ShodanCollector(DataManager dataManager, ShodanManager shodanManager) {
        this.dataManager = dataManager;
        this.shodanManager = shodanManager;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

        final ReadOnlyMessageWrapper in = exchange.getIn();
        // A missing header, or an id with no stored feed, ends processing silently, with no
        // collect and no notification.
        final Integer feedId = in.getHeader("mc_doc_feed_id", Integer.class);
        Feed feed;
        if (feedId != null) {
            feed = dataManager.getFeed(feedId);
            if(feed != null) {
                // Matches SEARCH_BY_QUERY or SEARCH_BY_IP ignoring case; any other value, or a
                // missing setting, gives null.
                ShodanManager.Type type = ShodanManager.Type.fromValueIgnoreCase(feed.get(FeedSettingsEnum.QUERY_TYPE));
                try {
                    shodanManager.collect(type, feed, feed.getQuery());
                } catch (ShodanNetworkException ex) {
                    LOG.error("Shodan communication error, feed : {} {}", feedId, ex);
                    // The feed's owner id is set on this processor before pushing, so the
                    // notification is tied to that user.
                    this.setUserId(String.valueOf(feed.getUserId()));
                    pushNotifierError("Shodan Error", "Error trying to communicate with shodan remote api. This is a network problem. Try again later.");
                } catch (ShodanApiException sae) {
                    LOG.error("Shodan api error, feed : {} {}", feedId, sae.getMessage());
                    this.setUserId(String.valueOf(feed.getUserId()));
                    // Every ShodanApiException reaches the user as this same invalid-key message,
                    // while the log keeps the exception's own message.
                    pushNotifierError("Shodan Error", "Your private api key is invalid. Please perform a double check, in the shodan-access file and on your shodan website account." );
                }
            }
        }
    }
}
