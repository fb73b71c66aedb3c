/*
 * Checks whether an incoming streamed tweet is already stored. process reads the feed id, user
 * account and status id from the answer's headers and combines account and status id into a
 * publication id through MCUtils. It then asks the shared crawler for the stored id under that
 * feed. prepareAnswer supplies the answer object that process reads from.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter.connector.stream;

import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.socialmediatracker.twitter.AbstractTwitterCrawlerProcessor;
import com.fenrerex.mediacentric.socialmediatracker.twitter.TwitterCrawler;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;

public class TwitterMessageDeduplicator extends AbstractTwitterCrawlerProcessor {

    public TwitterMessageDeduplicator(TwitterCrawler twitterCrawler) {
        super(twitterCrawler);
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

        // Get Info
        Integer feedId = Integer.valueOf(answer.getHeader("mc_doc_feed_id", String.class));
        String userAccount = answer.getHeader("mc_doc_user_account", String.class);
        Long twitterStatusId = Long.valueOf(answer.getHeader("mc_tech_status_id", String.class));
        String publicationId = MCUtils.getTwitterPublicationID(userAccount, twitterStatusId);

        // Checks if the message has already been stored
        String mongoId = twitterCrawler.deduplicate(publicationId, feedId);
        if (StringUtils.isNotEmpty(mongoId)) {
        }
    }
}
