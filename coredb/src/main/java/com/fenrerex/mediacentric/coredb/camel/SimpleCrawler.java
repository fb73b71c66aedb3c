/*
 * Installs a feed's consumer route in the Camel context of the given exchange. The route id comes
 * from the feed and is saved to it on first use, so later calls find the same route. Any route
 * already under that id is stopped and removed; the builder's route is then added and started
 * unless adding it already started it.
 */
package com.fenrerex.mediacentric.coredb.camel;

import java.util.concurrent.TimeUnit;

import org.apache.camel.CamelContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

/**
 * Creates and starts the consumer route of a feed in the Camel context of the running program. A
 * route already there under the feed's route id is replaced.
 */
public class SimpleCrawler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleCrawler.class);

    private final DataManager dataManager;

    public SimpleCrawler(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public void createSwitchOnRoute(Feed feed, ReadOnlyExchangeWrapper exchange, MediacentricRouteBuilder builder)
            throws Exception {
        CamelContext context = exchange.getContext();
        String routeId = MediacentricRouteBuilder.routeId(feed);
        // Stored and merged only when the key is absent, so the derived "feed-" id becomes the
        // feed's setting.
        if (!feed.containsKey(FeedSettingsEnum.CAMEL_ROUTE_ID)) {
            feed.set(FeedSettingsEnum.CAMEL_ROUTE_ID, routeId);
            dataManager.merge(feed);
        }
        if (context.getRoute(routeId) != null) {
            // Gives the old route up to one second to stop before removal, since the builder's
            // route takes the same id.
            context.stopRoute(routeId, 1, TimeUnit.SECONDS);
            context.removeRoute(routeId);
        }
        context.addRoutes(builder);
        if (!context.getRouteStatus(routeId).isStarted()) {
            context.startRoute(routeId);
        }
        LOGGER.info("Route {} of feed {} started", routeId, feed.getFeedId());
    }
}
