package com.fenrerex.mediacentric.commons.io;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;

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

    /**
     * Keeps the image the document already has (header mc_doc_image_path) or, when it has none,
     * sets it to a copy of the default image named {@code <name>.<extension of the default>} in
     * the directory.
     */
    public static void setImageExposedPathDefault(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer,
            File defaultImage, String directory, String name) throws IOException {
        String current = exchange.getIn().getHeader("mc_doc_image_path", String.class);
        if (current != null && !current.isEmpty()) {
            answer.setHeader("mc_doc_image_path", current);
            return;
        }
        File copy = new File(directory, name + "." + org.apache.commons.io.FilenameUtils.getExtension(defaultImage.getName()));
        FileUtils.copyFile(defaultImage, copy);
        answer.setHeader("mc_doc_image_path", PathUtils.getExposedPath(copy));
    }

    /** Sets the image of the document to the file (its exposed path). */
    public static void setImageExposedPath(ReadOnlyMessageWrapper in, AnswerMessageWrapper answer, File image) {
        answer.setHeader("mc_doc_image_path", PathUtils.getExposedPath(image));
    }

    /**
     * Sets the rasterized view (capture) of the document, header mc_doc_website_rasterized_path, to
     * the image; an image in another format than PNG or JPEG is converted to PNG beside it first.
     * Returns the image file set.
     */
    public static File setImageRasterizedPath(ReadOnlyMessageWrapper in, AnswerMessageWrapper answer, File image)
            throws IOException {
        File result = image;
        String ext = org.apache.commons.io.FilenameUtils.getExtension(image.getName()).toLowerCase();
        if (!ext.equals("png") && !ext.equals("jpg") && !ext.equals("jpeg")) {
            BufferedImage picture = ImageIO.read(image);
            if (picture != null) {
                result = new File(image.getPath() + ".png");
                ImageIO.write(picture, "png", result);
            }
        }
        answer.setHeader("mc_doc_website_rasterized_path", PathUtils.getExposedPath(result));
        return result;
    }

    /** Sets the rasterized view of the document to a copy of the default image placed in the directory. */
    public static void setImageRasterizedPathDefault(AnswerMessageWrapper answer, File defaultImage, String directory)
            throws IOException {
        File copy = new File(directory, defaultImage.getName());
        FileUtils.copyFile(defaultImage, copy);
        answer.setHeader("mc_doc_website_rasterized_path", PathUtils.getExposedPath(copy));
    }
}
