/*
 * Persists an information context with a generated id, a required label, and text columns for
 * description, contexts, criticity and tags. It also holds an integer status and links to the user
 * who created it and the user who manages it. Only the id and label can be read back through this
 * class; the remaining fields are set before the entity is saved. Feeds point to a context through
 * their own context_id column.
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
 * An information context: a labelled set of feeds, created and managed by users.
 */
@Entity
@Table(name = "information_context")
public class InformationContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until the database assigns it on insert, because of the IDENTITY strategy.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "context_id")
    private Integer contextId;

    /**
     * The column is declared not null, so the label has to be set before the context is saved.
     */
    @Column(name = "label", nullable = false)
    private String label;

    @Column(name = "description")
    private String description;

    @Column(name = "contexts")
    private String contexts;

    @Column(name = "criticity")
    private String criticity;

    @Column(name = "tags")
    private String tags;

    @Column(name = "status")
    private int status;

    /**
     * Neither user link declares a cascade, so the creator and manager given here are expected to
     * be users already stored.
     */
    @ManyToOne
    @JoinColumn(name = "creator_id")
    private User creator;

    @ManyToOne
    @JoinColumn(name = "manager_id")
    private User manager;

    public Integer getContextId() {
        return contextId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setContexts(String contexts) {
        this.contexts = contexts;
    }

    public void setCriticity(String criticity) {
        this.criticity = criticity;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public void setManager(User manager) {
        this.manager = manager;
    }
}
