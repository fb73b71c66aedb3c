package com.fenrerex.mediacentric.socialmediatracker.twitter.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for request messages, held as a flat key/value map and serialized to JSON as it stands.
 */
public abstract class AbstractRequest {

  private final Map<String, Object> mParameters = new HashMap<>();

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRequest.class);

  /**
   *
   * @return true if the value has been put
   */
  public Boolean put(String key, Object value) {
    // Null keys and values are refused, so no stored key ever maps to null.
    if (Objects.isNull(key) || Objects.isNull(value)) {
      return false;
    }
    this.mParameters.put(key, value);
    return true;
  }

  /**
   *
   * @return the key value, or an empty string if the value does not exists
   */
  public Object get(String key) {
    // A missing key reads as "", so subclass getters that cast to Integer or Map throw
    // ClassCastException for keys never set.
    return this.exists(key) ? this.mParameters.get(key) : "";
  }

  /**
   *
   * @return true is the key exists or false
   */
  public Boolean exists(String key) {
    return this.mParameters.containsKey(key);
  }

  /**
   *
   * @return the parameters object as a JSON string
   */
  public String toJSON() {
    final ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.writeValueAsString(this.mParameters);
    } catch (final JsonProcessingException ex) {
      // Serialization failure is logged and "" is returned instead of throwing.
      AbstractRequest.LOGGER.error("unable to serialize request", ex);
    }
    return "";
  }
}
