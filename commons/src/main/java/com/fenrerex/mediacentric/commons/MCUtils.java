package com.fenrerex.mediacentric.commons;

/**
 * Platform helpers.
 */
public final class MCUtils {

    private MCUtils() {
    }

    /**
     * Media type of a document (video, audio, image or text) from its MIME type, or from its
     * file name when the MIME type says nothing.
     */
    public static String getMediaTypeFromContentType(String fileName, String contentType) {
        String type = contentType;
        if (type == null || type.isEmpty() || type.startsWith("application/octet-stream")) {
            type = java.net.URLConnection.guessContentTypeFromName(fileName);
        }
        if (type != null) {
            for (String media : new String[] { "video", "audio", "image" }) {
                if (type.startsWith(media + "/")) {
                    return media;
                }
            }
        }
        return "text";
    }
}
