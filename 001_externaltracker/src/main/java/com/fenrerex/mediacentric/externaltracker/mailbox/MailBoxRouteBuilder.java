/*
 * Sets up error handling for a feed's e-mail route. Any exception is marked handled and passed to
 * the external storage error handler under the "E-mail" module. The feed is then pushed into the
 * answer headers, and the message is forwarded to the feed's configured Camel output endpoint.
 */
package com.fenrerex.mediacentric.externaltracker.mailbox;

import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.camel.MediacentricRouteBuilder;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.externaltracker.processor.ExternalStorageErrorHandler;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.model.OnExceptionDefinition;
import org.apache.camel.model.RouteDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> Le RouteBuilder du traitement des e-mails.</p>
 * 
 *
 */
public class MailBoxRouteBuilder extends MediacentricRouteBuilder {

	final static transient Logger LOGGER = LoggerFactory.getLogger(MailBoxRouteBuilder.class);

	/**
	 * Constructeur du Route Builder.
	 * 
	 * @param feed
	 *            l'instance de la feed
	 */
	public MailBoxRouteBuilder(Feed feed) {
		super(feed);
	}

	@Override
	protected void routeConf(RouteDefinition route) {
		LOGGER.debug("MBX | >>>>>>>>>>>>>>>>>>>>>>> routeConf for " + route.getId());
		// Because handled(true) is set, the exception does not reach the caller. The failed
		// exchange instead runs through the error processor, the header step and the output
		// endpoint chained below.
		OnExceptionDefinition definition = route.onException(Exception.class).handled(true);
		definition.process(new ExternalStorageErrorHandler("E-mail", feed, false)).end().process(new Processor() {
			public void process(Exchange exchange) throws Exception {
				LOGGER.debug("MBX | >>>>>>>>>>>>>>>>>>>>>>> routeConf START");
				// The feed is written into the headers of the exchange's in message, so the output
				// endpoint still gets the feed context after a failure.
				CamelFeedsUtils.getInstance().pushFeedInHeaders(AnswerMessageWrapper.create(exchange.getIn()), feed);
				LOGGER.debug("MBX | <<<<<<<<<<<<<<<<<<<<< routeConf END");
			}
		}).to(feed.get(FeedSettingsEnum.CAMEL_OUTPUT_ENDPOINT)).end();
	}
}
