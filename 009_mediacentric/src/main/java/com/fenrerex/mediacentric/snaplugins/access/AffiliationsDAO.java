/*
 * Reads, writes and deletes affiliation profile nodes in an embedded Neo4j graph. Each node
 * carries a label made of its broadcaster plus "_Affiliation" and a string property
 * MC_tech_feeds_ids that lists the feeds referencing it. Every public method opens its own
 * transaction on the shared graphDB and marks it successful only on the paths that should commit;
 * node lookups and label listing go through inherited helpers. Affiliations are created or updated
 * one at a time, then linked through addNeighbors. They are removed when their last feed id goes
 * away, by explicit key, or when they have neither relationships nor feeds, and each removal
 * returns a reduced copy of the deleted node.
 */
package com.fenrerex.mediacentric.snaplugins.access;

import com.fenrerex.mediacentric.snacore.management.SchemaManagement;
import com.fenrerex.mediacentric.snacore.profiles.AffiliationsAccess;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.Properties;
import com.fenrerex.mediacentric.snalib.profiles.Affiliation;
import com.fenrerex.mediacentric.snaplugins.utils.Neo4jTools;
import com.fenrerex.mediacentric.snaplugins.utils.RelType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.neo4j.graphdb.ConstraintViolationException;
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
 * Relies on inherited members such as graphDB, schemaManager, mcGraphDB, LOGGER,
 * getAffiliationNode and getAffiliationLabels; only the Cypher text and the relationship handling
 * are built here.
 */
public class AffiliationsDAO extends GenericProfilesDAO implements AffiliationsAccess
{
	//----------------------------------------------------------------------------------------------------------------------------------------------------
	//
	// CONSTANTS
	//
	//----------------------------------------------------------------------------------------------------------------------------------------------------
	private static final String AFFILIATIONS_FULLTEXT_INDEX_NAME					= "affiliations_fulltext_nodes";
	/**
	 * Properties copied into the objects returned by the delete and clean methods; a property the
	 * node lacks comes back as an empty string.
	 */
	private static final String[] CLEANED_AFFILIATIONS_PROPERTIES				= new String[]{
																						 		"broadcaster",
																								"user_account",
																								"directory_local_path"
																							 };

	//----------------------------------------------------------------------------------------------------------------------------------------------------
	//
	// CONSTRUCTOR METHOD(S)
	//
	//----------------------------------------------------------------------------------------------------------------------------------------------------
    public AffiliationsDAO(GraphDatabaseService graphDB, SchemaManagement schemaManager)
    {
        super(graphDB, schemaManager);
    }
    
	//----------------------------------------------------------------------------------------------------------------------------------------------------
	//
	// AffiliationsAccess INTERFACE METHODS
	//
	//----------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean addNeighbors(String affiliationKey, String relationType, short direction, List<String> neighborsKeys)
	{
		// Keys are matched against the affiliation_id property, both for the source node and for
		// every neighbor.
		return this.addNeighbors("affiliation_id", affiliationKey, relationType, direction, neighborsKeys);
	}
	
	/**
	 * Links the node where field equals value to each node where the same field equals a neighbor
	 * value, creating a relationship only if none of that type and direction exists yet. Returns
	 * false when the source is missing, in which case nothing commits, or when any neighbor is
	 * missing; links to the neighbors that were found still commit. Example: for values ["a","b"]
	 * with only "a" present, "a" is linked and the result is false.
	 */
	@Override
	public boolean addNeighbors(String field, Object value, String relationType, short direction, List<String> neighborsValues)
	{
		boolean success = false;
		// The relation type is resolved once, before the transaction, and reused for every
		// neighbor.
		RelationshipType relType = RelType.getRelType(relationType);
		try(Transaction tx = graphDB.beginTx())
		{
			// Get the affiliation node
			Node affiliationNode = this.getAffiliationNode(field, value);
			if(affiliationNode!=null)
			{

				// Only the three membership properties are read from the source node; they are
				// copied onto each new member_of relationship below.
				Affiliation affMember = new Affiliation(affiliationNode.getProperties(new String[]{"membership_info", "membership_date", "is_admin"}));
				
				// The result is false as soon as one neighbor is missing.
				success = true;
				for(String neighborValue : neighborsValues)
				{
					Node neighborNode = this.getAffiliationNode(field, neighborValue);
					if(neighborNode!=null)
					{
						if(!Neo4jTools.hasRelationBetween(relType, direction, affiliationNode, neighborNode))
						{
							LOGGER.trace("Relation {} (direction: {}) between {} and {} using direction {} does not exist", relType.name(), direction, affiliationNode.getProperty("affiliation_id", ""), neighborNode.getProperty("affiliation_id", ""), direction);
							// Any direction other than INCOMING, including a both-ways value,
							// creates a relationship going out from the affiliation node.
							Relationship rel;
							// Direction 2 means incoming
							if(direction==Properties.Relationships.Directions.INCOMING)
								rel = neighborNode.createRelationshipTo(affiliationNode, relType);
							else
								rel = affiliationNode.createRelationshipTo(neighborNode, relType);
							
							// For member_of links, an admin member also gets an admin_of
							// relationship in the same direction, checked for duplicates like the
							// main one.
							if(relationType.equals("member_of"))
							{
								if(affMember.isAdmin())
								{
									RelationshipType adminRelType = RelType.getRelType("admin_of");
									if(!Neo4jTools.hasRelationBetween(adminRelType, direction, affiliationNode, neighborNode))
									{
										LOGGER.trace("SPECIAL relation admin_of between {} and {} using direction {} does not exist", affiliationNode.getProperty("affiliation_id", ""), neighborNode.getProperty("affiliation_id", ""), direction);
										if(direction==Properties.Relationships.Directions.INCOMING)
											neighborNode.createRelationshipTo(affiliationNode, adminRelType);
										else
											affiliationNode.createRelationshipTo(neighborNode, adminRelType);
									}
									
									// is_admin is dropped from both the in-memory map and the
									// stored node, so it is not copied onto the relationship;
									// admin status is then held by the admin_of relationship.
									affMember.remove("is_admin");
									affiliationNode.removeProperty("is_admin");
								}
								
								Neo4jTools.setProperties(rel, affMember);
							}
						}
					}
					else
						success = false;
				}
			
				// Reached only when the source node exists; otherwise the transaction closes
				// without success and rolls back.
				tx.success();
			}
		}
		return success;
	}
	
	/**
	 * Deletes affiliation nodes that have no relationship and an empty or absent
	 * MC_tech_feeds_ids, returning filtered copies of them; isolated nodes still listed under a
	 * feed are kept.
	 */
	@Override
	public List<Affiliation> cleanIsolatedAffiliations()
	{
		List<Affiliation> deletedAffiliations = new ArrayList<Affiliation>();
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("MATCH (node) ");
		queryBuilder.append("UNWIND labels(node) as labels ");
		queryBuilder.append("MATCH (node) ");
		// The label test is a substring match on each label name; UNWIND yields one row per label,
		// so a node with two matching labels appears twice until DISTINCT merges them.
		queryBuilder.append("WHERE labels CONTAINS \"").append("_Affiliation").append("\" ");
		// Undirected and untyped, so a node with any relationship at all is excluded.
		queryBuilder.append("AND NOT (node)--()");
		queryBuilder.append(" RETURN DISTINCT node");
		try(Transaction tx = graphDB.beginTx())
		{
			// Cypher !
			try(Result cypherResult = graphDB.execute(queryBuilder.toString()); ResourceIterator<Node> nodes = cypherResult.columnAs("node"))
			{
				while(nodes.hasNext())
				{
					Node affNode = nodes.next();
					// Concatenating with an empty string turns any stored value type into a
					// String; an absent property gives the empty default.
					String feedsIds = affNode.getProperty("MC_tech_feeds_ids", "") + "";
					if(feedsIds.isEmpty())
					{
						// The copy is built before delete, since a deleted node's properties can
						// no longer be read in this transaction.
						deletedAffiliations.add(this.constructFilteredAffiliation(affNode, CLEANED_AFFILIATIONS_PROPERTIES));
						affNode.delete();
					}
				}
				tx.success();
			}
		}

		return deletedAffiliations;
	}

	/**
	 * Creates or updates one affiliation under its broadcaster label and adds feedId to its feed
	 * list, a feedId of -1 leaving that list untouched. Returns true once the node is written, and
	 * false when a constraint violation aborts the transaction, which then rolls back.
	 */
	@Override
	public boolean createOrUpdateAffiliation(Affiliation affiliation, int feedId)
	{
		String affiliationLabel = affiliation.getBroadcaster() + "_Affiliation";
		// Constraints and indexes are requested on every call, before the write transaction opens.
		schemaManager.createConstraintOn(affiliationLabel, "MC_tech_uid");
		schemaManager.createConstraintOn(affiliationLabel, "affiliation_id");
		
		schemaManager.createIndexOn(affiliationLabel, "broadcaster");
		schemaManager.createIndexOn(affiliationLabel, "user_id");
		schemaManager.createIndexOn(affiliationLabel, "user_name");
		schemaManager.createIndexOn(affiliationLabel, "user_account");
		schemaManager.createIndexOn(affiliationLabel, "MC_tech_feeds_ids");
		
		// These keys are stripped so they are not stored as node properties; this changes the
		// caller's object.
		affiliation.remove("friend_of");
		affiliation.remove("member_of");
		
		affiliation.remove("media_cached_local_path");
		
		// Set timestamp
		Date now = new Date();
		// timestamp is refreshed on every write, while collected_at below is set only when the
		// node is created.
		affiliation.put("timestamp", now);

		boolean success = false;
		try(Transaction tx = graphDB.beginTx())
		{
			Node affiliationNode = this.getAffiliationNode(affiliation);
			if(affiliationNode==null)
			{
				//Create a new node: collected_at must be set
				affiliation.put("collected_at", now);
				affiliationNode = mcGraphDB.createAffiliationNode(affiliation.getBroadcaster());
				Neo4jTools.setProperties(affiliationNode, affiliation, true);
				if(feedId!=-1)
					affiliationNode.setProperty("MC_tech_feeds_ids", GlobalTools.addFeedIdInFeedsArray("", feedId));
				success = true;
			}
			else
			{
				Neo4jTools.setProperties(affiliationNode, affiliation, true);
				if(feedId!=-1)
				{
					String feedsIds = (String)affiliationNode.getProperty("MC_tech_feeds_ids", "");
					// Appends to the existing list: a node already tied to feed 3 and written
					// again for feed 7 ends up listed under both.
					affiliationNode.setProperty("MC_tech_feeds_ids", GlobalTools.addFeedIdInFeedsArray(feedsIds, feedId));
				}
				success = true;
			}

			tx.success();
		}
		catch(ConstraintViolationException ex)
		{
			// Logged at trace level only; success stays false, so the caller sees the write as not
			// done.
			LOGGER.trace("Massive concurrent access: known behavior", ex);
		}
		
		return success;
	}
	
	/**
	 * Detaches feedId from each affiliation node that lists it, deleting the node and all its
	 * relationships once no other feed remains. Nodes with an empty feed list are never touched.
	 * Example: a node under feeds 3 and 7 loses 7 and is kept; one under 7 alone is deleted and
	 * returned.
	 */
	@Override
	public List<Affiliation> deleteAffiliations(int feedId)
	{
		List<Affiliation> deletedAffiliations = new ArrayList<Affiliation>();
		try(Transaction tx = graphDB.beginTx())
		{
			// Loop on all label and remove the feedId !
			for(Label affLabel : getAffiliationLabels())
			{
				// Manage each generic label
				try(ResourceIterator<Node> resultingNodes = graphDB.findNodes(affLabel))
				{
					Node affiliationNode;
					// Every node of every affiliation label is scanned, so the cost grows with the
					// whole affiliation set, not with the feed's size.
					while(resultingNodes.hasNext())
					{
						affiliationNode = resultingNodes.next();
						String feedsIds = (String)affiliationNode.getProperty("MC_tech_feeds_ids", "");
						if(feedsIds!=null && !feedsIds.isEmpty())
						{
							if(GlobalTools.isFeedIdInFeedsArray(feedsIds, feedId))
							{
								String newFeedsIds = GlobalTools.removeFeedIdInFeedsArray(feedsIds, feedId);
								if(!newFeedsIds.isEmpty())
								{
									//Update node property with only the remaining other feedsIds
									affiliationNode.setProperty("MC_tech_feeds_ids", newFeedsIds);
								}
								else
								{
									//Delete relationship before removing the node
									for(Relationship rel : affiliationNode.getRelationships())
										rel.delete();
									
									// Add this affiliation to be returned as a deleted affiliation
									deletedAffiliations.add(this.constructFilteredAffiliation(affiliationNode, CLEANED_AFFILIATIONS_PROPERTIES));
									
									//Delete current node as it has no more feedsIds
									affiliationNode.delete();
								}
							}
						}
					}
				}
			}

			tx.success();
		}
		
		return deletedAffiliations;
	}
	
	/**
	 * Deletes each affiliation whose affiliation_id is in the list, whatever feeds still reference
	 * it, removing its relationships first. Keys with no matching node are ignored, and each
	 * scanned node costs a linear contains check on the list.
	 */
	@Override
	public List<Affiliation> deleteAffiliations(List<String> affKeysToDelete)
	{
		List<Affiliation> deletedAffiliations = new ArrayList<Affiliation>();
		try(Transaction tx = graphDB.beginTx())
		{
			// Loop on all labels and remove the requested affiliations
			for(Label affLabel : getAffiliationLabels())
			{
				// Manage each generic label
				try(ResourceIterator<Node> resultingNodes = graphDB.findNodes(affLabel))
				{
					Node affiliationNode;
					while(resultingNodes.hasNext())
					{
						affiliationNode = resultingNodes.next();
						String affKey = (String)affiliationNode.getProperty("affiliation_id", "");
						// Nodes without an affiliation_id are skipped.
						if(affKey!=null && !affKey.isEmpty())
						{
							if(affKeysToDelete.contains(affKey))
							{
								//Delete relationship before removing the node
								for(Relationship rel : affiliationNode.getRelationships())
									rel.delete();
								
								// Add this affiliation to be returned as a deleted affiliation
								deletedAffiliations.add(this.constructFilteredAffiliation(affiliationNode, CLEANED_AFFILIATIONS_PROPERTIES));
								
								//Delete current node as its key was requested
								affiliationNode.delete();
							}
						}
					}
				}
			}

			tx.success();
		}
		
		return deletedAffiliations;
	}

	/**
	 * Looks the node up through a search object built from the key and returns all its properties,
	 * or null when nothing matches.
	 */
	@Override
	public Affiliation getAffiliation(String affiliationKey)
	{
		Affiliation resultingAffiliation = null;
		try(Transaction tx = graphDB.beginTx())
		{
			LOGGER.trace("Searching affiliation: {}", GlobalTools.constructSearchingAffiliation(affiliationKey) );
			
				// The search object is built again here; the one built for the log call is not
				// kept.
				Node affiliationNode = this.getAffiliationNode(GlobalTools.constructSearchingAffiliation(affiliationKey));
				if(affiliationNode!=null)
				{
					resultingAffiliation = new Affiliation(affiliationNode.getAllProperties());
					LOGGER.trace("Resulting affiliation: {}", resultingAffiliation );
				}
			
			tx.success();
		}
		
		return resultingAffiliation;
	}

	@Override
	public Affiliation getAffiliation(String broadcaster, String account)
	{
		// Builds the key from the broadcaster and the lower-cased account, e.g. "Foo" and "Bob"
		// give "Foo_bob"; Locale.ROOT keeps the casing independent of the default locale. A null
		// account throws NullPointerException.
		return this.getAffiliation(broadcaster + "_" + account.toLowerCase(Locale.ROOT));
	}
	
	/**
	 * Finds the node of that broadcaster whose property key equals value, returning all its
	 * properties or null when none matches.
	 */
	@Override
	public Affiliation getAffiliation(String broadcaster, String key, String value)
	{
		Affiliation resultingAffiliation = null;
		try(Transaction tx = graphDB.beginTx())
		{
			LOGGER.trace("Searching affiliation: {}_[{}:{}]", broadcaster, key, value);
			
				Node affiliationNode = this.getAffiliationNode(broadcaster, key, value);
				if(affiliationNode!=null)
				{
					resultingAffiliation = new Affiliation(affiliationNode.getAllProperties());
					LOGGER.trace("Resulting affiliation: {}", resultingAffiliation );
				}
			
			tx.success();
		}
		
		return resultingAffiliation;
	}

	/**
	 * Counts affiliation nodes whose feed list contains feedId wrapped in pipes: feedId 7 looks
	 * for "|7|", which does not occur inside "|17|" or "|70|". Nodes without the property drop
	 * out, because CONTAINS on a missing value is not true.
	 */
	@Override
	public Number getAffiliationsCount(int feedId)
	{
		Number affsCount=0;
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("MATCH (node) ");
		queryBuilder.append("UNWIND labels(node) as labels ");
		queryBuilder.append("MATCH (node) ");
		queryBuilder.append("WHERE labels CONTAINS \"").append("_Affiliation").append("\" ");
		queryBuilder.append("AND (");
		queryBuilder.append("node.").append("MC_tech_feeds_ids").append(" CONTAINS \"|").append(feedId).append("|\")");
		queryBuilder.append(" RETURN count(DISTINCT node) as affsCount");
		try(Transaction tx = graphDB.beginTx())
		{
			//Cypher !
			try(Result cypherResult = graphDB.execute(queryBuilder.toString()); ResourceIterator<Number> nodeCol = cypherResult.columnAs("affsCount"))
			{
				// count() yields a single row, so the loop reads one value; the initial 0 remains
				// only if no row comes back.
				while(nodeCol.hasNext())
					affsCount = nodeCol.next();
				
				tx.success();
			}
		}

		return affsCount;
	}
	
	/**
	 * Same isolation query as cleanIsolatedAffiliations, but read-only: returns all properties of
	 * every affiliation without relationships, including those still listed under a feed.
	 */
	@Override
	public List<Affiliation> getIsolatedAffiliations()
	{
		List<Affiliation> isolatedAffs = new ArrayList<Affiliation>();
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("MATCH (node) ");
		queryBuilder.append("UNWIND labels(node) as labels ");
		queryBuilder.append("MATCH (node) ");
		queryBuilder.append("WHERE labels CONTAINS \"").append("_Affiliation").append("\" ");
		queryBuilder.append("AND NOT (node)--()");
		queryBuilder.append(" RETURN DISTINCT node");
		try(Transaction tx = graphDB.beginTx())
		{
			//Cypher !
			try(Result cypherResult = graphDB.execute(queryBuilder.toString()); ResourceIterator<Node> nodes = cypherResult.columnAs("node"))
			{
				while(nodes.hasNext())
				{
					Node resNode = nodes.next();
					Affiliation isolatedAff = new Affiliation(resNode.getAllProperties());
					isolatedAffs.add(isolatedAff);
				}
				tx.success();
			}
		}

		return isolatedAffs;
	}

	/**
	 * Returns null when the affiliation is not found and an empty list when it has no matching
	 * relationships, so callers can tell the two cases apart.
	 */
	@Override
	public List<Affiliation> getNeighborsOf(String relationType, short direction, String affiliationKey)
	{
		List<Affiliation> neighbors = null;
		
		try(Transaction tx = graphDB.beginTx())
		{
			Node affiliationNode = this.getAffiliationNode(GlobalTools.constructSearchingAffiliation(affiliationKey));

			if(affiliationNode!=null)
			{
				neighbors = new ArrayList<Affiliation>();
				RelationshipType relationToGet = RelType.getRelType(relationType);

				// Defaults to both directions; replaced below when only outgoing or only incoming
				// is asked for.
				Iterable<Relationship> rels = affiliationNode.getRelationships(relationToGet);

				// 1: outgoing, 2: incoming, anything else: both
				switch(direction)
				{
					case Properties.Relationships.Directions.OUTGOING:
						rels = affiliationNode.getRelationships(relationToGet, Direction.OUTGOING);
						break;
					case Properties.Relationships.Directions.INCOMING:
						rels = affiliationNode.getRelationships(relationToGet, Direction.INCOMING);
						break;
					default:
						// Nothing to do here, rels already get all
				}
				
				Node neigh;
				for(Relationship rel : rels)
				{
					// getOtherNode gives the far end whichever way the relationship points.
					neigh = rel.getOtherNode(affiliationNode);
					neighbors.add(new Affiliation(neigh.getAllProperties()));
				}
			}
			
			tx.success();
		}
		
		return neighbors;
	}

	/**
	 * Refreshes the fulltext index over the affiliation labels now in use, then runs the query
	 * against it and returns all properties of each hit.
	 */
	@Override
	public List<Affiliation> searchAffiliations(String query)
	{
		List<Affiliation> resultingAffiliations = new ArrayList<Affiliation>();
		
		// First refresh the fulltext index	
		Set<Label> affiliationLabelsInUse = new HashSet<Label>();
		// Labels are read in their own transaction, and the index is refreshed between
		// transactions, before the search transaction opens.
		try(Transaction tx = graphDB.beginTx())
		{
			affiliationLabelsInUse = getAffiliationLabels();
			tx.success();
		}
		// The index covers only the labels found at this moment and the fields listed in
		// Properties.AFFILIATIONS_INDEXED_FIELDS.
		refreshFulltextIndex(AFFILIATIONS_FULLTEXT_INDEX_NAME, affiliationLabelsInUse.stream().map(Label::name).collect(Collectors.toSet()), Arrays.asList(Properties.AFFILIATIONS_INDEXED_FIELDS));
		
		// Then search in the fulltext index
		try(Transaction tx = graphDB.beginTx())
		{
			// The query text goes through the inherited constructSearchNodesQuery, which builds
			// the Cypher call; hits are read from its node column.
			try(Result cypherResult = graphDB.execute(this.constructSearchNodesQuery(AFFILIATIONS_FULLTEXT_INDEX_NAME, query)); ResourceIterator<Node> nodeCol = cypherResult.columnAs("node"))
			{
				Node neigh;
				while(nodeCol.hasNext())
				{
					neigh = nodeCol.next();
					resultingAffiliations.add(new Affiliation(neigh.getAllProperties()));
				}
				tx.success();
			}
		}
		
		return resultingAffiliations;
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------
	//
	// HELPER METHODS
	//
	//----------------------------------------------------------------------------------------------------------------------------------------------------
	private Affiliation constructFilteredAffiliation(Node affiliationNode, String[] propertiesToKeep)
	{
		// Builds a new Affiliation holding only the requested properties, with "" for any the node
		// lacks, so the result stays usable after the node is deleted.
		Affiliation resAffiliation = new Affiliation();
		for(String propertyToKeep : propertiesToKeep)
			resAffiliation.put(propertyToKeep, affiliationNode.getProperty(propertyToKeep, ""));
		return resAffiliation;
	}

}
