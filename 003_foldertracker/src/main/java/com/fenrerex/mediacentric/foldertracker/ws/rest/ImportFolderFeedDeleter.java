/*
 * Deletes a folder-import feed's runtime artifacts. It reads the Feed from the message body and
 * the route id from the mc_tech_routeId header, then stops and removes that Camel route. It also
 * deletes the feed's import directory, and deletes its mapper file when the feed has
 * MAPPING_ENABLED. Route and directory failures are only logged, so the later steps still run.
 */
package com.fenrerex.mediacentric.foldertracker.ws.rest;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ServiceStatus;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportFolderFeedDeleter extends AbstractMediacentricProcessor {

    private final static Logger LOGGER = LoggerFactory.getLogger(ImportFolderFeedDeleter.class);

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper pExchange, AnswerMessageWrapper pAnswer) throws Exception {

        ReadOnlyMessageWrapper in = pExchange.getIn();
        LOGGER.debug("FOLDER | ----------------------- Appel du processor de suppression d'un feed de type ImportFolder");
        Feed feed = in.getBody(Feed.class);
        // l'id de la route est lu dans les headers, il n'est pas recalculé
        String routeId = in.getHeader("mc_tech_routeId", "", String.class);
        // The id defaults to an empty string when the header is absent; any failure for that id is
        // logged and deletion continues.
        stopAndRemoveRoute(pExchange.getContext(), routeId);
        // suppression du répertoire d'import
        removeDirectory(feed);

        // nettoyage du mapper s'il a ete active
        if (feed.containsKey(FeedSettingsEnum.MAPPING_ENABLED)) {
            // Same path that ImportFolderFeedCreator.saveMapping writes: feed 42 gives
            // <MODULES_CONF>/foldertracker/feeds/f42.mapper. The result of delete is not checked.
            String mapperPath = String.format("%s/foldertracker/feeds/f%d.mapper", ApplicationProperties.getInstance().MODULES_CONF, feed.getFeedId());
            File mapperFile = new File(mapperPath);

            if (mapperFile.exists())
                mapperFile.delete();

        }

    }

    /**
     * Stops the route and removes it once it is stopped.
     * 
     * @param pContext
     * @param routeId
     */
    private void stopAndRemoveRoute(CamelContext pContext, String routeId) {
        LOGGER.debug("FOLDER | will try to stop route id : " + routeId);
        try {
            // Waits at most 10 ms for the stop; removal follows only if the route then reports
            // stopped, otherwise the route stays registered.
            pContext.stopRoute(routeId, 10, TimeUnit.MILLISECONDS);
            ServiceStatus status = pContext.getRouteStatus(routeId);
            if (status.isStopped()) {
                LOGGER.debug("FOLDER | route is stopped now removing");
                pContext.removeRoute(routeId);
            }
        } catch (Exception e) {
            // For an unknown id, getRouteStatus returns null, so the resulting exception also
            // lands here; every failure is only logged.
            LOGGER.error("FOLDER | the {} route could not be removed {}", routeId, e);
        }
    }

    /**
     * Tente d'effacer le dossier d'import du feed
     * 
     * @param pFeed
     */
    private void removeDirectory(Feed pFeed) {
        // A blank query is only logged. Otherwise the directory and its contents are removed when
        // it exists and is a directory, and an IOException is logged as a warning.
        if (StringUtils.isNotBlank(pFeed.getQuery())) {
            File dirImport = new File(pFeed.getQuery());
            LOGGER.debug("FOLDER | will try to delete : " + dirImport.getAbsolutePath());
            if (dirImport.exists() && dirImport.isDirectory()) {
                try {
                    FileUtils.deleteDirectory(dirImport);
                } catch (IOException ex) {
                    LOGGER.warn("FOLDER | While removing feed " + pFeed.getFeedId() + ", Failed to delete " + dirImport, ex);
                }
            }
        }else{
            LOGGER.warn("FOLDER | feed d'" + pFeed.getFeedId() + " getUrl() == null ou vide !!!!!!!!!!!!!!!!!!!!!");
            
        }
    }
}
