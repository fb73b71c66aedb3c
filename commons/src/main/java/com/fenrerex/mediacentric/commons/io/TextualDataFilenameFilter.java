package com.fenrerex.mediacentric.commons.io;

/** Accepts the file names of textual data, by extension. */
public class TextualDataFilenameFilter extends ExtensionFilenameFilter {

    public TextualDataFilenameFilter() {
        super("txt", "csv", "tsv", "json", "xml", "htm", "html", "md", "log", "srt", "vtt", "sql");
    }
}
