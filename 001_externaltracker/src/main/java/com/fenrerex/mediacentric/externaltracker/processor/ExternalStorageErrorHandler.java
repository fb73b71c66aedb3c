package com.fenrerex.mediacentric.externaltracker.processor;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.ServiceStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processeur affectant externalstorage error
 * Il envoie une notification decrivant l'erreur
 * 
 */
public class ExternalStorageErrorHandler extends AbstractMediacentricProcessor
{
	private final String				endpointUri		= CamelUtils.prepareEndpoint(false, "core_notifications");

	private static final Logger			LOGGER			= LoggerFactory.getLogger(ExternalStorageErrorHandler.class);

	private Feed						feed;
	private Integer						feedId;
	private String						module;
	private String						severity;
	private boolean						stopRoute;
	private boolean						disableRoute;
	private String						messageToAdd;

	@Produce
	private ProducerTemplate			producer;

    public ExternalStorageErrorHandler()
    {
    }

    /**
     * Constructeur du gestionnaire d'erreur du module externalstorage
     * 
     * @param module
     * @param feed
     * @param stopRoute si la route dois être arretée
     */
    public ExternalStorageErrorHandler(String module, Feed feed, boolean stopRoute)
	{
        this.feed = feed;
        this.stopRoute = stopRoute;
		if (module != null)
			this.module = module;
    }

    /**
     * Constructeur du gestionnaire d'erreur du module externalstorage
     * 
     * @param module
     * @param feed
     * @param stopRoute si la route dois être arretée
     * @param severity
     */
    public ExternalStorageErrorHandler(String module, Feed feed, boolean stopRoute, String severity)
	{
        this.feed = feed;
        this.stopRoute = stopRoute;
        this.severity = severity;

		if (module != null)
			this.module = module;
    }

    public ExternalStorageErrorHandler(String module, Feed feed, boolean stopRoute, String severity, String messageToAdd)
    {
        this.feed = feed;
        this.stopRoute = stopRoute;
        this.severity = severity;
        this.messageToAdd = messageToAdd;

        if (module != null)
            this.module = module;
    }


    /**
     * Only module and severity are filled here, and only while unset.
     * The fields stay on the instance, so a value read from one exchange is kept for later ones.
     * feed, feedId, stopRoute, disableRoute and messageToAdd are read per exchange in process,
     * with the constructor's values used as defaults.
     */
    public void init(ReadOnlyExchangeWrapper exchange)
	{
		// On ne change la valeur que si elle est vide
		if (StringUtils.isBlank(module))
			module = exchange.getIn().getHeader("mc_tech_module", "", String.class);

		if (StringUtils.isBlank(severity))
			severity = exchange.getIn().getHeader("mc_tech__severity", "error", String.class);

	}

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange)
    {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception
	{
		init(exchange);
		// Le feed du constructeur est prioritaire, sinon celui du body
		Feed feed = this.feed != null ? this.feed : exchange.getIn().getBody(Feed.class);
		// A missing header gives -1, which the summary treats as "no feed id".
		Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", -1, Integer.class);
		// Lus depuis les headers ; si absents, stopRoute garde la valeur du constructeur et disableRoute vaut false
		boolean stopRoute = exchange.getIn().getHeader("mc_tech__stopRoute", this.stopRoute, Boolean.class);
		boolean disableRoute = exchange.getIn().getHeader("mc_tech__disableRoute", false, Boolean.class);
		String messageToAdd = StringUtils.isBlank(this.messageToAdd) ? exchange.getIn().getHeader("mc_tech__messageToAdd", "", String.class) : this.messageToAdd;
		Map<String, Object> headers = new HashMap<String, Object>();
        CamelContext context = exchange.getContext();

		Exception ex = (Exception) exchange.getProperty(Exchange.EXCEPTION_CAUGHT);
		// Without a caught exception, nothing is logged as an error or sent, and the answer stays
		// as prepared.
		if (null == ex)
		{
			LOGGER.warn("Got Null exception, skipping it");
			return;
		}

		LOGGER.error("ExtStorageErr | " + ex.getLocalizedMessage(), ex);

		LOGGER.debug("ExtStorageErr | body = " + exchange.getIn().getBody());

		LOGGER.debug("ExtStorageErr | module = " + module);

		String messageToSend;
		// With messageToAdd "check credentials" and exception message "Login failed", this gives
		// "Login failed : check credentials".
		if (messageToAdd != null && !messageToAdd.isEmpty())
        {
            messageToSend = ex.getMessage() + " : " + messageToAdd;
        }
        else
        {
            messageToSend = ex.getMessage();
        }


		headers.put("notif_component", module);
		// The summary prefix prefers the Feed object, then feedId, then nothing. For example,
		// feedId 12 with no feed gives "Feed id 12 : Login failed".
		if (feed != null)
		{
			headers.put("notif_summary", "Feed " + feed.getName() + " (id " + feed.getFeedId() + ") : " + messageToSend);
		} else if(feedId != -1) {
			headers.put("notif_summary", "Feed id " + feedId + " : " + messageToSend);
		} else {
			headers.put("notif_summary", messageToSend);
		}

		headers.put("notif_message_type", "plain");
		headers.put("notif_severity", severity);
		headers.put("notif_timestamp", new Date().getTime());

		// Falls back to a template from the exchange's context when none was injected.
		if (producer == null)
		{
			producer = context.createProducerTemplate();
		}

		/* Ajout d'une verification sur un body vide */
		if(StringUtils.isEmpty(exchange.getIn().getBody(String.class))){
		    answer.setBody(messageToSend);
		} else {
		    // A non-empty body gets the exception message, "<br/>", then the current answer body.
		    answer.setBody(ex.getMessage() + "<br/>" + answer.getBody(String.class));
		}
        answer.setHeaders(headers);

		try
		{
			// InOnly, so nothing waits for a reply. On IllegalArgumentException the send is
			// retried with the plain message as body. A second failure propagates out of process.
			producer.sendBodyAndHeaders(endpointUri, ExchangePattern.InOnly, answer.getBody(), answer.getHeaders());
		}
		catch (IllegalArgumentException e)
		{
			// try again, with only the error message as body
			answer.setBody(messageToSend);
			producer.sendBodyAndHeaders(endpointUri, ExchangePattern.InOnly, answer.getBody(), answer.getHeaders());
		}

		// Both route actions need a feed, so with only a feedId the notification is sent and
		// nothing else happens. Status 0 is set on the feed before it is sent asynchronously to
		// the enable URI.
		if (disableRoute && null != feed)
		{
			// On desactive le feed puis la route
			feed.setStatus(0);
			producer.asyncRequestBody(ApplicationProperties.getInstance().EXTERNAL_STORAGE_MODULE_ENABLE_URI, feed);
		}

		if (stopRoute && null != feed)
		{
			String routeId = feed.get(FeedSettingsEnum.CAMEL_ROUTE_ID);

            ServiceStatus serviceStatus = context.getRouteStatus(routeId);
			// A null status means this context has no route with that id. A route that is stopped
			// or stopping is left alone.
			if (serviceStatus != null)
			{
				if ((!serviceStatus.isStopped()) && (!serviceStatus.isStopping()))
				{
					context.stopRoute(routeId);
					LOGGER.debug("ExtStorageErr | Stopped route " + routeId + ", context = " + context.getName());
				}
				else
				{
					LOGGER.debug("ExtStorageErr | Route " + routeId + " already stopped, context = " + context.getName());
				}
			}
			else
			{
				LOGGER.error("ExtStorageErr | Try stopped but no route with this id : " + routeId + ", context = " + context.getName());
			}
		}
	}
}
