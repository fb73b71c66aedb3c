package com.fenrerex.mediacentric.commons.metadata;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;

/**
 * Metadata of media files (EXIF, IPTC, XMP, file headers...) read by metadata-extractor.
 */
public final class MetadataExtractor {

    private static final MetadataExtractor INSTANCE = new MetadataExtractor();

    private MetadataExtractor() {
    }

    public static MetadataExtractor getinstance() {
        return INSTANCE;
    }

    /**
     * Tag name -> the values of that tag in the file (one per metadata directory holding it), as
     * the file shows them (dates are not converted). Null for a file of a kind it does not know;
     * a file of a known kind whose metadata cannot be parsed is a ParseException.
     */
    public Map<String, String[]> getMetadataMapWithoutConvertDate(File file) throws IOException, ParseException {
        Metadata metadata;
        try {
            metadata = ImageMetadataReader.readMetadata(file);
        } catch (ImageProcessingException e) {
            if (String.valueOf(e.getMessage()).contains("could not be determined")) {
                return null;
            }
            throw new ParseException("Unreadable metadata in " + file + ": " + e.getMessage(), 0);
        }
        Map<String, List<String>> values = new LinkedHashMap<>();
        for (Directory directory : metadata.getDirectories()) {
            for (Tag tag : directory.getTags()) {
                if (tag.getDescription() != null) {
                    values.computeIfAbsent(tag.getTagName(), k -> new ArrayList<>()).add(tag.getDescription());
                }
            }
        }
        Map<String, String[]> result = new LinkedHashMap<>();
        values.forEach((k, v) -> result.put(k, v.toArray(new String[0])));
        return result;
    }
}
