/*
 * Tests whether a document's text satisfies a single filter query, using a Luwak Monitor together
 * with the analyzer and synonyms held by PercolationServiceBase. setFilterQuery creates the
 * monitor that matches and getExpandedQuery rely on. Each call closes and replaces the previous
 * monitor, so only one query, under id "1", is active at a time. matches(SolrDocument) joins the
 * title, description and content, delegates to matches(String, String), and may retry with the
 * translated fields.
 */
package com.fenrerex.mediacentric.filtering.alerter;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.coredb.data.AliasTermDAO;
import com.fenrerex.mediacentric.filtering.percolation.PercolationServiceBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.solr.common.SolrDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.flax.luwak.InputDocument;
import uk.co.flax.luwak.Matches;
import uk.co.flax.luwak.Monitor;
import uk.co.flax.luwak.MonitorQuery;
import uk.co.flax.luwak.QueryMatch;
import uk.co.flax.luwak.UpdateException;
import uk.co.flax.luwak.matchers.SimpleMatcher;
import uk.co.flax.luwak.presearcher.TermFilteredPresearcher;
import uk.co.flax.luwak.queryparsers.LuceneQueryParser;

public class AlertStrictFilter extends PercolationServiceBase
{    
    private static final Logger LOGGER = LoggerFactory.getLogger(AlertStrictFilter.class);
    /**
     * Token appended after the joined text of every non-empty document, so matched text always
     * ends with it.
     */
    private static final String FQ_REPLACEMENT = "ALWAYSTHEREVALUEREPLACEMENT";

    /**
     * Fields read in this order; their "_translated" counterparts are read in the second pass.
     */
    private static final String[] CONTENT_FIELDS = new String[] {
        CamelUtils.cleanKeyPrefix("mc_doc_title", true, true),
        CamelUtils.cleanKeyPrefix("mc_doc_description", true, true),
        CamelUtils.cleanKeyPrefix("mc_doc_content", true, true)
    };

    /**
     * The super call must come first. The analyzer is then replaced by a StandardAnalyzer with an
     * empty stop-word set, so no word is dropped from queries or text, and synonyms are loaded
     * afterwards.
     */
    public AlertStrictFilter(AliasTermDAO _aliasTermDAO) throws Exception {

        super(_aliasTermDAO, false);

        CharArraySet noStopWords = new CharArraySet(new ArrayList<>(), true);
        this.analyzer = new StandardAnalyzer(new CharArraySet(noStopWords, true));

        this.loadSynonymsFromSolr(null);
    }

    public void setFilterQuery(String query) throws IOException {

        // Closing the old monitor before creating a new one releases its resources; the query it
        // held is discarded.
        if (this.monitor != null) this.monitor.close();
        this.monitor = new Monitor(new LuceneQueryParser("text", this.analyzer), new TermFilteredPresearcher());
        // With a null or empty query the new monitor holds no queries, so every later match call
        // finds nothing.
        if (StringUtils.isNotEmpty(query)) {

            final List<MonitorQuery> queries = new ArrayList<>();
            try {
                // The characters ! . : / ? , & # ~ { ^ become spaces before parsing, so "foo.bar"
                // is parsed as "foo bar". Failures are only logged, not thrown, so the caller
                // keeps a monitor that may lack the query.
                addQuery(queries, "1", query.trim().replaceAll("[!.:/?,&#~{^]", " "), null);
                this.monitor.update(queries);
            } catch (IOException ex) {
                LOGGER.error("Failed to store feed queries", ex);
            } catch (UpdateException ex) {
                LOGGER.error("Failed to update feed queries", ex);
                ex.errors.forEach(e -> LOGGER.error("Invalid filter : {}", e.toString()));
            }
        }
    }

    /**
     * Returns the stored text of query "1", or "" when no query is stored or the lookup fails.
     */
    public String getExpandedQuery() {
        try {
            MonitorQuery q = this.monitor.getQuery("1");
            if (q == null) return "";
            return q.getQuery();
        } catch (IOException ex) {
            LOGGER.warn("Failed to find query : {}", ex.getMessage());
            return "";
        }
    }

    /**
     * Builds a one-field document analysed with the same analyzer as the queries, then reports
     * whether any monitor query matched it.
     */
    public boolean matches(String rawUid, String rawText) throws IOException {
        
        final Date t0 = new Date();

        LOGGER.trace("Matching with content = {}", rawText);
        final InputDocument doc = InputDocument.builder(rawUid)
                                    .addField("text", rawText, this.analyzer)
                                    .build();
        final Matches<QueryMatch> docMatches = this.monitor.match(doc, SimpleMatcher.FACTORY);
        final Date t1 = new Date();
        
        final int matchCount = docMatches.getMatchCount(rawUid);
        LOGGER.debug("Match content for uid {} in {} milliseconds = {}",
                      rawUid, docMatches.getSearchTime(), matchCount);
        
        return (matchCount > 0);
    }

    /**
     * Joins title, description and content with newlines and skips blank fields. Text with nothing
     * in it never matches. The "_translated" fields are tried only when the first pass fails and
     * the document has a target_lang field.
     */
    public boolean matches(SolrDocument solrDocument) throws IOException {
        
        final String uid = (String) solrDocument.getFieldValue(CamelUtils.cleanKeyPrefix("mc_doc_uid", true, true));
        
        StringBuilder sb = new StringBuilder();
        for (String key : CONTENT_FIELDS) {
            final String val = (String) solrDocument.getFieldValue(key);
            if (StringUtils.isNotBlank(val)) {
                if (sb.length() > 0) sb.append("\n");
                sb.append(val.trim());
            }
        }
        // The marker is added only when some text exists. An all-blank document therefore stays
        // empty and never reaches the matcher. For example, title "A", a blank description and
        // content "B" give "A\nB\n" followed by the marker.
        if (sb.length() > 0) sb.append("\n").append(FQ_REPLACEMENT);

        boolean ok = (sb.length() > 0) && matches(uid, sb.toString());
        
        // The translated pass runs only after the first pass fails and the target-language field
        // is present.
        if (!ok && solrDocument.containsKey(CamelUtils.cleanKeyPrefix("mc_doc_target_lang", true, true))) {

            // try matching the translated fields a 2nd time
            sb = new StringBuilder();
            for (String key : CONTENT_FIELDS) {
                final String val = (String) solrDocument.getFieldValue(key + "_translated");
                if (StringUtils.isNotBlank(val)) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(val.trim());
                }
            }
            if (sb.length() > 0) sb.append("\n").append(FQ_REPLACEMENT);

            ok = (sb.length() > 0) && matches(uid, sb.toString());
        }
        
        return ok;
    }
}
