package com.fenrerex.mediacentric.coredb.db.utils;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;

/**
 * Reads the JSON metadata of a feed query ({"title": ..., "search_terms" or "searchTerms": ..., "url": ...}).
 */
public final class FeedQueryMetadataHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private FeedQueryMetadataHelper() {
    }

    /** The value of the metadata field, or null when absent or when the metadata is not JSON. */
    private static String field(FeedQuery query, String name) {
        String metadata = query == null ? null : query.getMetadata();
        if (metadata == null || metadata.isBlank()) {
            return null;
        }
        try {
            Object value = MAPPER.readValue(metadata, Map.class).get(name);
            return value == null ? null : value.toString();
        } catch (IOException ex) {
            return null;
        }
    }

    public static String getTitle(FeedQuery query) {
        return field(query, "title");
    }

    public static String getSearchTerms(FeedQuery query) {
        String terms = field(query, "search_terms");
        return terms != null ? terms : field(query, "searchTerms");
    }

    public static String getUrl(FeedQuery query) {
        return field(query, "url");
    }
}
