package com.fenrerex.mediacentric.commons.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.Locale;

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

    /** Whether a MIME type is that of an HTML page (text/html, application/xhtml+xml; parameters ignored). */
    public static boolean isHtmlContentType(String contentType) {
        if (contentType == null) {
            return false;
        }
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        return type.equals("text/html") || type.equals("application/xhtml+xml");
    }

    /** Whether the file is an HTML page, by its content. */
    public static boolean isHtmlDocument(Path path) throws IOException {
        return isHtmlContentType(getContentType(path));
    }

    /** Whether the file is text (plain, HTML, XML...) that can be handled as text, by its content. */
    public static boolean isTextDocument(Path path) throws IOException {
        String type = getContentType(path);
        return type.startsWith("text/") || isHtmlContentType(type) || type.equals("application/xml")
                || type.equals("application/json");
    }

    /** The file at the path when it exists and can be read, else null. */
    public static File readableFile(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = new File(path);
        return file.isFile() && file.canRead() ? file : null;
    }

    /** Paths of the files of the directory (and its subdirectories when recursive) whose name ends with the suffix. */
    public static LinkedList<String> getAllFilesWithExtension(File dir, String suffix, boolean recursive) {
        LinkedList<String> paths = new LinkedList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory() && recursive) {
                    paths.addAll(getAllFilesWithExtension(file, suffix, true));
                } else if (file.isFile() && file.getName().endsWith(suffix)) {
                    paths.add(file.getPath());
                }
            }
        }
        return paths;
    }
}
