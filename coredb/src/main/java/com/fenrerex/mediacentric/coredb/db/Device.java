package com.fenrerex.mediacentric.coredb.db;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * The device a feed is collected from (Folder, Web...).
 */
@Entity
@Table(name = "device")
public class Device extends NamedReference {

    private static final long serialVersionUID = 1L;
}
