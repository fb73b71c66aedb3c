package com.fenrerex.mediacentric.commons.text;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts the entities a pattern matches in a text (whole matches), leaving out those longer
 * than a maximum length.
 */
public class RegexExtractorUtils {

    /** Hashtags: '#' followed by letters, digits or '_'. */
    public static final Pattern HASHTAG_PATTERN = Pattern.compile("#[\\p{L}\\p{N}_]+");
    /** Mentions of accounts: '@' followed by letters, digits or '_'. */
    public static final Pattern RECIPIENT_PATTERN = Pattern.compile("(?<![\\w.])@[A-Za-z0-9_]+");

    private final Pattern pattern;
    private final int maxLength;

    public RegexExtractorUtils(Pattern pattern, int maxLength) {
        this.pattern = pattern;
        this.maxLength = maxLength;
    }

    /** The distinct entities of the text, in order of first appearance, one per line ("" when none). */
    public String extractEntities(String text) {
        Set<String> entities = new LinkedHashSet<>();
        extractEntitiesSet(text, entities);
        return String.join("\n", entities);
    }

    /** Adds the entities of the text to the set. */
    public void extractEntitiesSet(String text, Set<String> entities) {
        if (text == null) {
            return;
        }
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String entity = matcher.group();
            if (!entity.isEmpty() && entity.length() <= maxLength) {
                entities.add(entity);
            }
        }
    }

    /** The text without one pair of surrounding quotes (double or single), when it has them. */
    public static String antiQuote(String text) {
        if (text != null && text.length() >= 2) {
            char first = text.charAt(0);
            if ((first == '"' || first == '\'') && text.charAt(text.length() - 1) == first) {
                return text.substring(1, text.length() - 1);
            }
        }
        return text;
    }
}
