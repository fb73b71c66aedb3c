/*
 * Runs Solr facet queries that fetch no documents and return only the counts of the most frequent
 * values of each requested field; facetTop10 passes a top of 10 to facetTopN.
 */
package com.fenrerex.mediacentric.indexer.utils;

import com.fenrerex.mediacentric.coredb.solr.SolrUtils;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;

public class SolrConnection {


    public QueryResponse facetTop10(String query, String... facets) throws SolrServerException {
        return this.facetTopN(query, 10, facets);
    }


    /**
     * The facet limit applies to each field separately, so two fields with top 5 give up to 5
     * values each.
     */
    public QueryResponse facetTopN(String query, int top, String... facets) throws SolrServerException {
        // No documents are fetched, only the facet counts
        SolrQuery solrQuery = new SolrQuery().setQuery(query)
                .setFacet(true)
                .setRows(0)
                .setFacetLimit(top)
                .addFacetField(facets);

        // The query is sent to the server that SolrUtils.getServer() returns on each call.
        return SolrUtils.getServer().query(solrQuery);
    }

}
