/*
 * Unit checks of commons helpers that need no broker: file kinds by name and by content, command
 * parsing and running, reading of relative and absolute dates, regex entity extraction with a
 * length cap, similarity of texts by their words, and creation of a missing credentials file.
 */
package com.fenrerex.mediacentric.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.date.normalizer.DateNormalizer;
import com.fenrerex.mediacentric.commons.exception.DateNotTransformedException;
import com.fenrerex.mediacentric.commons.file.KeyStoreUtils;
import com.fenrerex.mediacentric.commons.io.ArchiveFilenameFilter;
import com.fenrerex.mediacentric.commons.io.AudioFilenameFilter;
import com.fenrerex.mediacentric.commons.io.ImageFilenameFilter;
import com.fenrerex.mediacentric.commons.io.OfficeDocFilenameFilter;
import com.fenrerex.mediacentric.commons.io.TextualDataFilenameFilter;
import com.fenrerex.mediacentric.commons.io.TikaContentUtils;
import com.fenrerex.mediacentric.commons.io.VideoFilenameFilter;
import com.fenrerex.mediacentric.commons.shell.ProcessConsumer;
import com.fenrerex.mediacentric.commons.text.RegexExtractorUtils;
import com.fenrerex.mediacentric.commons.text.TextComparator;

class TextAndToolRulesTest {

    @TempDir
    Path dir;

    @Test
    void fileKindsAreToldByExtensionAndByContent() throws Exception {
        // Extensions match in any case, and only the part after the last dot counts, as "a.b.JPEG"
        // shows.
        assertTrue(new ArchiveFilenameFilter().accept(null, "dump.7Z"));
        assertTrue(new AudioFilenameFilter().accept(null, "talk.mp3"));
        assertTrue(new ImageFilenameFilter().accept(null, "a.b.JPEG"));
        assertTrue(new OfficeDocFilenameFilter().accept(null, "report.docx"));
        assertTrue(new TextualDataFilenameFilter().accept(null, "data.csv"));
        // A bare "jpg" with no dot is not taken as an extension.
        assertFalse(new ImageFilenameFilter().accept(null, "jpg"));
        assertFalse(new AudioFilenameFilter().accept(null, "clip.mp4"));
        // Given an id, the filter also requires the name to start with it.
        assertTrue(new VideoFilenameFilter("x9Yz").accept(null, "x9Yz.webm"));
        assertFalse(new VideoFilenameFilter("x9Yz").accept(null, "other.webm"));
        // Only the final extension counts, so a trailing ".part" is rejected.
        assertFalse(new VideoFilenameFilter().accept(null, "x9Yz.webm.part"));

        // The file has no extension, so its type can come only from its content.
        Path page = dir.resolve("no-extension");
        Files.writeString(page, "<!DOCTYPE html><html><head><title>t</title></head><body>x</body></html>");
        assertEquals("text/html", TikaContentUtils.getInstance().getContentType(page));
        // The file is named .txt but starts with the PDF header, so its content wins over its
        // name.
        Path pdf = dir.resolve("doc.txt");
        Files.write(pdf, "%PDF-1.4\n%\u00e2\u00e3\n".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        assertEquals("application/pdf", TikaContentUtils.getInstance().getContentType(pdf));
    }

    @Test
    void commandsRunWithQuotedWordsAndGiveTheirOutputsAndStatus() throws Exception {
        // Runs of spaces split words, and double quotes group a word and are dropped, while a
        // single quote inside them stays.
        assertEquals(List.of("mplayer", "-ao", "null", "/tmp/my file.mp3", "it's"),
                ProcessConsumer.parse("mplayer  -ao null \"/tmp/my file.mp3\" \"it's\""));
        // Single quotes group too, so sh -c receives the whole script as one argument.
        ProcessConsumer ok = new ProcessConsumer(ProcessConsumer.parse("sh -c 'echo out; echo err >&2; exit 3'"));
        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
        // The sinks are set before consume(), which returns the exit status and fills each sink
        // from its stream.
        ok.output(out);
        ok.error(err);
        assertEquals(3, ok.consume());
        assertEquals("out\n", out.toString());
        assertEquals("err\n", err.toString());
        assertEquals("a b\n", new ProcessConsumer(List.of("echo", "a", "b")).consumeAsString());
    }

    @Test
    void freeTextDatesAreCountedBackOrRead() throws Exception {
        DateNormalizer normalizer = new DateNormalizer();
        // A fixed reference time in UTC, so each relative phrase gives one exact instant.
        DateTime now = new DateTime(2024, 3, 10, 12, 0, DateTimeZone.UTC);
        assertEquals(now.minusDays(3), normalizer.normalize("3 days ago", now));
        // Spelled-out counts such as "an" are read, and so are French forms ("il y a", "mois",
        // "an").
        assertEquals(now.minusHours(1), normalizer.normalize("an hour ago", now));
        assertEquals(now.minusMonths(2), normalizer.normalize("il y a 2 mois", now));
        assertEquals(now.minusYears(1), normalizer.normalize("il y a 1 an", now));
        assertEquals(now.minusDays(1), normalizer.normalize("Yesterday", now));
        // Absolute dates come out at midnight and are compared as Date instants in the default
        // time zone.
        assertEquals(new DateTime(2019, 3, 12, 0, 0).toDate(), normalizer.normalize("March 12, 2019", now).toDate());
        assertEquals(new DateTime(2019, 3, 12, 0, 0).toDate(), normalizer.normalize("12 mars 2019", now).toDate());
        // An unknown unit, or a phrase with no number and no unit, throws
        // DateNotTransformedException.
        assertThrows(DateNotTransformedException.class, () -> normalizer.normalize("3 fortnights ago", now));
        assertThrows(DateNotTransformedException.class, () -> normalizer.normalize("soon", now));
        // Milliseconds are optional in the long W3C format, and both forms give the same instant.
        assertEquals(DateHelper.parseDate("2026-12-15T10:00:00.000Z", DateHelper.W3C_FORMATTER_LONG),
                DateHelper.parseDate("2026-12-15T10:00:00Z", DateHelper.W3C_FORMATTER_LONG));
        assertEquals("2021-03-12T09:30:00Z", DateHelper.miscToSolr("2021:03:12 09:30:00 UTC"));
        // CDT is UTC−5, so 04:15:32 AM gives 09:15:32Z; the ordinal "17th" is read.
        assertEquals("2022-12-17T09:15:32Z", DateHelper.getSolrDateFormat(
                DateHelper.pastebinToDate("Saturday 17th of December 2022 04:15:32 AM CDT")));
    }

    @Test
    void entitiesAreMatchedWholeUpToTheirMaximumLength() {
        // The last hashtag is "#" followed by 40 letters, 41 characters in all.
        String tweet = "Hi @alice and @bob_2, see #Paris2024 #été mail a@b.org #" + "x".repeat(40);
        // Recipients come in text order, joined by newlines; the "@" inside the mail address is
        // not taken.
        assertEquals("@alice\n@bob_2", new RegexExtractorUtils(RegexExtractorUtils.RECIPIENT_PATTERN, 140).extractEntities(tweet));
        Set<String> tags = new TreeSet<>();
        // With a cap of 20, the 41-character hashtag is dropped rather than cut, and accented
        // letters count as part of a tag.
        new RegexExtractorUtils(RegexExtractorUtils.HASHTAG_PATTERN, 20).extractEntitiesSet(tweet, tags);
        assertEquals(Set.of("#Paris2024", "#été"), tags);
        assertEquals("", new RegexExtractorUtils(RegexExtractorUtils.HASHTAG_PATTERN, 20).extractEntities("no tag"));
        // Surrounding double quotes are stripped, while an unpaired leading quote is kept.
        assertEquals("http://x.onion/a", RegexExtractorUtils.antiQuote("\"http://x.onion/a\""));
        assertEquals("'half", RegexExtractorUtils.antiQuote("'half"));
    }

    @Test
    void textsAreSimilarByTheirWordsInOrder() {
        assertEquals(1.0, TextComparator.similarity("The cat sat", "the  cat sat"));
        // Three of the four words match, so 3/4 = 0.75, which passes fuzzyEquals at 0.7.
        assertEquals(0.75, TextComparator.similarity("a b c d", "a b x d"));
        assertTrue(TextComparator.fuzzyEquals(0.7f, "a b c d", "a b x d"));
        // Reversed, at most one word keeps its order, well under 0.7.
        assertFalse(TextComparator.fuzzyEquals(0.7f, "a b c d", "d c b a"));
    }

    @Test
    void aMissingCredentialsFileIsCreatedWithTheExpectedKeysThenRead() throws Exception {
        // Initializor lists the keys for a new file, and Injectable receives the properties that
        // were read.
        class Keys implements KeyStoreUtils.Injectable, KeyStoreUtils.Initializor {
            Properties seen;

            @Override
            public void inject(Properties properties) {
                seen = properties;
            }

            @Override
            public void defaultContent(List<String> properties) {
                properties.add("api.key");
                properties.add("api.secret");
            }
        }
        // Neither conf/ nor the file exists yet: getInstance creates both, with each listed key
        // given an empty value.
        File file = dir.resolve("conf/keys.properties").toFile();
        Keys keys = new Keys();
        KeyStoreUtils.getInstance(file.getPath(), keys).inject(keys);
        assertEquals("", keys.seen.getProperty("api.key"));
        assertEquals(Set.of("api.key", "api.secret"), keys.seen.stringPropertyNames());

        // A later getInstance reads the file afresh and picks up the values written here.
        Files.writeString(file.toPath(), "api.key=K1\napi.secret=S1\n");
        KeyStoreUtils.getInstance(file.getPath(), keys).inject(keys);
        assertEquals("K1", keys.seen.getProperty("api.key"));
        assertThrows(com.fenrerex.mediacentric.commons.exception.MediaCentricException.class,
                () -> KeyStoreUtils.getInstance(" ", keys));
    }
}
