/*
 * Runs archive.org searches for feeds and forwards every file found. process takes either the
 * single feed named by the feed id header or all feeds of the "UGC" broadcaster category. For each
 * feed with status 1, it searches for item identifiers and fetches the files of each identifier.
 * getMapConsumer turns each file map into a new exchange through createExchange and passes it to
 * forward, which routes it by whether a local media path exists. Messages go through the producer
 * injected by @Produce, and dataManager and archiveOrgService must be set through their setters.
 */
package com.fenrerex.mediacentric.webcrawler.archiveorg;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.io.MediaViewUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.BroadcasterCategory;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.proxy.request.FeedRequest;
import com.fenrerex.mediacentric.webcrawler.service.ArchiveOrgService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultExchange;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main processor to retrieve documents from archive.org
 */
public class ArchiveOrgProcessor extends NotificationProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveOrgProcessor.class);

    /**
     * Both endpoint URIs are resolved once, when the class is loaded, and shared by all instances.
     */
    private static final String MEDIA_GENERIC_PROCESSING = CamelUtils.prepareEndpoint(false, "media_generic_processing");
    private static final String GENERIC_STORAGE = CamelUtils.prepareEndpoint(false, "generic_storage");

    private ArchiveOrgService archiveOrgService;

    private DataManager dataManager;

    @Produce
    private ProducerTemplate producer;

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true,true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer)
            throws Exception {

        LOGGER.debug("Running archiveorg processor");

        // Try to find feed by id
        Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);

        List<Feed> feeds = new ArrayList<>();

        // A given but unknown feed id stops the whole run; with no id, every "UGC" feed is
        // processed, and a missing category leaves the list empty so nothing happens.
        if (feedId != null) {
            Feed feed = dataManager.getFeed(feedId);
            if (feed == null) {
                LOGGER.error("Failed to retrieve feed with id {}", feedId);
                return;
            }
            feeds.add(feed);
        } else {
            // we want to retrieve all feeds related to category "UGC"
            BroadcasterCategory bc = dataManager.getBroadcasterCategory("UGC");
            if (bc != null) {
                feeds.addAll(dataManager.getFeedsByBroadcasterCategory(bc.getCategoryId()));
            }
        }

        for (Feed feed : feeds) {

            LOGGER.debug("Processing archiveorg feed {} ", feed.getName());

            // Feeds whose status is not 1 are skipped without any notification.
            if (feed.getStatus() == 1) {

                HttpProxy httpProxy = ProxyProvider.getInstance().getProxyByQuery(FeedRequest.create(feed, true));

                CamelUtils.storeHttpProxy(answer, httpProxy);

                // Each active feed gets its own proxy, which is used for both the search and every
                // file fetch that follows.
                List<String> identifiers = archiveOrgService.search(feed, httpProxy);

                // A search with no identifiers sends a notification naming the feed and its query,
                // then moves on to the next feed.
                if (identifiers.isEmpty()) {
                    pushNotifierInfo("No result found", "No result for feed id " + feed.getFeedId().toString() + " query '" + feed.getQuery() + "'");
                    continue;
                }

                identifiers.stream()
                    .forEach(id -> {
                        // Files for every identifier are stored under the feed's timestamped
                        // directory, and an empty uid is passed because this path has no parent
                        // document.
                        List<Map<String, Object>> dataList = archiveOrgService.get(id, true, httpProxy,
                                                                                  CamelFeedsUtils.getInstance().getFeedTimestampedDir(feed), feed, "");
                        LOGGER.info("{} document(s) found for id {}", dataList.size(), id);
                        if (!dataList.isEmpty()) {
                            dataList.stream().forEach(getMapConsumer(feed, exchange));
                        }
                    });

            }
        }

    }

    @NotNull
    private Consumer<Map<String, Object>> getMapConsumer(Feed feed, ReadOnlyExchangeWrapper exchange) {
        return map -> {

            // The file's media type is read before pushFeedInHeaders runs, so it can be restored
            // afterwards.
            Object fileMediaType = map.get("mc_doc_media_type");
            CamelFeedsUtils.getInstance().pushFeedInHeaders(map, feed);
            // the file keeps its own media type (video, image...), not the feed's
            map.put("mc_doc_media_type", fileMediaType);
            // Create a new exchange
            Exchange newExchange = createExchange(map, exchange.getContext());
            AnswerMessageWrapper newAnswer = AnswerMessageWrapper.create(newExchange.getIn());
            // A default mediaview is built only for maps that carry a local media path, the same
            // test forward uses to choose media processing.
            if (map.containsKey("mc_doc_media_local_path")) {
                MediaViewUtils.gereDefaultMediaview(exchange, newAnswer, new File(String.valueOf(map.get("mc_doc_media_local_path"))));
            }
            forward(map, newExchange);
        };
    }

    /**
     * Copies every map entry into a header of a fresh exchange in the given context, then drops
     * the title and description headers.
     */
    private Exchange createExchange(Map<String, Object> map, CamelContext context) {
        Exchange newExchange = new DefaultExchange(context);
        map.forEach((k, v) -> newExchange.getIn().setHeader(k, v));
        newExchange.getIn().removeHeader("mc_doc_title");
        newExchange.getIn().removeHeader("mc_doc_description");
        return newExchange;
    }

    public void setArchiveOrgService(ArchiveOrgService archiveOrgService) {
        this.archiveOrgService = archiveOrgService;
    }

    public void setDataManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    private void forward(Map<String, Object> map, Exchange exchange) {
        // A map with "mc_doc_media_local_path" goes to media_generic_processing; one without it,
        // such as a file that was not downloaded locally, goes to generic_storage.
        String endPoint = map.containsKey("mc_doc_media_local_path") ? MEDIA_GENERIC_PROCESSING : GENERIC_STORAGE;
        LOGGER.info(" Routing du document {} vers {}", map.get("mc_doc_media_local_path"), endPoint);
        producer.send(endPoint, exchange);
    }
}
