package com.fenrerex.mediacentric.commons.io;

/** Accepts the file names of images, by extension. */
public class ImageFilenameFilter extends ExtensionFilenameFilter {

    public ImageFilenameFilter() {
        super("jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "webp", "svg", "ico");
    }
}
