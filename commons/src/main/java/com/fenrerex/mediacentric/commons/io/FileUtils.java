package com.fenrerex.mediacentric.commons.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.io.FilenameUtils;
import org.apache.tika.Tika;

/**
 * File helpers: those of commons-io plus the platform's own.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

    private static final Tika TIKA = new Tika();

    /** Creates the directory and its parents when missing (a failure shows at the first write in it). */
    public static void ensureDirExists(File dir) {
        dir.mkdirs();
    }

    /** MIME type of the file, detected from its content and name (e.g. application/zip). */
    public static String getContentType(Path path) throws IOException {
        return TIKA.detect(path);
    }

    public static String getContentType(String path) throws IOException {
        return getContentType(new File(path).toPath());
    }

    /** The path with its extension replaced by the given one (given with or without its dot). */
    public static String replaceFileExtension(String path, String extension) {
        String ext = extension.startsWith(".") ? extension.substring(1) : extension;
        return FilenameUtils.removeExtension(path) + "." + ext;
    }
}
