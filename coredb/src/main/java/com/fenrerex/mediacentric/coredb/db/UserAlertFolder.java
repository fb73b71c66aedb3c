/*
 * JPA entity for an alert folder: a generated id and a required name, with only the name readable.
 * The name is not unique, so two folders may share one.
 */
package com.fenrerex.mediacentric.coredb.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A folder grouping user alerts (an alert names its folder in its "folder" setting).
 */
@Entity
@Table(name = "user_alert_folder")
public class UserAlertFolder implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "folder_id")
    private Integer folderId;

    @Column(name = "name", nullable = false)
    private String name;

    public String getName() {
        return name;
    }
}
