package com.fenrerex.mediacentric.coredb.db.utils;

import java.util.List;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.coredb.db.BroadcasterCategory;
import com.fenrerex.mediacentric.coredb.db.Country;
import com.fenrerex.mediacentric.coredb.db.Device;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedCategory;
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

    private <T> T read(Function<EntityManager, T> work) {
        EntityManager em = persistenceManager.getNewEntityManager();
        try {
            return work.apply(em);
        } finally {
            em.close();
        }
    }

    private <T> T single(String jpql, Class<T> type, Object... params) {
        List<T> rows = list(jpql, type, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private <T> List<T> list(String jpql, Class<T> type, Object... params) {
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

    public Module getModuleByEnum(MediacentricModule module) {
        return byName(Module.class, module.getName());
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
