package com.fenrerex.mediacentric.snacore.profiles;

import com.fenrerex.mediacentric.snalib.profiles.Affiliation;
import com.fenrerex.mediacentric.snalib.profiles.Profile;
import com.fenrerex.mediacentric.snalib.profiles.ProfileDocument;
import com.fenrerex.mediacentric.snalib.profiles.ProfileFolder;

import java.util.List;
import java.util.Map;

/**
 * Contract for profiles and what hangs on them: folder placement, links between profiles, attached
 * documents, profile CRUD and affiliations. Most changes report success through a boolean result,
 * so callers must check it. Failure conventions differ between methods: getProfile gives null for
 * an unknown ID, while getProfilesOf gives an empty list when an exception occurs, so a null check
 * alone does not cover the whole interface. Document methods take the owning profile ID first,
 * then the document ID; addDocument also takes the profile ID before the document, although its
 * parameter docs list them the other way round. linkProfiles receives the inter-profile relation
 * as a map of properties, while detachProfiles names the relation to remove with a plain string.
 * The keepAffiliation arguments of createProfile and updateProfile are ints, although their docs
 * describe them as true or false. getProfilesOf accepts flag 0 for all profiles, 1 for those with
 * a neighbour and 2 for those without.
 */
public interface ProfilesAccess {

    /*
	 * -----------------------------------------------------------------------------
	 * POD LINK FUNCTIONS
	 * -----------------------------------------------------------------------------
	 */

	/**
	 * To call at each change or addition on a profile.
	 * In case a POD has an affiliation of the profile, this function will replace the
	 * affiliation POD's name by this profile one.
	 *
	 * @param idProfile                   ID of the profile associated with the element
	 * @param profileMetadataName     Name of the attribute of this associated POD which should be set to the profile name
     *
     * @return                       True if the POD have been correctly updated
     */
    public boolean modifyElementOnProfiles(String idProfile, String profileMetadataName, String profileName);

	 /*
	 * -- PROFILES SEARCH (with preset fields and with parameterized fields)
	 */

	/**
	 * Search for the existing profiles
	 *
	 * @param search String that should appear in the profiles
	 * @return List of profiles matching search
	 */
	public List<Profile> searchProfiles(String search);

	/*
	 * -----------------------------------------------------------------------------
	 * FOLDERS ACCESS FUNCTIONS
	 * -----------------------------------------------------------------------------
	 */
	/*
	 * CRUD FUNCTIONS
	 */

	 //-- Create --//

    /**
     * Add a profile in a folder of the profiles CM DB.
     *
     * @param idProfile   Profile to insert into a folder
     * @param idFolder    Insertion folder (can be a root folder)
     *
     * @return            True if the profile is correctly inserted
     */
    public boolean putInFolder(String idProfile, String idFolder);

    //-- Delete --//
    /**
     * Delete a folder from a parent element (another folder or the root if idFolder is the null
     * string).
     * In case the remove is the second element to be removed from the root folder and the profile
     * is also persisted into the External DB : the insertion in profiles CM must be suppressed
     * (but not the namesake POD) and a warning must be send mentioning the folder's name and
     * that the element remains in External DB
     *
     * @param idProfile  ID of the profile to remove
     * @return           True if the folder is correctly removed
     */
    public boolean removeFolder(String idProfile);

	/*
	 * LINKS FUNCTIONS
	 */

	/*
	 * CRUD FUNCTIONS
	 */

	//-- Create --//
	 /**
	  * Link two profiles
	  *
	  * @param idProfile1  first profile to link with the second.
	  * @param idProfile2  second profile to link with the first.
	  * @param intrelation possible interprofile relations between the 2 profiles (e.g. 'employeeOf')
	  * @param profilerel  possible relation between the 2 profiles (e.g. 'brother', 'spouse')
	  *
	  * @return True if the profiles are correctly linked
	  */
	public boolean linkProfiles(String idProfile1, String idProfile2, Map<String, Object> intrelation, String profilerel);

    //-- Retrieve --//
	/**
	 * Generates a map containing profiles linked with one given, along with links and profile
	 * it is linked to.
	 *
	 * Given a profiles neighbors list, ex. [ {"name" : "Foo", "labl": "brother", "district" : "University", "function" : "Student"},
	 * 										  {"name" : "Bar", "labl": "parentOf", "district" : "University", "function" : "professor"} ]
	 *
	 * the map returned will be like : [ {1 : {"profile2" : {"district" : "University", "function" : "Student"}, "profilerel" : "brother", "intrelations" : []}},
	 * 									 {2 : {"profile2" : {"district" : "University", "function" : "professor"}, "profilerel" : "parentOf", "intrelations : []"}} ]
	 *
	 * @param idProfile    	ID of the profile which outgoing links are wanted
	 * @param extraFields  	whether extra fields should be computed
	 *
	 * @return             	map containing properties of profiles in relation with the given one
	 */
	public Map<String, Object> getLinkedProfiles(String idProfile, boolean extraFields);

	 /*
	  * CASCADING FUNCTIONS
	  */

	 /**
	  * Deletes all profiles of the given type, and removes their references in other profiles.
	  *
	  * @param type           the type of the profile being deleted
	  * @return               the profiles that have been deleted
	  */
	 public List<Profile> deleteProfilesOf(int type);

	 /*
	  * OTHER CUSTOM FUNCTIONS
	  */

	 /**
	  * Detaches an inter-profile relation between two profiles,
	  * removing each of them from the other's list of relations.
	  *
	  * @param profileTarget1    ID of the first profile to remove from
	  * @param profileTarget2    ID of the second profile to remove from
	  * @param intrelation       type of relation to remove
	  * @return true if remove correctly executed, false otherwise
	  */
	 public boolean detachProfiles(String profileTarget1, String profileTarget2, String intrelation);

	 /*
	 * DOCUMENTS LINKS FUNCTIONS
	 */

	/*
	 * CRUD FUNCTIONS
	 */

	 //-- Create --//
	 /**
	  * Add a document.
	  *
	  * @param document     ProfileDocument to insert
	  * @param profileId    Profile identifier owner of the document
	  *
	  * @return             True if the document is correctly added
	  */
	 public boolean addDocument(String profileId, ProfileDocument document);

	 /**
	  * Transform a document into another by adding link to other profile documents.
	  *
	  * @param profileId    Profile identifier owner of the document
	  * @param documentId   ID of the document to associate to id (with UUIDS of type 1)
	  * @param document     Document which associated
	  *
	  * @return             True if the document is correctly created, false if the document is not found
	  */
	 public boolean associateDocument(String profileId, String documentId, ProfileDocument document);


	 //-- Delete --//
	 /**
	  * Delete a document.
	  *
	  * @param profileId    Profile identifier owner of the document
	  * @param documentId   ID of the document to delete
	  *
	  * @return             True if the document is correctly deleted
	  */
	 public boolean deleteDocument(String profileId, String documentId);

	 /**
	  * Detach a document from a document.
	  *
	  * @param profileId    Profile identifier owner of the document to detach
	  * @param documentId   ID of the document from which idDocument must be detached
	  * @param idDocument   ID of the document to detach
	  *
	  * @return             True if the document is correctly detached
	  */
	 public boolean detachDocument(String profileId, String documentId, String idDocument);

	 //-- Retrieve --//

	 /**
	  * Retrieve related documents of one document.
	  * @param profileId    the identifier of the profile that holds the document
	  * @param documentId   the identifier of the document which related documents are wanted
	  *
	  * @return             list of related documents
	  */
	 public List<ProfileDocument> getRelatedDocuments(String profileId, String documentId);


	/*
	 * PROFILE CRUD FUNCTIONS
	 */
	//-- Create --//

    /**
     * Add a profile in the profiles CM DB. Assign by default a folder if the POD doesn't have father.
     *
     * @param profile         Insertion profile
     * @param keepAffiliation True is all existing profiles must be kept, and not replaced,
     *                        on creating/adding
     * @return                True if profile is created
     */
    public boolean createProfile(Profile profile, int keepAffiliation);

	 //-- Retrieve --//

    /**
     * Get the ProfileFolder where a profile is located into.
     * @param idProfile    ProfileID of the profile to retrieve
     * @return             ProfileFolder where located the profile
     */
    public ProfileFolder getFolderOf(String idProfile);

    /**
     * Get the full profile corresponding to the given ID.
     * @param idProfile    ProfileID of the profile to retrieve
     * @return             Profile object of the given ID; null if the ID is unknown
     */
    public Profile getProfile(String idProfile);

    /**
     *
     * @param flag, the kind of profiles to return, <br></br>
     *              <ul>
     *              <li>0, for all the profiles</li>
     *              <li>1, for profiles that have a neighbor</li>
     *              <li>2, for profiles that have no neighbors</li>
     *              </ul>
     * @return list of the profiles according to the flag, or an empty list if there is an exception
     */
    public List<Profile> getProfilesOf(int flag);

    //-- Update --//

    /**
    *
    * Update a profile in the profiles CM DB.
    *
    * @param idProfile    Profile to update
    * @param profile      Update information. If it is null, the profile is just deleted
    *                      from the list of external elements
    * @param keepAffiliation True if the MultiLanguage affiliation must be fully keep,
    *                        or can be erased for field a transformed in non MultiLanguage field.
    * @return boolean indicating if the profile has been correctly updated
    */
    public boolean updateProfile(String idProfile, Profile profile, int keepAffiliation);

    /**
     * Delete a profile from the profiles CM DB. In case the profile is used for extraction,
     * the profile is just deleted from the list of external elements (not the external
     * document itself).
     *
     * @param idProfile    Profile to delete
     * @return             True if the profile is correctly deleted
     */
    public boolean deleteProfile(String idProfile);

    /*
	 * AFFILIATION FUNCTIONS
	 */

	/**
	 * Delete an affiliation of a profile
	 *
	 * @param idProfile      ID of the profile target
	 * @param idAffiliation       ID of the affiliation to remove
	 *
	 * @return                    True if the affiliation is correctly detached
	 */
	public boolean detachAffiliation(String idProfile, String idAffiliation);

	/**
	 * Get the affiliations attached to a profile
	 * @param idProfile the identifier of the profile target
	 * @return the attached affiliations
	 */
	public List<Affiliation> getAffiliationsOf(String idProfile);

	/**
	 * Add affiliations to a profile
	 *
	 * @param idProfile ID of the profile to add the affiliations to
	 * @param idsAffiliation            IDs of the affiliations to add to the profile
	 *
	 * @return true if the elements are correctly associated
	 */
	public boolean addAffiliations(String idProfile, List<String> idsAffiliation);

}
