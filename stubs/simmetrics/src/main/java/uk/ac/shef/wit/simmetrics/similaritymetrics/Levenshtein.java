// Stand-in for SimMetrics 1.x uk.ac.shef.wit.simmetrics.similaritymetrics.Levenshtein (not served by
// any registry): only the member the project calls, handed on to SimMetrics 4 from Maven Central.
package uk.ac.shef.wit.simmetrics.similaritymetrics;

/**
 * Levenshtein similarity: 1 - edit distance / length of the longer string, so 1 for equal
 * strings (two empty strings included) and 0 for strings with nothing in common.
 */
public class Levenshtein {

    private final org.simmetrics.metrics.Levenshtein metric = new org.simmetrics.metrics.Levenshtein();

    public float getSimilarity(String string1, String string2) {
        return metric.compare(string1, string2);
    }
}
