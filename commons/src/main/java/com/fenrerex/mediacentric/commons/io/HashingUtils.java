package com.fenrerex.mediacentric.commons.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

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

    public static String md5Hex(byte[] bytes) {
        return DigestUtils.md5Hex(bytes);
    }

    /** MD5 of the file content, in hexadecimal. */
    public static String md5Hex(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return DigestUtils.md5Hex(in);
        }
    }

    public static String sha1Hex(String text) {
        return DigestUtils.sha1Hex(text);
    }

    /** SHA-1 of the file content, in hexadecimal. */
    public static String sha1Hex(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return DigestUtils.sha1Hex(in);
        }
    }

    /** CRC32 of the UTF-8 bytes of the text, in hexadecimal. */
    public static String crc32(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }
}
