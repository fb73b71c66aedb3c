package com.fenrerex.mediacentric.commons.io;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;

/**
 * Media view: what the user interface shows for a document.
 */
public final class MediaViewUtils {

    private MediaViewUtils() {
    }

    /**
     * Default media view of a document: the media file itself, set as the exposed path in
     * header {@code mc_doc_media_view_path} (processings may later replace it by a built view).
     */
    public static void gereDefaultMediaview(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer, File mediaFile) {
        answer.setHeader("mc_doc_media_view_path", PathUtils.getExposedPath(mediaFile));
    }

    /** Sets a built media view file as the document's view (header mc_doc_media_view_path, exposed path). */
    public static void gereMediaview(ReadOnlyMessageWrapper in, AnswerMessageWrapper answer, File mediaViewFile) {
        answer.setHeader("mc_doc_media_view_path", PathUtils.getExposedPath(mediaViewFile));
    }

    /**
     * The JSON media view data of a document, {@code mediaview_<uid>.json} in the directory of
     * its media file; with preferUpdated, its updated version {@code mediaview_<uid>-updated.json}
     * when there is one. An empty map when there is none (or it cannot be read).
     */
    public static Map<String, Object> loadMediaViewJson(String mediaLocalPath, String uid, boolean preferUpdated) {
        File dir = new File(mediaLocalPath).getAbsoluteFile().getParentFile();
        File updated = new File(dir, "mediaview_" + uid + "-updated.json");
        File file = preferUpdated && updated.isFile() ? updated : new File(dir, "mediaview_" + uid + ".json");
        if (!file.isFile()) {
            return new LinkedHashMap<>();
        }
        try {
            return new ObjectMapper().readValue(file, new TypeReference<LinkedHashMap<String, Object>>() {
            });
        } catch (IOException e) {
            return new LinkedHashMap<>();
        }
    }

    /** A text value of the media view data, null when absent. */
    public static String getParameter(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    /** A value of the media view data, the default when absent. */
    public static Object getParameter(Map<String, Object> map, String key, Object defaultValue) {
        Object value = map.get(key);
        return value == null ? defaultValue : value;
    }

    /** Sets a value of the media view data; an existing one is kept unless overwrite. */
    public static void putParameter(Map<String, Object> map, String key, String value, boolean overwrite) {
        if (overwrite || !map.containsKey(key)) {
            map.put(key, value);
        }
    }
}
