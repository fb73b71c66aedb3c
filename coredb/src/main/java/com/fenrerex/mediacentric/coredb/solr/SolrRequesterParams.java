package com.fenrerex.mediacentric.coredb.solr;

/**
 * Solr fields used for highlighting; toString() is the field name.
 */
public enum SolrRequesterParams {
    HL_FL_CONTENT("content"),
    HL_FL_DESCRIPTION("description");

    private final String field;

    SolrRequesterParams(String field) {
        this.field = field;
    }

    @Override
    public String toString() {
        return field;
    }
}
