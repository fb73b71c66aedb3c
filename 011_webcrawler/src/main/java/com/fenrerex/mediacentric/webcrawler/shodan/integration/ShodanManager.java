package com.fenrerex.mediacentric.webcrawler.shodan.integration;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.ShodanDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.dao.shodan.CollectDynamicDao;
import com.fenrerex.mediacentric.webcrawler.shodan.integration.diff.HostIpResponseDiff;
import com.fenrerex.mediacentric.webcrawler.shodan.integration.diff.IDiff;
import com.fenrerex.mediacentric.webcrawler.shodan.integration.diff.MatchesHostSearchResponseDiff;
import com.fenrerex.mediacentric.webcrawler.shodan.mapper.HostIpResponseMapper;
import com.fenrerex.mediacentric.webcrawler.shodan.mapper.HostSearchResponseMapper;
import com.fenrerex.mediacentric.webcrawler.shodan.service.ShodanCollectorService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteConcern;
import com.mongodb.util.JSON;
import com.restshodan.client.Connection;
import com.restshodan.client.exception.ShodanApiException;
import com.restshodan.client.type.api.host.ip.HostIpResponse;
import com.restshodan.client.type.api.host.search.HostSearchResponse;
import com.restshodan.client.type.api.host.search.Match;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A manager used collect, compare between include store datas from data fetch by shodan.
 */
public class ShodanManager {

    private static final Logger LOG = LoggerFactory.getLogger(ShodanManager.class);

    /**
     * Collection name for one collect run: the feed id, then the run time formatted by
     * dateTimeFormatter. Feed 7 gives "collect_7_" followed by twelve digits.
     */
    private static final String COLLECT_TITLE = "collect_%s_%s"; // feedId,date

    /**
     * Minute precision only: two collects for the same feed within one minute share a collection
     * name.
     */
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyyMMddHHmm");

    private static final String BASE_DOCUMENT_ID_FIELD = "base_id";
    private static final String NEW_DOCUMENT_ID_FIELD = "new_id";
    private static final String BASE_COLLECTION_FIELD = "base";
    private static final String NEW_COLLECTION_FIELD = "new";
    private static final String FEED_COLLECT_FIELD = "feed";
    private static final String DURATION_COLLEC_FIELD = "duration";

    private final ShodanCollectorService collectorService;
    private final HostIpResponseMapper hostIpResponseMapper;
    private final HostSearchResponseMapper hostSearchResponseMapper;
    private final MatchesHostSearchResponseDiff matchesHostSearchResponseDiff;
    private final HostIpResponseDiff hostIpResponseDiff;
    private final DataManager dataManager;

    /**
     * Possible type for search request.
     */
    public enum Type {

        /**
         * By query.
         */
        QUERY_SEARCH("SEARCH_BY_QUERY"),

        /**
         * By IP.
         */
        IP_SEARCH("SEARCH_BY_IP");

        private final String value;

        private Type(String value) {
            this.value = value;
        }

        /**
         * Verified of the type is concerned by shodan manager.
         *
         * @param pValue the type value, compared ignoring case.
         * @return the matching type, or null if none matches.
         */
        public static Type fromValueIgnoreCase(String pValue) {
            // Matching ignores case, so "search_by_ip" gives IP_SEARCH. A null or unknown value
            // gives null.
            if (pValue != null) {
                for (Type b : Type.values()) {
                    if (pValue.equalsIgnoreCase(b.value)) {
                        return b;
                    }
                }
            }
            return null;
        }
    }

    public ShodanManager(DataManager dataManager) throws MediaCentricException {
        this.collectorService = new ShodanCollectorService(dataManager);
        this.hostSearchResponseMapper = new HostSearchResponseMapper();
        this.hostIpResponseMapper = new HostIpResponseMapper();
        this.matchesHostSearchResponseDiff = new MatchesHostSearchResponseDiff();
        this.hostIpResponseDiff = new HostIpResponseDiff();
        this.dataManager = dataManager;
    }

    /**
     * Proceed collect shodan datas by processor.
     *
     * @param type  the type of search request.
     * @param query an query used in search request if the type isn't {@link Type#IP_SEARCH}
     *              or an ip used in search request if the type isn't {@link Type#QUERY_SEARCH}
     */
    public void collect(Type type, Feed feed, String query) {
        Integer feedId = feed.getFeedId();
        // The title is fixed before the fetch, so every page of a run goes to the same collection.
        final String collectTitle = String.format(COLLECT_TITLE, feedId, dateTimeFormatter.print(DateTime.now()));
        DateTime start = DateTime.now();
        // type must not be null, since switching on a null enum throws NullPointerException.
        switch (type) {
            case QUERY_SEARCH:
                collectByQuery(collectTitle, query);
                break;
            case IP_SEARCH:
                collectByIp(collectTitle, query);
                break;
            default:
                LOG.warn("ShodanCollector not support search by type = {}", type.name());
        }
        DateTime end = DateTime.now();
        // The duration covers the fetch and the inserts only, not the bookkeeping in manageCollec.
        Duration duration = new Duration(start, end);
        // Reached only when the fetch finished without an exception, so a failed run is not
        // recorded in the collects document.
        manageCollec(feedId, collectTitle, duration.getMillis());
    }


    /**
     * Collect datas by IP to mongodb.
     * <p>
     * Data collected are store into a {@link com.fenrerex.mediacentric.coredb.mongodb.dao.shodan.CollectDynamicDao}
     * into mongodb database
     *
     * @param recordTitle the collection name of the collect dynamic.
     * @param ip          the ip address.
     */
    private void collectByIp(final String recordTitle, final String ip) {
        LOG.debug("Shodal collector host by ip = {}", ip);
        try {
            final HostIpResponse hostIpResponse = collectorService.ipSearch(ip);
            final DBObject dbObject = hostIpResponseMapper.toDbObject(hostIpResponse);
            ShodanDaoFactory.getCollectDynamicDao(recordTitle)
                    .insert(dbObject, WriteConcern.ACKNOWLEDGED);
        } catch (ShodanApiException sae) {
            LOG.warn(sae.getMessage());
            // Logged and rethrown so the caller can report it to the user.
            throw sae;
        }
    }

    /**
     * Collect datas by query to mongodb.
     * <p>
     * Data collected are store into a {@link com.fenrerex.mediacentric.coredb.mongodb.dao.shodan.CollectDynamicDao}
     * into mongodb database
     *
     * @param recordTitle the collection name of the collect dynamic.
     * @param query       the query request.
     */
    private void collectByQuery(final String recordTitle, final String query) {
        LOG.debug("Shodal collector host by query = {}", query);

        final Connection<HostSearchResponse> hostSearchResponseConnection = collectorService.hostSearch(query);
        try {
            // Each page is stored as soon as it arrives, so only one page is held at a time.
            while (hostSearchResponseConnection.hasNext()) {
                final HostSearchResponse hostSearchResponse = hostSearchResponseConnection.next();
                final List<DBObject> dbObjectList = hostSearchResponseMapper.toDbObject(hostSearchResponse);
                ShodanDaoFactory.getCollectDynamicDao(recordTitle)
                        .insert(dbObjectList, WriteConcern.ACKNOWLEDGED);
            }
        } catch (ShodanApiException sae) {
            LOG.warn(sae.getMessage());
            throw sae;
        }
    }

    /**
     * Add information about dynamic collect into collects.
     * <p>
     * If there isn't document for this feed, create one
     * else add an new collection to collects dynamic.
     *
     * @param feedId                   linked to feed collect.
     * @param newDynamiCollectTitle    new dynamic collect title.
     * @param duration                 the duration collect to apply.
     */
    private void manageCollec(Integer feedId, String newDynamiCollectTitle, long duration) {
        final BasicDBObjectBuilder builder = new BasicDBObjectBuilder();
        // There is at most one collects document per feed. It names the base and new collections
        // and holds the last run's duration.
        DBObject document = ShodanDaoFactory.getCollectsDao().findOne(new BasicDBObject(FEED_COLLECT_FIELD, feedId));
        if (document != null) { // update
            final BasicDBObject req = new MongoDBObject();
            req.put("_id", document.get("_id"));

            final BasicDBObject update = new MongoDBObject();

            // Rotation once both slots are filled: new becomes base, the old base collection is
            // dropped, and this run becomes new. The second run only fills new, so a feed keeps at
            // most two collect collections.
            if (document.get(NEW_COLLECTION_FIELD) != null) {
                String oldBase = (String) document.get(BASE_COLLECTION_FIELD);
                // Runs A, B, C: after A, base=A. After B, base=A and new=B. After C, base=B,
                // new=C, and A is dropped.
                builder.append(BASE_COLLECTION_FIELD, document.get(NEW_COLLECTION_FIELD));
                // delete from shodan manager previous collect
                ShodanDaoFactory.dropCollectDynamicDao(oldBase);
            }
            builder.append(NEW_COLLECTION_FIELD, newDynamiCollectTitle);
            builder.add(DURATION_COLLEC_FIELD, duration);

            update.put("$set", builder.get());
            // upsert and multi are false, so only the document found above is updated.
            ShodanDaoFactory.getCollectsDao().update(req, update, false, false);
        } else { // insert
            // First run: only base is set, and mergeCollects then has nothing to compare.
            builder.add(FEED_COLLECT_FIELD, feedId);
            builder.add(BASE_COLLECTION_FIELD, newDynamiCollectTitle);
            builder.add(DURATION_COLLEC_FIELD, duration);
            ShodanDaoFactory.getCollectsDao().insert(builder.get(), WriteConcern.ACKNOWLEDGED);
        }
    }

    /**
     * Merge difference between two dynamic collect in order to be to export datas by a report.
     *
     * @param feedId id of feed collect.
     */
    public void mergeCollects(Integer feedId) {
        Feed feed = dataManager.getFeed(feedId);
        ShodanManager.Type type = ShodanManager.Type.fromValueIgnoreCase(feed.get(FeedSettingsEnum.QUERY_TYPE));
        DBObject findObject = ShodanDaoFactory.getCollectsDao()
                .findOne(new BasicDBObject(FEED_COLLECT_FIELD, feedId));
        if (findObject != null) {
            String baseCollectName = (String) findObject.get(BASE_COLLECTION_FIELD);
            String newCollectName = (String) findObject.get(NEW_COLLECTION_FIELD);
            // isNoneEmpty treats null and "" as absent, so a missing new field leaves
            // newCollectDao null.
            CollectDynamicDao baseCollectDao = (StringUtils.isNoneEmpty(baseCollectName) ? ShodanDaoFactory.getCollectDynamicDao(baseCollectName) : null);
            CollectDynamicDao newCollectDao = (StringUtils.isNoneEmpty(newCollectName) ? ShodanDaoFactory.getCollectDynamicDao(newCollectName) : null);

            final BasicDBList compareDbObject = new BasicDBList();
            final BasicDBList removeDbObject = new BasicDBList();
            final BasicDBList addDbObject = new BasicDBList();

            // A merge needs a new collection. With only a base, the three lists stay empty.
            if (newCollectDao != null) {
                switch (type) {
                    case QUERY_SEARCH:
                        mergeCollectsForHostSearch(baseCollectDao, newCollectDao, compareDbObject, removeDbObject, addDbObject);
                        break;
                    case IP_SEARCH:
                        mergeCollectsForIpSearch(baseCollectDao, newCollectDao, compareDbObject, removeDbObject, addDbObject);
                        break;
                    default:
                        break;
                }
            } else {
                LOG.warn("Only one collect for feed #{}", feedId);
            }

            // Written even when nothing was compared, so the feed's previous report is replaced by
            // one with three empty lists.
            createReportFile(feedId, compareDbObject, addDbObject, removeDbObject);
        } else {
            LOG.warn("Nothing to merge for feed #{}", feedId);
        }
    }

    /**
     * Merge {@link com.fenrerex.mediacentric.coredb.mongodb.dao.shodan.CollectDynamicDao}.
     * <p>
     * Use with {@link com.restshodan.client.type.api.host.search.HostSearchResponse} creation.
     *
     * @param baseCollectDao     the base dynamic collection.
     * @param newCollectDao      the new dynamic collection.
     * @param compareDbObject    receives the diffs of documents found in both collections.
     * @param removeDbObject     receives the ids of documents only in the base collection.
     * @param addDbObject        receives the ids of documents only in the new collection.
     */
    private void mergeCollectsForHostSearch(CollectDynamicDao baseCollectDao, CollectDynamicDao newCollectDao,
                                            BasicDBList compareDbObject, BasicDBList removeDbObject, BasicDBList addDbObject) {
        // Hosts are matched by ipstr and port. In the first pass, each base host is either diffed
        // with its new twin or listed as removed.
        try (DBCursor baseCollectCursor = baseCollectDao.find((DBObject) null)) {
            while (baseCollectCursor.hasNext()) {
                DBObject baseDocument = baseCollectCursor.next();
                DBObject search = new BasicDBObject();
                search.put("ipstr", baseDocument.get("ipstr"));
                search.put("port", baseDocument.get("port"));
                DBObject newDocument = newCollectDao.findOne(search);

                if (newDocument != null) {
                    HostSearchResponse baseHostSearchResponse = hostSearchResponseMapper.fromDbObject(Arrays.asList(baseDocument));
                    HostSearchResponse newHostSearchResponse = hostSearchResponseMapper.fromDbObject(Arrays.asList(newDocument));
                    // Each stored document is one Match. Wrapping it in a one-element list and
                    // taking get(0) reuses the page mapper for a single entry.
                    IDiff.DiffResult result = matchesHostSearchResponseDiff.diff((Match) baseHostSearchResponse.getMatches().get(0), (Match) newHostSearchResponse.getMatches().get(0));
                    Gson gson = new Gson();
                    DBObject tmpDbObject = new BasicDBObject();
                    tmpDbObject.put(BASE_DOCUMENT_ID_FIELD, ((ObjectId) baseDocument.get("_id")).toString());
                    tmpDbObject.put(NEW_DOCUMENT_ID_FIELD, ((ObjectId) newDocument.get("_id")).toString());
                    // The diff goes through Gson JSON and JSON.parse so it can be stored as a
                    // DBObject.
                    tmpDbObject.put("diff", JSON.parse(gson.toJson(result)));
                    compareDbObject.add(tmpDbObject);
                } else {
                    BasicDBObjectBuilder builder = new BasicDBObjectBuilder();
                    builder.add(BASE_DOCUMENT_ID_FIELD, ((ObjectId) baseDocument.get("_id")).toString());
                    removeDbObject.add(builder.get());
                }
            }
            // The second pass only looks for new hosts missing from base; hosts found in both were
            // handled in the first pass.
            try (DBCursor newCollectCursor = newCollectDao.find((DBObject) null)) {
                while (newCollectCursor.hasNext()) {
                    DBObject newDocument = newCollectCursor.next();
                    DBObject search = new BasicDBObject();
                    search.put("ipstr", newDocument.get("ipstr"));
                    search.put("port", newDocument.get("port"));
                    DBObject baseDocument = baseCollectDao.findOne(search);
                    if (baseDocument == null) {
                        BasicDBObjectBuilder builder = new BasicDBObjectBuilder();
                        builder.add(NEW_DOCUMENT_ID_FIELD, ((ObjectId) newDocument.get("_id")).toString());
                        addDbObject.add(builder.get());
                    }
                }
            }
        }
    }

    /**
     * Merge {@link com.fenrerex.mediacentric.coredb.mongodb.dao.shodan.CollectDynamicDao}.
     * <p>
     * Use with {@link com.restshodan.client.type.api.host.ip.HostIpResponse} creation.
     *
     * @param baseCollectDao     the base dynamic collection.
     * @param newCollectDao      the new dynamic collection.
     * @param compareDbObject    receives the diffs of documents found in both collections.
     * @param removeDbObject     receives the ids of documents only in the base collection.
     * @param addDbObject        receives the ids of documents only in the new collection.
     */
    private void mergeCollectsForIpSearch(CollectDynamicDao baseCollectDao, CollectDynamicDao newCollectDao,
                                          BasicDBList compareDbObject, BasicDBList removeDbObject, BasicDBList addDbObject) {
        try (DBCursor baseCollectCursor = baseCollectDao.find(null)) {
            while (baseCollectCursor.hasNext()) {
                DBObject baseDocument = baseCollectCursor.next();
                DBObject search = new BasicDBObject();
                // The ports query compares the whole array. A host whose port list changed, or
                // came back in another order, counts as removed and added rather than diffed.
                search.put("ip", baseDocument.get("ip"));
                search.put("ports", baseDocument.get("ports"));
                DBObject newDocument = newCollectDao.findOne(search);

                if (newDocument != null) {
                    HostIpResponse baseHostIpResponse = hostIpResponseMapper.fromDbObject(baseDocument);
                    HostIpResponse newHostIpResponse = hostIpResponseMapper.fromDbObject(newDocument);
                    IDiff.DiffResult result = hostIpResponseDiff.diff(baseHostIpResponse, newHostIpResponse);
                    Gson gson = new Gson();
                    DBObject tmpDbObject = new BasicDBObject();
                    tmpDbObject.put(BASE_DOCUMENT_ID_FIELD, ((ObjectId) baseDocument.get("_id")).toString());
                    tmpDbObject.put(NEW_DOCUMENT_ID_FIELD, ((ObjectId) newDocument.get("_id")).toString());
                    tmpDbObject.put("diff", JSON.parse(gson.toJson(result)));
                    compareDbObject.add(tmpDbObject);
                } else {
                    BasicDBObjectBuilder builder = new BasicDBObjectBuilder();
                    builder.add(BASE_DOCUMENT_ID_FIELD, ((ObjectId) baseDocument.get("_id")).toString());
                    removeDbObject.add(builder.get());
                }
            }
            try (DBCursor newCollectCursor = newCollectDao.find((DBObject) null)) {
                while (newCollectCursor.hasNext()) {
                    DBObject newDocument = newCollectCursor.next();
                    DBObject search = new BasicDBObject();
                    search.put("ip", newDocument.get("ip"));
                    search.put("ports", newDocument.get("ports"));
                    DBObject baseDocument = baseCollectDao.findOne(search);
                    if (baseDocument == null) {
                        BasicDBObjectBuilder builder = new BasicDBObjectBuilder();
                        builder.add(NEW_DOCUMENT_ID_FIELD, ((ObjectId) newDocument.get("_id")).toString());
                        addDbObject.add(builder.get());
                    }
                }
            }
        }
    }

    /**
     * Generate export reports.
     *
     * @param feedId             id of feed collect.
     * @param compareDbObject    the diffs of documents found in both collections.
     * @param addDbObject        the ids of added documents.
     * @param removeDbObject     the ids of removed documents.
     */
    private void createReportFile(Integer feedId, BasicDBList compareDbObject, BasicDBList addDbObject,
                                  BasicDBList removeDbObject) {
        // EXPOSED_STORAGE is prefixed with no separator, so it must end with one. Feed 12 gives
        // "shodan/12_export_" plus twelve digits and ".json" under it.
        final String fileName =
                String.format("%sshodan/%s_export_%s.json",
                        ApplicationProperties.getInstance().EXPOSED_STORAGE, feedId, dateTimeFormatter.print(DateTime.now()));
        File file = PathUtils.getLocalPath(fileName);

        try {
            File parent = file.getParentFile();
            FileUtils.forceMkdir(parent);
            // Older exports of this feed are deleted first, so one report per feed remains. The
            // anchored pattern keeps feed 112's "112_export_" files out of feed 12's cleanup.
            final FileFilter fileFilter = new RegexFileFilter("^" + feedId + "_export_.*\\.json$");
            final File[] files = parent.listFiles(fileFilter);
            for (File f : files) {
                FileUtils.deleteQuietly(f);
            }
        } catch (IOException e) {
            LOG.error(e.getMessage());
        }

        try (Writer writer = new FileWriter(file)) {
            BasicDBObjectBuilder builder = new BasicDBObjectBuilder();
            // Report layout: "merged" holds base_id, new_id and diff per matched host, "added"
            // holds new_id and "removed" holds base_id.
            builder.add("merged", compareDbObject);
            builder.add("added", addDbObject);
            builder.add("removed", removeDbObject);
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(builder.get(), writer);
        } catch (IOException e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * Delete dynamic collect with given id
     *
     * @param id feed collect id.
     */
    public void deleteAll(Integer id) {
        // Drops both collect collections of the feed, then the document that names them.
        DBObject findObject = ShodanDaoFactory.getCollectsDao().findOne(new BasicDBObject(FEED_COLLECT_FIELD, id));
        if (findObject != null) {
            String baseCollectName = (String) findObject.get(BASE_COLLECTION_FIELD);
            String newCollectName = (String) findObject.get(NEW_COLLECTION_FIELD);
            if (StringUtils.isNoneEmpty(baseCollectName)) {
                ShodanDaoFactory.dropCollectDynamicDao(baseCollectName);
            }
            if (StringUtils.isNoneEmpty(newCollectName)) {
                ShodanDaoFactory.dropCollectDynamicDao(newCollectName);
            }

            ShodanDaoFactory.getCollectsDao().remove(findObject);
        }
    }

    public DataManager getDataManager() {
        return dataManager;
    }

}
