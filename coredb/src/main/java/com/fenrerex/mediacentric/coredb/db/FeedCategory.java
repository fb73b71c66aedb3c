package com.fenrerex.mediacentric.coredb.db;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * The category of a feed (Folder, Account, Channel, Search...).
 */
@Entity
@Table(name = "feed_category")
public class FeedCategory extends NamedReference {

    private static final long serialVersionUID = 1L;

    public Integer getCategoryId() {
        return getId();
    }
}
