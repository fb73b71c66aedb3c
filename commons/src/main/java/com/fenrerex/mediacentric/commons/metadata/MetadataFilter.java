package com.fenrerex.mediacentric.commons.metadata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the metadata named in a configuration file: one tag name per line (case ignored), a
 * trailing '*' matching every name that starts with what precedes it; blank lines and lines
 * starting with '#' are ignored.
 */
public class MetadataFilter {

    private final List<String> kept = new ArrayList<>();

    public MetadataFilter(String configPath) {
        try {
            for (String line : Files.readAllLines(Paths.get(configPath), StandardCharsets.UTF_8)) {
                String name = line.trim();
                if (!name.isEmpty() && !name.startsWith("#")) {
                    kept.add(name.toLowerCase());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read metadata filter " + configPath, e);
        }
    }

    /**
     * The entries whose name the configuration keeps, in their order; with removeEmpty, the
     * entries whose values are all blank are left out too.
     */
    public Map<String, String[]> filterMetadata(Map<String, String[]> metadata, boolean removeEmpty) {
        Map<String, String[]> result = new LinkedHashMap<>();
        metadata.forEach((name, values) -> {
            if (isKept(name.toLowerCase()) && !(removeEmpty && allBlank(values))) {
                result.put(name, values);
            }
        });
        return result;
    }

    private boolean isKept(String name) {
        for (String pattern : kept) {
            if (pattern.endsWith("*") ? name.startsWith(pattern.substring(0, pattern.length() - 1)) : name.equals(pattern)) {
                return true;
            }
        }
        return false;
    }

    private static boolean allBlank(String[] values) {
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.isBlank()) {
                    return false;
                }
            }
        }
        return true;
    }
}
