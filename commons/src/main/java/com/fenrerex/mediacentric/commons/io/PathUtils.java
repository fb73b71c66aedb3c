package com.fenrerex.mediacentric.commons.io;

import java.io.File;
import java.nio.file.Path;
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

    /** Video summary (HTML links to moments of the video), made with its thumbnails in the overlay work directory. */
    public static String getVideoSummaryPath(String mediaPath) {
        return Paths.get(getOverlayWorkDir(mediaPath), "summary.html").toString();
    }

    /** Overlay description (HTML links to the faces seen in the video), beside the media file. */
    public static String getOverlayHtmlPath(String mediaPath) {
        return mediaPath + ".overlay.html";
    }

    /** Speech transcript (HTML) of a media file, beside it. */
    public static String getASRHtmlPath(String mediaPath) {
        return mediaPath + ".asr.html";
    }

    /** Translated speech transcript (HTML) of a media file, beside it. */
    public static String getASRHtmlTranslatedPath(String mediaPath) {
        return mediaPath + ".asr.translated.html";
    }

    /** Speech recognition metadata (speakers, languages...) of a media file, beside it. */
    public static String getASRMetaPath(String mediaPath) {
        return mediaPath + ".asr.meta";
    }

    /** Media view page of a media file, beside it. */
    public static String getMediaviewPath(String mediaPath) {
        return mediaPath + ".mediaview.html";
    }

    /** Named entities (HTML) found in a document in the language, beside it. */
    public static String getNERHtmlPath(String mediaPath, String lang) {
        return mediaPath + ".ner." + lang + ".html";
    }

    /** Named entities (plain text) found in a document in the language, beside it. */
    public static String getNERTxtPath(String mediaPath, String lang) {
        return mediaPath + ".ner." + lang + ".txt";
    }

    /** Working directory of the overview thumbnails of a video, beside it. */
    public static String getOverlayWorkDir(String mediaPath) {
        return mediaPath + ".overlay";
    }

    /** Directory of the page templates: setting templates.path, else MODULES_CONF/templates. */
    public static Path getTemplatesPath() {
        ApplicationProperties props = ApplicationProperties.getInstance();
        String path = props.getProperty("templates.path");
        return path != null && !path.isEmpty() ? Paths.get(path)
                : Paths.get(props.MODULES_CONF == null ? "." : props.MODULES_CONF, "templates");
    }
}
