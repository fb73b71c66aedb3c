/*
 * Both texts are lower-cased and split on blanks, then the edit distance counts the word
 * insertions, deletions and substitutions needed to turn one word list into the other, using two
 * rolling rows instead of a full table. fuzzyEquals compares that ratio with the threshold.
 */
package com.fenrerex.mediacentric.commons.text;

/**
 * Similarity of texts: 1 - (word-level edit distance / number of words of the longer text),
 * so 1 for the same words in the same order and 0 for nothing in common.
 */
public final class TextComparator {

    private TextComparator() {
    }

    public static boolean fuzzyEquals(Float threshold, String first, String second) {
        // A null threshold fails when it is unboxed for the comparison.
        return similarity(first, second) >= threshold;
    }

    public static double similarity(String first, String second) {
        String[] a = words(first);
        String[] b = words(second);
        int longest = Math.max(a.length, b.length);
        // Two empty or blank texts count as identical, and this also avoids dividing by zero.
        if (longest == 0) {
            return 1;
        }
        int[] previous = new int[b.length + 1];
        int[] current = new int[b.length + 1];
        for (int j = 0; j <= b.length; j++) {
            // First row: turning no words of the first text into j words of the second costs j
            // insertions.
            previous[j] = j;
        }
        for (int i = 1; i <= a.length; i++) {
            current[0] = i;
            for (int j = 1; j <= b.length; j++) {
                int substitution = previous[j - 1] + (a[i - 1].equals(b[j - 1]) ? 0 : 1);
                // The cheapest of a substitution (free when the words match), a deletion or an
                // insertion.
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        // After the last swap, previous holds the final row. For "a b c" against "a x c", the
        // distance is 1 and longest is 3, so the result is 1 - 1/3 ≈ 0.67.
        return 1 - (double) previous[b.length] / longest;
    }

    private static String[] words(String text) {
        // A null text counts as empty, and lower-casing makes the comparison ignore case.
        String trimmed = text == null ? "" : text.trim().toLowerCase();
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }
}
