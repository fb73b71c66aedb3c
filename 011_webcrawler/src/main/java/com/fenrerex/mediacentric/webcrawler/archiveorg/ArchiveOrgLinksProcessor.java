/*
 * Processes a single archive.org item link for an existing feed. It loads the feed by id, chooses
 * an HTTP proxy, derives the item identifier from the link, and builds a target directory. It then
 * asks ArchiveOrgService for the item's files and turns each returned map into a new exchange for
 * media processing, followed by a children-uid update message. An empty result only raises a
 * notifier message tied to the document uid. feedDAO and archiveOrgService must both be set
 * through their setters before process runs.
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
import com.fenrerex.mediacentric.coredb.data.FeedDAO;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.proxy.request.FeedRequest;
import com.fenrerex.mediacentric.webcrawler.service.ArchiveOrgService;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveOrgLinksProcessor extends NotificationProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveOrgLinksProcessor.class);

    private ArchiveOrgService archiveOrgService;

    private FeedDAO feedDAO;

    public void setFeedDAO(FeedDAO feedDAO) {
        this.feedDAO = feedDAO;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true,true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer)
            throws Exception {

        Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
        String link = exchange.getIn().getHeader("mc_doc_link", String.class);
        LOGGER.info("Processing archive.org link {}", link);

        Feed feed = feedDAO.find(feedId);

        // An unknown feed ends processing after a log entry, with no notification and nothing
        // sent.
        if (feed == null) {
            LOGGER.error("Failed to find feed with id {}, giving up processing of {}", feedId, link);
            return;
        }

        HttpProxy httpProxy = ProxyProvider.getInstance().getProxyByQuery(FeedRequest.create(feed, true));
        // The chosen proxy is recorded in the answer and is also passed to the service call below.
        CamelUtils.storeHttpProxy(answer, httpProxy);

        String identifiant = StringUtils.substringAfterLast(link.replaceAll("\\?.*$", "").replaceAll("/$", ""), "/");
        String fatherUid = exchange.getIn().getHeader("mc_doc_father_uid", String.class);
        String uid = exchange.getIn().getHeader("mc_doc_uid", String.class);

        // A root directory given in the header takes precedence over the feed's own root
        // directory.
        String dirPath = exchange.getIn().getHeader("mc_tech_feed_root_dir", String.class);
        if (StringUtils.isBlank(dirPath)) {
            dirPath = CamelFeedsUtils.getInstance().getFeedRootDir(feed);
        }

        // Father uid and uid are appended in that order, so root "/data/f", father "p1" and uid
        // "u2" give "/data/f/p1/u2".
        if (StringUtils.isNotBlank(fatherUid)) {
            dirPath = Paths.get(dirPath, fatherUid).toString();
        }

        if (StringUtils.isNotBlank(uid)) {
            dirPath = Paths.get(dirPath, uid).toString();
        }


        List<Map<String, Object>> dataList = archiveOrgService.get(identifiant, true, httpProxy, dirPath, feed, uid);

        if (!dataList.isEmpty()) {
            dataList.stream().forEach(map -> {

                // The file's media type is read before pushFeedInHeaders runs, so it can be put
                // back afterwards.
                Object fileMediaType = map.get("mc_doc_media_type");
                CamelFeedsUtils.getInstance().pushFeedInHeaders(map, feed);
                // the file keeps its own media type (video, image...), not the feed's
                map.put("mc_doc_media_type", fileMediaType);
                // The father uid is written only when the header is non-blank; otherwise any value
                // the service put in the map stays.
                if (StringUtils.isNotBlank(fatherUid)) {
                    LOGGER.debug("This archive document is related to {}", fatherUid);
                    map.put("mc_doc_father_uid", fatherUid);
                }
                // These fixed values are put after pushFeedInHeaders, so they replace whatever
                // that call set for these keys.
                map.put("mc_doc_broadcaster_category", "UGC");
                map.put("mc_doc_broadcaster", "Archive.org");
                map.put("mc_doc_content_provider", "Archive.org");

                // Each file gets its own exchange in the incoming exchange's Camel context, built
                // from the map entries as headers.
                Exchange newExchange = createExchange(map, exchange.getContext());
                AnswerMessageWrapper newAnswer = AnswerMessageWrapper.create(newExchange.getIn());

                // Default mediaview from the downloaded media file
                File file = Paths.get(String.valueOf(map.get("mc_doc_media_local_path"))).toFile();
                MediaViewUtils.gereDefaultMediaview(exchange, newAnswer, file);

                mProducer.send(CamelUtils.prepareEndpoint(false, "media_generic_processing"), newExchange);

                // Update the children uids of the father document
                Map<String, Object> headers = new HashMap<>();
                // Taken from the map after the overrides above, so the update pairs the file's uid
                // with the father uid actually sent for processing.
                headers.put("mc_doc_uid", map.get("mc_doc_uid"));
                headers.put("mc_doc_father_uid", map.get("mc_doc_father_uid"));

                mProducer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "core_children_uids_update"), null, headers);

        });
        } else {

            // An empty result is reported to the notifier in French, tied to the incoming uid.
            pushNotifierInfo("Aucun résultat",
                    "Le document " + identifiant + " n'a pas été trouvé",
                    uid);

        }
    }

    /**
     * Copies every map entry into a header of a fresh exchange, then drops the title and
     * description headers.
     */
    private static Exchange createExchange(Map<String, Object> map, CamelContext context) {
        Exchange newExchange = new DefaultExchange(context);
        map.forEach((k, v) -> newExchange.getIn().setHeader(k, v));
        newExchange.getIn().removeHeader("mc_doc_title");
        newExchange.getIn().removeHeader("mc_doc_description");
        return newExchange;
    }

    public void setArchiveOrgService(ArchiveOrgService archiveOrgService) {
        this.archiveOrgService = archiveOrgService;
    }

}
