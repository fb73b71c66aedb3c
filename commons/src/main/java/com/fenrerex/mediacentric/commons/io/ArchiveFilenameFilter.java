package com.fenrerex.mediacentric.commons.io;

/** Accepts the file names of archives, by extension. */
public class ArchiveFilenameFilter extends ExtensionFilenameFilter {

    public ArchiveFilenameFilter() {
        super("zip", "tar", "gz", "tgz", "bz2", "xz", "7z", "rar", "jar", "cab", "iso");
    }
}
