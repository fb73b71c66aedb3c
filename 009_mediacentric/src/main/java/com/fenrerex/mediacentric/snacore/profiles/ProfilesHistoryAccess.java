package com.fenrerex.mediacentric.snacore.profiles;

import com.fenrerex.mediacentric.snalib.profiles.ProfileHistory;

import java.util.List;

/**
 * This interface provides the manipulation of all the history changes of the profiles.
 *
 */
public interface ProfilesHistoryAccess {
	/**
	 * Store a profileHistory
	 * @param profileHistory ProfileHistory object to store
	 * @return true if the insertion is correctly executed
	 */
    public boolean createProfileHistory(ProfileHistory profileHistory);
 	
 	/**
	 * Get history for a given profile
	 * @param idProfile  ID of the needed profile
	 * @return Profile changes
	 */
    public List<ProfileHistory> getProfileHistoryById(String idProfile);

    /**
     * Remove history for a given profile
     * @param idProfile    ID of the needed profile
     * @return true if the remove is correctly executed
     */
    public boolean deleteProfileHistoryOf(String idProfile);
}
