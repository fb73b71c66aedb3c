package com.fenrerex.mediacentric.coredb.db;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A collecting module: one row per MediacentricModule constant, found by its name.
 */
@Entity
@Table(name = "module")
public class Module extends NamedReference {

    private static final long serialVersionUID = 1L;
}
