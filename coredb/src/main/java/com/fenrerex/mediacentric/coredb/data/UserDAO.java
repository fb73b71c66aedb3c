package com.fenrerex.mediacentric.coredb.data;

import com.fenrerex.mediacentric.coredb.db.User;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

/**
 * Users (Spring bean "userDAO"): the super administrator has the login "admin", the technical
 * account the programs act as has the login "system".
 */
public class UserDAO {

    static final String SUPER_ADMIN_LOGIN = "admin";

    static final String SYSTEM_LOGIN = "system";

    private final DataManager dataManager;

    public UserDAO(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /** The user, or null. */
    public User find(Integer userId) {
        return userId == null ? null : dataManager.read(em -> em.find(User.class, userId));
    }

    public User findByLogin(String login) {
        return (User) dataManager.execNamed("User.findByLogin", login, User.class);
    }

    public User getSuperAdmin() {
        return findByLogin(SUPER_ADMIN_LOGIN);
    }

    public User getSystemUser() {
        return findByLogin(SYSTEM_LOGIN);
    }
}
