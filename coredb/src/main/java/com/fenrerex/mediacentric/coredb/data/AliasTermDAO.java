package com.fenrerex.mediacentric.coredb.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fenrerex.mediacentric.coredb.db.AliasTerm;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

/**
 * The aliases of the filters (Spring bean "aliasTermDAO"): "_NAME" in a query stands for the terms
 * of the alias NAME.
 */
public class AliasTermDAO {

    private final DataManager dataManager;

    public AliasTermDAO(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /**
     * The terms of the alias joined with the separator ("" for an unknown alias); with
     * {@code quoted} each term is put between double quotes.
     */
    public String expandAlias(String alias, String separator, boolean quoted) {
        List<String> terms = dataManager.list("SELECT a.term FROM AliasTerm a WHERE a.alias = ?1 ORDER BY a.term",
                String.class, alias);
        return terms.stream().map(t -> quoted ? "\"" + t + "\"" : t).collect(Collectors.joining(separator));
    }

    /** Every alias with its tag (null when it has none). */
    public Map<String, String> getAliasTags() {
        Map<String, String> tags = new LinkedHashMap<>();
        for (AliasTerm term : dataManager.list("SELECT a FROM AliasTerm a ORDER BY a.alias", AliasTerm.class)) {
            if (!tags.containsKey(term.getAlias()) || tags.get(term.getAlias()) == null) {
                tags.put(term.getAlias(), term.getTag());
            }
        }
        return tags;
    }
}
