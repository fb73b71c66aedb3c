/*
 * At module start, looks up the Folder broadcaster category and the Folder feed category and
 * fetches the feeds in both. For each feed it asks the injected crawler to create a switch-on
 * route, built by an ImportFolderRouteBuilder for that feed. It also cuts the context shutdown
 * timeout from 300 to 10. A feed that fails triggers a notification through
 * ImportFolderErrorHandler and then a MediaCentricException, which ends the loop.
 */
package com.fenrerex.mediacentric.foldertracker.processor;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.camel.TemporaryDefaultSimpleCrawler;
import com.fenrerex.mediacentric.coredb.db.BroadcasterCategory;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedCategory;
import com.fenrerex.mediacentric.foldertracker.routebuilder.ImportFolderRouteBuilder;

import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultExchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor creating the switch on routes of all Folder feeds of the module.
 */
public class ImportFolderModuleStart extends AbstractMediacentricProcessor {

	// Logger
	private static final Logger LOGGER = LoggerFactory.getLogger(ImportFolderModuleStart.class);

	/** The simple crawler. */
	private final TemporaryDefaultSimpleCrawler simpleCrawler;

	/**
	 * Instantiates a new import folder module start.
	 *
	 * @param simpleCrawler
	 *            the simple crawler
	 */
	public ImportFolderModuleStart(final TemporaryDefaultSimpleCrawler simpleCrawler) {
		this.simpleCrawler = simpleCrawler;
	}

	@Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	/**
	 * Create/update switch on all relevant feeds on this module.
	 *
	 * @param exchange
	 * @throws Exception
	 */
	@Override
	public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
		// reduce a shutdown time-out of 300 to 10
		final CamelContext cc = exchange.getContext();
		// Only the exact value 300 is replaced, so any other configured timeout is kept.
		if (cc.getShutdownStrategy().getTimeout() == 300) {
			cc.getShutdownStrategy().setTimeout(10);
		}

		final BroadcasterCategory bc = CamelFeedsUtils.getInstance().getDataManager()
				.getBroadcasterCategory("Folder");
		final FeedCategory fc = CamelFeedsUtils.getInstance().getDataManager()
				.getFeedCategory("Folder");
		// Both categories must exist; if either is missing, nothing is started and only a warning
		// is logged.
		if (bc != null && fc != null) {
			// Get all Folder feeds
			final List<Feed> existingFolderFeeds = CamelFeedsUtils.getInstance().getDataManager()
					.getFeedsByBroadcasterCategoryAndFeedCategory(bc.getCategoryId(), fc.getCategoryId());



			if (existingFolderFeeds != null) {

				LOGGER.info("FOLDER | ImportFolderModuleStart START " + existingFolderFeeds.size() + " feeds");

				for (Feed feed : existingFolderFeeds) {
					try {
						// Null entries in the list are skipped without error.
						if (feed != null) {
							LOGGER.info("FOLDER | ImportFolderModuleStart START feedId = " + feed.getFeedId());

							LOGGER.debug("FOLDER | ImportFolderModuleStart exchange getContext = " + exchange.getContext());

							simpleCrawler.createSwitchOnRoute(feed, exchange, new ImportFolderRouteBuilder(feed));
							LOGGER.debug("FOLDER | ImportFolderModuleStart END feedId = " + feed.getFeedId());
						}
					} catch (final Exception ex) {
						LOGGER.error("FOLDER | ImportFolderModuleStart exchangeExchange.EXCEPTION_CAUGHT  = " + exchange.getProperty(Exchange.EXCEPTION_CAUGHT) + " on : ", ex);
						try {
							if (feed != null) {
								final Exchange exchgNotif = new DefaultExchange(exchange.getContext());
								// Uses the module label FTP and the default severity error with no
								// Feed object. The summary therefore names only the feed id, and
								// no route is stopped or disabled.
								final ImportFolderErrorHandler errHandler = new ImportFolderErrorHandler("FTP", feed.getFeedId());

								exchgNotif.setProperty(Exchange.EXCEPTION_CAUGHT, new MediaCentricException(ex));
								// The exception itself is the body; since its toString is never
								// empty, the handler does not replace the body with the message
								// text.
								exchgNotif.getIn().setBody(ex);
								errHandler.process(exchgNotif);
							}
						} catch (final Exception ex1) {
							// A failed notification is only logged, so the original failure is
							// still rethrown below.
							LOGGER.warn("FOLDER | Impossible de générer une notification globale : " + ex1.getLocalizedMessage());
						}
						// Throwing inside the loop ends it, so feeds after the failing one get no
						// route.
						throw new MediaCentricException(ex.getLocalizedMessage());
					}
				}
			} else {
				LOGGER.warn("FOLDER | ImportFolderModuleStart : pas de feed a demarrer ... : verifier la bdd myqsl !");
			}
		} else {
			LOGGER.warn(
					"FOLDER | ImportFolderModuleStart : pas de broadcaster category Folder et/ou pas de feed catebory Folder ... : verifier que la bdd myqsl est à jour !");
		}
	}
}
