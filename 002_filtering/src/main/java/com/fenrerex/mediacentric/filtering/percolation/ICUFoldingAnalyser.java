package com.fenrerex.mediacentric.filtering.percolation;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.StopwordAnalyzerBase;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.icu.segmentation.ICUTokenizer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

/**
 * Multilingual analyzer of the percolation filters and documents: ICU word breaking, stop words
 * removed (case-insensitively), then ICU folding (case, accents and other marks), so "Élysée"
 * matches "elysee". The same analyzer parses the queries and analyzes the documents.
 */
public class ICUFoldingAnalyser extends StopwordAnalyzerBase {

    /**
     * Uses Lucene's default stop-word list.
     */
    public ICUFoldingAnalyser() {
        super(new CharArraySet(StandardAnalyzer.STOP_WORDS_SET, true));
    }

    /**
     * @param stopwords one stop word per line
     * @throws IOException if the list cannot be read
     */
    public ICUFoldingAnalyser(Reader stopwords) throws IOException {
        super(new CharArraySet(loadStopwordSet(stopwords), true));
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        final Tokenizer source = new ICUTokenizer();
        TokenStream result = new StopFilter(source, stopwords);
        result = new ICUFoldingFilter(result);
        return new TokenStreamComponents(source, result);
    }

    /**
     * Folds the terms of wildcard, prefix and fuzzy queries the same way.
     */
    @Override
    protected TokenStream normalize(String fieldName, TokenStream in) {
        return new ICUFoldingFilter(in);
    }
}
