package com.fenrerex.mediacentric.coredb.solr.utils;

import java.util.Map;

/**
 * Solr query helpers.
 */
public final class QueryUtils {

    private QueryUtils() {
    }

    /** The query with each filter (field, value) added as a required clause "field:value". */
    public static String transformSolrQuery(String query, Map<String, String> filters) {
        StringBuilder result = new StringBuilder("(").append(query).append(')');
        if (filters != null) {
            filters.forEach((field, value) -> result.append(" AND ").append(field).append(':').append(value));
        }
        return result.toString();
    }
}
