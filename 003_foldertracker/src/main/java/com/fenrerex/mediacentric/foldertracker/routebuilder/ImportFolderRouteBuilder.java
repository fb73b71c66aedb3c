/*
 * Defines the Camel route for one folder feed. Each consumed file becomes a message whose body is
 * the consumed file name and whose headers carry the feed. That message then passes through
 * HeaderDisplay to the feed's configured output endpoint. IOExceptions raised in the route are
 * marked handled and given to ImportFolderErrorHandler for this feed instead of propagating.
 */
package com.fenrerex.mediacentric.foldertracker.routebuilder;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.trace.HeaderDisplay;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.camel.MediacentricRouteBuilder;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.foldertracker.processor.ImportFolderErrorHandler;

import java.io.IOException;

import org.apache.camel.Exchange;
import org.apache.camel.model.RouteDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportFolderRouteBuilder extends MediacentricRouteBuilder {

    final static transient Logger LOGGER = LoggerFactory.getLogger(ImportFolderRouteBuilder.class);

    public ImportFolderRouteBuilder(Feed feed) {
        super(feed);
    }

    @Override
    protected void routeConf(RouteDefinition pRoute) {
        // With consumer.bridgeErrorHandler set in the feed's Camel options, file-consumer
        // IOExceptions also reach this clause; handled(true) keeps them from being rethrown to the
        // consumer.
        pRoute.onException(IOException.class).handled(true).process(
            new ImportFolderErrorHandler(
                "Folder",
                feed,
                true
            )
        ).end().process(new AbstractMediacentricProcessor() {
            @Override
            protected AnswerMessageWrapper prepareAnswer(Exchange pExchange) {
                return CamelUtils.prepareAnswer(pExchange, true, true, true, true);
            }
            @Override
            public void process(ReadOnlyExchangeWrapper pExchg, AnswerMessageWrapper pAnswer) throws Exception {

                LOGGER.warn("FOLDER | routeConf START");

                // Push the feed into the headers and use the consumed file name as body
                CamelFeedsUtils.getInstance().pushFeedInHeaders(pAnswer, feed);

                // The header lookup falls back to an empty string, so a missing header yields an
                // empty body instead of null.
                String filename =  pExchg.getIn().getHeader("camelfilenameconsumed", "", String.class);
                pAnswer.setBody(filename);

                LOGGER.warn("FOLDER | routeConf END");
            }
        }).process(new HeaderDisplay()).to(feed.get(FeedSettingsEnum.CAMEL_OUTPUT_ENDPOINT)).end();
    }
}
