package com.fenrerex.mediacentric.coredb.db.utils;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.camel.Exchange;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.MediacentricRouteBuilder;
import com.fenrerex.mediacentric.coredb.db.Feed;

/**
 * Creates or updates a feed from a request (mc_* headers): the subclass builds the feed and queues
 * its settings, this class stores it with the settings, then lets the subclass update the feed's
 * crawl ({@link #updateRoute}). A new feed whose key fields ("url" by default: its query; "name")
 * match a stored feed of the same module is not stored twice.
 */
public abstract class FeedCreator extends NotificationProcessor {

    private final DataManager dataManager;

    protected final CountryISOCodeFactory countryISOCodeFactory;

    /**
     * True while processing a request that creates a new feed: while the feed is built, a request
     * without a positive mc_doc_feed_id; after, a built feed without id.
     */
    protected boolean mCreateMode;

    private final Map<FeedSettingsEnum, String> pendingSettings = new EnumMap<>(FeedSettingsEnum.class);

    private final Set<String> keyFields = new LinkedHashSet<>();

    protected FeedCreator(DataManager dataManager, CountryISOCodeFactory countryISOCodeFactory) {
        this.dataManager = dataManager;
        this.countryISOCodeFactory = countryISOCodeFactory;
        keyFields.add("url");
    }

    protected abstract FeedExtended buildFeed(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer)
            throws MediaCentricException;

    protected abstract void updateRoute(ReadOnlyExchangeWrapper exchange, Feed feed) throws MediaCentricException;

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        pendingSettings.clear();
        Integer requestedId = exchange.getIn().getHeader("mc_doc_feed_id", -1, Integer.class);
        mCreateMode = requestedId == null || requestedId <= 0;
        FeedExtended built = buildFeed(exchange, answer);
        Feed feed = built == null ? null : built.getFeed();
        if (feed == null) {
            return;
        }
        if (!mCreateMode && feed.getFeedId() == null) {
            // an edit built as a new feed: its values go onto the stored feed
            Feed stored = dataManager.getFeed(requestedId);
            if (stored == null) {
                throw new MediaCentricException("Unable to retrieve feed with ID : " + requestedId);
            }
            stored.takeEdit(feed);
            feed = stored;
        }
        mCreateMode = feed.getFeedId() == null;
        if (mCreateMode) {
            Feed existing = findByKeyFields(feed);
            if (existing != null) {
                answer.setHeader("mc_doc_feed_id", existing.getFeedId());
                pushNotifierWarning("Feed already exists",
                        "The feed '" + existing.getName() + "' (" + existing.getFeedId() + ") already collects this source.");
                return;
            }
            String owner = exchange.getIn().getHeader("mc_tech_user_id", "", String.class);
            feed.setUserId(owner.matches("\\d+") ? Integer.valueOf(owner) : null);
        }
        buildFeedSettings(exchange, feed);
        feed = (Feed) dataManager.mergeAndReturn(feed);
        if (!feed.get(FeedSettingsEnum.CAMEL_COMPONENT).isEmpty() && !feed.containsKey(FeedSettingsEnum.CAMEL_ROUTE_ID)) {
            feed.set(FeedSettingsEnum.CAMEL_ROUTE_ID, MediacentricRouteBuilder.routeId(feed));
            feed = (Feed) dataManager.mergeAndReturn(feed);
        }
        answer.setHeader("mc_doc_feed_id", feed.getFeedId());
        updateRoute(exchange, feed);
    }

    /** Writes the queued settings into the feed. */
    protected void buildFeedSettings(ReadOnlyExchangeWrapper exchange, Feed feed) {
        pendingSettings.forEach(feed::set);
    }

    private Feed findByKeyFields(Feed feed) {
        if (keyFields.isEmpty() || feed.getModule() == null) {
            return null;
        }
        for (Feed other : dataManager.getFeedsByModule(feed.getModule())) {
            boolean same = true;
            for (String field : keyFields) {
                same &= "name".equals(field) ? Objects.equals(feed.getName(), other.getName())
                        : Objects.equals(feed.getQuery(), other.getQuery());
            }
            if (same) {
                return other;
            }
        }
        return null;
    }

    /** Queues a setting stored with the feed. */
    protected void addFeedSetting(FeedSettingsEnum key, String value) {
        pendingSettings.put(key, value);
    }

    /** Adds a field ("url" or "name") that identifies a feed among the feeds of its module. */
    protected void addKeyField(String field) {
        keyFields.add(field);
    }

    protected void removeKeyField(String field) {
        keyFields.remove(field);
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public CountryISOCodeFactory getCountryISOCodeFactory() {
        return countryISOCodeFactory;
    }

    /** True while the request being processed creates a new feed. */
    public boolean getCreateMode() {
        return mCreateMode;
    }

    /** The feed name the request gives (mc_tech_label), else the default. */
    protected String getFeedName(ReadOnlyExchangeWrapper exchange, String defaultName) {
        String label = exchange.getIn().getHeader("mc_tech_label", "", String.class);
        return label == null || label.isBlank() ? defaultName : label.trim();
    }
}
