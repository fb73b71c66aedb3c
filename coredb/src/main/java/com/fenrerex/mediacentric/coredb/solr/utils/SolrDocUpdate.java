package com.fenrerex.mediacentric.coredb.solr.utils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * An atomic update of one indexed document, the JSON body of the indexer's update messages:
 * {"uid": ..., "fieldsToSet": {field: value}, "fieldsToUpdate": {field: values to add}}.
 */
public class SolrDocUpdate {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String uid;

    private Map<String, Object> fieldsToSet;

    private Map<String, Object> fieldsToUpdate;

    public SolrDocUpdate() {
    }

    /** An update of the document uid, its operations added after. */
    public SolrDocUpdate(String uid) {
        this(new LinkedHashMap<>(), new LinkedHashMap<>(), uid);
    }

    /** An update setting the fields of {@code fieldsToSet} and adding the values of {@code fieldsToUpdate} (may be null). */
    public SolrDocUpdate(Map<String, Object> fieldsToSet, Map<String, Object> fieldsToUpdate, String uid) {
        this.uid = uid;
        this.fieldsToSet = fieldsToSet == null ? new LinkedHashMap<>() : new LinkedHashMap<>(fieldsToSet);
        this.fieldsToUpdate = fieldsToUpdate == null ? new LinkedHashMap<>() : new LinkedHashMap<>(fieldsToUpdate);
    }

    /** Sets the field to the value; a null value removes the field. */
    public void addFieldToSet(String field, Object value) {
        fieldsToSet.put(field, value);
    }

    /** The JSON of the update, as {@link #fromJson(String)} reads it. */
    public String toJson() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot write the update of " + uid, ex);
        }
    }

    /** The update read from its JSON, or null when the text is not one. */
    public static SolrDocUpdate fromJson(String json) {
        try {
            return MAPPER.readValue(json, SolrDocUpdate.class);
        } catch (IOException ex) {
            return null;
        }
    }

    public String getUid() {
        return uid;
    }

    public Map<String, Object> getFieldsToSet() {
        return fieldsToSet;
    }

    public Map<String, Object> getFieldsToUpdate() {
        return fieldsToUpdate;
    }
}
