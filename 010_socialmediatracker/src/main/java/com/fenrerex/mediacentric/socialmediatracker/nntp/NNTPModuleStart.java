/*
 * On each module message, registers stored NNTP feeds once, first handing the Camel context to
 * NNTPManager if it has none. It then starts a crawl unless one is marked as running, and reports
 * each server defect from that crawl as a notifier error. Feed registration may itself start
 * crawls through registerGroupFeed.
 */
package com.fenrerex.mediacentric.socialmediatracker.nntp;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NNTP module initialization handler, executed on module loading.
 *
 */
public class NNTPModuleStart extends NotificationProcessor
{
	private final NNTPManager nntpManager;
	
	/**
	 * Stays false until registerExistingFeeds completes without a MediaCentricException.
	 */
	private boolean feedsRegistered;
	
	
	public NNTPModuleStart(final NNTPManager nntpManager)
	{
		this.nntpManager = nntpManager;
	}
	

	@Override
	protected String getComponent()
	{
		return "NNTP";
	}
	

	private static final Logger LOGGER = LoggerFactory.getLogger(NNTPModuleStart.class);

	@Override
	protected AnswerMessageWrapper prepareAnswer(final Exchange exchange)
	{
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	
	@Override
	public void process(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer)
	{
		// Initialization happens on the first message. A MediaCentricException during feed
		// registration is reported and registration is attempted again on the next message.
		if (!this.feedsRegistered)
		{
			try
			{
				if (this.nntpManager.getCamelContext() == null)
				{
					// This is set before registration because pushArticle needs the context and
					// the producer created from it.
					this.nntpManager.setCamelContext(exchange.getContext());
				}
				
				// get existing feeds
				this.nntpManager.registerExistingFeeds();
				this.feedsRegistered = true;
			}
			catch (final MediaCentricException ex)
			{
				this.pushNotifierError("Failed to connect to NNTP server", ex.getMessage());
			}
		}
			
		if (this.nntpManager.isCrawling())
		{
			LOGGER.info("NNTP crawling in progress...");		
		}
		else
		{
			// The defect list is cleared at the start of this crawl, so only this round's failures
			// are reported, one notification each.
			this.nntpManager.crawl();
			
			// forward errors to UI
			for (final String warn : this.nntpManager.getServerDefects())
			{
				this.pushNotifierError("Failed to connect to NNTP server", warn);
			}
		}
	}
}
