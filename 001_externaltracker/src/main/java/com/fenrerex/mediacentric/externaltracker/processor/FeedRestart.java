/*
 * Rebuilds the Camel route of one feed. The feed id comes from a header and the feed is loaded
 * through the crawler's data manager. Any route already running under the feed's route id is
 * stopped and removed. A new route is then built from the feed's component type. Errors raised
 * while doing this are wrapped in a MediaCentricException on a fresh exchange and sent to the
 * external_storage_error endpoint, which ExternalStorageErrorHandler turns into a notification.
 */
package com.fenrerex.mediacentric.externaltracker.processor;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.TemporaryDefaultSimpleCrawler;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.externaltracker.ftp.FtpRouteBuilder;
import com.fenrerex.mediacentric.externaltracker.mailbox.MailBoxRouteBuilder;

import java.util.concurrent.TimeUnit;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.ServiceStatus;
import org.apache.camel.TypeConversionException;
import org.apache.camel.impl.DefaultExchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedRestart extends AbstractMediacentricProcessor
{
	private static final Logger			LOGGER		= LoggerFactory.getLogger(FeedRestart.class);

	/**
	 * Set once by the constructor and used for two things: loading the feed by id and creating the
	 * replacement route through createSwitchOnRoute.
	 */
	private final TemporaryDefaultSimpleCrawler simpleCrawler;

	@Produce
	private ProducerTemplate			producer;

	public FeedRestart(TemporaryDefaultSimpleCrawler simpleCrawler)
	{
		this.simpleCrawler = simpleCrawler;
	}

	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange)
	{
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception
	{
		ReadOnlyMessageWrapper in = exchange.getIn();
        CamelContext context = exchange.getContext();

		// No default value is given here. When this yields null, the method only logs and returns,
		// without sending any notification.
		Integer feedId = in.getHeader("mc_doc_feed_id", Integer.class);

		if (feedId == null)
		{
			LOGGER.error("Null feed id, giving up.");
			return;
		}

		// A missing feed also ends the call with a log line only. The catch blocks below call
		// methods on feed, so they rely on it being non-null.
		Feed feed = simpleCrawler.getDataManager().getFeed(feedId);
		if (feed == null)
		{
			LOGGER.error("No feed found for id {}", feedId);
			return;
		}

		try
		{
			// A null status means this context has no route with that id. In that case only a
			// warning is logged, and the switch below still creates a new route.
			ServiceStatus serviceStatus = context.getRouteStatus(feed.get(FeedSettingsEnum.CAMEL_ROUTE_ID));
			if (serviceStatus == null)
			{
				LOGGER.warn("No route with this id : " + feed.get(FeedSettingsEnum.CAMEL_ROUTE_ID));
			}
			else
			{
				// The route is stopped only if it is neither stopped nor stopping, with a one
				// second timeout, before removeRoute is called.
				if ((!serviceStatus.isStopped()) && (!serviceStatus.isStopping()))
				{
					// Stop the route, if necessary
					LOGGER.debug("will try to stop route id : " + feed.get(FeedSettingsEnum.CAMEL_ROUTE_ID) + "... , context = " + context.getName() );
					context.stopRoute(feed.get(FeedSettingsEnum.CAMEL_ROUTE_ID), 1, TimeUnit.SECONDS);
					LOGGER.debug("route id : " + feed.get(FeedSettingsEnum.CAMEL_ROUTE_ID) +" [STOPPED]");
				}
				// Remove the route
				LOGGER.debug("Try remove route id " + feed.get(FeedSettingsEnum.CAMEL_ROUTE_ID) + "...");
				context.removeRoute(feed.get(FeedSettingsEnum.CAMEL_ROUTE_ID));
				// The status is read again to confirm the removal. If the route is still there,
				// nothing is thrown and route creation goes ahead anyway.
				serviceStatus = context.getRouteStatus(feed.get(FeedSettingsEnum.CAMEL_ROUTE_ID));
				if (serviceStatus == null)
				{
					LOGGER.debug("route id : " + feed.get(FeedSettingsEnum.CAMEL_ROUTE_ID) + " [REMOVED]");
				}
			}

			// Create a new route
			switch (feed.get(FeedSettingsEnum.CAMEL_COMPONENT))
			{
			// The feed's CAMEL_COMPONENT value chooses the builder. For example, "sftp" falls
			// through to FtpRouteBuilder and "pop3s" to MailBoxRouteBuilder. Any other value only
			// logs, so the old route stays removed with no replacement. A null value makes the
			// string switch throw NullPointerException, which the generic catch handles.
			case "ftp":
			case "ftps":
			case "sftp":
				simpleCrawler.createSwitchOnRoute(feed, exchange, new FtpRouteBuilder(feed));
				break;
			case "imap":
			case "imaps":
			case "pop3":
			case "pop3s":
				simpleCrawler.createSwitchOnRoute(feed, exchange, new MailBoxRouteBuilder(feed));
				break;
			default:
				LOGGER.debug("FeedRestart : process : Case non gere : Break...");
				break;
			}
		}
		catch( TypeConversionException ex) {
			// A type conversion failure while reading feed settings gets a fixed notification
			// text, without the exception message.
			LOGGER.warn("FeedRestart | feed " + feedId + " | Error on try to start/stop route : " + ex.getLocalizedMessage() );
			// The broadcaster category (FTP or E-mail) becomes the notification's module, with
			// this label when the feed has none.
			String categoryName = "FTP or E-mail";
			if(feed.getBroadcasterCategory() != null){
			    categoryName = feed.getBroadcasterCategory().getName();
			}
			sendNotifMessage(exchange, "Failed to start/stop the route because of invalid parameter", ex, feedId, categoryName);
		}
		catch (Exception ex)
		{
			LOGGER.warn("FeedRestart | feed " + feedId + " | Error on try to start/stop route : " + ex.getLocalizedMessage() );
			String categoryName = "FTP or E-mail";
			if(feed.getBroadcasterCategory() != null){
			    categoryName = feed.getBroadcasterCategory().getName();
			}
			// Other failures put the feed id, the feed query and the exception text into the
			// notification summary.
			sendNotifMessage(exchange, "FeedRestart | feed " + feedId + " | Failed to start/stop route " + feed.getQuery() + " : " + ex.getLocalizedMessage(), ex, feedId, categoryName);
		}
	}



	/**
	 * Envoie d'une notification
	 * 
	 * @param exchange , notification lie a un exchange
	 * @param messageErr , message que l'on envoi au destinataire de la notification
	 * @param ex , donne la source de l'erreur
	 * @param feedId , etablis la feed qui a cause l'incident
	 * @param module , module dans lequel l'erreur a ete declanche
	 */
	private void sendNotifMessage(ReadOnlyExchangeWrapper exchange, String messageErr, Exception ex, Integer feedId, String module)
	{
	    // A new exchange on the same context carries the module and feed id headers for the error
	    // endpoint.
	    Exchange errorExchange = new DefaultExchange(exchange.getContext());
		errorExchange.getOut().setHeader("mc_tech_module", module);
		errorExchange.getOut().setHeader("mc_doc_feed_id", feedId);

		// ExternalStorageErrorHandler reads EXCEPTION_CAUGHT. Without it, that handler logs a
		// warning and sends nothing. The original exception is kept as the cause.
		errorExchange.setProperty(Exchange.EXCEPTION_CAUGHT, new MediaCentricException(messageErr, ex));

		producer.send(CamelUtils.prepareEndpoint(false, "external_storage_error"), errorExchange);
	}
}
