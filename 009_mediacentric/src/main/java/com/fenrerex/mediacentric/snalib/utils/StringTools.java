package com.fenrerex.mediacentric.snalib.utils;

import java.util.Locale;

/**
 * Comparisons of texts.
 */
public final class StringTools
{
    private StringTools() {}

    /**
     * Similarity of two texts, ignoring case and surrounding spaces: 1 minus
     * their edit (Levenshtein) distance divided by the longer length.
     *
     * @param first a text
     * @param second another text
     * @return the similarity in [0,1], or -1 when a text is missing or empty
     */
    public static double similarity( String first, String second )
    {
        if ( first == null || second == null )
            return -1;
        String a = first.trim().toLowerCase( Locale.ROOT );
        String b = second.trim().toLowerCase( Locale.ROOT );
        if ( a.isEmpty() || b.isEmpty() )
            return -1;
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for ( int j = 0; j <= b.length(); j++ )
            previous[j] = j;
        for ( int i = 1; i <= a.length(); i++ )
        {
            current[0] = i;
            for ( int j = 1; j <= b.length(); j++ )
            {
                int substitution = previous[j - 1] + (a.charAt( i - 1 ) == b.charAt( j - 1 ) ? 0 : 1);
                current[j] = Math.min( substitution, Math.min( previous[j], current[j - 1] ) + 1 );
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return 1.0 - (double) previous[b.length()] / Math.max( a.length(), b.length() );
    }
}
