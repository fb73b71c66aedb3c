/*
 * Tests how a feed becomes a Camel consumer route. The first test checks
 * MediacentricRouteBuilder.endpointUri on feeds built by feed(). The second starts a Camel context
 * and switches the same feed's route on twice through a crawler. It then writes a file into the
 * watched folder and expects a single route and one mock message carrying the body and the feed
 * headers.
 */
package com.fenrerex.mediacentric.coredb.camel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.camel.component.mock.MockEndpoint;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.apache.camel.model.RouteDefinition;
import org.junit.jupiter.api.Test;

import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.TestSettings;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;

/** The consumer route of a feed, built from its component, query and options. */
class FeedRouteTest {

    /**
     * Builds an unsaved feed with one query and the component setting; null options leave
     * CAMEL_OPTIONS unset, while an empty string is stored as given.
     */
    private static Feed feed(String component, String query, String options) {
        Feed feed = new Feed();
        feed.setName("route test");
        feed.setMediaType("undef_mediatype");
        FeedQuery feedQuery = new FeedQuery();
        feedQuery.setQuery(query);
        feed.addQuery(feedQuery);
        feed.set(FeedSettingsEnum.CAMEL_COMPONENT, component);
        if (options != null) {
            feed.set(FeedSettingsEnum.CAMEL_OPTIONS, options);
        }
        return feed;
    }

    /** A feed route as the modules write them: feed headers, then the feed's output endpoint. */
    static class TestRouteBuilder extends MediacentricRouteBuilder {
        TestRouteBuilder(Feed feed) {
            super(feed);
        }

        @Override
        protected void routeConf(RouteDefinition route) {
            // The feed headers are pushed before the body conversion and the send, so the mock
            // endpoint sees them; the String body lets expectedBodiesReceived compare against
            // "hello".
            route.process(e -> CamelFeedsUtils.getInstance().pushFeedInHeaders(AnswerMessageWrapper.create(e.getIn()), feed))
                    .convertBodyTo(String.class).to(feed.get(FeedSettingsEnum.CAMEL_OUTPUT_ENDPOINT));
        }
    }

    @Test
    void endpointKeepsTheSchemeOfTheQueryAndAppendsTheOptions() {
        // A query that already has the scheme is kept as it is, and the options follow a "?".
        assertEquals("ftp://host/dir?binary=true", MediacentricRouteBuilder.endpointUri(feed("ftp", "ftp://host/dir", "binary=true")));
        // A query without a scheme gets the component and a colon in front: "mail.local:993"
        // becomes "imaps:mail.local:993".
        assertEquals("imaps:mail.local:993?unseen=true", MediacentricRouteBuilder.endpointUri(feed("imaps", "mail.local:993", "unseen=true")));
        // The query already has "?a=1", so the options are joined with "&", giving "?a=1&b=2".
        assertEquals("file:/in?a=1&b=2", MediacentricRouteBuilder.endpointUri(feed("file", "file:/in?a=1", "b=2")));
        // Empty options add no "?", so "/in" gives "file:/in".
        assertEquals("file:/in", MediacentricRouteBuilder.endpointUri(feed("file", "/in", "")));
    }

    @Test
    void switchedOnRouteConsumesTheFeedSourceAndSendsFeedHeaders() throws Exception {
        // Loads the settings, so the expected root directory falls under TestSettings.REPOSITORY.
        TestSettings.load();
        // Created before the route's processor calls CamelFeedsUtils.getInstance().
        new CamelFeedsUtils(null);
        Path dir = Files.createTempDirectory("feed-in");
        // noop=true leaves the file in place; initialDelay=0 and delay=50 poll every 50 ms, well
        // inside the 5000 ms wait below.
        Feed feed = feed("file", dir.toString(), "noop=true&initialDelay=0&delay=50");
        feed.set(FeedSettingsEnum.CAMEL_ROUTE_ID, "feed-route-test");
        feed.set(FeedSettingsEnum.CAMEL_OUTPUT_ENDPOINT, "mock:out");

        DefaultCamelContext context = new DefaultCamelContext();
        context.start();
        ReadOnlyExchangeWrapper exchange = ReadOnlyExchangeWrapper.create(new DefaultExchange(context));
        SimpleCrawler crawler = new TemporaryDefaultSimpleCrawler(null);
        crawler.createSwitchOnRoute(feed, exchange, new TestRouteBuilder(feed));
        // switching on again (a feed restart) replaces the route
        crawler.createSwitchOnRoute(feed, exchange, new TestRouteBuilder(feed));

        // the endpoints of the replaced route went with it
        MockEndpoint out = context.getEndpoint("mock:out", MockEndpoint.class);
        // The expectations are set before the file is written, so the mock checks the first
        // message it gets.
        out.expectedBodiesReceived("hello");
        out.expectedHeaderReceived("mc_doc_feed_name", "route test");
        out.expectedHeaderReceived("mc_tech_feed_root_dir", TestSettings.REPOSITORY.resolve("none/none/null").toString());
        Files.writeString(dir.resolve("a.txt"), "hello");
        // The two switch-ons leave one route, under the id given by CAMEL_ROUTE_ID.
        assertEquals(1, context.getRoutes().size());
        assertEquals("feed-route-test", context.getRoutes().get(0).getId());
        out.assertIsSatisfied(5000);
        context.stop();
    }
}
