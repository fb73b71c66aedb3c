package com.fenrerex.mediacentric.coredb.camel;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.model.RouteDefinition;

import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;

/**
 * Builds the consumer route of one feed: from the endpoint made of the feed's CAMEL_COMPONENT, its
 * current query and its CAMEL_OPTIONS, with the feed's route id; the subclass completes the route in
 * {@link #routeConf(RouteDefinition)}.
 */
public abstract class MediacentricRouteBuilder extends RouteBuilder {

    protected final Feed feed;

    protected MediacentricRouteBuilder(Feed feed) {
        this.feed = feed;
    }

    protected abstract void routeConf(RouteDefinition route);

    @Override
    public void configure() throws Exception {
        routeConf(from(endpointUri(feed)).routeId(routeId(feed)));
    }

    /** The route id of the feed: its CAMEL_ROUTE_ID setting, else "feed-" + feed id. */
    public static String routeId(Feed feed) {
        String id = feed.get(FeedSettingsEnum.CAMEL_ROUTE_ID);
        return !id.isEmpty() ? id : "feed-" + feed.getFeedId();
    }

    /**
     * The consumer endpoint of the feed: the query when it already starts with the component scheme
     * (e.g. "ftp://host/dir"), else "component:query"; then the options.
     */
    public static String endpointUri(Feed feed) {
        String component = feed.get(FeedSettingsEnum.CAMEL_COMPONENT);
        String query = feed.getQuery();
        if (component.isEmpty() || query == null) {
            throw new IllegalArgumentException("Feed " + feed.getFeedId() + " has no Camel component or no query");
        }
        String uri = query.startsWith(component + ":") ? query : component + ":" + query;
        String options = feed.get(FeedSettingsEnum.CAMEL_OPTIONS);
        if (!options.isEmpty()) {
            uri += (uri.contains("?") ? "&" : "?") + options;
        }
        return uri;
    }
}
