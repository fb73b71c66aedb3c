package com.fenrerex.mediacentric.commons.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/**
 * Accepts file names whose extension (case ignored) is one of a set.
 */
public class ExtensionFilenameFilter implements FilenameFilter {

    private final Set<String> extensions;

    protected ExtensionFilenameFilter(String... extensions) {
        this.extensions = Set.of(extensions);
    }

    @Override
    public boolean accept(File dir, String name) {
        return name != null && extensions.contains(FilenameUtils.getExtension(name).toLowerCase());
    }

    /** The accepted extensions, sorted. */
    public String[] getGoodExtensions() {
        return extensions.stream().sorted().toArray(String[]::new);
    }
}
