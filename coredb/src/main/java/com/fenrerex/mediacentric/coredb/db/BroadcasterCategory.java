package com.fenrerex.mediacentric.coredb.db;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * The broadcaster category of a feed or a medium (FTP, E-mail, Folder, Satellite...).
 */
@Entity
@Table(name = "broadcaster_category")
public class BroadcasterCategory extends NamedReference {

    private static final long serialVersionUID = 1L;

    public Integer getCategoryId() {
        return getId();
    }
}
