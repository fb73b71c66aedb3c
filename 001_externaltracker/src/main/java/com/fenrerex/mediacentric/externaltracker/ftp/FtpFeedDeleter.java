/*
 * Clears a deleted FTP feed's entries from the shared "ftpFileStore" idempotent repository, then
 * stops and removes the feed's Camel route. The feed comes from the message body, the route id
 * from the mc_tech_routeId header, and the repository from the context registry. If the repository
 * is not registered, only a warning is logged and the route is left in place. The repository is
 * started again whenever it is found stopped, both during the key scan and after the route is
 * removed. An IOException in the key phase and any exception in the route phase are logged, not
 * rethrown.
 */
package com.fenrerex.mediacentric.externaltracker.ftp;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.db.Feed;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ServiceStatus;
import org.apache.camel.processor.idempotent.FileIdempotentRepository;
import org.apache.camel.spi.Registry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The <code> FtpFeedDeleter </code> supprime les entrées d'un feed ftp du ftpFileStore, puis arrête et supprime sa route.
 *
 *
 */
public class FtpFeedDeleter extends AbstractMediacentricProcessor {

    /**
     * logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FtpFeedDeleter.class);

    /**
     * {@inheritDoc}
     */
    @Override
    protected AnswerMessageWrapper prepareAnswer(final Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    /**
     * Runs the key cleanup before the route removal; both phases sit inside the non-null
     * repository branch.
     */
    @Override
    public void process(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) throws Exception {

        // input
        final ReadOnlyMessageWrapper in = exchange.getIn();

        final CamelContext cc = exchange.getContext();
        final Feed feed = in.getBody(Feed.class);
        // The body must convert to a Feed; a null feed fails here, before any cleanup starts.
        final Integer feedId = feed.getFeedId();
        // A missing header gives the empty string, and an id that matches no route leads to the
        // null-status branch below.
        final String routeId = in.getHeader("mc_tech_routeId", "", String.class);

        LOGGER.debug("FTP | ----------------------- Appel de suppression de la route du feed " + feedId + " de ftp (les operations spécifiques au ftp) dans le context = " + cc.getName());

        //On supprime les entrées de la route dans la ftpFileStore
        final Registry registry = cc.getRegistry();

        // The cast requires any bean registered under this name to be a FileIdempotentRepository.
        final FileIdempotentRepository myrepo = (FileIdempotentRepository) registry.lookupByName("ftpFileStore");
        if (myrepo == null) {
            LOGGER.warn("FTP | Impossible de supprimer les cles du ftpFileStore, il n'est pas accessible...");
        } else {

            LOGGER.debug("FTP |°°°°°°°°°° AVT " + feed.getFeedId() + " EMPLACEMENT DU FILESTORE :  " + myrepo.getFilePath());
            LOGGER.debug("FTP |°°°°°°°°°° AVT " + feed.getFeedId() + " taille DU FILESTORE :  " + myrepo.getCacheSize());
            LOGGER.debug("FTP |°°°°°°°°°° AVT " + feed.getFeedId() + " STATUS DU FILESTORE :  " + myrepo.getStatus().name());

            try {

                // Iterates over the keys held in the repository's in-memory cache, which holds
                // entries for all feeds that share this repository.
                final Set<String> keyList = myrepo.getCache().keySet();
                for (String idempotentKey : keyList) {
                    LOGGER.debug("FTP |°°°°°°°°°° AVT " + feed.getFeedId() + " STATUS DU FILESTORE :  " + myrepo.getStatus().name() + " NEED RESTART ????");
                    // Checked on every key, so a repository found stopped is started again before
                    // contains and remove are called on it.
                    if (myrepo.getStatus() == org.apache.camel.ServiceStatus.Stopped) {
                        myrepo.start();
                        LOGGER.debug("FTP |°°°°°°°°°° APR RESTART " + feed.getFeedId() + " STATUS DU FILESTORE :  " + myrepo.getStatus().name());
                    } else {
                        LOGGER.debug("FTP |°°°°°°°°°° NOT NEED RESTART " + feed.getFeedId() + " BECAUSE STATUS DU FILESTORE :  " + myrepo.getStatus().name());
                    }

                    // La partie de la clef avant le dernier "/" est comparée à la requête du feed
                    if (StringUtils.substringBeforeLast(idempotentKey, "/").equalsIgnoreCase(feed.getQuery()) && myrepo.contains(idempotentKey)) {
                        // A key matches when its part before the last "/" equals the feed query,
                        // ignoring case. For example, key "/in/data/a.xml" gives "/in/data" and is
                        // removed for query "/IN/DATA". Key "/in/data/sub/a.xml" gives
                        // "/in/data/sub" and is kept.
                        final boolean removedOK = myrepo.remove(idempotentKey);
                        if (removedOK) {
                            LOGGER.warn("FTP | Suppression de la cle " + idempotentKey + " du ftpFileStore [OK]");
                        } else {
                            // Reached when remove reports false even though contains had just
                            // returned true.
                            LOGGER.warn("FTP | Suppression de la cle " + idempotentKey + " du ftpFileStore [FAILED] et pourtant ....");
                        }
                    } else {
                        // Logged both for keys of other feeds and for matching keys that contains
                        // no longer finds.
                        LOGGER.warn("FTP | La cle " + idempotentKey + " N'EST PAS dans le ftpFileStore ou n'est pas à supprimer");
                    }
                }
            } catch (IOException ex) {
                // An IOException ends the loop, so the remaining keys are not checked, but route
                // removal below still runs.
                LOGGER.warn("FTP | While removing feed " + feedId + ", Failed to delete entries from ftpFileStore : ", ex);
            }

            // On suprrime la route !
            try {

                // A null status means this context has no route with that id.
                final ServiceStatus serviceStatus = cc.getRouteStatus(routeId);
                // Ferme la route !
                if (serviceStatus == null) {
                    LOGGER.error("FTP | No route with this id : " + routeId + ", context = " + cc.getName());
                } else {
                    // A route already stopped or stopping is not stopped again, but it is still
                    // removed below.
                    if (serviceStatus.isStopped() || serviceStatus.isStopping()) {
                        LOGGER.debug("FTP | route id : " + routeId + " already stopped, context = " + cc.getName());
                    } else {
                        LOGGER.debug("FTP | will try to stop route id : " + routeId + ", context = " + cc.getName());
                        // Gives the route's graceful shutdown only 10 milliseconds before Camel
                        // forces it down.
                        cc.stopRoute(routeId, 10, TimeUnit.MILLISECONDS);
                    }

                    // Camel removes only a stopped route and otherwise returns false; a false
                    // result is not logged.
                    final boolean routeRemoved = cc.removeRoute(routeId);
                    if (routeRemoved) {
                        LOGGER.debug("FTP | ----------------------- Route " + routeId + " removed : " + routeRemoved + ", context = " + cc.getName());
                    }
                }

                LOGGER.debug("FTP |°°°°°°°°°° INTERM " + feed.getFeedId() + " EMPLACEMENT DU FILESTORE :  " + myrepo.getFilePath() + " TAILLE :  " + myrepo.getCacheSize() + " STATUS DU FILESTORE :  " + myrepo.getStatus().name());

                // Starts the shared repository again if it is stopped at this point, so it is left
                // running after the route is gone.
                if (myrepo.getStatus() == org.apache.camel.ServiceStatus.Stopped) {
                    myrepo.start();
                    LOGGER.debug("FTP |°°°°°°°°°° APR RESTART " + feed.getFeedId() + " STATUS DU FILESTORE :  " + myrepo.getStatus().name());
                } else {
                    LOGGER.debug("FTP |°°°°°°°°°° NOT NEED RESTART " + feed.getFeedId() + " BECAUSE STATUS DU FILESTORE :  " + myrepo.getStatus().name());
                }

                LOGGER.debug("FTP |°°°°°°°°°° FIN " + feed.getFeedId() + " EMPLACEMENT DU FILESTORE :  " + myrepo.getFilePath() + " TAILLE :  " + myrepo.getCacheSize() + " STATUS DU FILESTORE :  " + myrepo.getStatus().name());

            } catch (Exception ex) {
                // Only the message goes to warn; the stack trace is logged at debug level.
                LOGGER.warn("FTP | Error on try to stop and remove route for feed id : " + feedId);
                LOGGER.debug("FTP | Error on try to stop and remove route for feed id ", ex);
            }
        }
    }
}
