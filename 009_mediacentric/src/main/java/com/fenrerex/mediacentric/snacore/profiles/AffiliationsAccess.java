package com.fenrerex.mediacentric.snacore.profiles;

import com.fenrerex.mediacentric.snalib.profiles.Affiliation;

import java.util.List;

/**
 * This interface provides the manipulation of all the affiliations.
 *
 */
public interface AffiliationsAccess {

	/*
	 * -----------------------------------------------------------------------------
	 * EXTERNAL DATABASE LINK FUNCTIONS
	 * -----------------------------------------------------------------------------
	 */

	/*
	 * CRUD FUNCTIONS
	 */

    //-- Create / Update --//

	/**
	 * Add or update an affiliation
	 * @param affiliation   Affiliation target
	 * @param dao_function  DAO function
	 * @return true if the affiliation has been created or updated
	 */
	public boolean createOrUpdateAffiliation(Affiliation affiliation, int dao_function);

    //-- Retrieve --//

	/**
	 * Retrieve the affiliations which are not attached to any profile
	 * @return list of isolated affiliations
	 */
    public List<Affiliation> getIsolatedAffiliations();

	/**
	 * Retrieve an affiliation by its identifier
	 * @param idAffiliation the identifier of the affiliation
	 * @return an Affiliation object corresponding to the needed id
	 */
	public Affiliation getAffiliation(String idAffiliation);

	/**
	 * Retrieve an affiliation by its identifier
	 * @param idAffiliation the identifier of the affiliation
	 * @param generalContext  the context in which the affiliation is wanted, mainly used to avoid cycles
	 * @return an Affiliation object corresponding to the needed id
	 */
	public Affiliation getAffiliation(String idAffiliation, String generalContext);

	/**
	 * Retrieve an affiliation by its identifier
	 * @param idAffiliation the identifier of the affiliation
	 * @param generalContext  the context in which the affiliation is wanted, mainly used to avoid cycles
	 * @param specificContext  the context in which the affiliation is wanted, mainly used to avoid cycles
	 * @return an Affiliation object corresponding to the needed id
	 */
	public Affiliation getAffiliation(String idAffiliation, String generalContext, String specificContext);

	/**
	 * Retrieve an affiliation neighbors by its identifier, relation and context
	 * @param idAffiliation the identifier of the affiliation
	 * @param relation relation between the affiliation and its neighbors
	 * @param generalContext the context in which the neighbors are wanted
	 * @return the neighbors
	 */
	public List<Affiliation> getNeighborsOf(String idAffiliation, short relation, String generalContext);

	/**
	 * Returns all affiliations DB size
	 * @param flag the kind of affiliations to compute, <br></br>
	 *             <ul>
	 *             <li>0 for all affiliation</li>
	 *             <li>1 for affiliations that have at least one parent and one child</li>
	 *             <li>2 for affiliations that have at least one parent or one child</li>
	 *             <li>3 for affiliations that have no parent nor any child</li>
	 *             </ul>
	 * @return number of affiliations DB, -1 if there is an exception
	 */
	public Number getAffiliationsCount(int flag);

	/*
	 * DELETE FUNCTIONS
	 */

	/**
	 * Delete all the affiliations DB
	 * @param flag the kind of affiliations to delete, <br></br>
	 *             <ul>
	 *             <li>0 for all affiliation</li>
	 *             <li>1 for affiliations that have at least one parent and one child</li>
	 *             <li>2 for affiliations that have at least one parent or one child</li>
	 *             <li>3 for affiliations that have no parent nor any child</li>
	 *             </ul>
	 * @return     affiliations DB, or an empty list if there is an exception
	 */
	public List<Affiliation> deleteAffiliations(int flag);

	/**
	 * Delete affiliations DB
	 * @param idsAff ids of the affiliations to delete
	 * @return affiliations DB, or an empty list if there is an exception
	 */
	public List<Affiliation> deleteAffiliations(List<String> idsAff);

	/**
	 * Set neighbors to an affiliation
	 * @param idAffiliation the identifier of the affiliation
	 * @param generalContext  the context in which the action is needed, mainly used to avoid cycles
	 * @param nextRelation relation between the affiliations and their neighbors
	 * @param neighborsId neighbors which are to be added to the affiliation
	 * @return true if the neighbors are processed correctly, false otherwise
	 */
	public boolean addNeighbors(String idAffiliation, String generalContext, short nextRelation, List<String> neighborsId);

	/**
	 * Set neighbors to an affiliation
	 * @param idAffiliation the identifier of the affiliation
	 * @param session the session in which the neighbors are added
	 * @param generalContext  the context in which the action is needed, mainly used to avoid cycles
	 * @param nextRelation relation between the affiliations and their neighbors
	 * @param neighborsId neighbors which are to be added to the affiliation
	 * @return true if the neighbors are processed correctly, false otherwise
	 */
	public boolean addNeighbors(String idAffiliation, Object session, String generalContext, short nextRelation, List<String> neighborsId);

	/**
	 * Clean isolated affiliations that have no childrens, no parents, and that are not
	 * attached to a profile
	 * @return list of cleaned affiliations
	 */
	public List<Affiliation> cleanIsolatedAffiliations();

	/*
	 * OTHER CUSTOM FUNCTIONS
	 */

	/**
	 * Search affiliations
	 * @param search string expected to appear in the affiliations objects
	 * @return the matching affiliations
	 */
	public List<Affiliation> searchAffiliations(String search);

}
