package com.fenrerex.mediacentric.commons.io;

import java.io.File;
import java.nio.file.Paths;
import java.text.Normalizer;

import com.fenrerex.mediacentric.commons.ApplicationProperties;

/**
 * Conversions between local paths and exposed (web-served) paths, and names of the files
 * derived from a media file. The exposed path of a file is its local path less the
 * LOCAL_BASE_REPOSITORY prefix.
 */
public final class PathUtils {

    private PathUtils() {
    }

    public static String getExposedPath(String localPath) {
        String base = ApplicationProperties.getInstance().LOCAL_BASE_REPOSITORY;
        return base != null && localPath.startsWith(base) ? localPath.substring(base.length()) : localPath;
    }

    public static String getExposedPath(File localFile) {
        return getExposedPath(localFile.getAbsolutePath());
    }

    /** Local file of an exposed path. */
    public static File getLocalPath(String exposedPath) {
        String base = ApplicationProperties.getInstance().LOCAL_BASE_REPOSITORY;
        if (base == null || exposedPath.startsWith(base)) {
            return new File(exposedPath);
        }
        return Paths.get(base, exposedPath).toFile();
    }

    /** The path with accents removed and every character other than letters, digits, '.', '-', '_' and '/' turned into '_'. */
    public static String getNormalizedPath(String path) {
        String plain = Normalizer.normalize(path, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.replaceAll("[^A-Za-z0-9._/-]", "_");
    }

    /** Raw speech-recognition result (XML) of a media file, beside it. */
    public static String getASRResultPath(String mediaPath) {
        return mediaPath + ".asr.xml";
    }

    /** Speech-recognition transcript (plain text) of a media file, beside it. */
    public static String getASRTxtPath(String mediaPath) {
        return mediaPath + ".asr.txt";
    }

    /** Translation of the speech-recognition transcript, beside the media file. */
    public static String getASRTxtTranslatedPath(String mediaPath) {
        return mediaPath + ".asr.translated.txt";
    }

    /** Video summary (HTML links to moments of the video), beside the media file. */
    public static String getVideoSummaryPath(String mediaPath) {
        return mediaPath + ".summary.html";
    }

    /** Overlay description (HTML links to the faces seen in the video), beside the media file. */
    public static String getOverlayHtmlPath(String mediaPath) {
        return mediaPath + ".overlay.html";
    }
}
