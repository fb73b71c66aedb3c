package com.fenrerex.mediacentric.commons.io;

import java.io.File;

import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;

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
}
