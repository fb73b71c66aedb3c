/*
 * Builds a notification from the exception stored in an exchange's caught-exception property and
 * sends it one-way to the core notifications endpoint. It can then disable the feed and stop its
 * Camel route. The constructors fix the context: a Feed or a bare feed id, the module label, the
 * severity, an extra message and the stop and disable flags. A producer template that is null when
 * process starts is created for that call and stopped before it returns.
 */
package com.fenrerex.mediacentric.foldertracker.processor;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.ServiceStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor launched on exception caught by Camel, to disable and/or stop route
 * involved, and send notification to the core notifications endpoint.
 */
public class ImportFolderErrorHandler extends AbstractMediacentricProcessor {

	/** The end point uri. */
	// Endpoint
    private final String endpointUri = CamelUtils.prepareEndpoint(false, "core_notifications");

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportFolderErrorHandler.class);

    /**
     * The summary names the feed from this field, or from a feedId other than -1, with feed taking
     * precedence. The stop and disable steps read their data only from this field.
     */
    private Feed feed;
    private Integer feedId = -1;
    private String module = "";
    /**
     * Defaults to error; the severity constructors override it, e.g. ImportFolderCopyFile passes
     * info for ignored files.
     */
    private String severity = "error";
    private boolean stopRoute = false;
    private boolean disableRoute = false;

    /**
     * When non-empty, it is appended after the exception message with " : ".
     */
    private String messageToAdd = "";

	/**
	 * If this is still null when process runs, a temporary template is built from the exchange
	 * context.
	 */
	@Produce
	private ProducerTemplate producer;


	public ImportFolderErrorHandler(final String module, final Feed feed, final boolean stopRoute, final boolean disableRoute) {
		this.feed = feed;
		this.stopRoute = stopRoute;
		this.disableRoute = disableRoute;
		if (module != null) this.module = module;
	}

	public ImportFolderErrorHandler(final String module, final Feed feed, final boolean stopRoute) {
		this.feed = feed;
		this.stopRoute = stopRoute;
		if (module != null) this.module = module;
	}

	public ImportFolderErrorHandler(final String module, final Feed feed, final boolean stopRoute, final String severity) {
		this.feed = feed;
		this.stopRoute = stopRoute;
		this.severity = severity;
		if (module != null) this.module = module;
	}

	public ImportFolderErrorHandler(final String module, final Feed feed, final boolean stopRoute, final String severity, final String messageToAdd) {
		this.feed = feed;
		this.stopRoute = stopRoute;
		this.severity = severity;
		this.messageToAdd = messageToAdd;
		if (module != null) this.module = module;
	}

	public ImportFolderErrorHandler(final String module, final Integer feedId) {
		this.feedId = feedId;
		this.stopRoute = false;
		if (module != null) this.module = module;
	}

	public ImportFolderErrorHandler(final String module, final Integer feedId, final String severity) {
		this.feedId = feedId;
		this.stopRoute = false;
		this.severity = severity;
		if (module != null) this.module = module;
	}

	/**
	 * A non-numeric id is logged and leaves feedId at -1, so the summary then names no feed.
	 */
	public ImportFolderErrorHandler(final String module, final String feedId) {
		try {
			this.feedId = Integer.parseInt(feedId);
		} catch (final NumberFormatException ex) {
			LOGGER.warn(feedId + " n'est pas convertible en entier !!!!! ");
			this.feedId = -1;
		}
		this.stopRoute = false;
		if (module != null) this.module = module;
	}

	@Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

	/**
	 * Process to catch exception on route, log it and send a notification,
	 * and disable and/or stop corresponding route.
	 *
	 * @param exchange
	 * @throws Exception
	 */
    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
		Map<String,Object> headers = new HashMap<>();

		CamelContext context = exchange.getContext();
		// Callers that build an exchange by hand, as ImportFolderModuleStart and
		// ImportFolderCopyFile do, must set this property first.
		final Exception ex = (Exception)exchange.getProperty(Exchange.EXCEPTION_CAUGHT);

		LOGGER.error("FolderErr | " + ex.getLocalizedMessage());

		LOGGER.debug("FolderErr | body = " + exchange.getIn().getBody());

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("FolderErr | module = " + module);
		}

		final String messageToSend;
		if((messageToAdd != null) && (!messageToAdd.isEmpty()))
			messageToSend = ex.getMessage() + " : " + messageToAdd;
		else
			messageToSend = ex.getMessage();
		headers.put("notif_component", module);

		// For a feed named News with id 7 and the message "disk full", the summary is "Feed News
		// (id 7) : disk full"; with only feedId 7 it is "Feed id 7 : disk full".
		if(feed != null)
			headers.put("notif_summary", "Feed " + feed.getName() + " (id " + feed.getFeedId() + ") : " + messageToSend);
 		else if(feedId != -1)
			headers.put("notif_summary", "Feed id " + feedId + " : " + messageToSend);
		else
			headers.put("notif_summary", messageToSend);
		headers.put("notif_message_type", "plain");
		headers.put("notif_severity", severity);
		headers.put("notif_timestamp", (new Date()).getTime());
		
		// Create template if null; a template created here is stopped before returning.
		final boolean createdProducer = (producer == null);
		if(producer == null)
			producer = context.createProducerTemplate();
		// Holds the asynchronous disable request so that a template created here can wait for it
		// before being stopped.
		Future<Object> pendingDisable = null;

		// use the message as body when the incoming body is empty
		if((exchange.getIn().getBody() == null) || (exchange.getIn().getBody().toString().isEmpty()))
			answer.setBody(messageToSend);
		answer.setHeaders(headers);
		
		try {
			// On IllegalArgumentException the send is retried once with the plain message text as
			// body; a second failure propagates.
			producer.sendBodyAndHeaders(endpointUri, ExchangePattern.InOnly, answer.getBody(), answer.getHeaders());
		}
		catch(IllegalArgumentException ex1)
		{
			answer.setBody(messageToSend);
			producer.sendBodyAndHeaders(endpointUri, ExchangePattern.InOnly, answer.getBody(), answer.getHeaders());
		}

		if (disableRoute) {
			if (feed != null) {
				// The feed is given status 0 and sent asynchronously to the folder module enable
				// endpoint; without a Feed this step is skipped.
				feed.setStatus(0);
				pendingDisable = producer.asyncRequestBody(ApplicationProperties.getInstance().FOLDER_MODULE_ENABLE_URI, feed);
			}
		}

		if (stopRoute) {
			// The route id comes from the feed's settings. A missing route is only logged, and a
			// route that is already stopping or stopped is left alone.
			final ServiceStatus serviceStatus = context.getRouteStatus(feed.get(FeedSettingsEnum.CAMEL_ROUTE_ID));
			if(serviceStatus == null)
				LOGGER.error("FolderErr | Try stopped but no route with this id : " + feed.get(FeedSettingsEnum.CAMEL_ROUTE_ID) + ", context = " + context.getName());
			else if(!serviceStatus.isStopped() && !serviceStatus.isStopping())
			{
				context.stopRoute(feed.get(FeedSettingsEnum.CAMEL_ROUTE_ID));
				LOGGER.debug("FolderErr | Stopped route " + feed.get(FeedSettingsEnum.CAMEL_ROUTE_ID) + ", context = " + context.getName());
			}
			else
				LOGGER.debug("FolderErr | Route " + feed.get(FeedSettingsEnum.CAMEL_ROUTE_ID) + " already stopped, context = " + context.getName());
		}

		if (createdProducer) {
			if (pendingDisable != null) {
				try {
					// Waiting here keeps the stop below from shutting the template down under a
					// pending disable request. A failed request is logged, while an interruption
					// propagates out of process.
					pendingDisable.get();
				} catch (final ExecutionException e) {
					LOGGER.error("FolderErr | Disable request failed : " + e.getMessage());
				}
			}
			producer.stop();
			// Resetting to null makes the next call create a fresh template.
			producer = null;
		}
    }
}
