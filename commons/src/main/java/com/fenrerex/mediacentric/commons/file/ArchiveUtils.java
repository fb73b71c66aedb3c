/*
 * Extracts each entry of an archive file into a sibling directory and reports the files written. A
 * name ending in .7z goes through SevenZFile; any other file is read as a stream, unwrapped from a
 * compression layer when one is detected, then given to the archive factory, which detects the
 * format. Every entry passes through extract, which writes it and then puts it either in the
 * returned map or in the excluded list. That list is instance state and keeps growing across calls
 * on the same object.
 */
package com.fenrerex.mediacentric.commons.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

import com.fenrerex.mediacentric.commons.io.DownloadFilenameFilter;

/**
 * Extracts archives (zip, tar, 7z, jar, cpio..., also gzip/bzip2/xz-compressed) into the
 * directory {@code <archive>_extract} beside the archive.
 */
public class ArchiveUtils {

    /**
     * Fixed at construction and applied to every extraction this instance makes.
     */
    private final boolean filterOnExtension;
    /**
     * Never cleared, so it holds the exclusions of all earlier extractions too.
     */
    private final List<String> listFilePathExcluded = new ArrayList<>();

    /**
     * @param filterOnExtension when true, entries whose extension the platform does not
     *        process (DownloadFilenameFilter) are extracted but listed as excluded instead of
     *        returned
     */
    public ArchiveUtils(boolean filterOnExtension) {
        this.filterOnExtension = filterOnExtension;
    }

    /** Extracts the archive; returns entry name to absolute path of each extracted file kept. */
    public Map<String, String> doExtractionArchive(File archive) throws IOException {
        // For /data/a.zip the target is /data/a.zip_extract; an existing directory is reused.
        Path target = new File(archive.getAbsolutePath() + "_extract").toPath();
        Files.createDirectories(target);
        // LinkedHashMap keeps the files in the order the archive lists them.
        Map<String, String> files = new LinkedHashMap<>();
        try {
            if (archive.getName().toLowerCase().endsWith(".7z")) {
                try (SevenZFile sevenZ = new SevenZFile(archive)) {
                    for (SevenZArchiveEntry entry = sevenZ.getNextEntry(); entry != null; entry = sevenZ.getNextEntry()) {
                        extract(entry, sevenZ.getInputStream(entry), target, files);
                    }
                }
            } else {
                // The buffer gives the mark/reset support the factories need to detect a format
                // from the leading bytes.
                try (InputStream raw = new BufferedInputStream(Files.newInputStream(archive.toPath()));
                        ArchiveInputStream in = new ArchiveStreamFactory().createArchiveInputStream(decompressed(raw))) {
                    for (ArchiveEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                        extract(entry, in, target, files);
                    }
                }
            }
        } catch (ArchiveException e) {
            // An unrecognised format becomes an IOException, so callers handle a single exception
            // type.
            throw new IOException("Not a readable archive: " + archive, e);
        }
        return files;
    }

    /**
     * When no compressor signature matches, the raw stream is returned unchanged, still at its
     * start, and its leading bytes are then read again to detect the archive format.
     */
    private static InputStream decompressed(InputStream raw) throws IOException {
        try {
            return new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(raw));
        } catch (CompressorException notCompressed) {
            return raw;
        }
    }

    private void extract(ArchiveEntry entry, InputStream in, Path target, Map<String, String> files) throws IOException {
        // Normalizing collapses "..", so an entry named "../x" resolves outside target and is
        // rejected by the check below.
        Path out = target.resolve(entry.getName()).normalize();
        if (!out.startsWith(target)) {
            throw new IOException("Archive entry outside the extraction directory: " + entry.getName());
        }
        // A directory entry only creates the directory and adds nothing to the map or list.
        if (entry.isDirectory()) {
            Files.createDirectories(out);
            return;
        }
        // The parent is created here because a file entry can come before its directory entry, or
        // without one.
        Files.createDirectories(out.getParent());
        // REPLACE_EXISTING lets a second extraction overwrite files from the first.
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        String name = out.getFileName().toString();
        // The filter gets only the file name, with a null directory.
        if (filterOnExtension && !new DownloadFilenameFilter().accept(null, name)) {
            listFilePathExcluded.add(out.toString());
        } else {
            // Keyed by the name stored in the archive, so a repeated entry name replaces the
            // earlier path.
            files.put(entry.getName(), out.toString());
        }
    }

    /** Absolute paths of the extracted entries that were excluded. */
    public List<String> getListFilePathExcluded() {
        return listFilePathExcluded;
    }
}
