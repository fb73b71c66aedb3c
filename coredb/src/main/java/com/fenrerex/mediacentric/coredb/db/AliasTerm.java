package com.fenrerex.mediacentric.coredb.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One term of an alias: a filter writes "_ALIAS" for the list of the alias's terms (synonyms).
 * The alias carries a tag, given to the documents its terms match.
 */
@Entity
@Table(name = "alias_term")
public class AliasTerm implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "alias_term_id")
    private Integer aliasTermId;

    @Column(name = "alias", nullable = false)
    private String alias;

    @Column(name = "term", nullable = false)
    private String term;

    @Column(name = "tag")
    private String tag;

    public AliasTerm() {
    }

    public AliasTerm(String alias, String term, String tag) {
        this.alias = alias;
        this.term = term;
        this.tag = tag;
    }

    public String getAlias() {
        return alias;
    }

    public String getTerm() {
        return term;
    }

    public String getTag() {
        return tag;
    }
}
