/*
 * Persisted country whose primary key is the three-letter code itself rather than a generated id.
 * The application, not the database, must supply the code when a row is created.
 */
package com.fenrerex.mediacentric.coredb.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A country, identified by its ISO 3166 alpha-3 code ("UNK" for unknown).
 */
@Entity
@Table(name = "country")
public class Country implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "iso3_code", length = 3)
    private String iso3Code;

    @Column(name = "name")
    private String name;

    public Country() {
    }

    /**
     * Sets only the key and leaves the name null, which is enough to refer to an existing row by
     * its code.
     */
    public Country(String iso3Code) {
        this.iso3Code = iso3Code;
    }

    public String getIso3Code() {
        return iso3Code;
    }
}
