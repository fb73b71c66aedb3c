package com.fenrerex.mediacentric.snaplugins.access;

import com.fenrerex.mediacentric.snacore.management.SchemaManagement;
import com.fenrerex.mediacentric.snacore.profiles.ProfileFoldersAccess;
import com.fenrerex.mediacentric.snacore.profiles.ProfilesAccess;
import com.fenrerex.mediacentric.snacore.profiles.ProfilesHistoryAccess;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.Properties;
import com.fenrerex.mediacentric.snalib.profiles.Affiliation;
import com.fenrerex.mediacentric.snalib.profiles.Profile;
import com.fenrerex.mediacentric.snalib.profiles.ProfileDocument;
import com.fenrerex.mediacentric.snalib.profiles.ProfileFolder;
import com.fenrerex.mediacentric.snalib.profiles.ProfileHistory;
import com.fenrerex.mediacentric.snaplugins.utils.Neo4jTools;
import com.fenrerex.mediacentric.snaplugins.utils.RelType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;

/**
 * Stores profiles, profile history and profile folders as Neo4j nodes. Each public method opens
 * its own transaction, and schema changes go through schemaManager outside those transactions. The
 * folder tree is held by is_child_of relations that point from child to parent. A profile belongs
 * to a folder only through its MC_tech_folder property.
 */
public class ProfilesDAO extends GenericProfilesDAO implements ProfilesAccess, ProfilesHistoryAccess,
    ProfileFoldersAccess
{
    /**
     * Constants to the relations between folders
     */
    private static final RelationshipType IS_CHILD_OF_RELTYPE = RelType.getRelType("is_child_of");

    /**
     * Constant to the name of the full text index in base
     */
    private static final String PROFILES_FULLTEXT_INDEX_NAME = "profiles_fulltext_nodes";

    public ProfilesDAO(GraphDatabaseService graphDB,
        SchemaManagement schemaManager)
    {
        super(graphDB, schemaManager);
    }

    /**
     * Detaches a folder (identified by a node) from its parent if existing and returns it
     *
     * @param folderNode the node of the
     * @return the parent folder node
     */
    private Node detachFolderFromParent(Node folderNode)
    {
        Node parentNode = null;

        // getSingleRelationship assumes a folder has at most one parent, and Neo4j throws if it
        // finds more than one. A root folder has no outgoing is_child_of, so null is returned and
        // nothing is deleted.
        Relationship parentRel = folderNode.getSingleRelationship(IS_CHILD_OF_RELTYPE, Direction.OUTGOING);

        if (Objects.nonNull(parentRel))
        {
            parentNode = parentRel.getEndNode();

            parentRel.delete();
        }

        return parentNode;
    }

    /**
     * Indicates if a folder with the given identifier exists in base
     *
     * @param folderId the folder identifier
     * @return true if a profile folder with the given folder identifier exists, else false
     */
    private boolean existsProfileFolder(String folderId)
    {
        return Objects.nonNull(getFolderNode(folderId));
    }

    /**
     * Determine the document represented by the given parameters in base.
     *
     * @param docType the document label
     * @param docId the document identifier
     *
     * @return the document Node if exists or null
     */
    private Node getDocumentNode(String docType, String docId)
    {
        // findNode throws if several nodes match. doc_id must therefore stay unique per label,
        // which the constraint created in addDocument and associateDocument enforces.
        return graphDB.findNode(
            Neo4jTools.constructGraphLabel(docType), "doc_id", docId);
    }

    /**
     * Retrieves the node of a folder that matches the given parameter from the data base.
     *
     * @param folderId the given folder identifier to search
     * @return the found node as {@link Node} or null if not retrieved
     */
    private Node getFolderNode(String folderId)
    {
        // MC_tech_folder_id carries the uniqueness constraint created in createProfileFolder, so
        // at most one folder matches.
        return graphDB.findNode(
            Neo4jTools.constructGraphLabel("MC_Folder"),
            "MC_tech_folder_id",
            folderId);
    }

    /**
     * Determine the ProfileHistory represented by the given parameters in base.
     *
     * @param profileHistory the document parameters
     *
     * @return the history profile Node if exists ot null
     */
    private Node getProfileHistoryNode(ProfileHistory profileHistory)
    {
        // A history is identified by its id property, which the constraint from
        // createProfileHistory keeps unique.
        return graphDB.findNode(
            Neo4jTools.constructGraphLabel("profile_history"),
            "id",
            profileHistory.getId());
    }

    /**
     * Retrieve all the neo4j labels related to profiles ("XX_Profile") with their properties.
     *
     * @return the set of profile labels
     */
    private Set<Label> getProfileLabels()
    {
        Set<Label> profileLabels = new HashSet();

        for (Iterator it = graphDB.getAllLabelsInUse().iterator(); it.hasNext();)
        {
            Label label = (Label) it.next();

            // Any label containing "_Profile" anywhere in its name counts, not only as a suffix.
            // Only labels in use are returned, so a category with no node left does not appear.
            if (label.name().contains("_Profile"))
            {
                profileLabels.add(label);
            }
        }

        return profileLabels;
    }

    /**
     * Search a profile represented by its parameters in base.
     *
     * @param profile the profile parameters
     *
     * @return the profile Node if exists or null
     */
    private Node getProfileNode(Profile profile)
    {
        Node profileNode = null;

        // A profile is searched by name under every profile label. Creation and renaming rely on
        // this lookup to refuse a name already taken in any category.
        for (Label profileLabel : getProfileLabels())
        {
            Node tmpProfileNode = graphDB.findNode(
                profileLabel, "name", profile.getProfileName());

            // the last found node is kept
            if (tmpProfileNode != null)
            {
                // When several labels hold a node with this name, which one is kept depends on the
                // set's iteration order, and HashSet does not specify that order.
                profileNode = tmpProfileNode;
            }
        }

        return profileNode;
    }

    /**
     * Determine if the given folder name does not already exists in the given parent's folder
     *
     * @param folderNodeName the folder name to check
     * @param parentFolderNode the parent folder node to search (optional i.e. can be null)
     * @return true if unique else false
     */
    private boolean isUniqueInFolder(String folderNodeName, Node parentFolderNode)
    {
        // Names are compared with exact, case-sensitive equals, so folderNodeName must not be
        // null. The scan covers every sibling, even after a match.
        boolean isUnique = true;

        if (Objects.nonNull(parentFolderNode))
        {
            for (Relationship childRelOfParent : parentFolderNode.getRelationships(
                IS_CHILD_OF_RELTYPE, Direction.INCOMING))
            {
                Node internalFolderNode = childRelOfParent.getOtherNode(parentFolderNode);

                ProfileFolder internalFolder = new ProfileFolder(internalFolderNode.getAllProperties());

                if (folderNodeName.equals(internalFolder.getName()))
                {
                    isUnique = false;
                }
            }
        } else
        {
            // Without a parent, the name is checked against root folders only. The same name may
            // therefore exist under different parents.
            for (ProfileFolder rootFolder : getRootProfileFolders())
            {
                if (folderNodeName.equals(rootFolder.getName()))
                {
                    isUnique = false;
                }
            }
        }

        return isUnique;
    }

    /**
     * Determine if the given folder name does not already exist from the root
     *
     * @param folderNodeName the folder name to search
     * @return true if unique else false
     */
    private boolean isUniqueInRoot(String folderNodeName)
    {
        return isUniqueInFolder(folderNodeName, null);
    }

    /**
     * Creates a profile in "has_affiliation" relation with a set of affiliations adding the same by the way.
     *
     * @param profileName the profile name to search
     * @param affiliationsKeys the list of affiliations keys to create if non-existing
     *
     * @return the results of creating affiliations and linking then to the profile
     */
    @Override
    public boolean addAffiliations(String profileName,
        List<String> affiliationsKeys)
    {
        boolean success = false;

        RelationshipType relType = RelType.getRelType("has_affiliation");

        try (Transaction tx = graphDB.beginTx())
        {
            Node profileNode = getProfileNode(GlobalTools.constructSearchingProfile(profileName));
            if (profileNode != null)
            {
                for (String affiliationsKey : affiliationsKeys)
                {
                    Node affiliationNode = getAffiliationNode(
                        GlobalTools.constructSearchingAffiliation(affiliationsKey));

                    // at least one affiliation should be added or updated
                    success = true;

                    // success is reassigned for every key, so the result reflects the last key
                    // only. If the last affiliation is unknown, the result is false even when
                    // earlier ones were linked, and an empty list also gives false. Affiliation
                    // nodes are only looked up here, never created.
                    if (affiliationNode != null)
                    {
                        // to check if there is already a similar relation
                        if (!Neo4jTools.hasRelationBetween(relType, Properties.Relationships.Directions.OUTGOING,
                            profileNode, affiliationNode))
                        {
                            profileNode.createRelationshipTo(affiliationNode, relType);

                            // Profile properties are added to the affiliation only when a new
                            // relation is made. Repeating a key leaves the affiliation untouched.
                            addProfileEltProperties(affiliationNode, affiliationsKey);
                        }
                    } else
                    {
                        success = false;
                    }
                }

                // The transaction is marked successful only when the profile exists. Otherwise it
                // closes without committing.
                tx.success();
            }
        }

        return success;
    }

    /**
     * Adds a document to a profile. This document is tagged as technically associated with the profile due to the
     * profile_id property. But no relation is previously created to it in the data base.
     *
     * @param profileName the profile name to be associated with the document
     * @param profileDoc the profile document properties to create it
     *
     * @return the success of this operation
     */
    @Override
    public boolean addDocument(String profileName, ProfileDocument profileDoc)
    {
        boolean success = false;

        // The schema calls below run before the data transaction because Neo4j does not allow
        // schema and data changes in one transaction.
        String docType = profileDoc.getType();
        String docId = profileDoc.getDocId();

        // constraints creation
        schemaManager.createConstraintOn(docType, "MC_tech_uid");
        schemaManager.createConstraintOn(docType, "doc_id");

        // indexes creation
        schemaManager.createIndexOn(docType, "MC_tech_profile_id");

        try (Transaction tx = graphDB.beginTx())
        {
            Node profileNode = getProfileNode(GlobalTools.constructSearchingProfile(profileName));
            if (profileNode != null)
            {
                // search the document node in base
                Node documentNode = getDocumentNode(docType, docId);

                // There are three cases. A missing node is created and tied to the profile. An
                // existing untied node is tied to it. A node already tied to some profile keeps
                // that profile id and the call returns false, though setProperties below still
                // overwrites its properties.
                if (documentNode == null)
                {
                    documentNode = mcGraphDB.createProfileEltNode(docType);

                    // to put the same value in profile id as the profile
                    documentNode.setProperty("MC_tech_profile_id",
                        profileNode.getProperty("MC_tech_profile_id"));
                    // The element id is the MD5 of the document id followed by the current time in
                    // milliseconds. For example, docId "42" at 1000 ms hashes the string "421000".
                    documentNode.setProperty("MC_tech_profile_elt_id",
                        GlobalTools.constructHashMD5(docId + new Date().getTime()));

                    // a document is created, so a success
                    success = true;
                } else if (!documentNode.hasProperty("MC_tech_profile_id"))
                {
                    // if the document exists but not yet associate to a profile
                    documentNode.setProperty("MC_tech_profile_id",
                        profileNode.getProperty("MC_tech_profile_id"));
                    documentNode.setProperty("MC_tech_profile_elt_id",
                        GlobalTools.constructHashMD5(docId + new Date().getTime()));

                    // an existing document has been associated to the profile
                    success = true;
                }

                // to define all necessary properties to this new document node
                Neo4jTools.setProperties(documentNode, profileDoc);
            }

            tx.success();
        }

        return success;
    }

    /**
     * Creates a document in "relName" relation(s) with a given profile.
     *
     * @param profileName the profile name to be associated with the document
     * @param relName the relation name between profile and document
     * @param profileDoc the profile document properties to create it
     *
     * @return the success of this operation
     */
    @Override
    public boolean associateDocument(String profileName, String relName, ProfileDocument profileDoc)
    {
        // The result is true whenever the profile exists, even if the relation was already there.
        // It is false only for an unknown profile.
        boolean success = false;

        String docType = profileDoc.getType();
        String docId = profileDoc.getDocId();

        RelationshipType relType = RelType.getRelType(relName);

        // constraints creation
        schemaManager.createConstraintOn(docType, "MC_tech_uid");
        schemaManager.createConstraintOn(docType, "doc_id");

        try (Transaction tx = graphDB.beginTx())
        {
            Node profileNode = getProfileNode(GlobalTools.constructSearchingProfile(profileName));
            if (profileNode != null)
            {
                // search the document node in base
                Node documentNode = getDocumentNode(docType, docId);

                // if the document nodes does not exist yet, it's created
                if (documentNode == null)
                {
                    // we do not create a profile document with specific properties but an empty node
                    documentNode = mcGraphDB.createProfileEltNode(docType);

                    // Unlike addDocument, no MC_tech_profile_id is set here. The document is tied
                    // to the profile through the relation only.
                    profileNode.createRelationshipTo(documentNode, relType);
                    // A new element id is generated each time a relation is added, replacing any
                    // previous value on an existing node.
                    documentNode.setProperty("MC_tech_profile_elt_id",
                        GlobalTools.constructHashMD5(docId + new Date().getTime()));

                    // if a document is created, it means it is a success
                    success = true;
                } else if (!Neo4jTools.hasRelationBetween(relType, Properties.Relationships.Directions.OUTGOING,
                    profileNode, documentNode))
                {
                    // if a relation is not created yet between the document and the profile
                    profileNode.createRelationshipTo(documentNode, relType);
                    documentNode.setProperty("MC_tech_profile_elt_id",
                        GlobalTools.constructHashMD5(docId + new Date().getTime()));

                    // to define a relation implies to create or to update the document node => a success
                    success = true;
                }

                // to define all necessary properties to this new document node (if updating, to be sure that
                // previous works are kept)
                Neo4jTools.setProperties(documentNode, profileDoc);

                // in any case, creation or modification, it is a success
                success = true;
            }

            tx.success();
        }

        return success;
    }

    /**
     * Creates a profile with all its info and all its affiliations.
     *
     * @param profile the profile properties to create it
     * @param userId the user id who tries to create the profile (which is added to the upload)
     *
     * @return true if the profile has been created, else false
     */
    @Override
    public boolean createProfile(Profile profile, int userId)
    {
        // The category must not be null, since isEmpty is called on it. An empty category falls
        // back to "MC": category "Team" gives label "Team_Profile", and "" gives "MC_Profile".
        String profileCategoryPrefixLabel = profile.getCategory().isEmpty() ? "MC" :
            profile.getCategory();
        String profileLabel = profileCategoryPrefixLabel + "_Profile";

        // constraints creation
        schemaManager.createConstraintOn(profileLabel, "MC_tech_uid");
        schemaManager.createConstraintOn(profileLabel, "name");
        schemaManager.createConstraintOn(profileLabel, "MC_tech_profile_id");

        // indexes creation
        schemaManager.createIndexOn(profileLabel, "MC_tech_user_id");
        schemaManager.createIndexOn(profileLabel, "MC_tech_folder");

        boolean success = false;

        // to put the technical field of user id to profile
        profile.putIfAbsent("MC_tech_user_id", userId);
        // to set the profile id
        profile.constructProfileId();

        try (Transaction tx = graphDB.beginTx())
        {
            // putIfAbsent above keeps a user id already present in the profile. The profile id is
            // built before this lookup. The lookup is by name under every profile label, so a name
            // taken in another category also blocks creation and returns false.
            Node profileNode = getProfileNode(profile);

            if (profileNode == null)
            {
                profileNode = mcGraphDB.createProfileNode(profileCategoryPrefixLabel);

                // to put the profile element technical id to the node
                profileNode.setProperty("MC_tech_profile_elt_id", profile.getProfileId());
                // to put all properties transmitted by the user
                Neo4jTools.setProperties(profileNode, profile);

                // profile is created => a success
                success = true;
            }

            tx.success();
        }

        return success;
    }

    /**
     * Creates a profile folder (MC_Folder) with a unique name at the root of folders or inside a given parent folder.
     *
     * @param name the folder name
     * @param parentId the parent folder identifier (optional i.e. can be null)
     *
     * @return true if creation has been successfully done else false
     */
    @Override
    public boolean createProfileFolder(String name, String parentId)
    {
        // constraints creation
        schemaManager.createConstraintOn("MC_Folder", "MC_tech_uid");
        schemaManager.createConstraintOn("MC_Folder", "MC_tech_folder_id");

        // indexes creation
        schemaManager.createIndexOn("MC_Folder", "name");

        boolean success = false;

        // A null parentId creates a root folder. A non-null parentId that matches no folder
        // creates nothing and returns false.
        if (Objects.nonNull(parentId))
        {
            try (Transaction tx = graphDB.beginTx())
            {
                Node parentFolderNode = getFolderNode(parentId);

                // the folder node is unique, else that means it already exists with the same name in the folder tree
                if (Objects.nonNull(parentFolderNode) && isUniqueInFolder(name, parentFolderNode))
                {
                    Node folderNode = mcGraphDB.createNode("MC_Folder");
                    ProfileFolder newFolder = new ProfileFolder(Collections.singletonMap("name", name));
                    Neo4jTools.setProperties(folderNode, newFolder);

                    // is_child_of always points from the child to its parent. Root folders are
                    // recognised by having no outgoing one.
                    folderNode.createRelationshipTo(parentFolderNode, IS_CHILD_OF_RELTYPE);

                    // folder node is unique and successfully created => a success
                    success = true;
                }

                tx.success();
            }
        } else
        {
            try (Transaction tx = graphDB.beginTx())
            {
                // the folder node is unique, else that means it already exists with the same name in the folder tree
                if (isUniqueInRoot(name))
                {
                    Node folderNode = mcGraphDB.createNode("MC_Folder");
                    ProfileFolder newFolder = new ProfileFolder(Collections.singletonMap("name", name));
                    Neo4jTools.setProperties(folderNode, newFolder);

                    // folder node is unique and successfully created => a success
                    success = true;
                }

                tx.success();
            }
        }

        return success;
    }

    /**
     * Add the character history edition for a profile.
     *
     * @param profileHistory the character history created by a user in the portal
     *
     * @return a success
     */
    @Override
    public boolean createProfileHistory(ProfileHistory profileHistory)
    {
        // constraints creation
        schemaManager.createConstraintOn("profile_history", "MC_tech_uid");
        schemaManager.createConstraintOn("profile_history", "id");

        // indexes creation
        schemaManager.createIndexOn("profile_history", "userId");
        schemaManager.createIndexOn("profile_history", "MC_tech_profile_id");
        schemaManager.createIndexOn("profile_history", "eventId");

        boolean success = false;

        // to set the profile history id
        profileHistory.constructProfileHistoryId();

        // The history id is built before this lookup. An existing history with the same id is
        // neither replaced nor updated, and the call returns false.
        try (Transaction tx = graphDB.beginTx())
        {
            Node profileHistoryNode = getProfileHistoryNode(profileHistory);

            if (profileHistoryNode == null)
            {
                profileHistoryNode = mcGraphDB.createNode("profile_history");

                // to put all properties transmitted by the user
                Neo4jTools.setProperties(profileHistoryNode, profileHistory);

                // profile history is created => a success
                success = true;
            }

            tx.success();
        }

        return success;
    }

    /**
     * Delete a document which is no more attached to any profile.
     *
     * @param docType the document label
     * @param docId the document identifier
     *
     * @return the success of this operation
     */
    @Override
    public boolean deleteDocument(String docType, String docId)
    {
        boolean success = false;

        try (Transaction tx = graphDB.beginTx())
        {
            // search the document node in base
            Node documentNode = getDocumentNode(docType, docId);

            // A document still related to any node is kept and the call returns false. Neo4j
            // refuses to commit the deletion of a node that has relationships.
            if (Objects.nonNull(documentNode) && !documentNode.hasRelationship())
            {
                documentNode.delete();

                // the document is deleted => a success
                success = true;
            }

            tx.success();
        }

        return success;
    }

    /**
     * Deletes a profile identified by its name and detaches all its affiliations.
     *
     * @param profileName the profile name to delete
     *
     * @return the success of the profile deletion
     */
    @Override
    public boolean deleteProfile(String profileName)
    {
        boolean success = false;

        try (Transaction tx = graphDB.beginTx())
        {
            Node profileNode = getProfileNode(GlobalTools.constructSearchingProfile(profileName));

            if (profileNode != null)
            {
                // Properties are copied before deletion because the profile id is still needed for
                // the history cleanup after the node is gone.
                Profile profile = new Profile(profileNode.getAllProperties());

                // Every relationship is removed first, since Neo4j will not commit the deletion of
                // a node that still has relationships.
                for (Relationship rel : profileNode.getRelationships())
                {
                    Node neighborNode = rel.getOtherNode(profileNode);

                    rel.delete();

                    // Affiliation nodes are kept. Only the profile-related properties put on them
                    // by addAffiliations are removed.
                    if (neighborNode.hasLabel(Neo4jTools.constructGraphLabel("MC_AFF")))
                    {
                        // delete properties which are related to profile
                        removeProfileEltProperties(neighborNode);

                    }

                    // A document is deleted only once this removal leaves it with no relationship
                    // at all. Documents still linked to other profiles stay.
                    if (neighborNode.hasLabel(Neo4jTools.constructGraphLabel("MC_Document"))
                        && !neighborNode.hasRelationship())
                    {
                        neighborNode.delete();
                    }
                }

                // delete all orphan external link nodes of the profile
                for (ProfileDocument profileDoc : getRelatedDocuments(profileName, "MC_ExternalLink"))
                {
                    // External links and images are tied to the profile by MC_tech_profile_id
                    // rather than by a relation, so they are found by that property.
                    // deleteDocument skips any of them that still has a relationship.
                    deleteDocument(profileDoc.getType(), profileDoc.getDocId());
                }

                // delete all orphan image nodes of the profile
                for (ProfileDocument profileDoc : getRelatedDocuments(profileName, "MC_Image"))
                {
                    deleteDocument(profileDoc.getType(), profileDoc.getDocId());
                }

                // The profile node is deleted only after the document cleanup above, because
                // getRelatedDocuments finds the profile by name.
                profileNode.delete();
                // The result is the history cleanup result, which deleteProfileHistoryOf always
                // reports as true once reached.
                success = deleteProfileHistoryOf(profile.getProfileId());
            }

            tx.success();
        }

        return success;
    }

    /**
     * Deletes a folder, and its children folders, which the given folder identifier corresponds. During this
     * operation, all the profiles which are included in the folder structure (parent and children included) are
     * deleted.
     *
     * @param folderId the folder identifier to delete
     *
     * @return true if deletion has been successfully done else false
     */
    @Override
    public boolean deleteProfileFolder(String folderId)
    {
        // Children are deleted depth-first while this folder still exists, since
        // getChildrenProfileFolders finds them through this folder's node. success is overwritten
        // by every call, so only the last child's result, or the last profile's below, decides
        // whether this folder is deleted. A folder with no children and no profiles keeps true.
        boolean success = true;

        // deleting every child profile folder first
        for (ProfileFolder childFolder : getChildrenProfileFolders(folderId))
        {
            success = deleteProfileFolder(childFolder.getFolderId());
        }

        // deleting every profile in folder structure
        for (Profile profile : getRelatedProfiles(folderId))
        {
            // Profiles belong to the folder through their MC_tech_folder property, so only direct
            // members are found here. Members of sub-folders are handled by the recursion above.
            success = deleteProfile(profile.getProfileName());
        }

        // if all children are deleted
        if (success)
        {
            // to reset success as we want that folder node exists to be deleted
            success = false;

            try (Transaction tx = graphDB.beginTx())
            {
                Node folderNode = getFolderNode(folderId);

                if (folderNode != null)
                {
                    // The links to the parent and to any remaining children must go before the
                    // node can be deleted.
                    for (Relationship rel : folderNode.getRelationships())
                    {
                        rel.delete();
                    }

                    folderNode.delete();

                    // folder node is successfully deleted => a success
                    success = true;
                }

                tx.success();
            }
        }

        return success;
    }

    /**
     * Delete all history profile node for a given profile.
     *
     * @param profileId the id of profile where properties characterized this profile
     *
     * @return the resulting operation
     */
    @Override
    public boolean deleteProfileHistoryOf(String profileId)
    {
        boolean success = false;

        try (Transaction tx = graphDB.beginTx();
            ResourceIterator<Node> resultingNodes = graphDB.findNodes(
                Neo4jTools.constructGraphLabel("profile_history"),
                "MC_tech_profile_id", profileId))
        {
            // Finding no history for the id still returns true.
            while (resultingNodes.hasNext())
            {
                Node profileHistoryNode = resultingNodes.next();
                profileHistoryNode.delete();
            }

            // at least all related history nodes have all been deleted => a success
            success = true;

            tx.success();
        }

        return success;
    }

    /**
     * Delete all the profiles associated with a user. The profiles identified by the given user identifier are all
     * deleted. Beware, it should be done for authorized purposes.
     *
     * @param userId the user identifier who own profiles requests to be deleted
     *
     * @return the list of deleted profiles
     */
    @Override
    public List<Profile> deleteProfilesOf(int userId)
    {
        List<Profile> deletedProfiles = new ArrayList<>();

        try (Transaction tx = graphDB.beginTx())
        {
            for (Label profileLabel : getProfileLabels())
            {
                try (ResourceIterator<Node> resultingNodes = graphDB.findNodes(
                    profileLabel, "MC_tech_user_id", userId))
                {
                    while (resultingNodes.hasNext())
                    {
                        Node profileNode = resultingNodes.next();
                        Profile profile = new Profile(profileNode.getAllProperties());

                        // deleteProfile opens its own transaction while this one is open. In the
                        // embedded API, a nested beginTx on the same thread joins the outer
                        // transaction.
                        if (deleteProfile(profile.getProfileName()))
                        {
                            // Only profiles whose deletion reports success are returned.
                            deletedProfiles.add(profile);
                        }
                    }
                }

                tx.success();
            }
        }

        return deletedProfiles;
    }

    /**
     * Removes an affiliation from a profile (detaches them) and remove any created relation between affiliation and
     * profile technical identifiers. So only affiliation nodes are immutable (as its properties).
     *
     * @param profileName the profile name to search
     * @param affiliationKey the affiliation key to remove
     *
     * @return the success of this operation
     */
    @Override
    public boolean detachAffiliation(String profileName, String affiliationKey)
    {
        boolean success = false;

        try (Transaction tx = graphDB.beginTx())
        {
            Node profileNode = getProfileNode(GlobalTools.constructSearchingProfile(profileName));
            Node affiliationNode = getAffiliationNode(GlobalTools.constructSearchingAffiliation(affiliationKey));

            success = Neo4jTools.detachNodes(RelType.getRelType("has_affiliation"),
                profileNode, affiliationNode);

            // if a detachment has been operated, we delete the profile id if existing
            if (success)
            {
                // The affiliation node itself is kept. Its profile-related properties are removed
                // only when a relation was actually removed.
                removeProfileEltProperties(affiliationNode);
            }

            tx.success();
        }

        return success;
    }

    /**
     * Removes a document from a profile (detaches them) and remove any created relation between the document and the
     * profile technical identifiers.
     *
     * @param profileName the profile name to search
     * @param relType the relation name to remove between profile and document
     * @param docId the document id to detach
     *
     * @return the success of this operation
     */
    @Override
    public boolean detachDocument(String profileName, String relType, String docId)
    {
        boolean success = false;

        try (Transaction tx = graphDB.beginTx())
        {
            Node profileNode = getProfileNode(GlobalTools.constructSearchingProfile(profileName));
            // The document is looked up under the "MC_Document" label only, whatever relation type
            // is given.
            Node documentNode = getDocumentNode("MC_Document", docId);

            success = Neo4jTools.detachNodes(RelType.getRelType(relType), profileNode, documentNode);

            // The document is deleted once no relationship remains on it, including relations to
            // other profiles.
            if (documentNode != null && !documentNode.hasRelationship())
            {
                documentNode.delete();
            }

            tx.success();
        }

        return success;
    }

    /**
     * Removes relations from a profile to another one.
     *
     * @param srcProfileName the status of the profile
     * @param relType the name of a given relation type
     * @param destProfileName the destination profile name
     *
     * @return the success of this operation
     */
    @Override
    public boolean detachProfiles(String srcProfileName, String relType, String destProfileName)
    {
        boolean success = false;

        try (Transaction tx = graphDB.beginTx())
        {
            Node srcProfileNode = getProfileNode(GlobalTools.constructSearchingProfile(srcProfileName));
            Node destProfileNode = getProfileNode(GlobalTools.constructSearchingProfile(destProfileName));

            success = Neo4jTools.detachNodes(RelType.getRelType(relType), srcProfileNode, destProfileNode);

            tx.success();
        }

        return success;
    }

    /**
     * Returns all the affiliation nodes related to the given profile name.
     *
     * @param profileName the selected profile name to search
     *
     * @return affiliations attached to the selected profile. Null if profile non-existing.
     */
    @Override
    public List<Affiliation> getAffiliationsOf(String profileName)
    {
        // null means the profile does not exist. An empty list means it has no affiliation.
        List<Affiliation> affiliations = null;

        try (Transaction tx = graphDB.beginTx())
        {
            Node profileNode = getProfileNode(GlobalTools.constructSearchingProfile(profileName));

            if (profileNode != null)
            {
                affiliations = new ArrayList<>();

                for (Relationship rel : profileNode.getRelationships(
                    RelType.getRelType("has_affiliation"), Direction.OUTGOING))
                {
                    Node affiliation = rel.getOtherNode(profileNode);
                    affiliations.add(new Affiliation(affiliation.getAllProperties()));
                }
            }

            tx.success();
        }

        return affiliations;
    }

    /**
     * Returns all the children profile folders of a given parent folder identifier.
     *
     * @param folderId the folder identifier which we want to get children
     * @return client's profiles folders existing for the given parent profile folder identifier else an empty list.
     */
    @Override
    public List<ProfileFolder> getChildrenProfileFolders(String folderId)
    {
        List<ProfileFolder> profileFolders = new ArrayList<>();

        try (Transaction tx = graphDB.beginTx())
        {
            Node folderNode = getFolderNode(folderId);

            if (folderNode != null)
            {
                // Children hold the is_child_of relation toward their parent, so they are found on
                // this folder's incoming side.
                for (Relationship relChildren : folderNode.getRelationships(IS_CHILD_OF_RELTYPE, Direction.INCOMING))
                {
                    Node childFolderNode = relChildren.getOtherNode(folderNode);
                    profileFolders.add(new ProfileFolder(childFolderNode.getAllProperties()));
                }
            }

            tx.success();
        }

        return profileFolders;
    }

    /**
     * Returns the related profile folder of the given profile name. The result is null if the folder (related to the
     * profile) is non-existing in data base.
     *
     * @param profileName the given profile name to search
     * @return the related profile folder if any or else null
     */
    @Override
    public ProfileFolder getFolderOf(String profileName)
    {
        ProfileFolder resFolder = null;

        try (Transaction tx = graphDB.beginTx())
        {
            Node profileNode = getProfileNode(GlobalTools.constructSearchingProfile(profileName));
            String folderId = "";

            // leads to a non-null folder id property to be able to find the associated node to this
            // folder name
            if (profileNode != null)
            {
                // MC_tech_folder holds the folder identifier written by putInFolder, so it is
                // looked up as an id. A missing or empty property gives null.
                folderId = (String) profileNode.getProperty("MC_tech_folder", "");
                if (!folderId.isEmpty())
                {
                    Node folderNode = getFolderNode(folderId);

                    if (folderNode != null)
                    {
                        resFolder = new ProfileFolder(folderNode.getAllProperties());
                    }
                }
            }

            tx.success();
        }

        return resFolder;
    }

    /**
     * Returns profiles which are attached to a given profile, grouped by the relation type used.
     *
     * @param profileName the profile name to search
     * @param incoming flag to define the relation direction to search
     *
     * @return the lists of retrieved profiles by relation type, or null if the profile does not exist
     */
    @Override
    public Map<String, Object> getLinkedProfiles(String profileName, boolean incoming)
    {
        // null means the profile does not exist. An empty map means no profile is linked in the
        // requested direction.
        Map<String, Object> linkedProfiles = null;
        Direction relDirection = incoming ? Direction.INCOMING : Direction.OUTGOING;

        try (Transaction tx = graphDB.beginTx())
        {
            Node profileNode = getProfileNode(GlobalTools.constructSearchingProfile(profileName));

            if (profileNode != null)
            {
                linkedProfiles = new HashMap<>();

                for (Relationship rel : profileNode.getRelationships(relDirection))
                {
                    Node neighborNode = rel.getOtherNode(profileNode);

                    // to check that neighbor is a profile
                    boolean neighborIsProfile = false;

                    // Only neighbours with a label ending in "_Profile" count. Relations to
                    // documents, affiliations or folders are skipped.
                    for (Iterator<Label> neighborLabels = neighborNode.getLabels().iterator(); !neighborIsProfile &&
                        neighborLabels.hasNext();)
                    {
                        Label neighborLabel = neighborLabels.next();

                        if (neighborLabel.name().endsWith("_Profile"))
                        {
                            neighborIsProfile = true;
                        }
                    }

                    if (neighborIsProfile)
                    {
                        // keys
                        String currentRelType = rel.getType().name().toLowerCase(Locale.ROOT);

                        // values
                        List<Profile> neighbors = (List<Profile>) linkedProfiles.getOrDefault(currentRelType,
                            new ArrayList<>());

                        // to add in the good place the profile
                        neighbors.add(new Profile(neighborNode.getAllProperties()));

                        // Keys are relation type names in lower case, so "KNOWS" becomes "knows".
                        // Each value is a List<Profile>, though the map is typed Object. A profile
                        // linked by several relation types appears under each of them.
                        linkedProfiles.put(currentRelType, neighbors);
                    }
                }
            }

            tx.success();
        }

        return linkedProfiles;
    }

    /**
     * Returns the parent profile folder of the given profile folder identifier. The result is null if the folder
     * (related to the given identifier) is non-existing in data base.
     *
     * @param folderId the given folder identifier to search
     * @return the parent profile folder if any or else an empty new ProfileFolder ({@link ProfileFolder#isEmpty()}
     * will return true)
     */
    @Override
    public ProfileFolder getParentFolder(String folderId)
    {
        // There are three results. null means folderId matches no folder, an empty ProfileFolder
        // means the folder is a root, and otherwise the parent is returned. moveProfileFolder and
        // renameProfileFolder rely on the empty value for roots.
        ProfileFolder parentFolder = null;

        try (Transaction tx = graphDB.beginTx())
        {
            Node folderNode = getFolderNode(folderId);

            if (folderNode != null)
            {
                // we return an empty folder if the children node does not have a parent
                parentFolder = new ProfileFolder();

                Relationship relParent = folderNode.getSingleRelationship(IS_CHILD_OF_RELTYPE, Direction.OUTGOING);

                if (relParent != null)
                {
                    Node parendFolderNode = relParent.getOtherNode(folderNode);
                    parentFolder = new ProfileFolder(parendFolderNode.getAllProperties());
                }
            }

            tx.success();
        }

        return parentFolder;
    }

    /**
     * Retrieves all the informations related to a profile identified by its name.
     *
     * @param profileName the profile name to search
     *
     * @return the profile properties as {@link Profile} or null if not retrieved
     */
    @Override
    public Profile getProfile(String profileName)
    {
        Profile resultingProfile = null;

        try (Transaction tx = graphDB.beginTx())
        {
            Node profileNode = getProfileNode(GlobalTools.constructSearchingProfile(profileName));

            if (profileNode != null)
            {
                resultingProfile = new Profile(profileNode.getAllProperties());
            }

            tx.success();
        }

        return resultingProfile;
    }

    /**
     * Retrieve all the history of the character related to the given profile identifier.
     *
     * @param profileId the profile identifier
     *
     * @return the list of all related ProfileHistory or an empty list
     */
    @Override
    public List<ProfileHistory> getProfileHistoryById(String profileId)
    {
        List<ProfileHistory> profileHistoryList = new ArrayList<>();

        try (Transaction tx = graphDB.beginTx();
            ResourceIterator<Node> resultingNodes = graphDB.findNodes(
                Neo4jTools.constructGraphLabel("profile_history"), "MC_tech_profile_id", profileId))
        {
            while (resultingNodes.hasNext())
            {
                Node profileHistory = resultingNodes.next();
                profileHistoryList.add(new ProfileHistory(profileHistory.getAllProperties()));
            }

            tx.success();
        }

        return profileHistoryList;
    }

    /**
     * Returns all the profiles of a specified user or for all users if no user id is specified. The user identifier is
     * given by the technical property added since the profile was created.
     *
     * @param userId the selected user id to search or a non-positive value to search for all users
     *
     * @return client's profiles, or an empty list if none is found.
     */
    @Override
    public List<Profile> getProfilesOf(int userId)
    {
        List<Profile> resultingProfiles = new ArrayList<>();

        try (Transaction tx = graphDB.beginTx())
        {
            for (Label profileLabel : getProfileLabels())
            {
                ResourceIterator<Node> resultingNodes;

                // to retrieve whole profiles for all users
                if (userId <= 0)
                {
                    // A userId of zero or below returns every profile of every category.
                    resultingNodes = graphDB.findNodes(profileLabel);
                } else
                {
                    // to retrieve profiles for a specific user
                    resultingNodes = graphDB.findNodes(profileLabel, "MC_tech_user_id", userId);
                }

                while (resultingNodes.hasNext())
                {
                    Node profileNode = resultingNodes.next();
                    Profile resProfile = new Profile(profileNode.getAllProperties());
                    resultingProfiles.add(resProfile);
                }
                resultingNodes.close();

                tx.success();
            }
        }

        return resultingProfiles;
    }

    /**
     * Returns the list of all documents which are attached to a given profile which name is given
     *
     * @param profileName the given profile name
     * @param docsType the type of documents to search
     *
     * @return the document result list
     */
    @Override
    public List<ProfileDocument> getRelatedDocuments(String profileName, String docsType)
    {
        // null means the profile does not exist, and deleteProfile only iterates the result for an
        // existing profile.
        List<ProfileDocument> documents = null;

        try (Transaction tx = graphDB.beginTx())
        {
            Node profileNode = getProfileNode(GlobalTools.constructSearchingProfile(profileName));

            if (profileNode != null)
            {
                documents = new ArrayList<>();

                // "MC_Document" nodes are tied by outgoing relations, and each result gets a
                // "relation" key holding the lower-cased type. Every other type is tied by
                // MC_tech_profile_id and carries no relation key.
                if ("MC_Document".equals(docsType))
                {
                    for (Relationship rel : profileNode.getRelationships(Direction.OUTGOING))
                    {
                        Node otherNode = rel.getOtherNode(profileNode);

                        if (otherNode.hasLabel(Neo4jTools.constructGraphLabel(docsType)))
                        {
                            ProfileDocument relatedDoc = new ProfileDocument(otherNode.getAllProperties());

                            relatedDoc.put("relation", rel.getType().name().toLowerCase(Locale.ROOT));

                            documents.add(relatedDoc);
                        }
                    }
                } else
                {
                    // getProperty without a default requires the profile to have
                    // MC_tech_profile_id. Neo4j throws otherwise.
                    try (ResourceIterator<Node> resultingNodes = graphDB.findNodes(
                        Neo4jTools.constructGraphLabel(docsType), "MC_tech_profile_id",
                        profileNode.getProperty("MC_tech_profile_id")))
                    {
                        while (resultingNodes.hasNext())
                        {
                            Node documentNode = resultingNodes.next();
                            // add all documents from base with profile id inside
                            ProfileDocument relatedDoc = new ProfileDocument(documentNode.getAllProperties());
                            documents.add(relatedDoc);
                        }
                    }
                }
            }
            tx.success();
        }

        return documents;
    }

    /**
     * Returns the list of all profiles which are contained in the given folder identifier. The list is empty if no
     * folder with the given identifier is found in data base.
     *
     * @param folderId the given folder identifier to look at
     * @return the list of found profiles in the given folder identifier
     */
    @Override
    public List<Profile> getRelatedProfiles(String folderId)
    {
        List<Profile> relatedProfiles = new ArrayList<>();

        try (Transaction tx = graphDB.beginTx())
        {
            // if the folder exists, search for any related profiles
            if (existsProfileFolder(folderId))
            {
                for (Label profileLabel : getProfileLabels())
                {
                    // Membership comes from the MC_tech_folder property, not from a relation.
                    try (ResourceIterator<Node> profileNodes = graphDB.findNodes(profileLabel,
                        "MC_tech_folder", folderId))
                    {
                        while (profileNodes.hasNext())
                        {
                            Node profileNode = profileNodes.next();

                            relatedProfiles.add(new Profile(profileNode.getAllProperties()));
                        }
                    }
                }
            }

            tx.success();
        }

        return relatedProfiles;
    }

    /**
     * Returns the root profile folders (folders without parent). Returns an empty list if no folder is found in
     * database.
     *
     * @return the root profile folders else an empty list
     */
    @Override
    public List<ProfileFolder> getRootProfileFolders()
    {
        List<ProfileFolder> profileFolders = new ArrayList<>();

        try (Transaction tx = graphDB.beginTx();
            ResourceIterator<Node> foldersNodes = graphDB.findNodes(Neo4jTools.constructGraphLabel(
                "MC_Folder")))
        {
            while (foldersNodes.hasNext())
            {
                Node folderNode = foldersNodes.next();

                // Every folder is scanned. A root is a folder with no outgoing is_child_of.
                if (folderNode.getSingleRelationship(IS_CHILD_OF_RELTYPE, Direction.OUTGOING) == null)
                {
                    profileFolders.add(new ProfileFolder(folderNode.getAllProperties()));
                }
            }

            tx.success();
        }

        return profileFolders;
    }

    /**
     * Links a source profile to a target one.
     *
     * @param srcProfileName the source profile name
     * @param relType the name of a given relation type
     * @param relProps the optional list of properties to the attached nodes
     * @param destProfileName the destination profile name
     *
     * @return the resulting operation
     */
    @Override
    public boolean linkProfiles(String srcProfileName, String relType, Map<String, Object> relProps,
        String destProfileName)
    {
        boolean success = false;

        RelationshipType relationType = RelType.getRelType(relType);

        // properties map that will be used to define relation properties
        Map<String, Object> linkParams = new HashMap<>();
        // to set properties if filled
        if (relProps != null && !relProps.isEmpty())
        {
            // The caller's map is copied, so the creation_date added below does not change it.
            linkParams.putAll(relProps);
        }

        try (Transaction tx = graphDB.beginTx())
        {
            Node srcProfileNode = getProfileNode(GlobalTools.constructSearchingProfile(srcProfileName));
            Node destProfileNode = getProfileNode(GlobalTools.constructSearchingProfile(destProfileName));

            if (srcProfileNode != null && destProfileNode != null)
            {
                // At most one relation of a given type links the same pair. An existing one makes
                // the call return false and leaves its properties unchanged.
                if (!Neo4jTools.hasRelationBetween(relationType, Properties.Relationships.Directions.OUTGOING,
                    srcProfileNode, destProfileNode))
                {
                    Relationship relation = srcProfileNode.createRelationshipTo(destProfileNode, relationType);

                    // to define the relation properties, by default created with the creation date
                    linkParams.putIfAbsent("creation_date", new Date());
                    // A creation_date supplied by the caller is kept.
                    Neo4jTools.setProperties(relation, linkParams, "creation_date");

                    success = true;
                }
            }

            tx.success();
        }

        return success;
    }

    /**
     * Modify the "elementType" characterizing each profile.
     *
     * @param elementType the type of element to update
     * @param oldElement the element to update
     * @param newElement the new element that will replace the old one
     *
     * @return true if modification is done else false
     */
    @Override
    public boolean modifyElementOnProfiles(String elementType, String oldElement, String newElement)
    {
        boolean success = false;

        switch (elementType)
        {
            case "metadata":
                try (Transaction tx = graphDB.beginTx())
                {
                    for (Label profileLabel : getProfileLabels())
                    {
                        try (ResourceIterator<Node> profilesNodes = graphDB.findNodes(profileLabel))
                        {
                            while (profilesNodes.hasNext())
                            {
                                Node profileNode = profilesNodes.next();

                                // to check if the metadata is there
                                if (profileNode.hasProperty("MC_CustomField_" + oldElement))
                                {
                                    // to add a new one if filled
                                    if (Objects.nonNull(newElement) && !newElement.isEmpty())
                                    {
                                        // Custom fields use the "MC_CustomField_" prefix. Renaming
                                        // "age" to "years" moves the value from MC_CustomField_age
                                        // to MC_CustomField_years and overwrites any value already
                                        // there. A null or empty new name only removes the old
                                        // field.
                                        profileNode.setProperty("MC_CustomField_" + newElement,
                                            profileNode.getProperty("MC_CustomField_" + oldElement));
                                    }
                                    // to remove the old metadata
                                    profileNode.removeProperty("MC_CustomField_" + oldElement);
                                }
                            }
                        }
                    }

                    // The result is true even when no profile had the field.
                    success = true;

                    tx.success();
                }
                break;

            case "categories":

                // old nodes labels to retrieve
                String profileOldLabel = ((oldElement != null && !oldElement.isEmpty()) ? oldElement : "MC")
                    + "_Profile";

                // new nodes labels to set
                String newElementProcessed =
                    (newElement != null && !newElement.isEmpty()) ? newElement : "";
                // A null or empty new category falls back to "MC", as in createProfile: "Team"
                // gives "Team_Profile" and "" gives "MC_Profile". The category property itself is
                // set to "".
                String profileNewLabel = (newElementProcessed.isEmpty() ? "MC" :
                    newElementProcessed) + "_Profile";

                // dropping of constraints and index of the old label
                schemaManager.dropConstraintsOf(profileOldLabel);
                // Schema changes run before and outside the data transactions below. This way the
                // new label's constraints exist before nodes are moved onto it.
                schemaManager.dropIndexesOf(profileOldLabel);

                // creation of constraints
                schemaManager.createConstraintOn(profileNewLabel, "MC_tech_uid");
                schemaManager.createConstraintOn(profileNewLabel, "name");
                schemaManager.createConstraintOn(profileNewLabel, "MC_tech_profile_id");

                // creation of indexes
                schemaManager.createIndexOn(profileNewLabel, "MC_tech_user_id");
                schemaManager.createIndexOn(profileNewLabel, "MC_tech_folder");

                try (Transaction tx = graphDB.beginTx();
                    ResourceIterator<Node> profilesNodes = graphDB.findNodes(
                        Neo4jTools.constructGraphLabel(profileOldLabel),
                        "category", oldElement))
                {
                    // Only nodes whose category property equals oldElement are moved. The new
                    // label is added before the old one is removed.
                    while (profilesNodes.hasNext())
                    {
                        Node profileNode = profilesNodes.next();

                        profileNode.setProperty("category", newElementProcessed);
                        profileNode.addLabel(Neo4jTools.constructGraphLabel(profileNewLabel));
                        if (!profileNewLabel.equals(profileOldLabel))
                        {
                            profileNode.removeLabel(Neo4jTools.constructGraphLabel(profileOldLabel));
                        }
                    }

                    tx.success();
                }

                // Image nodes also carry the category and are updated in a separate transaction. A
                // failure here therefore leaves the profiles already relabelled.
                try (Transaction tx = graphDB.beginTx();
                    ResourceIterator<Node> profImgsNodes = graphDB.findNodes(
                        Neo4jTools.constructGraphLabel("MC_Image"),
                        "category", oldElement))
                {
                    while (profImgsNodes.hasNext())
                    {
                        Node profImgNode = profImgsNodes.next();
                        profImgNode.setProperty("category", newElementProcessed);
                    }

                    tx.success();
                }

                success = true;
                break;

            // "relations" and unknown element types change nothing and return false.
            case "relations":
                break;

            default:
                break;
        }

        return success;
    }

    /**
     * Moves a folder to a new parent identified by its given identifier. The move is only done if there is no cycle
     * generated by this action.
     *
     * @param folderId the folder identifier to move
     * @param parentId the parent folder identifier the folder has to move. Can be null, in that case the folder is
     * moved to the folder tree root.
     *
     * @return true if the move has been successfully done, else false
     */
    @Override
    public boolean moveProfileFolder(String folderId, String parentId)
    {
        boolean success = false;

        // folder can't be moved to itself
        if (!folderId.equals(parentId))
        {
            // folderId must not be null, since equals is called on it. A null parentId passes this
            // check and means a move to the root.
            try (Transaction tx = graphDB.beginTx())
            {
                Node folderNode = getFolderNode(folderId);

                // the folder to be moved has to exists
                if (Objects.nonNull(folderNode))
                {
                    ProfileFolder folder = new ProfileFolder(folderNode.getAllProperties());

                    if (Objects.isNull(parentId))
                    {
                        // folder could not be moved if its name already exist at the root of
                        // the tree
                        if (isUniqueInRoot(folder.getName()))
                        {
                            // A folder that is already a root fails here, because its own name is
                            // found among the root folders.
                            detachFolderFromParent(folderNode);

                            success = true;
                        }
                    } else
                    {
                        // to detach the folder from its current parent
                        Node formerParentNode = detachFolderFromParent(folderNode);

                        // The folder was detached from its former parent just above, before the
                        // uniqueness check. Moving it into its current parent therefore does not
                        // collide with its own name. Every failure path must restore that
                        // relation.
                        Node parentFolderNode = getFolderNode(parentId);

                        // if a parent is given and has been found, the folder is moved to this new parent
                        // only if the name is unique for the given sub-folders of the parent's folder
                        if (Objects.nonNull(parentFolderNode) && isUniqueInFolder(folder.getName(), parentFolderNode))
                        {
                            // we detect if the given parent is a children of the transmitted folder
                            // we start with the parent folder that will enter in the detection
                            boolean givenParentIsAChild = false;
                            // Walks up through the ancestors of the new parent. If the moved
                            // folder is among them, linking it under the new parent would close a
                            // cycle.
                            ProfileFolder foundParent = getParentFolder(parentId);

                            // we loop on each found parent of the given parent id as long as the given
                            // folder id is not found (else no result would be done as it leads to a cycle)
                            // or as long as no more parent could be found
                            while (!givenParentIsAChild && !foundParent.isEmpty())
                            {
                                String currentFolderId = foundParent.getFolderId();

                                // if the current folder is the one transmitted, the transmitted parent folder
                                // is a children of the folder
                                if (folderId.equals(currentFolderId))
                                {
                                    givenParentIsAChild = true;
                                }

                                // to loop for more parents
                                foundParent = getParentFolder(currentFolderId);
                            }

                            // the given folder is already in history, we have to remove for the given parent
                            // this history, and then linked former parent of given folder to given parent folder
                            if (givenParentIsAChild)
                            {
                                // Example of the cycle case: with A > B > C and A moved under C,
                                // C's ancestors are B and then A. C is cut from B and takes A's
                                // former parent, which is none, so C becomes a root. A is then
                                // linked under C, giving C > A > B.
                                detachFolderFromParent(parentFolderNode);

                                // then if the given folder has a former parent, we add this relation and not
                                // the selected one
                                if (Objects.nonNull(formerParentNode))
                                {
                                    parentFolderNode.createRelationshipTo(formerParentNode, IS_CHILD_OF_RELTYPE);
                                }
                            }

                            // we operate the relation between folder node and parent folder node
                            folderNode.createRelationshipTo(parentFolderNode, IS_CHILD_OF_RELTYPE);

                            success = true;
                        }

                        // if a relation is not created with the given parent, we restore it with
                        // the parent detached previously
                        if (!success && Objects.nonNull(formerParentNode))
                        {
                            // Restores the relation removed above when the target parent is
                            // missing or already holds a folder with the same name.
                            folderNode.createRelationshipTo(formerParentNode, IS_CHILD_OF_RELTYPE);
                        }
                    }
                }

                tx.success();
            }
        }

        return success;
    }

    /**
     * Puts a profile in a given folder identifier of data base. If profile already associate to a folder, the property
     * (and so the folder identifier) is automatically replaced by the given one.
     *
     * @param profileName the profile name to search
     * @param folderId the given folder identifier in which profile is added
     * @return the resulting operation
     */
    @Override
    public boolean putInFolder(String profileName, String folderId)
    {
        boolean success = false;

        try (Transaction tx = graphDB.beginTx())
        {
            Node profileNode = getProfileNode(GlobalTools.constructSearchingProfile(profileName));

            // if a folder has been found for this identifier
            if (profileNode != null && existsProfileFolder(folderId))
            {
                // Membership is this property only. Any previous folder id is overwritten, and no
                // relation is created.
                profileNode.setProperty("MC_tech_folder", folderId);
                success = true;
            }

            tx.success();
        }

        return success;
    }

    /**
     * Removes the property related to a folder from a profile.
     *
     * @param profileName the profile name to search
     *
     * @return the success of the folder removal
     */
    @Override
    public boolean removeFolder(String profileName)
    {
        boolean success = false;

        try (Transaction tx = graphDB.beginTx())
        {
            Node profileNode = getProfileNode(GlobalTools.constructSearchingProfile(profileName));

            if (profileNode != null)
            {
                // The result is true whenever the profile exists, even if it had no folder.
                profileNode.removeProperty("MC_tech_folder");

                success = true;
            }

            tx.success();
        }

        return success;
    }

    /**
     * Renames a profile folder with the given identifier. The renaming is only done if the new name is not found
     * among the sub-folders of its parent, or among the root folders if it has no parent (so unique through each
     * folder level).
     *
     * @param folderId the folder identifier to search
     * @param newName the new folder name to be set
     *
     * @return true if the renaming has been successfully done, else false
     */
    @Override
    public boolean renameProfileFolder(String folderId, String newName)
    {
        boolean success = false;

        try (Transaction tx = graphDB.beginTx())
        {
            Node folderNode = getFolderNode(folderId);

            if (Objects.nonNull(folderNode))
            {
                // The uniqueness check includes the folder itself, so renaming a folder to its
                // current name returns false.
                ProfileFolder parentFolder = getParentFolder(folderId);

                // we check if the renamed folder is root => has no parent
                if (!parentFolder.isEmpty())
                {
                    Node parentFolderNode = getFolderNode(parentFolder.getFolderId());

                    // if the found parent folder and the name of the folder to rename inside this parent is unique,
                    // we rename
                    if (Objects.nonNull(parentFolderNode) && isUniqueInFolder(newName, parentFolderNode))
                    {
                        folderNode.setProperty("name", newName);
                        success = true;
                    }
                } else if (isUniqueInRoot(newName))
                {
                    folderNode.setProperty("name", newName);
                    success = true;
                }
            }

            tx.success();
        }

        return success;
    }

    /**
     * Search profiles in base using the search portal field and return it.
     * This search uses a full text index on the profile labels in use.
     *
     * @param query the query to transform in search field (as simple query string).
     *
     * @return the list of profiles found
     */
    @Override
    public List<Profile> searchProfiles(String query)
    {
        List<Profile> resultingProfiles = new ArrayList<>();

        Set<Label> profileLabelsInUse = new HashSet<>();

        try (Transaction tx = graphDB.beginTx())
        {
            // The label set is read in its own short transaction and the index is refreshed
            // outside it. The index then covers the profile labels in use at the time of the call.
            profileLabelsInUse = getProfileLabels();
            tx.success();
        }

        refreshFulltextIndex(PROFILES_FULLTEXT_INDEX_NAME,
            profileLabelsInUse.stream().map(Label::name).collect(Collectors.toSet()),
            Arrays.asList(Properties.PROFILES_INDEXED_FIELDS));

        try (Transaction tx = graphDB.beginTx();
            Result cypherResult = graphDB.execute(constructSearchNodesQuery(PROFILES_FULLTEXT_INDEX_NAME, query));
            ResourceIterator<Node> nodeCol = cypherResult.columnAs("node"))
        {
            // Results are read from the "node" column of the query.
            while (nodeCol.hasNext())
            {
                Node neigh = nodeCol.next();

                resultingProfiles.add(new Profile(neigh.getAllProperties()));
            }

            tx.success();
        }

        return resultingProfiles;
    }

    /**
     * Updates a profile with all its info. The profile name can only be changed if no other profile already has the
     * new name. Affiliation and its relation label are not changed. Properties are only updated.
     *
     * @param oldName the identifier of the current profile
     * @param profile the new profile properties to replace with
     * @param userId the user id who tries to update the profile (which is added to the upload)
     *
     * @return the success of update
     */
    @Override
    public boolean updateProfile(String oldName, Profile profile, int userId)
    {
        boolean success = false;
        // oldName must not be null. When the name is unchanged, no conflict check runs.
        boolean changeName = !oldName.equals(profile.getProfileName());

        // The category must not be null. An empty category maps to "MC", as in createProfile.
        String profileCategoryPrefixLabel = profile.getCategory().isEmpty() ? "MC" :
            profile.getCategory();
        String profileLabel = profileCategoryPrefixLabel + "_Profile";

        // to put the technical field of user id to profile
        profile.putIfAbsent("MC_tech_user_id", userId);

        // labels of the profile node before the update
        List<String> oldLabels = new ArrayList<>();
        Node profileNode;

        try (Transaction tx = graphDB.beginTx())
        {
            profileNode = getProfileNode(GlobalTools.constructSearchingProfile(oldName));
            Node otherNode = null;

            // check if another node exists with that Property mcName
            if (changeName)
            {
                // The new name is looked up under every profile label. A match in any category
                // aborts the update.
                otherNode = getProfileNode(profile);
            }
            // if no other nodes have the name corresponding
            if (profileNode != null && otherNode == null)
            {
                Neo4jTools.setProperties(profileNode, profile);
                profileNode.getLabels().forEach((label) ->
                    {
                        // oldLabels collects the profile label only (MC_PROFILE_ELT stays). It
                        // stays empty when the update fails.
                        if (label.name().endsWith("_Profile"))
                            oldLabels.add(label.name());
                    });
                success = true;
            }
            tx.success();
        }

        // When the node already has the target label, labels and schema are left as they are.
        boolean changeLabel = !oldLabels.contains(profileLabel);
        if (success && changeLabel)
        {
            // Schema for each old label is dropped and the new label's schema is created. Only
            // then are the labels changed, in a separate transaction, since Neo4j keeps schema and
            // data changes in different transactions.
            for (String oldLabel : oldLabels)
            {
                schemaManager.dropConstraintsOf(oldLabel);
                schemaManager.dropIndexesOf(oldLabel);
            }

            schemaManager.createConstraintOn(profileLabel, "MC_tech_uid");
            schemaManager.createConstraintOn(profileLabel, "name");
            schemaManager.createConstraintOn(profileLabel, "MC_tech_profile_id");

            // indexes creation
            schemaManager.createIndexOn(profileLabel, "MC_tech_user_id");
            schemaManager.createIndexOn(profileLabel, "MC_tech_folder");

            try (Transaction tx = graphDB.beginTx())
            {
                profileNode.addLabel(Neo4jTools.constructGraphLabel(profileLabel));
                for (String oldLabel : oldLabels)
                {
                    // Only the old profile label was collected above, so it alone is removed.
                    profileNode.removeLabel(Neo4jTools.constructGraphLabel(oldLabel));
                }
                tx.success();
            }

            // to restore the constraints and indexes of the old labels
            for (String oldLabel : oldLabels)
            {
                // The old labels' constraints and indexes are recreated afterwards, so other nodes
                // still under those labels keep them.
                schemaManager.createConstraintOn(oldLabel, "MC_tech_uid");
                schemaManager.createConstraintOn(oldLabel, "name");
                schemaManager.createConstraintOn(oldLabel, "MC_tech_profile_id");

                // indexes creation
                schemaManager.createIndexOn(oldLabel, "MC_tech_user_id");
                schemaManager.createIndexOn(oldLabel, "MC_tech_folder");
            }
        }

        return success;
    }
}
