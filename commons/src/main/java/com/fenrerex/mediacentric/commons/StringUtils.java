package com.fenrerex.mediacentric.commons;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers: those of commons-lang3 plus the platform's own.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /** Group 1 of the first match of the pattern in the text, or null. */
    public static String findGroup(Pattern pattern, String text) {
        return findGroup(pattern, text, null);
    }

    /** Group 1 of the first match of the pattern in the text, or the default. */
    public static String findGroup(Pattern pattern, String text, String defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : defaultValue;
    }

    /** Whether the value's text (toString) holds something other than blanks. */
    public static boolean isNotBlank(Object value) {
        return value != null && isNotBlank(value.toString());
    }
}
