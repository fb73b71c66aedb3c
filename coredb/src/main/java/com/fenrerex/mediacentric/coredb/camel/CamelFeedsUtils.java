package com.fenrerex.mediacentric.coredb.camel;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.NamedReference;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

/**
 * Feed helpers for code outside Spring: the application DataManager (the bean built in
 * spring/coredb-context.xml registers itself), the feed description headers and the feed directories.
 */
public class CamelFeedsUtils {

    private static CamelFeedsUtils instance;

    private final DataManager dataManager;

    public CamelFeedsUtils(DataManager dataManager) {
        this.dataManager = dataManager;
        instance = this;
    }

    public static CamelFeedsUtils getInstance() {
        return instance;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public void pushFeedInHeaders(AnswerMessageWrapper answer, Feed feed) {
        pushFeedInHeaders(answer.getHeaders(), feed);
    }

    /** Writes the description of the feed (mc_doc_feed_*, broadcaster, module, owner, root dir). */
    public void pushFeedInHeaders(Map<String, Object> headers, Feed feed) {
        put(headers, "mc_doc_feed_id", feed.getFeedId());
        put(headers, "mc_doc_feed_name", feed.getName());
        put(headers, "mc_doc_feed_category", name(feed.getCategory()));
        put(headers, "mc_doc_broadcaster_category", name(feed.getBroadcasterCategory()));
        put(headers, "mc_doc_broadcaster", feed.getBroadcaster() == null ? null : feed.getBroadcaster().getName());
        put(headers, "mc_doc_content_provider",
                feed.getContentProvider() == null ? null : feed.getContentProvider().getName());
        put(headers, "mc_doc_media_type", feed.getMediaType());
        put(headers, "mc_doc_device", name(feed.getDevice()));
        put(headers, "mc_doc_country", feed.getCountry() == null ? null : feed.getCountry().getIso3Code());
        put(headers, "mc_tech_module", name(feed.getModule()));
        put(headers, "mc_tech_user_id", feed.getUserId() == null ? null : String.valueOf(feed.getUserId()));
        put(headers, "mc_tech_feed_root_dir", getFeedRootDir(feed));
    }

    /**
     * The local directory of the feed's documents: LOCAL_PATH_REPOSITORY/broadcaster
     * category/broadcaster ("none" when absent)/feed id.
     */
    public String getFeedRootDir(Feed feed) {
        return Paths.get(ApplicationProperties.getInstance().LOCAL_PATH_REPOSITORY,
                segment(name(feed.getBroadcasterCategory())),
                segment(feed.getBroadcaster() == null ? null : feed.getBroadcaster().getName()),
                String.valueOf(feed.getFeedId())).toString();
    }

    /** A new directory of the feed for one crawl: its root dir/yyyyMMdd_HHmmss. */
    public String getFeedTimestampedDir(Feed feed) {
        return Paths.get(getFeedRootDir(feed), new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())).toString();
    }

    /** The directory of the Pastebin documents of the day of the date (today when null). */
    public String getPastebinDefaultDir(Date date) {
        return dayDir("pastebin", date);
    }

    /** The directory of the Zone-H documents of the day of the date (today when null). */
    public String getZoneHDefaultDir(Date date) {
        return dayDir("zoneh", date);
    }

    /** LOCAL_PATH_REPOSITORY/source/yyyy/MM/dd. */
    private static String dayDir(String source, Date date) {
        return Paths.get(ApplicationProperties.getInstance().LOCAL_PATH_REPOSITORY, source,
                new SimpleDateFormat("yyyy/MM/dd").format(date == null ? new Date() : date)).toString();
    }

    private static String segment(String value) {
        return value == null || value.isEmpty() ? "none" : value.toLowerCase().replaceAll("[^a-z0-9.-]+", "_");
    }

    private static String name(NamedReference reference) {
        return reference == null ? null : reference.getName();
    }

    private static void put(Map<String, Object> headers, String key, Object value) {
        if (value != null) {
            headers.put(key, value);
        }
    }
}
