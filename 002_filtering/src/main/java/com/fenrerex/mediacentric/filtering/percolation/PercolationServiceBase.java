package com.fenrerex.mediacentric.filtering.percolation;

import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.coredb.data.AliasTermDAO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.flax.luwak.Monitor;
import uk.co.flax.luwak.MonitorQuery;

/**
 * Shared part of the Luwak services (feed percolation, tagging, strict alert matching). Each
 * subclass builds its own analyzer and monitor; this class holds the alias terms and builds the
 * monitor queries. An alias is written "_NAME" in a filter and stands for its terms: "_CITY news"
 * with the terms paris and "saint denis" is stored as ("paris" OR "saint denis") news.
 */
public abstract class PercolationServiceBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(PercolationServiceBase.class);

    /**
     * An alias token starts with '_' and is not glued to a preceding word, so the field name
     * feed_id is never read as an alias.
     */
    private static final Pattern ALIAS_PATTERN = Pattern.compile("\\b(_[A-Za-z0-9_]+)");

    /**
     * Separator asked of the DAO between the terms of an alias; a term never holds a newline.
     */
    private static final String TERM_SEPARATOR = "\n";

    protected AliasTermDAO aliasTermDAO;

    protected Analyzer analyzer;

    protected Monitor monitor;

    /**
     * "_NAME" => the alias terms as a Lucene query.
     */
    protected Map<String, String> aliasMap = new HashMap<>();

    /**
     * "_NAME" => tag of the alias.
     */
    protected Map<String, String> aliasTag = new HashMap<>();

    /**
     * Query id => the "_NAME" aliases expanded in that query.
     */
    protected Map<String, Set<String>> expandTags = new HashMap<>();

    private final boolean active;

    /**
     * An active service loads the aliases at once; an inactive one loads them on demand.
     */
    public PercolationServiceBase(AliasTermDAO aliasTermDAO, boolean active) throws MediaCentricException {
        this.aliasTermDAO = aliasTermDAO;
        this.active = active;
        if (active) {
            loadSynonymsFromSolr(null);
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Reloads the aliases (the synonyms the index also knows) from the alias-term store.
     *
     * @param tag only the aliases of this tag are kept; null keeps them all
     * @throws MediaCentricException if the store cannot be read; the previous aliases stay
     */
    public void loadSynonymsFromSolr(String tag) throws MediaCentricException {
        Map<String, String> terms = new HashMap<>();
        Map<String, String> tags = new HashMap<>();
        try {
            for (Map.Entry<String, String> alias : aliasTermDAO.getAliasTags().entrySet()) {
                String query = (tag == null || tag.equals(alias.getValue()))
                        ? toQuery(aliasTermDAO.expandAlias(alias.getKey(), TERM_SEPARATOR, false)) : null;
                if (query != null) {
                    terms.put("_" + alias.getKey(), query);
                    tags.put("_" + alias.getKey(), alias.getValue());
                }
            }
        } catch (RuntimeException ex) {
            throw new MediaCentricException("Failed to load alias terms", ex);
        }
        aliasMap = terms;
        aliasTag = tags;
        LOGGER.info("Loaded {} aliases", terms.size());
    }

    /**
     * Adds a monitor query to the list, its aliases replaced by their terms. An unknown alias stays
     * as written.
     *
     * @param metadata query metadata (the presearcher filter fields), may be null
     */
    protected void addQuery(List<MonitorQuery> queries, String id, String query, Map<String, String> metadata) {
        Set<String> expanded = new HashSet<>();
        StringBuffer sb = new StringBuffer();
        Matcher m = ALIAS_PATTERN.matcher(query);
        while (m.find()) {
            String terms = aliasMap.get(m.group(1));
            if (terms != null) {
                expanded.add(m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(terms));
            }
        }
        m.appendTail(sb);
        if (expanded.isEmpty()) {
            expandTags.remove(id);
        } else {
            expandTags.put(id, expanded);
        }
        LOGGER.debug("Query {} : {}", id, sb);
        queries.add(metadata == null ? new MonitorQuery(id, sb.toString()) : new MonitorQuery(id, sb.toString(), metadata));
    }

    /**
     * Terms "a\nb c" give ("a" OR "b c"); an alias without terms gives null and is not loaded.
     */
    private static String toQuery(String terms) {
        StringBuilder sb = new StringBuilder();
        if (terms != null) {
            for (String term : terms.split(TERM_SEPARATOR)) {
                if (!term.trim().isEmpty()) {
                    sb.append(sb.length() == 0 ? "(" : " OR ").append('"')
                            .append(term.trim().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                }
            }
        }
        return sb.length() == 0 ? null : sb.append(')').toString();
    }
}
