/*
 * JPA entity for one row of user_action_log, filled by the four-argument constructor; the database
 * assigns the id and the date is the object's creation time.
 */
package com.fenrerex.mediacentric.coredb.logging;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One recorded user action.
 */
@Entity
@Table(name = "user_action_log")
public class UserActionLog implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * With IDENTITY, logId stays null until the row is inserted and the auto-increment column
     * supplies it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "log_id")
    private Integer logId;

    /**
     * Initialised for every new object, including ones JPA creates with the no-argument
     * constructor, where the loaded column value then replaces it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "action_date")
    private Date actionDate = new Date();

    /**
     * Stored as the constant's name, so renaming a UserActionType constant makes older rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "action_type")
    private UserActionType actionType;

    @Column(name = "user_id")
    private int userId;

    @Column(name = "object_name")
    private String objectName;

    @Column(name = "message", columnDefinition = "TEXT")
    private String message;

    /**
     * JPA needs it to instantiate loaded rows.
     */
    public UserActionLog() {
    }

    public UserActionLog(UserActionType actionType, int userId, String objectName, String message) {
        this.actionType = actionType;
        this.userId = userId;
        this.objectName = objectName;
        this.message = message;
    }

    public UserActionType getActionType() {
        return actionType;
    }

    public String getMessage() {
        return message;
    }
}
