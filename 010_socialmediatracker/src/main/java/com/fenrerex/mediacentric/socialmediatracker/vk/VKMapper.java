/*
 * Turns a raw VK JSON string into a list of T by binding it to VKResponse<T> with Jackson and
 * returning its item list. A blank source, a null result or an IOException all yield an empty list
 * instead of an error.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.VKResponse;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VK common mapper
 * @param <T> type à retourner
 */
public class VKMapper<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(VKMapper.class);

    private final String source;
    /**
     * Holds the full generic type, so Jackson can bind the elements as T rather than as plain
     * maps.
     */
    private final TypeReference<VKResponse<T>> type;

    /**
     * Constructeur
     * @param source source à parser
     * @param type type réceptacle
     */
    public VKMapper(final String source, final TypeReference<VKResponse<T>> type) {
        this.source = source;
        this.type = type;
    }

    /**
     * Mapper la source vers le type donné
     * @return la liste résultante
     */
    public List<T> map() {
        if (StringUtils.isNotBlank(source)) {
            final ObjectMapper mapper = new ObjectMapper();
            // Unknown JSON properties are ignored instead of failing the whole parse.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Jackson expects the JSON to be wrapped in a single root property and strips that
            // wrapper before binding to VKResponse.
            mapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);
            try {

                final VKResponse<T> posts = mapper.readValue(source, type);
                // A null result from readValue becomes an empty list.
                return posts != null ? posts.getItem() : new ArrayList<T>();
            } catch (final IOException e) {
                // Only the message is logged. Control then falls through to the empty list, so
                // callers can't tell a parse failure from an empty response.
                LOGGER.error(e.getMessage());
            }
        }
        return new ArrayList<>(0);
    }
}
