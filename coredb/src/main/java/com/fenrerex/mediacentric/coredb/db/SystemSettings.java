/*
 * JPA entity for one platform setting: a string primary key of at most 191 characters and TEXT
 * content, both set only through the constructor. DataManager.getSystemSetting finds it by key and
 * returns "" when the row or its content is missing.
 */
package com.fenrerex.mediacentric.coredb.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A platform-wide setting stored in the database (service hosts, API keys...), found by its key.
 */
@Entity
@Table(name = "system_settings")
public class SystemSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "s_key", length = 191)
    private String key;

    @Column(name = "content", columnDefinition = "TEXT")
    private String content;

    public SystemSettings() {
    }

    public SystemSettings(String key, String content) {
        this.key = key;
        this.content = content;
    }

    public String getKey() {
        return key;
    }

    public String getContent() {
        return content;
    }
}
