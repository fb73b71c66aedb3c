package com.fenrerex.mediacentric.commons.processor.message;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Large contents (page texts) are kept in files: a document then carries, under
 * {@code <field>_uri}, the path or file: URI of the file holding its content.
 */
public final class ContentUtils {

    public static final String URI_SUFFIX = "_uri";

    private ContentUtils() {
    }

    /** Header/field that holds the location of the content of the given field. */
    public static String getContentKey(String field) {
        return field + URI_SUFFIX;
    }

    /** The UTF-8 text stored at the location (a path or a file: URI). */
    public static String retrieveContent(String location) throws IOException {
        File file = location.startsWith("file:") ? new File(URI.create(location)) : new File(location);
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }
}
