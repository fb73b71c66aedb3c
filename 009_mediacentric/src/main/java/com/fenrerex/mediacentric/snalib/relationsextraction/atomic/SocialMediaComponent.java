package com.fenrerex.mediacentric.snalib.relationsextraction.atomic;

import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class used for handling social media data components.
 * 
 */
public abstract class SocialMediaComponent extends HashMap<String, Object> implements Serializable {
    /**
     * Serialization id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Logger of this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SocialMediaComponent.class);

    /**
     * Constructor of this class.
     * 
     * @param givenProperties
     *            The given properties of this social media data component.
     */
    protected SocialMediaComponent(final Map<String, Object> givenProperties) {
        super(givenProperties);
    }

    /**
     * Constructor of this class.
     * 
     * @param rawJSON
     *            The raw json value to deserialize.
     * @throws IOException
     *             If the given raw JSON cannot be parsed.
     */
    @SuppressWarnings("unchecked")
    protected SocialMediaComponent(final String rawJSON) throws IOException {
        final ObjectMapper mapper = new ObjectMapper();
        putAll(mapper.readValue(rawJSON, Map.class));
    }

    /**
     * Getter.
     * 
     * @param property
     *            A property of this social media data component.
     * @return Sub properties of the given property embedded in this tweet.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> getEmbeddedProperties(final String property) {
        final Object val = get(property);

        if (val != null) {
            return (Map<String, Object>) val;
        }

        return new HashMap<>();
    }

    /**
     * Call this function to set the content of this data component from the
     * given JSON body.
     * 
     * @param jsonString
     *            A JSON body.
     */
    @SuppressWarnings("unchecked")
    public void fromJson(final String jsonString) {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            final Map<String, Object> dataMap = mapper.readValue(jsonString, Map.class);

            if (dataMap != null) {
                putAll(dataMap);
            }
        } catch (IOException ex) {
            LOGGER.debug("=>", ex);
            LOGGER.error("Failed to parse JSON");
        }
    }

    /**
     * Getter.
     * 
     * @param property
     *            A property of this class.
     * @return The date associated to the given property.
     */
    public Date getDate(final String property) {
        return GlobalTools.transformTimestamp(get(property));
    }

    /**
     * Getter.
     * 
     * @param property
     *            A property of this social media data component.
     * @return The integer property of this social media data component.
     */
    public int getIntProperty(final String property) {
        final Object val = get(property);

        if (val != null) {
            return (Integer) val;
        }

        return 0;
    }

    /**
     * Getter.
     * 
     * @param property
     *            A property of this social media data component.
     * @return The string property of this social media data component.
     */
    public String getStringProperty(final String property) {
        final Object val = get(property);

        if (val != null) {
            return (String) val;
        }

        return "";
    }

    /**
     * Call this function to get the JSON body of this data structure.
     * 
     * @return The JSON body of this data component.
     */
    public String toJson() {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException ex) {
            LOGGER.debug("=>", ex);
            LOGGER.error("Failed to serialize to JSON");
        }
        return null;
    }
}
