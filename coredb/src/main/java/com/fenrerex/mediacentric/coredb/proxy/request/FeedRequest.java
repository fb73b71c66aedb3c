package com.fenrerex.mediacentric.coredb.proxy.request;

import java.util.HashMap;
import java.util.Map;

import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.proxy.request.HeaderRequest;
import com.fenrerex.mediacentric.commons.proxy.request.ProxyRequest;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;

/**
 * The proxy request of a feed's crawl: the feed's module (Tor for a feed whose TOR setting is
 * true), and its URL (FEED_URL setting, else its query when that is a URL), as the headers of a
 * message of the feed would give them.
 */
public final class FeedRequest {

    private FeedRequest() {
    }

    /** The request of the feed; the default proxy applies when no other does. */
    public static ProxyRequest create(Feed feed) {
        return create(feed, true);
    }

    public static ProxyRequest create(Feed feed, boolean defaultAllowed) {
        Map<String, Object> headers = new HashMap<>();
        String url = feed.get(FeedSettingsEnum.FEED_URL);
        if (url.isEmpty() && feed.getQuery() != null && feed.getQuery().matches("(?i)[a-z][a-z0-9+.-]*://.*")) {
            url = feed.getQuery();
        }
        if (!url.isEmpty()) {
            headers.put("mc_doc_link", url);
        }
        if (Boolean.parseBoolean(feed.get(FeedSettingsEnum.TOR))) {
            headers.put("mc_tech_module", MediacentricModule.TOR);
        } else if (feed.getModule() != null) {
            headers.put("mc_tech_module", feed.getModule().getName());
        }
        return HeaderRequest.create(headers, defaultAllowed);
    }
}
