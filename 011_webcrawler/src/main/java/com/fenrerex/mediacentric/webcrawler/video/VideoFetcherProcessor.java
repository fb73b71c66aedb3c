/*
 * Fetches new videos for content feeds when the `osint.activate` property is true. If the
 * `mc_doc_feed_id` header is present, only that feed is processed, and only if it has status 1.
 * Otherwise the feed list comes from the subclass's `getFeedList`. Each feed goes to the subclass
 * search method that matches its category name. A returned HTTP status outside 200–210 pushes one
 * error notification and stops the run. Subclasses supply the feed list and the four searches, and
 * share the `DataManager` given at construction.
 */
package com.fenrerex.mediacentric.webcrawler.video;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.webcrawler.service.IOSINTClientService;
import com.fenrerex.mediacentric.webcrawler.service.OSINTClientService;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.http.StatusLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VideoFetcherProcessor extends NotificationProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(VideoFetcherProcessor.class);

    protected final DataManager dataManager;
    /**
     * Stays null until `setOsintClientService` is called, because the constructor only sets the
     * data manager.
     */
    protected IOSINTClientService osintClientService;
    
    public VideoFetcherProcessor(DataManager dm) {
        super();
        dataManager = dm;        
    }
    
    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }
    
    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        
        // `Boolean.valueOf` yields false for a missing property, so an unset `osint.activate`
        // disables fetching completely.
        if (Boolean.valueOf(ApplicationProperties.getInstance().getProperty("osint.activate"))) {
            List<Feed> feeds = null;
            Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
            if (feedId != null) {
                LOGGER.debug("Start feed id {} ", feedId);
                Feed singleFeed = dataManager.getFeed(feedId);
                // An unknown feed id or an inactive feed leaves `feeds` null, so nothing is
                // fetched; the run does not fall back to the full list.
                if (singleFeed != null && singleFeed.getStatus() == 1){
                    feeds = new ArrayList<>();
                    feeds.add(singleFeed);
                }
            }
            else {
                LOGGER.debug("Start all active feeds ");
                feeds = getFeedList();
            }

            // A null or empty list from `getFeedList` ends the run without any notification.
            if (feeds != null && !feeds.isEmpty()) {
                for (Feed feed : feeds) {
                    LOGGER.info("fetching new videos for feed {} type {} query {}", feed.getFeedId(), feed.getCategory().getName(), feed.getQuery());
                    StatusLine status = null;
                    // A category name matching none of the four cases leaves `status` null, so the
                    // feed is skipped without error.
                    switch (feed.getCategory().getName()) {
                        case "Search":
                            status = searchQuery(feed);
                            break;

                        case "Channel":
                            status = searchChannel(feed);
                            break;

                        case "Playlist":
                            status = searchPlaylist(feed);
                            break;
                            
                        case "Account":
                            status = searchUser(feed);
                            break;
                    }
                    // Codes 200 to 210 inclusive count as success. For example, 204 passes, while
                    // 404 or 500 notifies. A null status also counts as success. The break leaves
                    // the feed loop, so feeds after a failing one are not searched in this run.
                    if (status != null && (status.getStatusCode() < 200 || status.getStatusCode() > 210)) {
                        pushNotifierError("Erreur de communication avec OSINT API", status.getReasonPhrase());
                        break;
                    }
                }
            }
        }
    }

    /**
     * search feeds to ingest
     */
    protected abstract List<Feed> getFeedList();

    protected abstract StatusLine searchQuery(Feed feed) ;

    protected abstract StatusLine searchPlaylist(Feed feed) ;

    protected abstract StatusLine searchChannel(Feed feed) ;

    protected abstract StatusLine searchUser(Feed feed) ;

    public DataManager getDataManager() {
        return dataManager;
    }

    /**
     * Takes the concrete service class, while the field is typed by its interface.
     */
    public void setOsintClientService(OSINTClientService osintClientService) {
        this.osintClientService = osintClientService;
    }
}
