package com.fenrerex.mediacentric.snaplugins.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class IOQueriesFiles {

	/**
	 * The encoding to use for the queries files
	 */
	private static final Charset ENCODING = StandardCharsets.UTF_8;

	/**
	 * The CQL files extension
	 */
	public static final String QUERY_FILE_EXT = ".cql";

	// =================== //

	/**
	 * The local directory path
	 */
	private String dirPath;

	// =================== //

	/**
	 * Creation of the local directory
	 * 
	 * @param dirPath
	 *            The local directory path
	 * @throws IOException
	 *             If a problem of writing occurs
	 */
	public IOQueriesFiles(String dirPath) throws IOException
	{
		this.dirPath = dirPath;
		Files.createDirectories(Paths.get(dirPath));
	}

	/**
	 * Prints the given Cypher query in the defined format
	 * 
	 * @param name
	 *            The name of the output
	 * @param content
	 *            The query to print
	 * @throws IOException
	 *             If the query cannot be printed for any reason
	 */
	public void printQuery(String name, String content) throws IOException
	{
		// The path is plain concatenation, so dirPath must end with a separator. For example
		// "queries/" + "top" gives "queries/top.cql", but "queries" + "top" gives
		// "queriestop.cql".
		Path queryFile = Paths.get(this.dirPath+name+QUERY_FILE_EXT);

		// With default options the writer creates the file or truncates an existing one, so each
		// call replaces the previous content of that name.
		try (BufferedWriter writer = Files.newBufferedWriter(queryFile, ENCODING))
		{
			writer.append(content);
			writer.newLine();
			writer.flush();
		}
	}

	/**
	 * Reads the queries contained in the given file
	 * 
	 * @param name
	 *            The name of the output
	 * @return The list of the queries in this file
	 * @throws IOException
	 *             If the file cannot be read for any reason
	 */
	public List<String> readQueries(String name) throws IOException
	{
		List<String> queries = new ArrayList<>();

		Path queriesFile = Paths.get(this.dirPath+name+QUERY_FILE_EXT);

		// A missing file yields an empty list rather than an exception.
		if (Files.exists(queriesFile))
		{
			try (BufferedReader reader = Files.newBufferedReader(queriesFile, ENCODING))
			{
				// Each line is one query, and blank lines come back as empty strings. A query
				// saved by printQuery on one line reads back as one element.
				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					queries.add(line);
				}
			}
		}

		return queries;
	}
}
