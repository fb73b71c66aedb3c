/*
 * Drops documents whose text fails their feed's percolation queries. Each call first defers to the
 * PercolationService. An inactive service lets everything through, and a message asking for a
 * refresh rebuilds filters instead of being filtered. For a filtered feed, the processor takes the
 * content header, or description plus title, and asks the service for a match. When nothing
 * matches, it deletes the document's local directory and its Mongo record by uid and sets the
 * abort header on the answer. A failed refresh becomes a user notification rather than an
 * exception.
 */
package com.fenrerex.mediacentric.filtering.percolation;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;

import java.io.File;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor dropping documents that do not match their feed's percolation filter
 */
public class PercolationFilter  extends NotificationProcessor {
    public static final Logger LOGGER = LoggerFactory.getLogger(PercolationFilter.class);

    private final PercolationService percolationService;

    public PercolationFilter(final PercolationService percolationService){
        this.percolationService = percolationService;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange,true,true,true,true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        if (!percolationService.isActive()) {
            return;
        }
        try {
            // A true result means the exchange carried a refresh flag; such a message is consumed
            // as a control request and is never matched, even when it also carries document
            // content.
            if (percolationService.refreshIfNeeded(percolationService, exchange)) {
                return;
            }
        } catch (MediaCentricException ex) {
            // The user id, when the header is present, is set on the processor before the
            // notification is pushed; a missing header leaves any previously set id in place.
            Integer userId = exchange.getIn().getHeader("mc_tech_user_id",Integer.class);
            if(userId !=null){
                this.setUserId(userId.toString());
            }
            this.pushNotifierError("Failed to update feed filter", ex.getMessage());
            return;
        }

        // Without a feed id the document cannot be tied to a filter, so it passes on unchanged.
        Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id",Integer.class);
        if (feedId == null) {
            LOGGER.warn("No feed id, skipping request");
            return;
        }

        // Only feeds whose expression produced at least one query are in the filtered set;
        // documents of every other feed pass through.
        if (percolationService.isFilteredFeed(feedId)) {
            String content = exchange.getIn().getHeader("mc_doc_content",String.class);
            String uid = exchange.getIn().getHeader("mc_doc_uid", "", String.class);
            String link = exchange.getIn().getHeader("mc_doc_link", "", String.class);

            // The fallback text is description, a newline when a description exists, then title.
            // If the text is still empty, the document passes unfiltered.
            if (StringUtils.isEmpty(content)) {
                LOGGER.trace("No content for uid {} link {}, using description + title", uid, link);
                StringBuilder sb = new StringBuilder(exchange.getIn().getHeader("mc_doc_description", "", String.class));
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(exchange.getIn().getHeader("mc_doc_title", "", String.class));
                content = sb.toString();
            }

            // For example, description "Storm warning" and title "Coast" give the text "Storm
            // warning\nCoast", which is what the feed's queries are matched against.
            if (StringUtils.isNotEmpty(content)) {
                LOGGER.debug("Apply percolation for feedId {} uid {} link {} content {}", feedId, uid, link, StringUtils.left(content, 200));
                if(!percolationService.matches(feedId, content)){
                    final String url = exchange.getIn().getHeader("mc_doc_link", "", String.class);
                    LOGGER.info("No filter match for uid {} url {}, document will be skipped", uid, url);

                    //Do not save the document to mongo or on disk
                    if (!uid.isEmpty()) {
                        // Cleanup runs only with a non-empty uid, because the uid header defaults
                        // to an empty string when absent; the directory is removed only if the
                        // path header is set and exists on disk.
                        final String localPath = exchange.getIn().getHeader("mc_doc_directory_local_path", String.class);
                        if (!StringUtils.isEmpty(localPath)) {
                            File dirFile = new File(localPath);
                            if (dirFile.exists()) {
                                FileUtils.deleteQuietly(dirFile);
                            }
                        }

                        // The Mongo record is removed by the same uid, so a skipped document
                        // leaves neither files nor a stored record behind.
                        MongoTools.deleteDocById(uid);
                    }
                    //stop processing
                    answer.setHeader("mc_tech_abort_processing", true);
                }
            }
        }
    }
}
