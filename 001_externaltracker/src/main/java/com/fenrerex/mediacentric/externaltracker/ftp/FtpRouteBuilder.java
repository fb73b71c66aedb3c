/*
 * Camel route configuration for an FTP or SFTP feed. routeConf inspects the route's first input
 * URI to tell SFTP from FTP and builds three predicates on the CamelFtpReplyCode header. It uses
 * them both to sort GenericFileOperationFailedException into log-only, error notification or
 * warning notification, and to decide whether a consumed file is forwarded with feed headers to
 * the feed's configured output endpoint. IllegalStateException always yields a warning
 * notification.
 */
package com.fenrerex.mediacentric.externaltracker.ftp;

import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.trace.HeaderDisplay;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.camel.MediacentricRouteBuilder;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.externaltracker.processor.ExternalStorageErrorHandler;

import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.Predicate;
import org.apache.camel.Processor;
import org.apache.camel.builder.PredicateBuilder;
import org.apache.camel.component.file.GenericFileOperationFailedException;
import org.apache.camel.model.FromDefinition;
import org.apache.camel.model.RouteDefinition;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpRouteBuilder  extends MediacentricRouteBuilder {
    final static transient Logger LOGGER = LoggerFactory.getLogger(FtpRouteBuilder.class);

    public FtpRouteBuilder (Feed feed){
    	super(feed);
    }
    
	@Override
	protected void routeConf(RouteDefinition route) {

		LOGGER.debug("FTP | >>>>>>>>>>>>>>>>>>>>>>> routeConf for "+route.getId());
		
		// Only the first input is examined; a URI starting with sftp switches the reply-code
		// success test off.
		boolean isProtocolSftp=false;
		//check if protocol sftp or ftp to be able to use the good camel exception variables
		List<FromDefinition> definitions = route.getInputs();

		// si on a un inputs, il n'y a qu'un from donc on peut exploiter le premier
		if (definitions != null && definitions.size() > 0) {
			String uri=definitions.get(0).getEndpointUri();
			if(StringUtils.startsWith(uri,"sftp")){
				isProtocolSftp=true; 
			}

		}
		
		
		// For FTP a reply code in [100, 300), such as 226, counts as success; 550 falls under
		// replyCodeOthers, and a missing or empty header falls under replyCodeNull.
		Predicate replyCodeBetween100And300;
		if(isProtocolSftp){
			// For SFTP every exchange counts as success, so the main flow always forwards and the
			// log-only exception clause matches any GenericFileOperationFailedException.
			replyCodeBetween100And300 = new Predicate(){
				@Override
				public boolean matches(Exchange exchange) {
					return true;
				}
			};
		}else{
			// plage 1xx et 2xx
			replyCodeBetween100And300 = PredicateBuilder.and(
				    header("CamelFtpReplyCode").isNotNull(),
				    PredicateBuilder.and(
					    header("CamelFtpReplyCode").isNotEqualTo(""),
					    PredicateBuilder.and(
						    header("CamelFtpReplyCode").isLessThan(300),
						    header("CamelFtpReplyCode").isGreaterThanOrEqualTo(100))));
		}
		// 3xx. 4xx et 5xx erreur
		Predicate replyCodeOthers = PredicateBuilder.and(
			    header("CamelFtpReplyCode").isNotNull(),
			    PredicateBuilder.and(
				    header("CamelFtpReplyCode").isNotEqualTo(""),
				    header("CamelFtpReplyCode").isGreaterThanOrEqualTo(300)));
  
		// header null ou empty
		Predicate replyCodeNull = PredicateBuilder.or(
				header("CamelFtpReplyCode").isNull(),
				header("CamelFtpReplyCode").isEqualTo(""));
		
		/**
		 * exception qui n'en est pas vraiment une : simple log
		 */
		route.onException(GenericFileOperationFailedException.class)
		.onWhen(replyCodeBetween100And300)
		.process(new HeaderDisplay())
		.handled(true)
		.process(new Processor() {
			// handled(true) above keeps the exception from failing the route; this step only logs
			// it.
			@Override
			public void process(Exchange exchange) throws Exception {
				if(exchange.getException()!=null) {
					LOGGER.warn("FTP | >>>>>>>>>>>>>>>>>>>>>>> Exception qui n'en est pas vraiment une : "+exchange.getException().getMessage());
				}
				else {
					LOGGER.warn("FTP | >>>>>>>>>>>>>>>>>>>>>>> Exception qui n'en est pas vraiment une... ");
				}
			}
		}).end();

		/**
		 * exception qui déclenche une notification severity error
		 */
		route.onException(GenericFileOperationFailedException.class)
			.onWhen(replyCodeOthers)
			.process(new HeaderDisplay())
				.handled(true)
				.process(new ExternalStorageErrorHandler("FTP", feed, false, "error")).end();
		
		/**
		 * exception qui déclenche une notification severity warning
		 */
		route.onException(GenericFileOperationFailedException.class)
			.onWhen(replyCodeNull)
			.process(new HeaderDisplay())
				.handled(true)
				.process(new ExternalStorageErrorHandler("FTP", feed, false, "warning", " Try on next pool...")).end();
		
		/**
		 * IllegalStateException : notification severity warning
		 */
		route.onException(IllegalStateException.class)
		.process(new HeaderDisplay())
		.handled(true)
		.process(new ExternalStorageErrorHandler("FTP", feed, false, "warning", "")).end();
		
		// The main flow forwards only exchanges that match the success predicate, sending them to
		// the CAMEL_OUTPUT_ENDPOINT setting. Any other exchange, including one with no reply-code
		// header on FTP, is only logged as a warning and goes nowhere.
		route.choice().when(replyCodeBetween100And300)
		// on envoit le resultat du contrôle FTP
		.process(new Processor() {
			@Override
			public void process(Exchange exchange) throws Exception {
				LOGGER.debug("FTP | >>>>>>>>>>>>>>>>>>>>>>> routeConf START");
				// Wraps the incoming message itself, so the pushed feed headers travel with it to
				// the output endpoint.
				CamelFeedsUtils.getInstance().pushFeedInHeaders(AnswerMessageWrapper.create(exchange.getIn()), feed);
				LOGGER.debug("FTP | <<<<<<<<<<<<<<<<<<<<< routeConf END");
			}
		})
		.to(feed.get(FeedSettingsEnum.CAMEL_OUTPUT_ENDPOINT))
		.otherwise().log(LoggingLevel.WARN, "!! FTP CAS ou le REPLYCODE EST > 300 !!").endChoice().end();

	}
}
