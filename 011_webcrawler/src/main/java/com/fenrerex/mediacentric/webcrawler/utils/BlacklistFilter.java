/*
 * Camel processor that stops documents whose link host is on a domain blacklist. process reads
 * mc_doc_link and asks the injected DomainBlacklist; on a match abortProcessing flags the answer
 * and deletes the stored document from MongoDB by its uid.
 */
package com.fenrerex.mediacentric.webcrawler.utils;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter to prevent from extracting unwanted source/subfeed.
 */
public class BlacklistFilter extends AbstractMediacentricProcessor {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(BlacklistFilter.class);
    /**
     * Shared blacklist supplied by the constructor; it can reload its file, so matching uses its
     * current content.
     */
    private final DomainBlacklist domainBlacklist;

    /**
     * Construcctor
     *
     * @param blacklist domain manager
     */
    public BlacklistFilter(DomainBlacklist blacklist) {
        this.domainBlacklist = blacklist;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper in, AnswerMessageWrapper answer) throws Exception {

        String url = in.getIn().getHeader("mc_doc_link", "", String.class);

        // An empty link is never checked and passes through unchanged.
        if (!url.isEmpty() && domainBlacklist.matches(url)) {
            abortProcessing(answer);
        }
    }

    /**
     * In order to abort any further downloading
     *
     * @param answer that Camel is about to send
     */
    private void abortProcessing(AnswerMessageWrapper answer) {
        // Set on every match, even when the document has no uid to delete.
        answer.setHeader("mc_tech_abort_processing", true);  // abort any further work

        String uid = answer.getHeader("mc_doc_uid", String.class);
        // Deletion needs a non-empty uid on the answer; without one only the abort flag is set.
        if (StringUtils.isNotEmpty(uid)) {
            MongoTools.deleteDocById(uid);		// Silently delete document from Mongodb
            LOGGER.debug("AbortProcessing : document uid {} deleted ",uid);
        }
    }


}
