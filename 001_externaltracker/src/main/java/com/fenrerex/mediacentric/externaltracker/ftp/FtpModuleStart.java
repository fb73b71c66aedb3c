/*
 * Prepares the FTP module at start-up. It lowers the context shutdown timeout, points the
 * registered "ftpFileStore" repository at the configured path, and loads every feed of broadcaster
 * category "FTP" from the database. Each non-null feed gets its route created and switched on by
 * the crawler with an FtpRouteBuilder. The first feed whose route creation throws stops the loop:
 * an error exchange goes to external_storage_error and a MediaCentricException is raised, so later
 * feeds are not started. A missing category or a null feed list only logs a warning.
 */
package com.fenrerex.mediacentric.externaltracker.ftp;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.camel.TemporaryDefaultSimpleCrawler;
import com.fenrerex.mediacentric.coredb.db.BroadcasterCategory;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

import java.io.File;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.TypeConversionException;
import org.apache.camel.impl.DefaultExchange;
import org.apache.camel.impl.PropertyPlaceholderDelegateRegistry;
import org.apache.camel.processor.idempotent.FileIdempotentRepository;
import org.apache.camel.spi.Registry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The <code> FtpModuleStart </code> prépare le ftpFileStore et démarre les routes des feeds FTP existants.
 *
 *
 */
public class FtpModuleStart extends AbstractMediacentricProcessor {


    /**
     * LOGGER
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FtpModuleStart.class);

    /**
     * Le TemporaryDefaultSimpleCrawler pour créer les routes des feeds
     */
    private final TemporaryDefaultSimpleCrawler simpleCrawler;



    /**
     *
     * The producer template
     */
    @Produce
    private ProducerTemplate producer;



    /**
    * @param simpleCrawler The TemporaryDefaultSimpleCrawler pour créer les routes des feeds
    */
    public FtpModuleStart(final TemporaryDefaultSimpleCrawler simpleCrawler) {
        this.simpleCrawler = simpleCrawler;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected AnswerMessageWrapper prepareAnswer(final Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) throws Exception {

        // Only logs the JVM FTP proxy system properties; nothing else in this method reads them.
        LOGGER.debug("FTP | !!!!!! PROXY !!!!!!!!!!! FtpModuleStart START ftp.proxyHost = " + System.getProperty("ftp.proxyHost") + " - port = " + System.getProperty("ftp.proxyPort") + " - set = " + System.getProperty("ftp.proxySet"));


        final CamelContext cc = exchange.getContext();
        // Only the exact value 300, Camel's default shutdown timeout in seconds, is lowered to 10;
        // any other configured timeout is kept.
        if (cc.getShutdownStrategy().getTimeout() == 300) {
            cc.getShutdownStrategy().setTimeout(10);
        }

        Registry registry = cc.getRegistry();
        // Unwraps the placeholder-resolving wrapper so that lookups go straight to the underlying
        // registry.
        if (registry instanceof PropertyPlaceholderDelegateRegistry) {
            LOGGER.debug("FTP | FtpModuleStart START registry instanceof  PropertyPlaceholderDelegateRegistry" + registry);
            registry = ((PropertyPlaceholderDelegateRegistry) cc.getRegistry()).getRegistry();
        }

        final File fileStore = new File(ApplicationProperties.getInstance().PATH_FTP_FILE_STORE);
        // Creates missing parent directories so the repository can write its file there; the store
        // file itself is not created here.
        if (!fileStore.getParentFile().exists()) {
            fileStore.getParentFile().mkdirs();
        }
        // The cast requires any bean registered under this name to be a FileIdempotentRepository.
        FileIdempotentRepository myrepo = (FileIdempotentRepository) registry.lookupByName("ftpFileStore");
        LOGGER.debug("FTP | --------AVT FTP ------ FtpModuleStart START with ftpFileStore from registry = " + registry.lookupByName("ftpFileStore") + " path ftpFileStore = " + ((myrepo != null && myrepo.getFileStore() != null) ? myrepo.getFileStore().getAbsolutePath() : "null"));

        // Only a repository that is already registered is repointed; without one, the path is not
        // applied and feed routes are still started.
        if (myrepo != null) {
            myrepo.setFileStore(fileStore);
        }
        LOGGER.info("FTP | --------APR FTP ------ FtpModuleStart START with ftpFileStore from registry = " + registry.lookupByName("ftpFileStore") + " path ftpFileStore = " + ((myrepo != null && myrepo.getFileStore() != null) ? myrepo.getFileStore().getAbsolutePath() : "null"));

        LOGGER.debug("FTP | -------------- FtpModuleStart START WITHOUT override mailbox sslcontext = " + registry.lookupByName("mySslContextParameters"));

        final DataManager dataManager = CamelFeedsUtils.getInstance().getDataManager();

        // The category name "FTP" must exist in the database, or no feed is started.
        final BroadcasterCategory bc = dataManager.getBroadcasterCategory("FTP");

        if (bc != null) {

            final List<Feed> existingFtpFeeds = CamelFeedsUtils.getInstance().getDataManager().getFeedsByBroadcasterCategory(bc.getCategoryId());
            if (existingFtpFeeds != null) {
                LOGGER.info("FTP | FtpModuleStart START " + existingFtpFeeds.size() + " feeds");

                // Null entries in the list are skipped silently and do not stop the loop.
                for (final Feed feed : existingFtpFeeds) {
                    try {
                        if (feed != null) {

                            LOGGER.info("FTP | FtpModuleStart START feedId = " + feed.getFeedId());
                            LOGGER.debug("FTP | FtpModuleStart exchange getContext = " + cc);

                            // On demarre le flux associé
                            simpleCrawler.createSwitchOnRoute(feed, exchange, new FtpRouteBuilder(feed));

                            LOGGER.debug("FTP | FtpModuleStart END feedId = " + feed.getFeedId());

                        }

                    } catch (final TypeConversionException ex) {
                        // A TypeConversionException is reported as an invalid route parameter,
                        // apart from other failures. The feed is non-null here because only the
                        // non-null branch can throw.
                        sendNotifMessage(exchange, "Failed to create the ftp route because of invalid parameter", ex, feed.getFeedId());
                        // Throwing ends the loop; routes already created for earlier feeds remain
                        // in place.
                        throw new MediaCentricException("Failed to create the ftp route because of invalid parameter");
                    } catch (final Exception ex) {
                        // Logs whatever exception the incoming exchange already carries, next to
                        // the message of the exception from route creation.
                        LOGGER.error("FTP | FtpModuleStart  exchangeExchange.EXCEPTION_CAUGHT  = " + exchange.getProperty(Exchange.EXCEPTION_CAUGHT) + " on : " + ex.getMessage());
                        sendNotifMessage(exchange, "FTP | FtpModuleStart  exchangeExchange.EXCEPTION_CAUGHT  = ", ex, feed.getFeedId());
                        throw new MediaCentricException(ex.getLocalizedMessage());
                    }
                }
            } else {
                LOGGER.warn("FTP | FtpModuleStart : pas de feed a demarrer ... : verifier la bdd myqsl !");
            }

        } else {
            LOGGER.warn("FTP | FtpModuleStart : pas de broadcaster category FTP ... : verifier que la bdd myqsl est à jour !");

        }

    }

    /**
     * Notifie l'erreur sur l'endpoint external_storage_error
     */
    private void sendNotifMessage(final ReadOnlyExchangeWrapper exchange, final String messageErr, final  Exception ex, final Integer feedId) {
        // Builds a new exchange on the same context for the error. The module and feed id go as
        // headers on its out message, and the cause is wrapped in a MediaCentricException under
        // the EXCEPTION_CAUGHT property.
        final Exchange errorExchange = new DefaultExchange(exchange.getContext());
        final Message out = errorExchange.getOut();
        out.setHeader("mc_tech_module", "FTP");
        errorExchange.getOut().setHeader("mc_doc_feed_id", feedId);
        errorExchange.setProperty(Exchange.EXCEPTION_CAUGHT, new MediaCentricException(messageErr, ex));
        // Sends through the producer injected by @Produce, to the endpoint that CamelUtils
        // resolves for "external_storage_error".
        producer.send(CamelUtils.prepareEndpoint(false, "external_storage_error"), errorExchange);
    }
}
