/*
 * Turns an incoming Hornet URL message into a web-document processing request, dropping invalid,
 * blacklisted and recently repeated URLs. process reads the project_id, title and normalized_url
 * headers, looks up the Hornet feed for the project, checks the domain blacklist, then consults
 * recentUrls, a map from URL to the time it was last forwarded that is kept on the instance across
 * messages. A URL forwarded within newUrlMinInterval milliseconds is skipped; otherwise it is
 * recorded and sent with feed and document headers to the web_url_processing endpoint. Entries
 * older than the interval are purged at most once per interval, while handling a message.
 */
package com.fenrerex.mediacentric.webcrawler.hornet;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.webcrawler.utils.DomainBlacklist;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HornetInput extends AbstractMediacentricProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(HornetInput.class);

    private final DomainBlacklist domainBlacklist;
    /**
     * Grows by one entry per distinct forwarded URL until cleanRecentUrls drops the entries older
     * than newUrlMinInterval.
     */
    private final Map<String, Date> recentUrls = new HashMap<>();

    /**
     * The constructor replaces this value with its parsed argument.
     */
    private long newUrlMinInterval = 1000 * 60 * 2; // 2 minutes

    // The last time that recent URLS were cleaned up
    private Date lastCleanup = new Date();

    /**
     * Creates the processor with the domain blacklist and the minimal interval between two submissions of the same URL.
     *
     * @param blacklist the domain blacklist
     * @param minInterval the minimal interval, in milliseconds
     */
    public HornetInput(DomainBlacklist blacklist, String minInterval) {
        domainBlacklist = blacklist;
        // minInterval must be a decimal count of milliseconds, or Long.parseLong throws
        // NumberFormatException and construction fails; for example "120000" gives a two-minute
        // window.
        newUrlMinInterval = Long.parseLong(minInterval);
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        // Missing headers come back as empty strings rather than null, which is what the isEmpty
        // check below relies on.
        final String projectId = exchange.getIn().getHeader("project_id", "", String.class);
        final String title = exchange.getIn().getHeader("title", "", String.class);
        final String url = exchange.getIn().getHeader("normalized_url", "", String.class);
        // The lookup runs before the empty checks, so the data manager is queried even for an
        // empty project id.
        Feed feed = CamelFeedsUtils.getInstance().getDataManager().getHornetFeed(projectId);
        if (url.isEmpty() || projectId.isEmpty()) {
            LOGGER.error("invalid document entry : some parameters may be missing (feedId, projectId, url)");
            return;
        }
        if (feed == null) {
            LOGGER.error("invalid feed identifier received for project id : {}", projectId);
            return;
        }

        final Map<String, Object> headers = new HashMap<>();
        final String domain = URLUtils.getHost(url);

        // The blacklist is matched against the full URL, not only the host extracted above.
        if (domainBlacklist.matches(url)) {
            LOGGER.debug("Skipping blacklisted url " + url);
            return;
        }

        Date now = new Date();
        // Cleanup runs at most once per interval: with a two-minute interval, messages 30 s and
        // 110 s after the last cleanup skip it, while one at 130 s triggers it and resets
        // lastCleanup.
        if (now.getTime() - lastCleanup.getTime() > newUrlMinInterval) {
            cleanRecentUrls(now);
            lastCleanup = now;
        }
        Date lastSeen = recentUrls.get(url);
        // The test is inclusive: with 120000 ms, a URL last forwarded exactly 120000 ms ago is
        // still skipped and one forwarded 120001 ms ago goes through. Skipped duplicates do not
        // refresh the stored time, so repeats cannot extend the window.
        if (lastSeen != null && now.getTime() - lastSeen.getTime() <= newUrlMinInterval) {
            LOGGER.trace("Skipping hornet duplicate {} ", url);
        } else {
            LOGGER.info("found new url : {} ({})", url);
            recentUrls.put(url, now);

            // headers specific to web document processing
            CamelFeedsUtils.getInstance().pushFeedInHeaders(headers, feed);
            headers.put("mc_doc_title", title);
            headers.put("mc_doc_link", url);
            headers.put("mc_doc_content_provider", domain);
            headers.put("mc_doc_broadcaster_handler", "hornet");
            headers.put("mc_doc_collected_date", DateHelper.getSolrDateFormat(now));
            // Drops any broadcaster header set by pushFeedInHeaders, so the message carries no
            // broadcaster value from the feed.
            if (headers.containsKey("mc_doc_broadcaster")) {
                headers.remove("mc_doc_broadcaster");
            }

            // send to webdocument processing queue
            mProducer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "web_url_processing"), url, headers);
        }
    }

    private void cleanRecentUrls(final Date now) {
        // Iterating a copy lets entries be removed from recentUrls inside the loop without a
        // ConcurrentModificationException.
        final Map<String, Date> copy = new HashMap<>(recentUrls);
        copy.entrySet().stream().forEach(e -> {
            final Date d = e.getValue();
            // Strictly greater, so an entry exactly one interval old survives, in line with the
            // inclusive duplicate test in process.
            if (now.getTime() - d.getTime() > newUrlMinInterval) {
                recentUrls.remove(e.getKey());
            }
        });
        LOGGER.debug("cleanRecentUrls : removed {} urls", copy.size() - recentUrls.size());
    }
}
