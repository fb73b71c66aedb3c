/*
 * JPA entity for a named proxy configuration that stores its proxies as one TEXT value.
 * getProxyList rebuilds the list from that text on every call, so the entity keeps no parsed
 * state.
 */
package com.fenrerex.mediacentric.coredb.db.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A proxy configuration a feed request may choose: the proxies it may go through, one per line,
 * written "host:port" or "user:password@host:port".
 */
@Entity
@Table(name = "proxy_configuration")
public class Configuration implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "configuration_id")
    private Integer configurationId;

    @Column(name = "name")
    private String name;

    @Column(name = "proxies", columnDefinition = "TEXT")
    private String proxies;

    public Configuration() {
    }

    public Configuration(String name, String proxies) {
        this.name = name;
        this.proxies = proxies;
    }

    public String getName() {
        return name;
    }

    /** The non-blank proxy lines. */
    public List<String> getProxyList() {
        // A new list is built on each call, so a caller's edits never reach the stored text.
        List<String> list = new ArrayList<>();
        // Splitting on an optional \r before \n handles both Unix and Windows line endings. Null
        // text yields an empty list. For example, "a:1\r\n\r\n b:2 " gives the lines "a:1", "", "
        // b:2 ".
        for (String line : proxies == null ? new String[0] : proxies.split("\\r?\\n")) {
            // Blank lines are dropped and the rest are trimmed, so the example above returns
            // ["a:1", "b:2"].
            if (!line.isBlank()) {
                list.add(line.trim());
            }
        }
        return list;
    }
}
