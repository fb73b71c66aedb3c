package com.fenrerex.mediacentric.snacore.profiles;

import com.fenrerex.mediacentric.snalib.profiles.Profile;
import com.fenrerex.mediacentric.snalib.profiles.ProfileFolder;

import java.util.List;

/**
 * This interface provides the manipulation of all the user profile folders.
 *
 */
public interface ProfileFoldersAccess {

    //-- Create --//
    /**
     * Create a profile folder
     * @param label   Name of the folder
     * @param idPath  Path of the folder in which is added the new profile folder
     * @return true if the profile folder is correctly created
     */
    public boolean createProfileFolder(String label, String idPath);

    //-- Delete --//
    /**
     * Delete a profile folder.
     * @param idFolder  ID of the profile folder to delete
     * @return True if the profile folder is correctly deleted
     */
    public boolean deleteProfileFolder(String idFolder);

    //-- Retrieve --//
    /**
     * Get the children profile folders of a given profile folders
     * @param idFolder     ID of the profile folder
     * @return children of the profile folder identified by this ID
     *         if it's an empty list, the folder has no folder in it, or the ID is unknown
     */
    public List<ProfileFolder> getChildrenProfileFolders(String idFolder);

    /**
     * Get the parent profile folder of a given profile folder
     * @param idFolder    The child folder which needs the info
     * @return father of the given profile folder, null if the id is unknown
     *         or if the folder is a root folder
     */
    public ProfileFolder getParentFolder(String idFolder);

    /**
     * Get profiles related to a profile folder
     * @param idFolder    ID of the profile folder
     * @return the profiles located directly into the folder; null if folder ID is unknown
     */
    public List<Profile> getRelatedProfiles(String idFolder);

    /**
     * Get all the root profile folders (profile folders which don't have any profile folder
     * as father).
     * @return root profile folders list; null if there is an exception
     */
    public List<ProfileFolder> getRootProfileFolders();

    //-- Update --//
    /**
     * Move a profile folder inside another.
     * @param idFolder    ID of the folder to move
     * @param idNewPath   New location to give for the folder
     * @return True if the folder is correctly moved
     */
    public boolean moveProfileFolder(String idFolder, String idNewPath);

    /**
     * Rename a profile folder.
     * @param idFolder  ID of the folder to rename
     * @param newLabel  New label
     * @return True if the folder is correctly renamed
     */
    public boolean renameProfileFolder(String idFolder, String newLabel);
}
