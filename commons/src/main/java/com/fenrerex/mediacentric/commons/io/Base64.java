package com.fenrerex.mediacentric.commons.io;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of UTF-8 text.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The UTF-8 text of a Base64 string (line breaks and the URL-safe alphabet accepted). */
    public static String decode(String base64) {
        String clean = base64.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        return new String(java.util.Base64.getDecoder().decode(clean), StandardCharsets.UTF_8);
    }
}
