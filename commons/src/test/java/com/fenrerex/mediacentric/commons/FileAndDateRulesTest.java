package com.fenrerex.mediacentric.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.file.ArchiveUtils;
import com.fenrerex.mediacentric.commons.io.FileUtils;

class FileAndDateRulesTest {

    @TempDir
    Path dir;

    @Test
    void archiveEntriesAreExtractedAndUnprocessableOnesSetAside() throws Exception {
        File zip = dir.resolve("attachment.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (String name : new String[] { "docs/report.pdf", "tool.exe" }) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("content of " + name).getBytes());
                out.closeEntry();
            }
        }
        assertEquals("application/zip", FileUtils.getContentType(zip.getPath()));

        ArchiveUtils archive = new ArchiveUtils(true);
        Map<String, String> files = archive.doExtractionArchive(zip);

        String pdf = dir.resolve("attachment.zip_extract/docs/report.pdf").toString();
        assertEquals(Map.of("docs/report.pdf", pdf), files);
        assertEquals("content of docs/report.pdf", Files.readString(Path.of(pdf)));
        assertEquals(List.of(dir.resolve("attachment.zip_extract/tool.exe").toString()), archive.getListFilePathExcluded());
    }

    @Test
    void datesAreReadInTheirZoneAndWrittenForSolrInUtc() throws Exception {
        assertEquals("2008-06-03T09:05:30Z", DateHelper.getSolrDateFormat(
                DateHelper.parseDate("Tue, 3 Jun 2008 11:05:30 +0200", DateHelper.MAILBOX_FORMATTERS)));
        assertEquals("2026-12-17T03:18:05Z", DateHelper.getSolrDateFormat(
                DateHelper.parseDate("Thu, 17 Dec 2026 03:18:05 +0000 (UTC)", DateHelper.MAILBOX_FORMATTERS)));
        assertEquals("2021-01-02T03:04:05Z", DateHelper.getSolrDateFormat(DateHelper.parseUTCDate("2021-01-02 03:04:05",
                new org.joda.time.format.DateTimeFormatter[] { DateHelper.ARCHIVEORG_FORMATTER, DateHelper.SHORTFORMATTER })));
        assertEquals("2021-01-02T00:00:00Z", DateHelper.getSolrDateFormat(DateHelper.parseUTCDate("2021-01-02",
                new org.joda.time.format.DateTimeFormatter[] { DateHelper.ARCHIVEORG_FORMATTER, DateHelper.SHORTFORMATTER })));
        assertThrows(ParseException.class, () -> DateHelper.parseDate("yesterday", DateHelper.COMMONS_FORMATTERS));
    }

    @Test
    void compactDayDatesAreReadAsYearMonthDay() throws Exception {
        assertEquals("2020-05-04T00:00:00Z", DateHelper.getSolrDateFormat(DateHelper.parseUTCDate("20200504", DateHelper.COMMONS_FORMATTERS)));
    }
}
