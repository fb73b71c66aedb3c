/*
 * Creates or edits a folder-import feed from request headers and rebuilds its Camel file route
 * when needed. buildFeed reads the folder name, label, refresh rate and optional mapper, and
 * checks that the folder stays inside the import repository. It then either builds a new Feed with
 * its Camel settings or updates an existing one, moving its directory and comparing options.
 * buildFeed records in instance fields whether a route rebuild and a mapping save are due.
 * updateRoute must run afterwards on the same instance to act on them: it stops, removes and
 * recreates the route, then writes the mapper file.
 */
package com.fenrerex.mediacentric.foldertracker.ws.rest;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.trace.LoggerUtils;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.SimpleCrawler;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.db.utils.FeedCreator;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtended;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtendedContent;
import com.fenrerex.mediacentric.foldertracker.processor.ImportFolderErrorHandler;
import com.fenrerex.mediacentric.foldertracker.routebuilder.ImportFolderRouteBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Route;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The folderTracker ImportRepository Feed creator. Create or update a folderTracker ImportRepository Feed.
 * 
 */
public class ImportFolderFeedCreator extends FeedCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportFolderFeedCreator.class);

    /**
     * Supplies the data manager to the superclass and creates the replacement route in
     * updateRoute.
     */
    private final SimpleCrawler simpleCrawler;
    /**
     * Indicates if route should be restart.
     */
    private boolean doRestartRoute = false;

    //##########################################################################
    //# Mapper management
    //##########################################################################

    private String mMapper = "";
    /**
     * True whenever buildFeed saw a non-empty mc_tech_mapper header. It drives the extra filter
     * options, the MAPPING_ENABLED setting and the mapper-file save in updateRoute, carrying state
     * from buildFeed into updateRoute.
     */
    private Boolean mMapperMode = false;

    /**
     * Rebuilt by each saveMapping call from the feed id.
     */
    private String mMapperPath;
    private File mMapperFile;

    /**
     * Parsed form of mMapper, filled by storeMapping and written under the mapping key by
     * saveMapping.
     */
    private JSONObject mMapping;    //JSON formatted mapping

    public ImportFolderFeedCreator(SimpleCrawler pSimpleCrawler, CountryISOCodeFactory pCountryISOCodeFactory) {
        super(pSimpleCrawler.getDataManager(), pCountryISOCodeFactory);
        this.simpleCrawler = pSimpleCrawler;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws MediaCentricException
     */
    @Override
    protected FeedExtended buildFeed(ReadOnlyExchangeWrapper pExchange, AnswerMessageWrapper pAnswer) throws MediaCentricException {
        LOGGER.debug("FOLDER | buildFeed START");
        Feed tmpFeed = null;
        // -1 is the default when no feed id header is present and selects creation mode; any other
        // value edits that stored feed.
        Integer idFeed = pExchange.getIn().getHeader("mc_doc_feed_id", -1, Integer.class);
        String folderName = pExchange.getIn().getHeader("mc_tech_folder_name", "", String.class);
        // The 30s default becomes the Camel delay option between folder polls.
        String refreshRate = pExchange.getIn().getHeader("mc_tech_refresh_rate", "30s", String.class);
        String feedLabel = pExchange.getIn().getHeader("mc_tech_label", "", String.class);
        mMapper = pExchange.getIn().getHeader("mc_tech_mapper", "", String.class);
        mMapperMode = !(mMapper.isEmpty());

        LOGGER.debug("New feed folder = {}  label={}", folderName, feedLabel);
        // The mapper is parsed before the folder is validated, so a malformed mapper string makes
        // the JSONObject constructor throw JSONException out of buildFeed.
        if (mMapperMode) {
            //--- Parse the provided mapper
            storeMapping();
        }
        // A missing name, or one that escapes the import repository, sends a notification and
        // leaves tmpFeed null. The returned FeedExtended then wraps no feed, and doRestartRoute is
        // left unchanged.
        if (folderName.isEmpty() || !isWithinImportRepository(folderName)) {
            String exchangeProperty = Exchange.EXCEPTION_CAUGHT;
            ImportFolderErrorHandler errHandler = new ImportFolderErrorHandler("Folder", idFeed);
            try {
                if (folderName.isEmpty()) {
                    pAnswer.setProperty(exchangeProperty, new MediaCentricException("Le nom du folder est manquant."));
                    pAnswer.setBody("FEED CREATION : folderName isEmpty !!!");
                } else {
                    pAnswer.setProperty(exchangeProperty, new MediaCentricException("Le nom du folder est invalide."));
                    pAnswer.setBody("FEED CREATION : folderName is invalid !!!");
                }
                // The handler reads the exception from the answer property set just above; any
                // failure while notifying is only logged.
                errHandler.process(pExchange, pAnswer);
            } catch (Exception exception) {
                LOGGER.error("Impossible de générer une notification : " + exception.getLocalizedMessage());
                LOGGER.debug("=>", exception);
            }
        } else {
        	// Catch empty labels
        	if ( StringUtils.isBlank(feedLabel) ){
        		// A blank label such as "  " falls back to the folder name, and the header is
        		// updated so callers see the label actually used.
        		feedLabel = folderName;
        		pAnswer.setHeader("mc_tech_label", feedLabel);
        	}
        	
            if (idFeed.intValue() == -1) {
                tmpFeed = new Feed();
                FeedQuery urlImport = new FeedQuery();
                // The folder name is appended to IMPORT_REPOSITORY as is: with a repository of
                // /data/import/ and folder news, the watched path is /data/import/news.
                urlImport.setQuery(ApplicationProperties.getInstance().IMPORT_REPOSITORY + folderName);
                urlImport.setFeed(tmpFeed);
                tmpFeed.addQuery(urlImport);

                if (!feedLabel.isEmpty()) {
                    tmpFeed.setName(feedLabel);
                    pAnswer.setHeader("mc_tech_label", feedLabel);
                }

                // Category, device and broadcaster category are looked up by the fixed key Folder,
                // and the module by the FOLDER module.
                tmpFeed.setCategory(getDataManager().getFeedCategory("Folder"));
                tmpFeed.setDevice(getDataManager().getDevice("Folder"));
                tmpFeed.setBroadcasterCategory(getDataManager().getBroadcasterCategory("Folder"));
                tmpFeed.setModule(getDataManager().getModuleByEnum(MediacentricModule.FOLDER));
                tmpFeed.setMediaType("undef_mediatype");

                tmpFeed.setDescription(pExchange.getIn().getHeader("mc_doc_description", "", String.class));
                // Polling options followed by filter options; for example, refresh 30s in mapper
                // mode ends with ...&delay=30s&exclude=.*.json&minDepth=2.
                String camelOptions = getCamelOptions(refreshRate) + getFilterOptions(folderName);
                // MAPPING_ENABLED is added only when creating; ImportFolderFeedDeleter checks this
                // key to decide whether to delete the mapper file.
                if (mMapperMode){
                	addFeedSetting(FeedSettingsEnum.MAPPING_ENABLED, "true");
                }
                addFeedSetting(FeedSettingsEnum.CAMEL_OPTIONS, camelOptions);
                // ImportFolderRouteBuilder sends every consumed file to this endpoint.
                addFeedSetting(FeedSettingsEnum.CAMEL_OUTPUT_ENDPOINT, CamelUtils.prepareEndpoint(false, "folder_copy"));
                addFeedSetting(FeedSettingsEnum.CAMEL_COMPONENT, "file");

                // in this case, will drive the new Route creation
                doRestartRoute = true;
            } else {
                //------------------------------------------------
                // Edition Mode 
                //------------------------------------------------
                tmpFeed = getDataManager().getFeed(idFeed);
                // An unknown id leaves tmpFeed null: nothing is changed or merged, and no rebuild
                // is scheduled.
                if (tmpFeed != null) {
                    // The name changes only when the new label differs ignoring case, so a
                    // case-only change such as News to news is not applied.
                    if (!tmpFeed.getName().equalsIgnoreCase(feedLabel) && !feedLabel.isEmpty()) {
                        tmpFeed.setName(feedLabel);
                    }
                    tmpFeed.setDescription(pExchange.getIn().getHeader("mc_doc_description", "", String.class));

                    // Renommage du répertoire d'import
                    String urlNew = ApplicationProperties.getInstance().IMPORT_REPOSITORY + folderName;
                    // Compared case-insensitively with the stored query. On a change the directory
                    // is moved, and the new query is added even when the move fails; that
                    // IOException is only logged.
                    String urlOld = tmpFeed.getQuery();
                    if (!urlOld.equalsIgnoreCase(urlNew)) {
                        try {
                            FileUtils.moveDirectory(new File(urlOld), new File(urlNew));
                        } catch (IOException ex) {
                            LOGGER.error("unable to rename old import folder directory : ex = {}", ex);
                        }
                        FeedQuery urlImport = new FeedQuery();
                        urlImport.setQuery(urlNew);
                        urlImport.setFeed(tmpFeed);
                        tmpFeed.addQuery(urlImport);
                        // A new folder path needs a new file consumer, so the route is rebuilt.
                        doRestartRoute = true;
                    }
                    // Options are rebuilt exactly as in creation mode, so a new refresh rate, a
                    // changed read-lock interval property or a toggled mapper all show up as a
                    // difference and trigger a rebuild.
                    String tmpCamelOptionsNew = getCamelOptions(refreshRate) + getFilterOptions(folderName);
                    String tmpCamelOptionsOld = tmpFeed.get(FeedSettingsEnum.CAMEL_OPTIONS);
                    if (!tmpCamelOptionsOld.equalsIgnoreCase(tmpCamelOptionsNew)) {
                        addFeedSetting(FeedSettingsEnum.CAMEL_OPTIONS, tmpCamelOptionsNew);
                        doRestartRoute = true;

                    }
                    // Edit mode persists the feed here, before updateRoute runs.
                    getDataManager().merge(tmpFeed);
                    LOGGER.info("FOLDER | [edit mode] - feed successfully merged in database : " + idFeed);
                }
            }
            LOGGER.debug("FOLDER | buildFeed END");
        }
        FeedExtendedContent content = new FeedExtendedContent();
        content.setFeed(tmpFeed);

        return new FeedExtended(content);
    }

    /**
     * Checks that the folder name designates a sub folder of the import repository.
     * 
     * @param pFolderName
     * @return
     */
    private static boolean isWithinImportRepository(String pFolderName) {
        try {
            // Normalizing folds . and .. segments, so a/../../x becomes ../x and is rejected,
            // while a/../b becomes b and is accepted.
            Path relative = Paths.get(pFolderName).normalize();
            // A root such as a leading / is stripped, so /news is judged as news; an absolute name
            // is then treated like a relative one.
            if (relative.getRoot() != null) {
                relative = relative.getRoot().relativize(relative);
            }
            // An empty result, for example from . or a/.., names the repository itself and is
            // rejected. startsWith compares whole name elements, so ..x passes but ../x does not.
            return !relative.toString().isEmpty() && !relative.startsWith("..");
        } catch (InvalidPathException ex) {
            // A name the file system cannot represent as a path makes Paths.get throw, and the
            // name is refused.
            return false;
        }
    }

    /**
     * Returns Camel query fragments, each starting with &, appended after getCamelOptions. It
     * reads mMapperMode, so it gives the right result only after buildFeed has set the mode.
     */
    private String getFilterOptions(String pFolderName) {
        // A folder name containing the fixed marker restricts the consumer to .json files. Mapper
        // mode adds an exclusion of .json files and a minimum depth of 2, so files at the root
        // level are skipped.
        String filters = "";
        //only json files are picked up
        if (StringUtils.contains(pFolderName, "kaspersky"))
            filters += "&include=.*.json";
        //If mapper is activated:
        //  1/ Get rid of json files in order to not interfer with metadata files
        //  2/ Exclude files located at root folder level, only consider folders (Camel counts the root as depth 1)
        if (mMapperMode)
            filters += "&exclude=.*.json&minDepth=2";
        return filters;
    }

    /**
     * get the camel options
     * 
     * @param pRefreshRate
     * @return
     */
    private String getCamelOptions(String pRefreshRate) {
        // One property, 5000 ms by default, sets both the read-lock check interval and the delay
        // before the first poll.
        String readLockCheckInterval = ApplicationProperties.getInstance().getProperty("folder.readLockCheckInterval", "5000");
        // noop leaves consumed files in place, so idempotent consumption keyed on name, size and
        // modification time prevents re-reading. A file rewritten with a new size or timestamp is
        // picked up again, and readLock=changed waits until a file stops changing.
        StringBuilder optCamels = new StringBuilder("recursive=true&noop=true&idempotent=true&idempotentKey=${file:name}-${file:size}-${file:modified}&readLock=changed&readLockCheckInterval=");
        optCamels.append(readLockCheckInterval);
        // bridgeErrorHandler lets consumer-side errors enter the route, where
        // ImportFolderRouteBuilder's IOException clause handles them.
        optCamels.append("&consumer.bridgeErrorHandler=true&initialDelay=");
        optCamels.append(readLockCheckInterval);

        // A null or empty rate falls back to a 200 ms poll delay; buildFeed's 30s default applies
        // only when the header is absent.
        if (pRefreshRate != null && !pRefreshRate.isEmpty()) {
            optCamels.append("&delay=").append(pRefreshRate);
        } else {
            optCamels.append("&delay=200");
        }
        return optCamels.toString();
    }

    /**
     * {@inheritDoc}
     * 
     * @throws MediaCentricException
     */
    @Override
    protected void updateRoute(ReadOnlyExchangeWrapper pExchange, Feed pFeed) throws MediaCentricException {
        LOGGER.debug("FOLDER | updateRoute START for feedID = " + pFeed.getFeedId() + " CamelOptions = " + LoggerUtils.getCleanedPasswordCamelOption(pFeed.get(FeedSettingsEnum.CAMEL_OPTIONS)));

        CamelContext context = pExchange.getContext();
        try {
            // Only a new feed, a moved folder or changed options trigger a rebuild; otherwise the
            // existing route keeps running.
            if (doRestartRoute) {
                Route route = context.getRoute(pFeed.get(FeedSettingsEnum.CAMEL_ROUTE_ID));
                // A missing route, as for a newly created feed, skips the stop and remove steps
                // and goes straight to creation.
                if (route != null) {
                    LOGGER.debug("will try to stop route id : " + pFeed.get(FeedSettingsEnum.CAMEL_ROUTE_ID) + "... , context = " + context.getName());
                    // The route is stopped, waiting up to 1 second, before it is removed.
                    context.stopRoute(pFeed.get(FeedSettingsEnum.CAMEL_ROUTE_ID), 1, TimeUnit.SECONDS);
                    LOGGER.debug("route id : " + pFeed.get(FeedSettingsEnum.CAMEL_ROUTE_ID) + " [STOPPED]");

                    LOGGER.debug("Try remove route id " + pFeed.get(FeedSettingsEnum.CAMEL_ROUTE_ID) + "...");
                    context.removeRoute(pFeed.get(FeedSettingsEnum.CAMEL_ROUTE_ID));
                }
                LOGGER.debug("Let's create a new camel route {} for feed {} ", pFeed.get(FeedSettingsEnum.CAMEL_ROUTE_ID), pFeed.getFeedId());
                simpleCrawler.createSwitchOnRoute(pFeed, pExchange, new ImportFolderRouteBuilder(pFeed));
                // Reset only on success, so a failed rebuild leaves the flag set for the next call
                // on this instance.
                doRestartRoute = false;

            }
        } catch (Exception ex) {
            try {
                // A fresh exchange in the same context carries the notification: the wrapped
                // exception, plus a body advising to delete and recreate the feed.
                Exchange exchgNotif = new DefaultExchange(pExchange.getContext());
                String exchangeProperty = Exchange.EXCEPTION_CAUGHT;
                ImportFolderErrorHandler errHandler = new ImportFolderErrorHandler("Folder", pFeed.getFeedId());
                exchgNotif.setProperty(exchangeProperty, new MediaCentricException(ex));
                exchgNotif.getIn().setBody("Le flux " + pFeed.getName() + " n'est pas créé correctement, il est conseillé de le supprimer et de le recréer. \n " + ex);
                errHandler.process(exchgNotif);
            } catch (Exception ex1) {
                LOGGER.warn("FOLDER | Impossible de générer une notification globale : " + ex1);
            }
            // Whether or not the notification succeeds, the failure is rethrown, so the mapper
            // file is not saved.
            throw new MediaCentricException("Failed to create the import folder route " + pFeed.getQuery(), ex);
        }
        LOGGER.info("FOLDER | The new feed for FOLDER '" + pFeed.getName() + "' with URL '" + pFeed.getQuery() + "' has been added");
        // After the route work, a mapper received in buildFeed is saved under the feed id; the
        // boolean result of saveMapping is not checked.
        LOGGER.debug("FOLDER | updateRoute START");

        //--- Store mapping if provided
        if (mMapperMode) saveMapping(pFeed.getFeedId());
    }

    //##########################################################################
    //# Mapper management
    //##########################################################################

    private void storeMapping() {
        // Parses the raw mc_tech_mapper header; invalid JSON throws JSONException, which is
        // unchecked.
        mMapping = new JSONObject(mMapper);

    }

    public Boolean saveMapping(Integer pFeedId) {

        // The path is built from the feed id: id 42 gives
        // <MODULES_CONF>/foldertracker/feeds/f42.mapper. ImportFolderFeedDeleter builds the same
        // path to delete it.
        mMapperPath = String.format("%s/foldertracker/feeds/f%d.mapper", ApplicationProperties.getInstance().MODULES_CONF, pFeedId);
        mMapperFile = new File(mMapperPath);
        //--- May be the first config, create feed settings dir
        if (!mMapperFile.getParentFile().exists()) FileUtils.ensureDirExists(mMapperFile.getParentFile());

        try {
            JSONObject metaMapper;
            // An existing file is read, and only its mapping key is replaced, keeping any other
            // keys it holds.
            if (mMapperFile.exists()) {
                metaMapper = new JSONObject(FileUtils.readFileToString(mMapperFile));
                //--- Mapping exists, replace it
                if (metaMapper.has("mapping")) {
                    metaMapper.remove("mapping");
                    metaMapper.put("mapping", mMapping);    //insert updated mapping
                }
            } else {
                metaMapper = new JSONObject();
                metaMapper.put("mapping", mMapping);
            }

            //--- Write back the mapping
            FileUtils.writeStringToFile(mMapperFile, metaMapper.toString(4));
        } catch (IOException | JSONException ex) {
            // Read, parse or write failures return false after logging; the stack trace is logged
            // only at trace level.
            LOGGER.error("unable to save mapping to file : {}", mMapperPath);
            LOGGER.trace("JSON/IOException caught while saving mapping to file", ex);
            return false;
        }

        return true;
    };
}
