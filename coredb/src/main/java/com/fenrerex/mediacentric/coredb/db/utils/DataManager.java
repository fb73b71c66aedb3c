package com.fenrerex.mediacentric.coredb.db.utils;

import java.util.List;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.BroadcasterCategory;
import com.fenrerex.mediacentric.coredb.db.Country;
import com.fenrerex.mediacentric.coredb.db.Device;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedCategory;
import com.fenrerex.mediacentric.coredb.db.FeedSettings;
import com.fenrerex.mediacentric.coredb.db.SystemSettings;
import com.fenrerex.mediacentric.coredb.db.configuration.Configuration;
import com.fenrerex.mediacentric.coredb.db.InformationContext;
import com.fenrerex.mediacentric.coredb.db.Language;
import com.fenrerex.mediacentric.coredb.db.MediumEntity;
import com.fenrerex.mediacentric.coredb.db.Module;

/**
 * Facade of the relational store (Spring bean "dataManager"): look-ups of feeds and reference rows,
 * and writes. Every call uses its own EntityManager; returned entities are detached.
 */
public class DataManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataManager.class);

    private final PersistenceManager persistenceManager;

    public DataManager(PersistenceManager persistenceManager) {
        this.persistenceManager = persistenceManager;
    }

    public PersistenceManager getPersistenceManager() {
        return persistenceManager;
    }

    /** Runs the work with a new EntityManager, closed after. */
    public <T> T read(Function<EntityManager, T> work) {
        EntityManager em = persistenceManager.getNewEntityManager();
        try {
            return work.apply(em);
        } finally {
            em.close();
        }
    }

    /** The first row of the JPQL query with positional parameters, or null. */
    public <T> T single(String jpql, Class<T> type, Object... params) {
        List<T> rows = list(jpql, type, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The rows of the JPQL query with positional parameters. */
    public <T> List<T> list(String jpql, Class<T> type, Object... params) {
        return read(em -> {
            TypedQuery<T> query = em.createQuery(jpql, type);
            for (int i = 0; i < params.length; i++) {
                query.setParameter(i + 1, params[i]);
            }
            return query.getResultList();
        });
    }

    private <T> T byName(Class<T> type, String name) {
        return single("SELECT e FROM " + type.getSimpleName() + " e WHERE e.name = ?1", type, name);
    }

    public Feed getFeed(Integer feedId) {
        return feedId == null ? null : read(em -> em.find(Feed.class, feedId));
    }

    public List<Feed> getFeedsByBroadcasterCategory(Integer categoryId) {
        return list("SELECT f FROM Feed f WHERE f.broadcasterCategory.id = ?1 ORDER BY f.feedId", Feed.class,
                categoryId);
    }

    public List<Feed> getFeedsByBroadcasterCategoryAndFeedCategory(Integer broadcasterCategoryId,
            Integer feedCategoryId) {
        return list("SELECT f FROM Feed f WHERE f.broadcasterCategory.id = ?1 AND f.category.id = ?2"
                + " ORDER BY f.feedId", Feed.class, broadcasterCategoryId, feedCategoryId);
    }

    public List<Feed> getFeedsByModule(Module module) {
        return list("SELECT f FROM Feed f WHERE f.module = ?1 ORDER BY f.feedId", Feed.class, module);
    }

    /** The OTA/satellite feed whose query is the channel id, or null. */
    public Feed getOTASatFeed(Integer channelId) {
        return single("SELECT DISTINCT f FROM Feed f JOIN f.queries q WHERE f.module.name = ?1 AND q.query = ?2",
                Feed.class, MediacentricModule.OTASAT.getName(), String.valueOf(channelId));
    }

    private List<Feed> feedsOfModule(MediacentricModule module) {
        return list("SELECT f FROM Feed f WHERE f.module.name = ?1 ORDER BY f.feedId", Feed.class, module.getName());
    }

    private List<Feed> feedsOfModule(MediacentricModule module, boolean active) {
        return list("SELECT f FROM Feed f WHERE f.module.name = ?1 AND " + (active ? "f.status = 1" : "f.status <> 1")
                + " ORDER BY f.feedId", Feed.class, module.getName());
    }

    /** The feeds of the module whose setting has that value. */
    private List<Feed> feedsBySetting(MediacentricModule module, FeedSettingsEnum key, String value) {
        return list("SELECT DISTINCT f FROM Feed f JOIN f.settings s WHERE (?1 IS NULL OR f.module.name = ?1)"
                + " AND s.feedSettingsPK.sKey = ?2 AND s.sValue = ?3 ORDER BY f.feedId", Feed.class,
                module == null ? null : module.getName(), key.name(), value);
    }

    /** The feed of that name in the module of that name, or null. */
    public Feed getFeedByNameAndModule(String name, String moduleName) {
        return single("SELECT f FROM Feed f WHERE f.name = ?1 AND f.module.name = ?2 ORDER BY f.feedId", Feed.class,
                name, moduleName);
    }

    public List<Feed> getNNTPFeeds() {
        return feedsOfModule(MediacentricModule.NNTP);
    }

    /**
     * The Twitter feeds to stream: the active ones and the new ones pending (status 9), which the
     * stream crawler activates; null when the store cannot be read.
     */
    public List<Feed> getTwitterFeeds() {
        try {
            return list("SELECT f FROM Feed f WHERE f.module.name = ?1 AND f.status IN (1, 9) ORDER BY f.feedId", Feed.class,
                    MediacentricModule.TWITTER.getName());
        } catch (RuntimeException ex) {
            LOGGER.error("Failed to read the Twitter feeds: {}", ex.getMessage(), ex);
            return null;
        }
    }

    /** The Twitter feeds, only the active ones or all. */
    public List<Feed> getTwitterFeeds(boolean activeOnly) {
        return activeOnly ? feedsOfModule(MediacentricModule.TWITTER, true) : feedsOfModule(MediacentricModule.TWITTER);
    }

    public List<Feed> getShodanFeeds() {
        return feedsOfModule(MediacentricModule.SHODAN);
    }

    public List<Feed> getHornetFeeds() {
        return feedsOfModule(MediacentricModule.HORNET);
    }

    /** The Hornet feed whose query is the Hornet project id, or null. */
    public Feed getHornetFeed(String projectId) {
        return single("SELECT DISTINCT f FROM Feed f JOIN f.queries q WHERE f.module.name = ?1 AND q.query = ?2",
                Feed.class, MediacentricModule.HORNET.getName(), projectId);
    }

    /** The Hornet feeds crawling from that URL. */
    public List<Feed> getHornetFeedsByUrl(String url) {
        return feedsBySetting(MediacentricModule.HORNET, FeedSettingsEnum.FEED_URL, url);
    }

    /** The meta-search feeds of a component (the module name they record, e.g. "LinkedIn"). */
    public List<Feed> getMetaFeeds(String component) {
        return feedsBySetting(null, FeedSettingsEnum.CAMEL_COMPONENT, component);
    }

    public List<Feed> getYoutubeFeedsByActivation(boolean active) {
        return feedsOfModule(MediacentricModule.YOUTUBE, active);
    }

    public List<Feed> getDailymotionFeedsByActivation(boolean active) {
        return feedsOfModule(MediacentricModule.DAILYMOTION, active);
    }

    /** The YouTube feeds of that activation whose comments are (or are not) fetched. */
    public List<Feed> getYoutubeFeedsByActivationAndComments(boolean active, boolean comments) {
        return withComments(getYoutubeFeedsByActivation(active), comments);
    }

    public List<Feed> getDailymotionFeedsByActivationAndComments(boolean active, boolean comments) {
        return withComments(getDailymotionFeedsByActivation(active), comments);
    }

    private static List<Feed> withComments(List<Feed> feeds, boolean comments) {
        feeds.removeIf(f -> Boolean.parseBoolean(f.get(FeedSettingsEnum.FETCH_COMMENTS)) != comments);
        return feeds;
    }

    /** The active feeds of the direct downloader. */
    public List<Feed> getActiveDownloaderFeeds() {
        return feedsOfModule(MediacentricModule.DIRECT_DOWNLOAD, true);
    }

    /** Turns the comments download of the feed on or off; "" when done, else the error. */
    public String switchCommentsDowloadForFeed(Boolean activation, Integer feedId) {
        Feed feed = getFeed(feedId);
        if (feed == null) {
            return "Feed " + feedId + " not found";
        }
        feed.set(FeedSettingsEnum.FETCH_COMMENTS, String.valueOf(Boolean.TRUE.equals(activation)));
        return merge(feed) ? "" : "Failed to store the comments download of feed " + feedId;
    }

    /** The value of the system setting, or "" when there is none (callers fall back on their properties). */
    public String getSystemSetting(String key) {
        SystemSettings setting = read(em -> em.find(SystemSettings.class, key));
        return setting == null || setting.getContent() == null ? "" : setting.getContent();
    }

    public Configuration getConfiguration(Integer id) {
        return id == null ? null : read(em -> em.find(Configuration.class, id));
    }

    public InformationContext getInformationContextById(Integer contextId) {
        return contextId == null ? null : read(em -> em.find(InformationContext.class, contextId));
    }

    /** The stored medium of the same name, stored first when there is none. */
    public MediumEntity ensureStored(MediumEntity medium) {
        MediumEntity stored = getMediumEntity(medium.getName());
        return stored != null ? stored : (MediumEntity) mergeAndReturn(medium);
    }

    /** Inserts a new setting of a stored feed (given by the id of its key). */
    public void persist(FeedSettings setting) {
        EntityManager em = persistenceManager.getNewEntityManager();
        EntityTransaction tx = em.getTransaction();
        try {
            tx.begin();
            setting.setFeed(em.getReference(Feed.class, setting.getFeedSettingsPK().getFeedId()));
            em.persist(setting);
            tx.commit();
        } finally {
            if (tx.isActive()) {
                tx.rollback();
            }
            em.close();
        }
    }

    public BroadcasterCategory getBroadcasterCategory(String name) {
        return byName(BroadcasterCategory.class, name);
    }

    public FeedCategory getFeedCategory(String name) {
        return byName(FeedCategory.class, name);
    }

    public Device getDevice(String name) {
        return byName(Device.class, name);
    }

    public MediumEntity getMediumEntity(String name) {
        return byName(MediumEntity.class, name);
    }

    /** The module row of the constant, null for none. */
    public Module getModuleByEnum(MediacentricModule module) {
        return module == null ? null : byName(Module.class, module.getName());
    }

    public Country getCountry(String iso3Code) {
        return read(em -> em.find(Country.class, iso3Code));
    }

    public Language getLanguage(String code) {
        return code == null ? null : read(em -> em.find(Language.class, code));
    }

    /** The context whose id (when the value is a number) or label is the value, or null. */
    public InformationContext getInformationContextByIdOrName(String idOrName) {
        if (idOrName != null && idOrName.matches("\\d+")) {
            InformationContext byId = read(em -> em.find(InformationContext.class, Integer.valueOf(idOrName)));
            if (byId != null) {
                return byId;
            }
        }
        return single("SELECT c FROM InformationContext c WHERE c.label = ?1", InformationContext.class, idOrName);
    }

    /** Runs a named query with one positional parameter and returns its first result, or null. */
    public Object execNamed(String queryName, Object param, Class<?> type) {
        return read(em -> {
            List<?> rows = em.createNamedQuery(queryName, type).setParameter(1, param).setMaxResults(1)
                    .getResultList();
            return rows.isEmpty() ? null : rows.get(0);
        });
    }

    /**
     * Stores the entity (inserted when it has no id yet, merged otherwise) and returns the stored
     * state; a new entity gets its generated id.
     */
    public Object mergeAndReturn(Object entity) {
        EntityManager em = persistenceManager.getNewEntityManager();
        EntityTransaction tx = em.getTransaction();
        try {
            tx.begin();
            Object stored = entity;
            if (persistenceManager.getFactory().getPersistenceUnitUtil().getIdentifier(entity) == null) {
                em.persist(entity);
            } else {
                stored = em.merge(entity);
            }
            tx.commit();
            if (entity instanceof Feed && stored != entity) {
                ((Feed) entity).takeQueryIds((Feed) stored);
            }
            return stored;
        } finally {
            if (tx.isActive()) {
                tx.rollback();
            }
            em.close();
        }
    }

    /** Runs a JPQL update or delete with positional parameters; returns the number of rows changed. */
    public int execute(String jpql, Object... params) {
        EntityManager em = persistenceManager.getNewEntityManager();
        EntityTransaction tx = em.getTransaction();
        try {
            tx.begin();
            javax.persistence.Query query = em.createQuery(jpql);
            for (int i = 0; i < params.length; i++) {
                query.setParameter(i + 1, params[i]);
            }
            int count = query.executeUpdate();
            tx.commit();
            return count;
        } finally {
            if (tx.isActive()) {
                tx.rollback();
            }
            em.close();
        }
    }

    /** Stores the entity like {@link #mergeAndReturn(Object)}; false when the store failed. */
    public boolean merge(Object entity) {
        try {
            mergeAndReturn(entity);
            return true;
        } catch (RuntimeException ex) {
            LOGGER.error("Failed to store {}: {}", entity, ex.getMessage(), ex);
            return false;
        }
    }
}
