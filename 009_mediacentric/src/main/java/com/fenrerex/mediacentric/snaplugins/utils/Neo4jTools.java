package com.fenrerex.mediacentric.snaplugins.utils;

import com.fenrerex.mediacentric.snacore.graphtools.atomic.Vertex;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.Properties;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.PropertyContainer;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;

/**
 * Common methods used to communicate with Neo4j.
 */
public abstract class Neo4jTools {

	private Neo4jTools(){}

	// ================== //

	/**
	 * Formats the given date in UTC
	 * @param date a date
	 * @return the formatted date
	 */
	private static String getDateFormat(Date date)
	{
		// Always formatted in UTC regardless of the JVM zone, e.g. epoch 0 gives "1970-01-01
		// 00:00:00".
		return new DateTime(date, DateTimeZone.UTC).toString("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Gets the Neo4j label corresponding to a MediaCentric graph DB tag
	 * @param graphName The MediaCentric tag
	 * @return The Neo4j corresponding label
	 */
	public static Label constructGraphLabel(String graphName)
	{
		return Label.label(graphName);
	}

	/**
	 * Checks if some properties are contradicted by some others.
	 * 
	 * @param obj The current node
	 * @param properties The node properties
	 * @return true if the node has some contradicting properties
	 */
	public static boolean contradictProperties(PropertyContainer obj, 
			Map<String, Object> properties)
	{
		boolean contradiction = false;

		if (properties != null)
		{
			for (Map.Entry<String, Object> property : properties.entrySet())
			{
				String name = property.getKey();

				if (obj.hasProperty(name))
				{
					Object value = property.getValue();

					// Only keys present on both sides are compared, and a key missing on the
					// container is no contradiction. equals is used, so different boxed types
					// differ even when numerically equal.
					if (!value.equals(obj.getProperty(name)))
						contradiction = true;
				}
			}
		}

		return contradiction;
	}

	/**
	 * Removes the relationships of a certain type between two nodes
	 * 
	 * @param relType The type of relations to delete
	 * @param srcNode The source node
	 * @param destNode The destination node
	 * @return true if the relation has been successfully deleted
	 */
	public static boolean detachNodes(RelationshipType relType, Node srcNode, Node destNode)
	{
		boolean success = false;

		if (srcNode != null && destNode != null)
		{
			// Covers relationships in both directions and deletes every one reaching destNode, not
			// just the first.
			for(Relationship rel : srcNode.getRelationships(relType))
			{
				if(destNode.equals(rel.getOtherNode(srcNode)))
				{
					rel.delete();
					success = true;
				}
			}
		}

		return success;
	}

	/**
	 * Gets the attributes of a given graph node and sets them in the objects of
	 * this library
	 * 
	 * @param node A MediaCentric graph node
	 * @param attributes The names of the attributes to copy
	 * @param keyFields The attributes to use in graph links
	 * @param vertex The graph vertex representation
	 */
	public static void getAndAddNodeAttributes(Node node, List<String> attributes, 
			List<String> keyFields, Vertex vertex)
	{
		if(attributes != null)
		{
			attributes.stream().forEach(attr -> {
				Object nodePropertyValue = node.getProperty(attr, null);

				if (nodePropertyValue != null)
				{
					String key = attr;
					// Every attribute listed in keyFields is passed to the vertex under the same
					// "name" key.
					if (keyFields.contains(attr))
						key = "name";

					vertex.addAttribute(key, nodePropertyValue);
				}
			});
		}
	}

	/**
	 * Checks if there is a relation of a given type between two nodes
	 * 
	 * @param relType the relationship type
	 * @param direction The relations direction
	 * @param firstNode One of the nodes
	 * @param secondNode The other node
	 * @return true if there is a relation between the two nodes
	 */
	public static boolean hasRelationBetween(RelationshipType relType, short direction,
			Node firstNode, Node secondNode)
	{
		// We get the relationships direction (1: outgoing, 2: incoming, otherwise both)
		Direction relsDirection = Direction.BOTH;

		switch (direction)
		{
		case Properties.Relationships.Directions.OUTGOING:
			relsDirection = Direction.OUTGOING;
			break;
		case Properties.Relationships.Directions.INCOMING:
			relsDirection = Direction.INCOMING;
			break;
		default:
			break;
		}

		for(Relationship rel : firstNode.getRelationships(relType, relsDirection))
		{
			if(secondNode.equals(rel.getOtherNode(firstNode)))
				return true;
		}

		return false;
	}

	/**
	 * Removes a given date field
	 * 
	 * @param obj The current node
	 * @param dateField The field  name to set
	 */
	public static void removeDate(PropertyContainer obj, String dateField)
	{
		obj.removeProperty(dateField);
		// Both halves of the pair written by saveDate are removed together.
		obj.removeProperty("MC_tech_" + dateField);
	}

	/**
	 * Saves a given date field
	 * 
	 * @param obj The current node
	 * @param date The date to set
	 * @param dateField The field  name to set
	 */
	public static void saveDate(PropertyContainer obj, Date date, String dateField)
	{
		obj.setProperty(dateField, getDateFormat(date));
		// The readable text and the millisecond value are stored as a pair. For example Date(0)
		// under "created" gives "1970-01-01 00:00:00" and MC_tech_created = 0.
		obj.setProperty("MC_tech_" + dateField, date.getTime());
	}

	/**
	 * Sets the properties of node and updates the node index accordingly
	 * 
	 * @param obj The current node
	 * @param properties The node properties
	 * @param normalizeKeys Indicates if the keys needs to be normalized or not
	 */
	public static void setProperties(PropertyContainer obj,
			Map<String, Object> properties, boolean normalizeKeys)
	{
		properties.entrySet().stream()
		.forEach(property ->
		{
			String rawKey = property.getKey();

			// The key is normalized
			final String resKey = normalizeKeys && !(rawKey.startsWith("MC_tech_") 
					|| rawKey.startsWith("MC_CustomField_"))?
							rawKey.toLowerCase(Locale.ROOT):rawKey; 
							Object value = property.getValue();

							// A null value is skipped, and any existing property with that key is
							// left untouched.
							if (value != null)
							{
								// We check if its a date.
								if (!rawKey.startsWith("MC_tech_") && !rawKey.equals("eventDate")
										&& ((value instanceof Date) 
												|| ((value instanceof Long)
														&& (Long)value > Properties.FIRST_JANUARY_2000_UNIX_TIME)))
								{
									Date date = GlobalTools.transformTimestamp(value);
									saveDate(obj, date, resKey);
								}
								else if ((value instanceof Boolean) || (value instanceof Byte)
										|| (value instanceof Short) || (value instanceof Integer)
										|| (value instanceof Long) || (value instanceof Float)
										|| (value instanceof Double) || (value instanceof Character)
										|| (value instanceof String) || (value instanceof Boolean[])
										|| (value instanceof Byte[]) || (value instanceof Short[])
										|| (value instanceof Integer[]) || (value instanceof Long[])
										|| (value instanceof Float[]) || (value instanceof Double[])
										|| (value instanceof Character[]) || (value instanceof String[])
										|| (value instanceof boolean[]) || (value instanceof byte[])
										|| (value instanceof short[]) || (value instanceof int[])
										|| (value instanceof long[]) || (value instanceof float[])
										|| (value instanceof double[]) || (value instanceof char[]))
									obj.setProperty(resKey, value);
								else if(value instanceof Date)
								{
									Date valueDate = (Date)value;
									obj.setProperty(resKey, valueDate.getTime());
								}
							}
		});
	}

	/**
	 * Sets the properties of node and updates the node index accordingly
	 * 
	 * @param obj The current node
	 * @param properties The node properties
	 * @param normalizeKeys Indicates if the keys needs to be normalized or not
	 * @param dateField the field where the date is indicated
	 */
	public static void setProperties(PropertyContainer obj,
			Map<String, Object> properties, boolean normalizeKeys, String dateField)
	{
		setProperties(obj, properties, normalizeKeys);

		// Runs after the general pass, so it overwrites under the raw dateField name. With
		// normalizeKeys, a key like "Date" ends up as both "date" and "Date". This is also how
		// eventDate gets a text and millisecond pair.
		if(properties.containsKey(dateField) && !dateField.startsWith("MC_tech_"))
		{
			Date timestamp = GlobalTools.transformTimestamp(properties.get(dateField));
			saveDate(obj, timestamp, dateField);
		}
	}

	/**
	 * Sets the properties of node and updates the node index accordingly
	 * 
	 * @param obj The current node
	 * @param properties The node properties
	 */
	public static void setProperties(PropertyContainer obj,
			Map<String, Object> properties)
	{
		// The keys are not normalized
		setProperties(obj, properties, false);
	}

	/**
	 * Sets the properties of node and updates the node index accordingly
	 * 
	 * @param obj The current node
	 * @param properties The node properties
	 * @param dateField the field where the date is indicated
	 */
	public static void setProperties(PropertyContainer obj,
			Map<String, Object> properties, String dateField)
	{
		// The keys are not normalized
		setProperties(obj, properties, false, dateField);
	}

	/**
	 * Updates the weight on a given node/relation
	 * 
	 * @param obj The node/relation
	 * @param props The edge properties
	 * @param field The weight field name
	 */
	public static void updateWeight(PropertyContainer obj, Map<String, Object> props, String field)
	{
		Object rawGivenWeight = props.get(field);

		if(rawGivenWeight != null)
		{
			Object rawCurrentWeight = obj.getProperty(field, null);
			// An absent current weight is passed as null. The combined value is written back to
			// both the container and props, so the caller sees the updated weight.
			Double updatedWeight = GlobalTools.processWeights(rawCurrentWeight, rawGivenWeight);

			obj.setProperty(field, updatedWeight);
			props.put(field, updatedWeight);
		}
	}
}
