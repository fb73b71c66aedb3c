/*
 * Shared base for profile data-access classes over a Neo4j graph: it finds affiliation nodes by
 * property under labels containing "_Affiliation", tags and untags them as profile elements, and
 * builds full-text search queries and indexes. Subclasses share the raw GraphDatabaseService, a
 * MediaCentricGraphDB wrapper built from it in the constructor, and the SchemaManagement given to
 * it. refreshFulltextIndex opens its own transactions; the other methods open none, so callers
 * provide whatever transaction the graph calls need.
 */
package com.fenrerex.mediacentric.snaplugins.access;

import com.fenrerex.mediacentric.snacore.management.SchemaManagement;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.profiles.Affiliation;
import com.fenrerex.mediacentric.snaplugins.utils.MediaCentricGraphDB;
import com.fenrerex.mediacentric.snaplugins.utils.Neo4jTools;
import com.fenrerex.mediacentric.snaplugins.utils.RelType;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GenericProfilesDAO
{
    /**
     * The logger is keyed to ProfilesDAO, so output from every subclass appears under that one
     * name.
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(ProfilesDAO.class);

    protected GraphDatabaseService graphDB;
    protected MediaCentricGraphDB mcGraphDB;

    protected SchemaManagement schemaManager;
    
    protected GenericProfilesDAO(GraphDatabaseService gds, SchemaManagement manager)
    {
        super();
        graphDB = gds;
        mcGraphDB = new MediaCentricGraphDB(gds);
        schemaManager = manager;
    }
    
    protected void addProfileEltProperties(Node affiliatedNode, String affId)
    {
        //User profile element specific labels and properties
        Label profilesEltLabel = Neo4jTools.constructGraphLabel("MC_PROFILE_ELT");
        if(!affiliatedNode.hasLabel(profilesEltLabel))
        {
            affiliatedNode.addLabel(profilesEltLabel);
            // The id is the MD5 hash of affId followed by the current epoch milliseconds, e.g.
            // affId "a1" at 1000 ms hashes "a11000"; it is only set when the label is first added,
            // so later calls keep the original id.
            affiliatedNode.setProperty("MC_tech_profile_elt_id",GlobalTools.constructHashMD5(affId+(new Date()).getTime()));
        }        	
    }
    
    protected String constructSearchNodesQuery(String index, String searchString)
    {
        //Escape the search-string so it stays a single Cypher string literal
        String escapedSearchString = (searchString == null) ? null : searchString.replace("\\", "\\\\").replace("\"", "\\\"");
        StringBuilder querySB = new StringBuilder();
        // Backslashes are doubled before quotes are escaped so the backslashes added for quotes
        // are not doubled again, e.g. a"b becomes a\"b. Results come back highest score first.
        querySB.append("CALL db.index.fulltext.queryNodes(\"").append(index).append("\",\"").append(escapedSearchString).append("\") YIELD node,score RETURN node,score ORDER BY score DESC");
        LOGGER.debug("SEARCHING {}:\n{}",searchString,querySB);
        return querySB.toString();        	
    }

    /**
     * Scans every label in use in the database and keeps any whose name merely contains
     * "_Affiliation"; returns an empty set when none match.
     */
    protected Set<Label> getAffiliationLabels()
    {
        Set<Label> labels = new HashSet<>();
        Iterator<Label> labelIterator = graphDB.getAllLabelsInUse().iterator();
        while(labelIterator.hasNext())
        {
            Label tmpLabel = labelIterator.next();
            if(tmpLabel.name().contains("_Affiliation"))
                labels.add(tmpLabel);
        }
        return labels;
    }
    
    /**
     * Delegates to the broadcaster-scoped lookup, matching property "affiliation_id" against the
     * affiliation key.
     */
    protected Node getAffiliationNode(Affiliation affiliation)
    {
        String affiliationId = affiliation.getAffiliationKey();
        String broadcaster = affiliation.getBroadcaster();
        return getAffiliationNode(broadcaster,"affiliation_id",affiliationId);
    }

    /**
     * Searches every affiliation label; when several labels hold a match, the one from the label
     * visited last wins, and HashSet iteration order is unspecified. Returns null when no label
     * matches.
     */
    protected Node getAffiliationNode(String affiliationKey, Object affiliationValue)
    {
        Node affiliatedNode = null;
        for(Label affLabel : getAffiliationLabels())
        {
            Node tmpAffNode = graphDB.findNode(affLabel, affiliationKey, affiliationValue);
            if(tmpAffNode!=null)
                affiliatedNode = tmpAffNode;
        }
        return affiliatedNode;
    }
    
    /**
     * Looks only under the label broadcaster + "_Affiliation", e.g. broadcaster "X" gives
     * "X_Affiliation", returns the first node found or null, and the try-with-resources closes the
     * iterator even when the loop stops early.
     */
    protected Node getAffiliationNode(String broadcaster, String affiliationKey, Object affiliationValue)
    {
        Node affiliatedNode = null;
    
        //Search broadcaster-specific affiliated-node
        try(ResourceIterator<Node> affiliatedNodes = graphDB.findNodes(Neo4jTools.constructGraphLabel(broadcaster+"_Affiliation"), affiliationKey, affiliationValue))
        {
            boolean foundAffiliation = false;
            while (affiliatedNodes.hasNext() && !foundAffiliation)
            {
                affiliatedNode = affiliatedNodes.next();
                foundAffiliation = (affiliatedNode!=null);
            }
        }
        
        return affiliatedNode;        	
    }
    
    /**
     * Runs three separate transactions in order: check whether an index with this name exists,
     * drop it if so, then create it with the given labels and properties, so after the call the
     * index is freshly built either way.
     */
    protected void refreshFulltextIndex(String indexName, Collection<String> labelNames, Collection<String> indexProps)
    {                 
        String getIndexesQuery = "CALL db.indexes() YIELD indexName WITH indexName as name WHERE name=\""+indexName+"\" RETURN name";
        boolean alreadyExist = false;
        try(Transaction tx = graphDB.beginTx())
        {
            try(Result indexesResults = graphDB.execute(getIndexesQuery))
            {
                try(ResourceIterator<String> indexesNames = indexesResults.columnAs("name"))
                {
                    while (indexesNames.hasNext() && (!alreadyExist))
                    {
                        String tmpIndexName = indexesNames.next();
                        if(indexName.equals(tmpIndexName))
                            alreadyExist = true;
                    }
                    // Marking success makes the transaction commit when closed instead of rolling
                    // back.
                    tx.success();                
                }
            }
        }
        if(alreadyExist)
        {
            LOGGER.debug("DROPPING pevious index {}",indexName);
            String cypherQueryDropIndex = "CALL db.index.fulltext.drop(\""+indexName+"\")";
            try(Transaction tx = graphDB.beginTx())
            {
                try(Result stmt = graphDB.execute(cypherQueryDropIndex))
                {
                    tx.success();
                }
            }
        }
            
        //Create the new index
        StringBuilder searchUserQuerySB = new StringBuilder();
        // Builds a call such as createNodeIndex("idx",["A","B"],["name"]); empty collections
        // produce empty lists.
        searchUserQuerySB.append("CALL db.index.fulltext.createNodeIndex(\"").append(indexName).append("\",[");
        boolean firstOne = true;
        Iterator<String> labelsIter = labelNames.iterator();
        while(labelsIter.hasNext())
        {
            String labelName = labelsIter.next();
            if(!firstOne)
                searchUserQuerySB.append(",");
            else
                firstOne = false;
            searchUserQuerySB.append("\"").append(labelName).append("\"");   
        }                   
        searchUserQuerySB.append("],[");
        firstOne = true;
        Iterator<String> propsIter = indexProps.iterator();
        while(propsIter.hasNext())
        {
            String tmpProp = propsIter.next();
            if(!firstOne)
                searchUserQuerySB.append(",");
            else
                firstOne = false;
            searchUserQuerySB.append("\"").append(tmpProp).append("\"");
        }
        searchUserQuerySB.append("])");                        
        LOGGER.debug("RUNNING index refresh query:\n{}",searchUserQuerySB);
        
        try(Transaction tx = graphDB.beginTx())
        {
            try(Result stmt = graphDB.execute(searchUserQuerySB.toString()))
            {
                tx.success();
            }
        }
        
    }
    
    /**
     * Reverses addProfileEltProperties only once no has_affiliation relationship remains on the
     * node in any direction, so a node still linked keeps its label and id.
     */
    protected void removeProfileEltProperties(Node affiliatedNode)
    {
        //User profile element specific labels and properties
        //Is there still someone linked to this affiliation ?
        if(!affiliatedNode.hasRelationship(RelType.getRelType("has_affiliation")))
        {
            affiliatedNode.removeLabel(Neo4jTools.constructGraphLabel("MC_PROFILE_ELT"));
            affiliatedNode.removeProperty("MC_tech_profile_elt_id");
        }       	
    }

}
