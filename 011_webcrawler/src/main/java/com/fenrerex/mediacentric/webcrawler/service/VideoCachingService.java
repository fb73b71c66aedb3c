package com.fenrerex.mediacentric.webcrawler.service;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.cache.AbstractCachingService;
import com.fenrerex.mediacentric.commons.camel.cache.ICachingService;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache Service for saving video request result in cache.
 *
 */
public class VideoCachingService extends AbstractCachingService implements ICachingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(VideoCachingService.class);
    private static final String QUERY_UUID = "query_uuid";
    protected static final String URL = "url";

    /**
     * Construct the cache key from the query uuid header and the url found in the message body.
     *
     * @param message : Message which contains MediaParameters in JSON Format
     * @return the query uuid followed by the url, or an empty string when no url is found
     */
    @Override
    public String constructKey(final ReadOnlyMessageWrapper message) {
        // A new mapper is built on every call.
        final ObjectMapper mapper = new ObjectMapper();
        try {
            final JsonNode jsonContent = mapper.readTree(message.getBody(String.class));
            // findValue returns the first "url" field found at any depth of the body.
            final JsonNode urlNode = jsonContent.findValue(URL);
            if (urlNode != null && StringUtils.isNotBlank(urlNode.asText())) {
                // The header value (or "-1" when it is absent) is concatenated directly with the
                // url. For example, "-1" and "/v/1" give "-1/v/1".
                return message.getHeader(QUERY_UUID, "-1", String.class) + urlNode.asText();
            }
        } catch (final IOException e) {
            LOGGER.error("Impossible de parser le body du message : " + e.getMessage());
        }
        // Returned both when no url is found and when parsing fails.
        return "";
    }
}
