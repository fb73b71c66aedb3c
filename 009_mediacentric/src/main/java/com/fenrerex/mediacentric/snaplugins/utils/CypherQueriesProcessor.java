package com.fenrerex.mediacentric.snaplugins.utils;

import com.fenrerex.mediacentric.snalib.GlobalTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;

/**
 * Tools to run Cypher queries.
 */
public class CypherQueriesProcessor {

	/**
	 * The Neo4j Graph
	 */
	private GraphDatabaseService graphDB;

	// =================== //

	/**
	 * Constructor
	 * 
	 * @param graphDB
	 *            The Neo4j graph
	 */
	public CypherQueriesProcessor(GraphDatabaseService graphDB)
	{
		this.graphDB = graphDB;
	}

	/**
	 * Runs the given Cypher query and returns the results in a given format.<br>
	 * Warning: Big scale queries may throw <i>java.lang.OutOfMemoryError:
	 * Java heap space</i>
	 * 
	 * @param query
	 *            The Cypher query
	 * @param parameters
	 *            The query parameters
	 * @return The query results
	 */
	public List<Map<String, Object>> runQuery(String query, Map<String, Object> parameters)
	{
		List<Map<String, Object>> results = new ArrayList<>();

		// The query text is rewritten using the parameters, and the same parameter map is still
		// bound to execute, so the rewritten text and the bound values are used together.
		String newQuery = GlobalTools.transformQuery(query, parameters);

		try (Transaction tx = graphDB.beginTx();
				Result result = graphDB.execute(newQuery, parameters))
		{
			while (result.hasNext())
			{
				Map<String, Object> row = result.next();
				Map<String, Object> line = new HashMap<>();
				row.entrySet().stream().forEach(column ->
				{
					Object value = column.getValue();
					// Numbers, strings and nulls are kept as they are. Any other value is stored as
					// its toString() text, so every row holds only numbers, strings and nulls.
					if (value == null || (value instanceof Number) || (value instanceof String))
						line.put(column.getKey(), value);
					else
						line.put(column.getKey(), value.toString());
				});
				results.add(line);
			}

			// Marks the transaction as successful, so closing it commits rather than rolls back.
			// The Result is fully drained into plain maps first, because it can only be read while
			// the transaction is open.
			tx.success();
		}

		return results;
	}
}
