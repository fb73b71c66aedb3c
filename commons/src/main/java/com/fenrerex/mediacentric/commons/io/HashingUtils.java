package com.fenrerex.mediacentric.commons.io;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Hash helpers.
 */
public final class HashingUtils {

    private HashingUtils() {
    }

    /** MD5 of the UTF-8 bytes of the text, in hexadecimal. */
    public static String md5Hex(String text) {
        return DigestUtils.md5Hex(text);
    }
}
