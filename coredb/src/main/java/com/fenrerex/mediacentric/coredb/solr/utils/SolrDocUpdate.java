package com.fenrerex.mediacentric.coredb.solr.utils;

import java.io.IOException;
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
