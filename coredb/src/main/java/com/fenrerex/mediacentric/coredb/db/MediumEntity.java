/*
 * JPA entity for one row of the medium_entity table. It holds a generated id, a name, three links
 * to reference rows (broadcaster category, country and language) stored as foreign-key columns, a
 * multilingual flag and three icon strings. The class has only getters and setters.
 * DataManager.ensureStored looks a medium up by this name through getMediumEntity and inserts it
 * only when no row is found.
 */
package com.fenrerex.mediacentric.coredb.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A medium (broadcaster or content provider), unique by name.
 */
@Entity
@Table(name = "medium_entity")
public class MediumEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Filled by the database identity column on insert and null before that;
     * DataManager.mergeAndReturn persists the medium when this identifier is null and merges it
     * otherwise.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "medium_id")
    private Integer mediumId;

    /**
     * Because of the unique constraint, inserting a second medium with an existing name fails in
     * the database.
     */
    @Column(name = "name", nullable = false, unique = true)
    private String name;

    /**
     * No cascade is declared, so the category, country and language referenced here must already
     * be stored rows when the medium is saved.
     */
    @ManyToOne
    @JoinColumn(name = "native_category_id")
    private BroadcasterCategory nativeCategory;

    @ManyToOne
    @JoinColumn(name = "country")
    private Country country;

    @ManyToOne
    @JoinColumn(name = "language")
    private Language language;

    /**
     * Being a primitive, it is false on a new medium until setMultilingual is called.
     */
    @Column(name = "multilingual")
    private boolean multilingual;

    @Column(name = "tree_icon")
    private String treeIcon;

    @Column(name = "medium_icon")
    private String mediumIcon;

    @Column(name = "large_icon")
    private String largeIcon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BroadcasterCategory getNativeCategory() {
        return nativeCategory;
    }

    public void setNativeCategory(BroadcasterCategory nativeCategory) {
        this.nativeCategory = nativeCategory;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public void setMultilingual(boolean multilingual) {
        this.multilingual = multilingual;
    }

    public void setTreeIcon(String treeIcon) {
        this.treeIcon = treeIcon;
    }

    public void setMediumIcon(String mediumIcon) {
        this.mediumIcon = mediumIcon;
    }

    public void setLargeIcon(String largeIcon) {
        this.largeIcon = largeIcon;
    }
}
