package com.fenrerex.mediacentric.coredb.db;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Base of the reference rows looked up by name (categories, devices, modules): a generated id and a
 * unique name. Two rows are equal when they have the same id.
 */
@MappedSuperclass
public abstract class NamedReference implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    @Column(name = "name", nullable = false, unique = true)
    private String name;

    protected Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && id != null
                && id.equals(((NamedReference) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
