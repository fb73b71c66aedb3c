/*
 * Applies a route action carried by a message to NNTPManager: add registers the referenced feed on
 * its server, and delete unregisters the feed's group.
 */
package com.fenrerex.mediacentric.socialmediatracker.nntp;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.db.Feed;

import org.apache.camel.Exchange;

/**
 * Feed handler for NNTP newsgroups, executed on each new feed added.
 *
 */
public class NNTPFeedHandler extends AbstractMediacentricProcessor
{
	private final NNTPManager nntpManager;
	
	
	public NNTPFeedHandler(final NNTPManager nntpManager)
	{
		this.nntpManager = nntpManager;
	}
	
	
	@Override
	protected AnswerMessageWrapper prepareAnswer(final Exchange exchange)
	{
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}
	

	@Override
	public void process(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer)
			throws Exception
	{
		// Stored feeds are registered again on every message, before the headers are read. This
		// runs even when the message has no feed or an unknown action, and a MediaCentricException
		// from it leaves process.
		this.nntpManager.registerExistingFeeds();

		final String feedAction = exchange.getIn().getHeader("mc_tech_feed_route_action", "", String.class);
		final Feed feedRef = exchange.getIn().getHeader("mc_tech_feed_reference", Feed.class);

		if (feedRef == null)
		{
			return;
		}

		// The action is matched ignoring case, and an empty or other value does nothing.
		switch (feedAction.toLowerCase())
		{
			case "add":
			{
				this.nntpManager.registerGroupFeed(feedRef, true);
				break;
			}

			case "delete":
			{
				this.nntpManager.unregisterGroupFeed(feedRef);
				break;
			}
		}
	}
}
