package com.fenrerex.mediacentric.coredb.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A language, identified by its ISO 639-2/B code ("und" for undefined), so that
 * {@code new Language(code)} designates the stored row.
 */
@Entity
@Table(name = "language")
public class Language implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "alpha2b_code", length = 3)
    private String alpha2bCode;

    @Column(name = "name")
    private String name;

    public Language() {
    }

    public Language(String alpha2bCode) {
        this.alpha2bCode = alpha2bCode;
    }

    public String getAlpha2bCode() {
        return alpha2bCode;
    }
}
