/*
 * Composite key of a UserAlertSettings row. UserAlertSettings maps alertId from its alert through
 * @MapsId, so that part comes from the alert's id.
 */
package com.fenrerex.mediacentric.coredb.db;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a user alert setting: the alert id and the setting key.
 */
@Embeddable
public class UserAlertSettingsPK implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "alert_id")
    private Integer alertId;

    @Column(name = "s_key", length = 64)
    private String sKey;

    public Integer getAlertId() {
        return alertId;
    }

    public String getSKey() {
        return sKey;
    }

    @Override
    public boolean equals(Object other) {
        // Both parts are compared by value, and null equals only null. For example, (5, "folder")
        // equals another (5, "folder") but not (5, null).
        return other instanceof UserAlertSettingsPK && Objects.equals(alertId, ((UserAlertSettingsPK) other).alertId)
                && Objects.equals(sKey, ((UserAlertSettingsPK) other).sKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alertId, sKey);
    }
}
