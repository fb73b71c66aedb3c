package com.fenrerex.mediacentric.servicescommon.rest.requests;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract Request
 */
public abstract class AbstractRequest {

    /**
     * The parameters
     */
    private final Map<String, Object> mParameters = new HashMap<>();

    /**
     * The logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRequest.class);

    /**
     * Put value
     *
     * @param key   The key
     * @param value The value
     */
    public Boolean put(String key, Object value) {
        // Null keys or values are refused and reported by returning false, so passing null never
        // clears an entry that is already set.
        if (Objects.isNull(key) || Objects.isNull(value)) {
            return false;
        }
        mParameters.put(key, value);
        return true;
    }

    /**
     * Return a desired value
     *
     * @param key The key
     * @return The value associated
     */
    public Object get(String key) {
        if (exists(key)) {
            return mParameters.get(key);
        }
        // A missing key yields the empty string rather than null, so the string getters can call
        // toString() without a null check.
        return "";
    }

    /**
     * Return if a value exist
     *
     * @param key The key
     * @return It exists
     */
    public Boolean exists(String key) {
        return mParameters.containsKey(key);
    }

    /**
     * Return serialized parameters
     *
     * @return serialized parameters
     */
    public String toJSON() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(mParameters);
        } catch (JsonProcessingException ex) {
            // A serialization failure is logged and turned into an empty string instead of an
            // exception.
            LOGGER.error("unable to serialize request", ex);
            return "";
        }
    }
}
