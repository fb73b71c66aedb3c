package com.fenrerex.mediacentric.commons.processor.message;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Large contents (page texts) are kept in files: a document then carries, under
 * {@code <field>_uri}, the path or file: URI of the file holding its content.
 */
public final class ContentUtils {

    public static final String URI_SUFFIX = "_uri";

    private static final Logger LOGGER = LoggerFactory.getLogger(ContentUtils.class);

    private ContentUtils() {
    }

    /** Header/field that holds the location of the content of the given field. */
    public static String getContentKey(String field) {
        return field + URI_SUFFIX;
    }

    /** The UTF-8 text stored at the location (a path or a file: URI), null when it cannot be read. */
    public static String retrieveContent(String location) {
        try {
            File file = location.startsWith("file:") ? new File(URI.create(location)) : new File(location);
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.warn("Cannot read the content stored at {}: {}", location, e.getMessage());
            return null;
        }
    }
}
