package com.fenrerex.mediacentric.snaplugins.utils;

import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.Properties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;

/**
 * Generic tools to process the inputs of the operators and format the HTTP
 * responses to consumers.
 */
public abstract class InputOutputProcessing {

	/**
	 * The parser of the input JSON
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	// --------------------------------------------- Utils constants ------ //

	/**
	 * The string indicating that a required field is missing or unreadable
	 */
	public static final String IS_MISSING_MSG = " is missing";

	/**
	 * The message returned when the given input cannot be parsed into a JSON
	 * object
	 */
	public static final String JSON_PARSING_ERROR = "A problem during the parsing of the input JSON has been encountered";

	/**
	 * The message returned when the JSON object cannot be transformed to text
	 */
	public static final String JSON_PROCESSING_ERROR = "A problem during the generation of the JSON has been encountered";

	/**
	 * The root string of a field-specific error mesage
	 */
	public static final String THE_FIELD_MSG = "The field ";

	/**
	 * Static helpers only. The private constructor stops outside code from instantiating or
	 * extending this abstract class.
	 */
	private InputOutputProcessing(){}

	// --------------------------------------------- Utils methods ------ //

	/**
	 * Extraction and validation of the relations field
	 * 
	 * @param parameters
	 *            The input fields
	 * @param relations
	 *            The list of relations to populate
	 * @param callback
	 *            The JSONP directive
	 * @param logger
	 *            The logger where the errors are sent
	 * @return An error HTTP response if an error has been encountered, an OK
	 *         response holding the parameters otherwise
	 */
	@SuppressWarnings("unchecked")
	private static Response processRelationsField(Map<String, Object> parameters,
			List<String> relations, String callback, Logger logger)
	{
		Object rawRelations = parameters.get("relations");

		// Only a JSON array passes. An absent field or any other type gives a 415 response. The
		// unchecked cast does not check element types, so non-string elements reach the list.
		if (rawRelations instanceof List)
		{
			relations.addAll((List<String>) rawRelations);
			// The parsed parameters travel back as the entity, so callers can keep reading
			// optional fields from them.
			return Response.ok().entity(parameters).build();
		}
		else
		{
			return constructHttpResponse(
					"The field relations" + IS_MISSING_MSG,
					callback, logger, true, Response.Status.UNSUPPORTED_MEDIA_TYPE);
		}
	}

	/**
	 * Extraction and validation of the relations configurations field
	 * 
	 * @param parameters
	 *            The input fields
	 * @param relsConfig
	 *            The relations configurations to populate
	 * @param callback
	 *            The JSONP directive
	 * @param logger
	 *            The logger where the errors are sent
	 * @return An error HTTP response if an error has been encountered, an OK
	 *         response holding the parameters otherwise
	 */
	@SuppressWarnings("unchecked")
	private static Response processRelsConfigField(Map<String, Object> parameters,
			Map<String, Object> relsConfig, String callback, Logger logger)
	{
		Object rawRelsConfig = parameters.get("rels_config");

		// Only a JSON object passes. An absent field or any other type gives a 415 response.
		if (rawRelsConfig instanceof Map)
		{
			relsConfig.putAll((Map<String, Object>) rawRelsConfig);
			return Response.ok().entity(parameters).build();
		}
		else
		{
			return constructHttpResponse(
					"The field rels_config" + IS_MISSING_MSG,
					callback, logger, true, Response.Status.UNSUPPORTED_MEDIA_TYPE);
		}
	}

	/**
	 * Format the error messages and logs them
	 * 
	 * @param message
	 *            The message to return
	 * @param callback
	 *            The JSONP directive
	 * @param logger
	 *            The logger where the error messages are sent
	 * @param exc
	 *            The error triggered
	 * @param critical
	 *            Indicates if the message is an error or a warning
	 * @param httpStatus
	 *            The HTTP service status reported
	 * @return The HTTP response
	 */
	public static Response constructHttpResponse(String message,
			String callback, Logger logger, Exception exc, boolean critical, Response.Status httpStatus)
	{
		String response = message;

		// The exception message is appended directly after the text, with no separator, and is
		// sent back to the client.
		response += exc.getMessage();
		// The stack trace is logged only at debug level. The error and warn lines carry the
		// combined message alone.
		logger.debug(message, exc);

		if (critical)
			logger.error(response);
		else
			logger.warn(response);

		return constructHttpResponse(response, callback, httpStatus);
	}

	/**
	 * Format and logs the error messages
	 * 
	 * @param message
	 *            The message to return
	 * @param callback
	 *            The JSONP directive
	 * @param logger
	 *            The logger where the error messages are sent
	 * @param error
	 *            Indicates if the message is logged as an error
	 * @param httpStatus
	 *            The HTTP service status
	 * @return The HTTP response
	 */
	public static Response constructHttpResponse(String message,
			String callback, Logger logger, boolean error, Response.Status httpStatus)
	{
		String response = message;

		// When error is false, nothing is logged.
		if (error)
			logger.error(response);

		return constructHttpResponse(response, callback, httpStatus);
	}

	/**
	 * Builds the HTTP response
	 * 
	 * @param message
	 *            the response text
	 * @param callback
	 *            the JSONP directive
	 * @param httpStatus
	 *            the HTTP status code
	 * @return The HTTP response
	 */
	public static Response constructHttpResponse(String message, String callback, Response.Status httpStatus)
	{
		String response = message;

		// The JSONP wrapping is applied before the trailing newline is added. This path always
		// answers text/plain, including OK results sent through processResult.
		response = GlobalTools.processCallback(response, callback);

		return Response.status(httpStatus)
				.entity(response+"\n")
				.type("text/plain; charset=" + StandardCharsets.UTF_8.name())
				.build();
	}

	/**
	 * Extraction and validation of the optional fields common to all the graph
	 * extractions processes
	 * 
	 * @param parameters
	 *            The input fields
	 * @param nodesAttributes
	 *            The nodes attributes
	 * @param nodesKeyFields
	 *            The nodes key fields
	 * @param relWeightAttrBuilder
	 *            The relation weight attributes
	 * @param indirectRelsConfig
	 *            The indirect relations configuration
	 * @param cleanBipCoeffThresholdBuilder
	 *            The clean bipartite coeff threshold
	 * @param coeffProps
	 *            The projection coeff properties
	 */
	public static void processOptionalFields(Map<String, Object> parameters,
			List<String> nodesAttributes, List<String> nodesKeyFields,
			StringBuilder relWeightAttrBuilder, Map<String, Object> indirectRelsConfig,
			StringBuilder cleanBipCoeffThresholdBuilder, Map<String, Object> coeffProps)
	{
		@SuppressWarnings("unchecked")
		Collection<String> attributes = (Collection<String>) parameters.getOrDefault("nodes_attributes", Collections.singletonList("name"));
		nodesAttributes.addAll(attributes);

		@SuppressWarnings("unchecked")
		Collection<String> keyFields = (Collection<String>) parameters.getOrDefault("nodes_key_fields", nodesAttributes);
		nodesKeyFields.addAll(keyFields);

		// The builders are appended to, not reset, so they must be empty on entry. Any value type
		// is added in its string form, e.g. 2 becomes "2".
		relWeightAttrBuilder.append(parameters.getOrDefault("rel_weight_attribute", "count"));

		@SuppressWarnings("unchecked")
		Map<String, Object> indirectParams = (Map<String, Object>) parameters.getOrDefault("indirect_rels_config", new HashMap<String, Object>());
		indirectRelsConfig.putAll(indirectParams);

		// The default is 0.66, appended as the text "0.66", so callers parse it back from the
		// builder.
		Object cleanBipCoeff = parameters.getOrDefault("clean_bipartite_coeff_threshold", Properties.DefaultValues.CLEAN_BIPARTITE_COEFF_THRESHOLD);
		cleanBipCoeffThresholdBuilder.append(cleanBipCoeff);

		@SuppressWarnings("unchecked")
		Map<String, Object> coeffArgs = (Map<String, Object>) parameters.getOrDefault("projection_coeff", new HashMap<String, Object>());
		coeffProps.putAll(coeffArgs);
	}

	/**
	 * Extraction and validation of the optional fields common to all the
	 * clustering processes
	 * 
	 * @param parameters
	 *            The input fields
	 * @param nodesAttributes
	 *            The nodes attributes
	 * @param nodesKeyFields
	 *            The nodes key fields
	 * @param relWeightAttrBuilder
	 *            The relation weight attributes
	 * @param indirectRelsConfig
	 *            The indirect relations configuration
	 * @param cleanBipCoeffThresholdBuilder
	 *            The clean bipartite coeff threshold
	 * @param coeffProps
	 *            The projection coeff properties
	 * @param calculusPropsMap
	 *            The calculus parameters
	 * @return true if additional core parameters are detailed, false otherwise
	 */
	@SuppressWarnings("unchecked")
	public static boolean processOptionalFields(Map<String, Object> parameters,
			List<String> nodesAttributes, List<String> nodesKeyFields,
			StringBuilder relWeightAttrBuilder, Map<String, Object> indirectRelsConfig,
			StringBuilder cleanBipCoeffThresholdBuilder, Map<String, Object> coeffProps,
			Map<String, Map<String, Object>> calculusPropsMap)
	{
		processOptionalFields(parameters, nodesAttributes, nodesKeyFields, relWeightAttrBuilder,
				indirectRelsConfig, cleanBipCoeffThresholdBuilder, coeffProps);

		// We fill all the remaining optional fields
		for (Map.Entry<String, Map<String, Object>> calculusArg : calculusPropsMap.entrySet())
		{
			String calculusArgField = calculusArg.getKey();
			Map<String, Object> calculusProps = calculusArg.getValue();
			// Each key of calculusPropsMap names a request field holding a JSON object, which is
			// merged into that key's map. An absent field leaves the map unchanged.
			calculusProps.putAll((Map<String, Object>) parameters.getOrDefault(calculusArgField, new HashMap<String, Object>()));
		}

		// Only the presence of cores_parameters is reported; its content is not read here.
		return parameters.containsKey("cores_parameters");
	}

	/**
	 * Extraction and validation of all the String required fields common to all
	 * the processes
	 * 
	 * @param rawParams
	 *            The input fields
	 * @param argsMap
	 *            The map of the arguments to populate
	 * @param callback
	 *            The JSONP directive
	 * @param logger
	 *            The logger where the errors are sent
	 * @return An error HTTP response if an error has been encountered, an OK
	 *         response holding the parsed parameters otherwise
	 */
	@SuppressWarnings("unchecked")
	public static Response processRequiredFields(String rawParams, Map<String, StringBuilder> argsMap,
			String callback, Logger logger)
	{
		Map<String, Object> parameters;

		try
		{
			// Jackson maps JSON objects to Map and arrays to List, which the instanceof checks
			// below rely on. Input that is not a JSON object fails here with an IOException and
			// yields a 415 response.
			parameters = MAPPER.readValue(rawParams, Map.class);
		}
		catch (IOException jsonExc)
		{
			return constructHttpResponse(JSON_PARSING_ERROR, callback, logger, jsonExc, true,
					Response.Status.UNSUPPORTED_MEDIA_TYPE);
		}

		// A null argsMap means there are no required string fields, so the input is only parsed.
		if (argsMap != null)
		{
			// We populate the required fields
			for (Map.Entry<String, StringBuilder> arg : argsMap.entrySet())
			{
				String argField = arg.getKey();
				StringBuilder argBuilder = arg.getValue();

				Object rawArg = parameters.get(argField);

				// Only JSON strings are accepted, so a number or null is reported as missing.
				// Builders filled before the failing field keep their appended text when the error
				// is returned.
				if (rawArg instanceof String)
					argBuilder.append(rawArg);
				else
					return constructHttpResponse(THE_FIELD_MSG + argField + IS_MISSING_MSG,
							callback, logger, true, Response.Status.UNSUPPORTED_MEDIA_TYPE);
			}
		}

		return Response.ok().entity(parameters).build();
	}

	/**
	 * Extraction and validation of all the String required fields common to all
	 * the processes
	 * 
	 * @param rawParams
	 *            The input fields
	 * @param relsConfig
	 *            The relations configurations to populate
	 * @param argsMap
	 *            The map of the arguments to populate
	 * @param callback
	 *            The JSONP directive
	 * @param logger
	 *            The logger where the errors are sent
	 * @return An error HTTP response if an error has been encountered, an OK
	 *         response holding the parsed parameters otherwise
	 */
	@SuppressWarnings("unchecked")
	public static Response processRequiredFields(String rawParams, Map<String, Object> relsConfig,
			Map<String, StringBuilder> argsMap, String callback, Logger logger)
	{
		Response resp = processRequiredFields(rawParams, argsMap, callback, logger);

		// If a problem occurred, a String is returned
		Object respEntity = resp.getEntity();

		// Success and failure are told apart by entity type: an error carries a String, an OK
		// response carries the parsed parameter map.
		if (respEntity instanceof String)
			return resp;

		Map<String, Object> parameters = (Map<String, Object>) respEntity;

		return processRelsConfigField(parameters, relsConfig, callback, logger);
	}

	/**
	 * Extraction and validation of all the String required fields common to all
	 * the extraction processes
	 * 
	 * @param rawParams
	 *            The input fields
	 * @param relations
	 *            The list of relations to populate
	 * @param argsMap
	 *            The map of the arguments to populate
	 * @param callback
	 *            The JSONP directive
	 * @param logger
	 *            The logger where the errors are sent
	 * @return An error HTTP response if an error has been encountered, an OK
	 *         response holding the parsed parameters otherwise
	 */
	@SuppressWarnings("unchecked")
	public static Response processRequiredFields(String rawParams, List<String> relations,
			Map<String, StringBuilder> argsMap, String callback, Logger logger)
	{
		Response resp = processRequiredFields(rawParams, argsMap, callback, logger);

		// If a problem occurred, a String is returned
		Object respEntity = resp.getEntity();

		// Same entity-type test as above: a String entity is an error response returned unchanged.
		if (respEntity instanceof String)
			return resp;

		Map<String, Object> parameters = (Map<String, Object>) respEntity;

		return processRelationsField(parameters, relations, callback, logger);
	}

	/**
	 * Constructs an OK HTTP response holding the given message
	 * 
	 * @param message
	 *            The message to send
	 * @param callback
	 *            The JSONP directive
	 * @return The HTTP response
	 */
	public static Response processResult(String message, String callback)
	{
		return constructHttpResponse(message, callback, Response.Status.OK);
	}

	/**
	 * Processing of the output transmitted to a consumer in the form of JSON
	 * object
	 * 
	 * @param jsonResponse
	 *            The HTTP response
	 * @param callback
	 *            The JSONP directive
	 * @param logger
	 *            The logger where the errors are sent
	 * @return An HTTP response with the result data if everything went well, an
	 *         error otherwise
	 */
	public static Response processResults(Map<String, Object> jsonResponse, String callback, Logger logger)
	{
		String response = "";

		try
		{
			// We write the JSON and its callback if any
			response = MAPPER.writeValueAsString(jsonResponse);
			// The full payload is logged, but only at trace level.
			logger.trace("Sending data: {}", response);
		}
		catch (JsonProcessingException jsonExc)
		{
			return constructHttpResponse(
					JSON_PROCESSING_ERROR,
					callback, logger, jsonExc, true, Response.Status.INTERNAL_SERVER_ERROR);
		}

		// Callback wrapping happens after serialization, so the JSON text is what gets embedded.
		response = GlobalTools.processCallback(response, callback);

		return Response.status(Response.Status.OK)
				.entity(response+"\n")
				.type("application/json; charset=" + StandardCharsets.UTF_8.name())
				.build();
	}
}
