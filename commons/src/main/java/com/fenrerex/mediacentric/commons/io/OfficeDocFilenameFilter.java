package com.fenrerex.mediacentric.commons.io;

/** Accepts the file names of PDF and office documents, by extension. */
public class OfficeDocFilenameFilter extends ExtensionFilenameFilter {

    public OfficeDocFilenameFilter() {
        super("pdf", "doc", "docx", "dot", "odt", "rtf", "xls", "xlsx", "ods", "ppt", "pptx", "pps", "odp", "epub");
    }
}
