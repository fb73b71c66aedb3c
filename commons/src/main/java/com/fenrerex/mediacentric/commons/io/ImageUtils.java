package com.fenrerex.mediacentric.commons.io;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;

import com.fenrerex.mediacentric.commons.ApplicationProperties;

/**
 * Image resizing and cropping (formats of ImageIO; the output format follows the destination
 * extension, PNG when it has none ImageIO knows).
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Resizes the image to the width and height; a side given as -1 (or 0) follows from the other
     * one keeping the ratio.
     */
    public static void resizeImageWithHint(File source, File destination, int width, int height) throws IOException {
        BufferedImage image = read(source);
        int w = width > 0 ? width : Math.max(1, (int) Math.round(image.getWidth() * (double) height / image.getHeight()));
        int h = height > 0 ? height : Math.max(1, (int) Math.round(image.getHeight() * (double) width / image.getWidth()));
        BufferedImage resized = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = resized.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        write(resized, destination);
    }

    /**
     * Crops a page capture to its top part: the full width and at most the height that width
     * times {@code image.crop.ratio} (0.75 unless set) gives.
     */
    public static void crop(File source, File destination) throws IOException {
        BufferedImage image = read(source);
        double ratio = Double.parseDouble(ApplicationProperties.getInstance().getProperty("image.crop.ratio", "0.75"));
        int h = Math.min(image.getHeight(), Math.max(1, (int) (image.getWidth() * ratio)));
        BufferedImage cropped = new BufferedImage(image.getWidth(), h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = cropped.createGraphics();
        g.drawImage(image.getSubimage(0, 0, image.getWidth(), h), 0, 0, null);
        g.dispose();
        write(cropped, destination);
    }

    private static BufferedImage read(File source) throws IOException {
        BufferedImage image = ImageIO.read(source);
        if (image == null) {
            throw new IOException("Not a readable image: " + source);
        }
        return image;
    }

    private static void write(BufferedImage image, File destination) throws IOException {
        String format = FilenameUtils.getExtension(destination.getName()).toLowerCase();
        if (!ImageIO.getImageWritersBySuffix(format).hasNext()) {
            format = "png";
        }
        if (!ImageIO.write(image, format, destination)) {
            throw new IOException("Cannot write image " + destination);
        }
    }
}
