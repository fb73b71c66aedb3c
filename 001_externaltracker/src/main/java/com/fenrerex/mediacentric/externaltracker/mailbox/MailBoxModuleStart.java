/*
 * Runs when the mail module starts, tuning the Camel context and starting a route for each stored
 * e-mail feed. It lowers the shutdown timeout and points the trust store of the
 * "mySslContextParameters" SSL bean at the application keystore. It then loads the feeds of
 * broadcaster category "E-mail" and has the crawler create and switch on a MailBoxRouteBuilder
 * route for each one. Per-feed failures go to the external storage error endpoint. A type
 * conversion failure also throws and ends the loop, while any other failure lets the remaining
 * feeds start.
 */
package com.fenrerex.mediacentric.externaltracker.mailbox;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.camel.SimpleCrawler;
import com.fenrerex.mediacentric.coredb.camel.TemporaryDefaultSimpleCrawler;
import com.fenrerex.mediacentric.coredb.db.BroadcasterCategory;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.TypeConversionException;
import org.apache.camel.impl.DefaultExchange;
import org.apache.camel.impl.PropertyPlaceholderDelegateRegistry;
import org.apache.camel.spi.Registry;
import org.apache.camel.util.jsse.KeyStoreParameters;
import org.apache.camel.util.jsse.SSLContextParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailBoxModuleStart extends AbstractMediacentricProcessor{

    private static final Logger LOGGER = LoggerFactory.getLogger(MailBoxModuleStart.class);
    /**
     * Provides both the DataManager used to load feeds and the route creation used per feed.
     */
    private final SimpleCrawler simpleCrawler;
 
    @Produce()
    private ProducerTemplate producer;
    
    public MailBoxModuleStart(final TemporaryDefaultSimpleCrawler tempSimpleCrawler) {
        super();
        
        this.simpleCrawler = tempSimpleCrawler;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(final Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(final ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

        //Override shutdown timeout 
        final CamelContext camCtx = exchange.getContext();
        
        // Only the value 300 is replaced. For example, 300 becomes 10, while a timeout already set
        // to 60 stays 60.
        if (camCtx.getShutdownStrategy().getTimeout() == 300) {
             camCtx.getShutdownStrategy().setTimeout(10);
        }
        
        
        Registry registryTmp = camCtx.getRegistry();
            
            // When the context wraps its registry in a property-placeholder delegate, the lookup
            // below is done on the wrapped registry.
            if (registryTmp instanceof  PropertyPlaceholderDelegateRegistry)  {
                   LOGGER.debug("MBX | MailBoxModuleStart START registry  instanceof  PropertyPlaceholderDelegateRegistry" + registryTmp); 
                   
                   registryTmp = ((PropertyPlaceholderDelegateRegistry) camCtx.getRegistry()).getRegistry();
            }    
        
        // The bean must exist and have trust managers with a key store. ssl and its parts are
        // dereferenced without checks, so a missing bean ends process with an exception before any
        // route starts.
        SSLContextParameters ssl = (SSLContextParameters) registryTmp.lookupByName("mySslContextParameters");
        LOGGER.debug("MBX | ------- AVT MBX------- MailBoxModuleStart START with fileStore from registry = "+registryTmp.lookupByName("mySslContextParameters") + " keystore resource = " + ssl.getTrustManagers().getKeyStore().getResource());
       
        KeyStoreParameters kspt = ssl.getTrustManagers().getKeyStore();
        // This is plain concatenation, so PATH_KEYSTORE_SSL must end with a path separator.
        kspt.setResource(ApplicationProperties.getInstance().PATH_KEYSTORE_SSL + "app.keystore");
        ssl.getTrustManagers().getKeyStore().setPassword("<keystore-password>");
        LOGGER.debug("MBX | ------- APR MBX------- MailBoxModuleStart START with fileStore from registry = "+registryTmp.lookupByName("mySslContextParameters") + " keystore resource = " + ssl.getTrustManagers().getKeyStore().getResource()); 
        
        final DataManager dataManager = simpleCrawler.getDataManager();
        
        
        
        // "E-mail" is the same category name MailBoxFeedCreator assigns to new mail feeds. A
        // missing category only logs a warning.
        final BroadcasterCategory bc = dataManager.getBroadcasterCategory("E-mail");
        
        if (bc != null) {
            
            // A null list only logs a warning, and null entries in the list are skipped.
            final List<Feed> mailFeeds = simpleCrawler.getDataManager().getFeedsByBroadcasterCategory(bc.getCategoryId());
            
            if (mailFeeds != null) {
                LOGGER.info("MBX | MailBoxModuleStart START " + mailFeeds.size() + " feeds");
                for (Feed feed : mailFeeds) {
                    if (feed != null) {

                        try {
                            LOGGER.info("MBX | MailBoxModuleStart START feedId = "+feed.getFeedId());
                            LOGGER.debug("MBX | MailBoxModuleStart exchange getContext = "+exchange.getContext());
                            // Each feed gets its own MailBoxRouteBuilder, created in the context
                            // of the exchange that triggered the start.
                            simpleCrawler.createSwitchOnRoute(feed, exchange, new MailBoxRouteBuilder(feed));

                            LOGGER.debug("MBX | MailBoxModuleStart END feedId = "+feed.getFeedId());
                            

                        } catch (TypeConversionException ex) {
                            // Unlike the generic catch below, this rethrows, so the feeds after
                            // this one are not started.
                            sendNotifMessage(exchange, "Failed to create the mailbox route because of invalid parameter", ex, feed.getFeedId());
                            throw new MediaCentricException("Failed to create the ftp route because of invalid parameter");
                        } catch (Exception ex) {
                            // The log also shows any exception already stored on the triggering
                            // exchange. The loop then continues with the next feed.
                            LOGGER.error("MBX | MailBoxModuleStart  exchangeExchange.EXCEPTION_CAUGHT  = "+exchange.getProperty(Exchange.EXCEPTION_CAUGHT) + " on : ",ex);
                            sendNotifMessage(exchange, "Failed to create the mailbox route", ex, feed.getFeedId());
                        }
                    }

                }
            } else {
                LOGGER.warn("MBX | MailBoxModuleStart : pas de feed a demarrer ... : verifier la bdd myqsl !");
            }
            
        } else {
            LOGGER.warn("MBX | MailBoxModuleStart : pas de broadcaster category E-mail ... : verifier que la bdd myqsl est à jour !");
        }
    }
    
    /**
     * Builds a new exchange in the same context, carrying the module name, the feed id and the
     * wrapped exception in EXCEPTION_CAUGHT. It sends that exchange synchronously to the external
     * storage error endpoint.
     */
    private void sendNotifMessage(final ReadOnlyExchangeWrapper exchange, String messageErr, Exception ex, final Integer feedId) {

        final Exchange errorExchange = new DefaultExchange(exchange.getContext());
        final Message out = errorExchange.getOut();
        out.setHeader("mc_tech_module", "E-mail");
        errorExchange.getOut().setHeader("mc_doc_feed_id", feedId);
        errorExchange.setProperty(Exchange.EXCEPTION_CAUGHT, new MediaCentricException(messageErr, ex));

        producer.send(CamelUtils.prepareEndpoint(false, "external_storage_error"), errorExchange);

    }
}
