package com.fenrerex.mediacentric.coredb.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;

/**
 * A key/value setting of a user alert (keys: {@link com.fenrerex.mediacentric.coredb.api.AlertSettingsEnum}
 * names, and "folder" for the id of the alert's folder).
 */
@Entity
@Table(name = "user_alert_settings")
public class UserAlertSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private UserAlertSettingsPK userAlertSettingsPK;

    @MapsId("alertId")
    @ManyToOne
    @JoinColumn(name = "alert_id")
    private UserAlert alert;

    @Column(name = "s_value", columnDefinition = "TEXT")
    private String sValue;

    public UserAlertSettingsPK getUserAlertSettingsPK() {
        return userAlertSettingsPK;
    }

    public String getSValue() {
        return sValue;
    }
}
