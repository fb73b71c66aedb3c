/*
 * Tags each document passing through a Camel route, as long as the tagger service is active. It
 * first honours a refresh request, then runs the document text against the service's tagging
 * filters and copies each matched tag into the answer as a header. The text comes from
 * mc_doc_content, or from mc_doc_description and mc_doc_title when that header is empty. A failed
 * refresh is reported through the notifier inherited from NotificationProcessor, and that document
 * is left untagged.
 */
package com.fenrerex.mediacentric.filtering.tagger;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;

import java.util.Map;
import java.util.Set;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentTagger extends NotificationProcessor {

    public static final Logger LOGGER = LoggerFactory.getLogger(DocumentTagger.class);
    private final TaggerService taggerService;
    
    public DocumentTagger(TaggerService taggerService) {
        this.taggerService = taggerService;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        if (! taggerService.isActive())
            return;

        try {
            // refreshIfNeeded returns false on both of its paths, so after a refresh the same
            // document is still tagged, now with the reloaded filters.
            if (taggerService.refreshIfNeeded(taggerService, exchange))
                return;
        } catch(MediaCentricException ex) {
            // a failed refresh is notified and stops the processing of this document
            final Integer userId = exchange.getIn().getHeader("mc_tech_user_id", Integer.class);
            // The user id header is optional; when present it is set on this processor before
            // pushNotifierError is called.
            if (userId != null) {
                this.setUserId(userId.toString());
            }
            this.pushNotifierError("Failed to update tagging filters", ex.getMessage());
            return;
        }
 
        // without mc_doc_content, mc_doc_description and mc_doc_title are used instead
        String content = exchange.getIn().getHeader("mc_doc_content", String.class);
        final String uid = exchange.getIn().getHeader("mc_doc_uid", "", String.class);
        final String link = exchange.getIn().getHeader("mc_doc_link","", String.class);
        if (StringUtils.isEmpty(content)) {
            LOGGER.trace("No content for uid {} link {}, using description + title", uid, link);
            StringBuilder sb = new StringBuilder(exchange.getIn().getHeader("mc_doc_description","", String.class));
            // The newline is added only when a description exists. A title "Breaking" with no
            // description gives "Breaking", while description "Desc" and title "Breaking" give
            // "Desc\nBreaking".
            if (sb.length() > 0)
                sb.append("\n");
            sb.append(exchange.getIn().getHeader("mc_doc_title","", String.class));
            content = sb.toString();
        }
        // If the description and title are also empty, content is "" and the answer gets no new
        // headers.
        if (StringUtils.isNotEmpty(content)) {
            LOGGER.debug("Apply tagging for  uid {} ", uid);
            final Map<String,Set<String>>tags = taggerService.getTags(content);
            tags.entrySet().forEach( e -> {
               LOGGER.debug("GOT TAG {} {}", e.getKey(), e.getValue());
               final String k = "mc_doc_"+e.getKey();
               // A tag "city" matched by aliases {paris, lyon} becomes header mc_doc_city, holding
               // the aliases one per line in HashSet iteration order; a header already in the
               // answer is never overwritten.
               if (!answer.getHeaders().containsKey(k)) {
                  answer.setHeader(k,  StringUtils.join(e.getValue(),"\n"));
                  LOGGER.debug("ADDING TAG {}\u00a0{}", k, answer.getHeader(k));
               }

               });
        }
    }

}
