/*
 * Matches document text against tagging filters held in a Luwak Monitor and reports which tags the
 * text earns. The constructor builds an analyzer with no stop words and a monitor that parses
 * queries on the field "text". loadFilters then turns each tagged alias in the inherited alias
 * maps into one query whose id is "tag:alias". getTags indexes a text as a one-document batch and
 * splits the ids of the matching queries back into tag and alias. refreshIfNeeded reloads the
 * aliases and rebuilds the filters when a message asks for it.
 */
package com.fenrerex.mediacentric.filtering.tagger;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.data.AliasTermDAO;
import com.fenrerex.mediacentric.filtering.percolation.PercolationServiceBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.FieldType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.flax.luwak.InputDocument;
import uk.co.flax.luwak.Matches;
import uk.co.flax.luwak.Monitor;
import uk.co.flax.luwak.MonitorQuery;
import uk.co.flax.luwak.QueryError;
import uk.co.flax.luwak.QueryMatch;
import uk.co.flax.luwak.UpdateException;
import uk.co.flax.luwak.matchers.SimpleMatcher;
import uk.co.flax.luwak.presearcher.TermFilteredPresearcher;
import uk.co.flax.luwak.queryparsers.LuceneQueryParser;

public class TaggerService extends PercolationServiceBase {

    // template for the identifier of the document being tagged
    private final static String ID_FORMAT = "%d:%s";

    private static final Logger LOGGER = LoggerFactory.getLogger(TaggerService.class);
    private static final FieldType NUM_FIELD_TYPE = new FieldType();

    static {
        NUM_FIELD_TYPE.setStored(true);
        NUM_FIELD_TYPE.setOmitNorms(true);
    }

    public TaggerService(AliasTermDAO aliasTermDAO, boolean active) throws Exception {

        super(aliasTermDAO, active);

        LOGGER.info("IN constructor PercolationService active=" + active);
        this.aliasTermDAO = aliasTermDAO;
        // An empty stop word set makes the analyzer keep every word, so filters can match words
        // StandardAnalyzer would otherwise drop; the same analyzer serves both the queries and the
        // documents.
        final CharArraySet noStopWords = new CharArraySet(new ArrayList<>(), true);
        analyzer = new StandardAnalyzer(new CharArraySet(noStopWords, true));

        // The parser's default field "text" is the field getTags fills, so an unqualified filter
        // term searches the document text.
        monitor = new Monitor(new LuceneQueryParser("text", analyzer), new TermFilteredPresearcher());
        // load the tagging filters
        loadFilters();
    }

    public boolean loadFilters() {
        // Nothing is loaded while the service is inactive or when no alias has a tag; false is
        // then returned and the monitor keeps its current queries.
        if (!aliasTag.isEmpty() && isActive()) {
            LOGGER.info("Loading all tagging filters");

            List<MonitorQuery> queries = new ArrayList<>();
            try {
                // The monitor is cleared first, so each call replaces every filter. Failures below
                // are only logged, and true is still returned.
                monitor.clear();
                for (Map.Entry e : aliasMap.entrySet()) {
                    // an alias without a tag only expands the filters that name it
                    if (aliasTag.get(e.getKey().toString()) == null) continue;
                    // One leading underscore is stripped from the alias: tag "city" for alias
                    // "_paris" gives the id "city:paris".
                    String queryId = String.format("%s:%s", aliasTag.get(e.getKey().toString()), e.getKey().toString().replaceFirst("^_", ""));
                    addQuery(queries, 
                             queryId, 
                             e.getValue().toString(),
                             null);
                    LOGGER.info("Added query id {}  expr {}", queryId, e.getValue().toString());
                }
                monitor.update(queries);
                LOGGER.info("Loaded {} tagging filter queries", queries.size());
            } catch (IOException ex) {
                LOGGER.error("Failed to store tagging filter queries", ex);
            } catch (UpdateException ex) {
                LOGGER.error("Failed to update tagging filter queries", ex);
                for (QueryError e : ex.errors) {
                    LOGGER.error("Invalid tagging filter query : {}", e.toString());
                }
            }
            return true;
        } else {
            LOGGER.debug("isActive = " + isActive());
        }
        return false;
    }

    public void addFilter(String filterId, String filterExpr) throws IOException, UpdateException{
        // Unlike loadFilters, this adds a single query without clearing the monitor, and update
        // failures are thrown to the caller.
        List<MonitorQuery> queries = new ArrayList<>();
        addQuery(queries, filterId, filterExpr, null);
        monitor.update(queries);
        LOGGER.info("filter id {} : added {} tagging filter queries", filterId, queries.size());
    }

    public Map<String,Set<String>> getTags(final String content) throws IOException {
        
        // we just create a dummy document id for each document being tagged
        String docId = String.format(ID_FORMAT, 1, "0");
        Date now = new Date();
        InputDocument doc = InputDocument.builder(docId)
                                             .addField("text", 
                                                       content + 
                                                               " " + 
                                                               // marker term appended to every document
                                                               "zzzzalwaystherezzzz", 
                                                         analyzer)
                                             .build();

        Matches<QueryMatch> docMatches = monitor.match(doc, SimpleMatcher.FACTORY);
        now = new Date();

        // The id is "1:0" on every call, and both the count and the matches are read back under
        // that id.
        int matchCount = docMatches.getMatchCount(docId);
        
        LOGGER.info("Matched {} document in {} milliseconds with {} queries => matchcount = {}",
                    docMatches.getBatchSize(), 
                    docMatches.getSearchTime(),
                    docMatches.getQueriesRun(),
                    matchCount);
        
        // populate the tagger answer as a MAP <string tagname, {string1,string2,...}>
        Map<String,Set<String>> tags = new HashMap<>();
        Set<String>val;
        // A query id "city:paris" adds "paris" to the set under "city". Only the text up to a
        // second colon is kept as the alias, and repeated aliases collapse into one set entry.
        for (QueryMatch qm : docMatches.getMatches(docId)) {
            String tok[] = qm.getQueryId().split(":");
            if ((val=tags.get(tok[0])) == null) {
                val = new HashSet<>();
                tags.put(tok[0], val);
            }
            val.add(tok[1]);
        }
        
        return tags;
    }
    
    public boolean refreshIfNeeded(final TaggerService service, 
                                   final ReadOnlyExchangeWrapper exchange) 
        throws MediaCentricException {
        // The flag is read from "mc_tech_refresh" and, if that is absent, from the key produced by
        // CamelUtils.cleanKeyPrefix. A missing or false flag does nothing.
        Boolean needRefresh = exchange.getIn().getHeader("mc_tech_refresh", Boolean.class);
        if (needRefresh == null) {
            needRefresh = exchange.getIn().getHeader(CamelUtils.cleanKeyPrefix("mc_tech_refresh", true, true), Boolean.class);
        }
        if (needRefresh != null && needRefresh) {
            LOGGER.info("Refresh request for aliases");
            
            // Aliases are reloaded before the filters because loadFilters builds its queries from
            // the alias maps. A MediaCentricException raised here propagates to the caller.
            loadSynonymsFromSolr(null); 
            loadFilters(); 
            
            return false;
        }
        
        return false;
    }

}
