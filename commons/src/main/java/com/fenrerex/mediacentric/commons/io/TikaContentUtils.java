package com.fenrerex.mediacentric.commons.io;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.tika.Tika;

/**
 * MIME type detection by Apache Tika (content and name).
 */
public final class TikaContentUtils {

    private static final TikaContentUtils INSTANCE = new TikaContentUtils();

    private final Tika tika = new Tika();

    private TikaContentUtils() {
    }

    public static TikaContentUtils getInstance() {
        return INSTANCE;
    }

    /** MIME type of the file, e.g. text/html or application/pdf. */
    public String getContentType(Path path) throws IOException {
        return tika.detect(path);
    }
}
