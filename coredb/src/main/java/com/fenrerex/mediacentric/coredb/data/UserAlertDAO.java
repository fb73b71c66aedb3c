package com.fenrerex.mediacentric.coredb.data;

import java.util.Date;
import java.util.List;

import com.fenrerex.mediacentric.coredb.db.UserAlert;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

/**
 * User alerts (Spring bean "userAlertDAO").
 */
public class UserAlertDAO {

    private final DataManager dataManager;

    public UserAlertDAO(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /** The alert, or null. */
    public UserAlert find(Integer alertId) {
        return alertId == null ? null : dataManager.read(em -> em.find(UserAlert.class, alertId));
    }

    public List<UserAlert> findAll() {
        return dataManager.list("SELECT a FROM UserAlert a ORDER BY a.userAlertId", UserAlert.class);
    }

    /** The alerts to evaluate. */
    public List<UserAlert> getActivatedUserAlert() {
        return dataManager.list("SELECT a FROM UserAlert a WHERE a.activated = true ORDER BY a.userAlertId",
                UserAlert.class);
    }

    /** The name of the folder the alert's "folder" setting names, or null. */
    public String getAlertMainFolderName(UserAlert alert) {
        return dataManager.single("SELECT f.name FROM UserAlertFolder f, UserAlertSettings s"
                + " WHERE s.userAlertSettingsPK.alertId = ?1 AND s.userAlertSettingsPK.sKey = 'folder'"
                + " AND s.sValue = CONCAT(f.folderId, '')", String.class, alert.getUserAlertId());
    }

    /** Stores the date the alert's results were last checked. */
    public void setUserAlertResultsLastCheck(Integer alertId, Date lastCheck) {
        dataManager.execute("UPDATE UserAlert a SET a.lastCheckDate = ?1 WHERE a.userAlertId = ?2", lastCheck, alertId);
    }

    public void update(UserAlert alert) {
        dataManager.mergeAndReturn(alert);
    }
}
