package com.fenrerex.mediacentric.commons.io;

import java.io.File;
import java.io.IOException;

import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;

/**
 * Image (thumbnail) of a document, header {@code mc_doc_image_path} (exposed path).
 */
public final class ImagePlaceHolder {

    private ImagePlaceHolder() {
    }

    /**
     * Sets the document image to the given exposed path or, when it is empty, to a copy of
     * the default image placed in the document directory.
     */
    public static void setImageExposedPathDefault(String imageExposedPath, AnswerMessageWrapper answer, File defaultImage,
            String directory) throws IOException {
        if (imageExposedPath != null && !imageExposedPath.isEmpty()) {
            answer.setHeader("mc_doc_image_path", imageExposedPath);
            return;
        }
        File copy = new File(directory, defaultImage.getName());
        FileUtils.copyFile(defaultImage, copy);
        answer.setHeader("mc_doc_image_path", PathUtils.getExposedPath(copy));
    }
}
