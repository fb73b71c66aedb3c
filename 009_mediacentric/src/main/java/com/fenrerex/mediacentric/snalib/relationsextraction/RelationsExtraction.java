package com.fenrerex.mediacentric.snalib.relationsextraction;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generic interface for all actions related to social graph extraction from a set of documents.
 */
public interface RelationsExtraction {
	/**
	 * Clean all data contained in the current "session". This method must be called when processing
	 * a new set of documents.
	 */
	public void cleanData();

	/**
	 * Returns a map of (relation_type, endpoints_map)
	 * @return A {@link Map} associating each relation type to the types of nodes that can be found at each end.<br/>
	 * <i>relation_type:</i> {@link String} the relation type key.<br/>
	 * <i>src:</i> {@link String} the type of the source node<br/>
	 * <i>dest:</i> {@link String} the type of the destination node<br/>
	 * <i>directed:</i> {@link Boolean} facultative field that indicates whether the relation is oriented or not<br/>
	 */
	public Map<String, Object> getEndpointsTypes();

	/**
	 * Getter for the fields used as key for each category of nodes.
	 * @return A {@link Map} associating each node category to the field used as key.<br/>
	 * <i>node_category1:</i> {@link String} the key associated with that type of node.<br/>
	 * ...
	 */
	public Map<String, String> getNodesKeyFields();

	/**
	 * Getter for the structure responsible of the internal representation of the nodes.
	 * @return A {@link Map} associating each node category to the {@link List} of all its attached printable properties.<br/>
	 * <i>node_category1:</i> {@link List} of map entries representing the nodes and all their properties (supposed to be printable).<br/>
	 * ...
	 */
	public Map<String, Object> getNodesMap();

	/**
	 * Getter for the structure responsible of the internal representation of the relations.
	 * @return An unmodifiable {@link Map} associating each relation type to its relation entries.<br/>
	 * <i>$relation_type:</i> {@link Map} indexed by the source nodes identifiers.<br/>
	 * <i>$source_node_uid:</i> {@link Map} indexed by the destination nodes identifiers.<br/>
	 * <i>$dest_node_uid:</i> {@link Map} describing the associated relation properties.<br/>
	 * <i>count:</i> {@link Double} the total number of occurrences of this relation.<br/>
	 * <i>first_time:</i> {@link Date} timestamp indicating when this relation between source and destination was first seen.<br/>
	 * ...
	 */
	public Map<String, Object> getRelationsMap();

	/**
	 * Getter for the list of {@link String} constants for all the relations supported by the current relations extractor instance.
	 * @return The {@link List} of any handled relation type.
	 */
	public List<String> getSupportedRelTypes();

	/**
	 * Getter for the list of {@link String} constants for all the relations that will be extracted by the current relations extractor instance.
	 * @return An unmodifiable {@link Set} of the chosen relation types.
	 */
	public Set<String> getTargetRelations();

	/**
	 * Process the extraction of social relations from every documents.
	 * @param documents Any kind of {@link Object} that should be casted into specific structures.
	 * Depending on the targeted datasource, documents occurs in forms of:<br/>
	 * - {@link List} of any kind of map entries describing a post, with any computed social link metadata.
	 * @return An entry set containing rebuilt nodes list and their interrelations, with the following organization.<br/>
	 * <i>nodes:</i> A {@link Map} containing all the built vertices of the social graph. It associates their archetype to the {@link List} of all the social nodes belonging to this specific category. <br/>
	 * <i>nodes_key_fields:</i> A {@link Map} that associates each node category to the field used as key, for easier node handling.<br/>
	 * <i>$node_category1:</i> {@link String} the key associated with that type of node.<br/>
	 * ...
	 * <i>relations:</i> A {@link Map} that associates to each category of social interactions the available relation entries, provided by:
	 * - a set of nodes at the origin of instantiated links ;
	 * - every "destination" node reached by these relations, with a set of metadata describing their relationship.<br/>
	 * <i>$relation_type:</i> {@link String} relation type.<br/>
	 * <i>$source_node_uid:</i> {@link String} the unique identifier of the source node of the related node group.<br/>
	 * <i>$dest_node_uid:</i> {@link String} the unique identifier of the destination node related to the source one.<br/>
	 * <i>count:</i> {@link Double} the total number of occurrences of this relation.<br/>
	 * <i>first_time:</i> {@link Date} timestamp indicating when this relation between source and destination was first seen.<br/>
	 * ...
	 * <i>endpoints_types:</i> A {@link Map} associating each relation type to the types of nodes found at each end.
	 * ...
	 */
	public Map<String, Object> processDocuments(Object... documents);
}
