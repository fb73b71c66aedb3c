package com.fenrerex.mediacentric.coredb.mongodb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Object access to the platform's MongoDB database (Spring bean "mongoService"): objects are read
 * from the collection their class is mapped to (its @Document annotation, or the "collections"
 * setting: class name to collection name) and saved in the collection given.
 */
public class MongoService {

    private final MongoTemplate template;

    private Map<String, String> collections = new HashMap<>();

    public MongoService() {
        this.template = new MongoTemplate(MediacentricDaoFactory.client(), MediacentricDaoFactory.databaseName());
    }

    public void setCollections(Map<String, String> collections) {
        this.collections = collections;
    }

    private String collection(Class<?> type) {
        String mapped = collections.get(type.getName());
        return mapped != null ? mapped : template.getCollectionName(type);
    }

    /** The objects of the class's collection that match the query. */
    public <T> List<T> findByQuery(Query query, Class<T> type) {
        return template.find(query, type, collection(type));
    }

    /** Inserts or replaces (same id) the object in the collection. */
    public void save(Object object, String collection) {
        template.save(object, collection);
    }
}
