/*
 * Tests the folder tracker end to end through the FolderTrackerRun harness, which boots the
 * program once per JVM. Each test first binds a fresh queue with listen, so nothing sent before
 * that is seen. It then creates a feed through the creator queue, drops files under IMPORT, and
 * waits on the outgoing queue with await. All tests share one running program, so most awaits
 * filter by the feed id the test created. Messages that do not match stay kept for later awaits on
 * the same queue. Feeds live until stopProgram deletes them.
 */
package com.fenrerex.mediacentric.foldertracker;

import static com.fenrerex.mediacentric.foldertracker.FolderTrackerRun.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.camel.impl.DefaultExchange;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.MediacentricRouteBuilder;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fenrerex.mediacentric.foldertracker.processor.ImportFolderModuleStart;

/** The jobs of the folder tracker, run through its own wiring. */
class FolderTrackerTest {

    /**
     * Runs once after every test of the class. The harness boots in a static initialiser, so the
     * program and its feeds outlive each single test.
     */
    @AfterAll
    static void stopProgram() {
        // Deletes the FeedSettings, FeedQuery and Feed rows of every feed whose query lies under
        // IMPORT, then closes the Spring context.
        stop();
    }

    private static String routeId(int feedId) {
        // The route id is derived from the stored Feed, so it must be read while the feed exists;
        // deletedFeedStopsAndLosesItsFolder takes it before sending the delete.
        return MediacentricRouteBuilder.routeId(DATA.getFeed(feedId));
    }

    @Test
    void fileDroppedInAFeedFolderIsCopiedUnderTheFeedAndSentOn() throws Exception {
        // Listening before the feed exists makes sure the queue is bound before any document can
        // be routed to the exchange.
        String out = listen("media_generic_processing");
        int feedId = createFeed("docs");
        Path source = Files.createDirectories(IMPORT.resolve("docs/sub")).resolve("note.txt");
        FileTime modified = FileTime.fromMillis(1700000000000L);
        // setLastModifiedTime returns its path, so the chain writes the file outside IMPORT,
        // stamps it, then moves it in. The poller thus only meets a finished file with a known
        // modification time.
        Files.move(Files.setLastModifiedTime(Files.writeString(ROOT.resolve("note.txt"), "hello"), modified), source);

        Map<String, Object> doc = await(out, feed(feedId));
        // The name is relative to the feed folder and keeps the subfolder.
        assertEquals("sub/note.txt", doc.get("mc_doc_file_name"));
        assertEquals(true, doc.get("mc_doc_valid"));
        // Only the shape of the uid is checked: exactly 24 lowercase hex characters.
        assertTrue(String.valueOf(doc.get("mc_doc_uid")).matches("[0-9a-f]{24}"), "a document of its own uid");
        assertNotNull(MongoTools.findDocumentByUID((String) doc.get("mc_doc_uid")), "the uid's record (005's ASR polling reads it)");
        Path copy = Path.of((String) doc.get("mc_doc_media_local_path"));
        assertEquals(REPOSITORY.resolve("folder/none/" + feedId + "/note.txt/note.txt"), copy);
        assertEquals("hello", Files.readString(copy));
        // The exposed path is relative to ROOT, which the settings give as local.base.repository.
        assertEquals(ROOT.relativize(copy).toString(), doc.get("mc_doc_media_exposed_path"));
        // The source must be gone before the same name is dropped again; otherwise the second
        // write would only replace a file not yet taken.
        eventually(() -> !Files.exists(source));
        // The test settings route disk usage to seda:diskUsage, so a message there shows the copy
        // triggered a disk usage report.
        assertNotNull(CAMEL.createConsumerTemplate().receive("seda:diskUsage", 5000));

        // the same file dropped again once deleted (same name, size and modification time, as cp -p gives it) is taken again
        Files.move(Files.setLastModifiedTime(Files.writeString(ROOT.resolve("note.txt"), "hello"), modified), source);
        // The second drop has the same name, size and modification time as the first. It is still
        // taken, so files already consumed are not remembered by those attributes.
        assertEquals("sub/note.txt", await(out, feed(feedId)).get("mc_doc_file_name"));
    }

    @Test
    void mapperFeedTakesTheHeadersOfEachFileFromItsJsonSidecar() throws Exception {
        String out = listen("media_generic_processing");
        // The mapper header maps a sidecar JSON key to the document header it fills. Here author
        // becomes mc_doc_author and place becomes mc_doc_place.
        int feedId = createFeed("mapped", "mc_tech_mapper", "{\"author\":\"mc_doc_author\",\"place\":\"mc_doc_place\"}");
        Path folder = Files.createDirectories(IMPORT.resolve("mapped/batch"));
        // root.txt sits directly in the feed folder rather than in a subfolder; the check at the
        // end shows it is never taken.
        Path atRoot = Files.writeString(IMPORT.resolve("mapped/root.txt"), "root");
        Files.writeString(folder.resolve("clip.json"), "{\"author\":\"Ann\",\"ignored\":\"x\"}");
        Files.writeString(folder.resolve("clip.txt"), "text");

        // The first document of this feed is clip.txt, carrying the values read from clip.json.
        Map<String, Object> doc = await(out, feed(feedId));
        assertEquals("Ann", doc.get("mc_doc_author"));
        // place is mapped but absent from the sidecar, and ignored is present but not mapped;
        // neither yields a header.
        assertFalse(doc.containsKey("mc_doc_place") || doc.containsKey("ignored"));
        // The sidecar is removed together with its file, which marks the first poll as finished.
        eventually(() -> !Files.exists(folder.resolve("clip.json")));
        // a later poll's file is sent once the earlier polls are done: the root file was left alone
        Files.writeString(folder.resolve("later.txt"), "later");
        // Matching by name skips any earlier message still kept for this queue.
        await(out, m -> "batch/later.txt".equals(m.get("mc_doc_file_name")));
        assertTrue(Files.exists(atRoot), "root files are no documents");
    }

    @Test
    void editedFeedIsPolledInItsRenamedFolder() throws Exception {
        String out = listen("media_generic_processing");
        int feedId = createFeed("before");
        // Sending mc_doc_feed_id to the creator edits that feed rather than creating a new one.
        // Here it gets a new folder, label and refresh rate.
        request("folder_feed_creator", Map.of("mc_doc_feed_id", feedId, "mc_tech_folder_name", "after",
                "mc_tech_label", "after", "mc_tech_refresh_rate", "150"));

        // The feed's stored query is the absolute path of its new folder.
        assertEquals(IMPORT.resolve("after").toString(), DATA.getFeed(feedId).getQuery());
        // The route is looked up by the id derived from the edited feed, so it must exist after
        // the edit.
        assertNotNull(CAMEL.getRoute(routeId(feedId)));
        Files.writeString(Files.createDirectories(IMPORT.resolve("after")).resolve("a.txt"), "edited");
        assertEquals("a.txt", await(out, feed(feedId)).get("mc_doc_file_name"));
    }

    @Test
    void editedKasperskyFeedStillTakesOnlyJsonFiles() throws Exception {
        int feedId = createFeed("kaspersky_edit");
        // The edit sends no mapper or label, only the same folder and a new refresh rate.
        request("folder_feed_creator", Map.of("mc_doc_feed_id", feedId, "mc_tech_folder_name", "kaspersky_edit",
                "mc_tech_refresh_rate", "150"));

        String options = DATA.getFeed(feedId).get(FeedSettingsEnum.CAMEL_OPTIONS);
        // The rebuilt Camel options must carry the new refresh rate as the delay (150) and still
        // keep the include filter for .json files.
        assertTrue(options.contains("&delay=150") && options.contains("&include=.*.json"), options);
    }

    @Test
    void deletedFeedStopsAndLosesItsFolder() throws Exception {
        int feedId = createFeed("gone");
        String route = routeId(feedId);
        // The folder is created first so that its removal can be observed.
        Files.createDirectories(IMPORT.resolve("gone"));
        // The deleter takes both the feed id and the route id. Stopping and folder removal happen
        // asynchronously, hence the eventually below.
        send("folder_feed_deleter", Map.of("mc_doc_feed_id", feedId, "mc_tech_routeId", route));

        eventually(() -> CAMEL.getRoute(route) == null && !Files.exists(IMPORT.resolve("gone")));
    }

    @Test
    void moduleStartSwitchesOnTheStoredFolderFeeds() throws Exception {
        int feedId = createFeed("stored");
        String route = routeId(feedId);
        // Removing the route while the feed stays in the database leaves the state a restart would
        // find.
        CAMEL.stopRoute(route);
        CAMEL.removeRoute(route);

        ((ImportFolderModuleStart) bean("importFolderModuleStart")).process(new DefaultExchange(CAMEL));
        // Calling the module start processor directly must rebuild the route under the same id and
        // start it.
        assertTrue(CAMEL.getRouteStatus(route).isStarted());
    }

    @Test
    void jsonLinesFileBecomesOneTextDocumentPerLine() throws Exception {
        String out = listen("media_text_processing");
        int feedId = createFeed("lines");
        // Two JSON lines end with a newline each. Every line is to become its own document on the
        // text processing queue.
        Files.writeString(Files.createDirectories(IMPORT.resolve("lines")).resolve("items.json"),
                line("http://a.example/1", "first") + "\n" + line("http://a.example/2", "second") + "\n");

        Map<String, Object> first = await(out, feed(feedId));
        // await returns matches in arrival order, so the line order of the file is expected to be
        // kept.
        Map<String, Object> second = await(out, feed(feedId));
        assertEquals("first", first.get("mc_doc_title"));
        assertEquals("http://a.example/1", first.get("mc_doc_link"));
        assertEquals("content of first", first.get("mc_doc_content"));
        // No father uid is set because the .json file itself yields no document.
        assertNull(first.get("mc_doc_father_uid"), "the .json file is no document");
        assertEquals("second", second.get("mc_doc_title"));
        assertNotEquals(first.get("mc_doc_uid"), second.get("mc_doc_uid"));
    }

    /**
     * Builds one JSON line; the title also makes the content, for example "content of first".
     */
    private static String line(String url, String title) {
        return "{\"url\":\"" + url + "\",\"domain\":\"a.example\",\"lang\":\"en\",\"title\":\"" + title
                + "\",\"content\":\"content of " + title + "\"}";
    }

    /**
     * A Kaspersky record whose whoisInfo.main object carries fields that KMain reads (domain,
     * registrar).
     */
    private static final String KDOC = "{\"brand\":[\"Bank\"],\"first_seen\":\"2020-01-01\",\"phishing_url\":\"http://phish.example\","
            + "\"whoisInfo\":{\"main\":{\"domain\":\"phish.example\",\"registrar\":\"R\"},\"whois_object\":\"w\"}}";

    @Test
    void kasperskyJsonIsADocumentWithItsPageAndScreenshotAsChildren() throws Exception {
        String out = listen("media_generic_processing");
        int feedId = createFeed("kaspersky_feed");
        Path folder = Files.createDirectories(IMPORT.resolve("kaspersky_feed"));
        Files.writeString(folder.resolve("abc.html"), "<html>page</html>");
        Files.write(folder.resolve("abc.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // The .html and .png with the same base name are written before the .json, so they already
        // exist when the .json is taken.
        Files.writeString(folder.resolve("abc.json"), KDOC);

        // The parent is told from its children by the meta_phishing_url header, since all three
        // come from the same feed on the same queue.
        Map<String, Object> parent = await(out, m -> feed(feedId).test(m) && m.containsKey("meta_phishing_url"));
        assertEquals("http://phish.example", parent.get("meta_phishing_url"));
        assertEquals("phish.example", parent.get("meta_domain"));
        // Children uids are joined by newlines; two are expected, the page and the screenshot.
        String[] children = String.valueOf(parent.get("mc_doc_children_uid")).split("\n");
        assertEquals(2, children.length);
        for (String type : new String[] {"text", "image"}) {
            // Each child is awaited by media type. Messages that do not match stay kept, so the
            // text and image children may arrive in either order.
            Map<String, Object> child = await(out, m -> type.equals(m.get("mc_doc_media_type")) && feed(feedId).test(m));
            assertEquals(parent.get("mc_doc_uid"), child.get("mc_doc_father_uid"));
            assertTrue(Files.exists(Path.of((String) child.get("mc_doc_media_local_path"))));
        }
    }

    @Test
    void kasperskyZipEntriesBecomeDocuments() throws Exception {
        String out = listen("media_generic_processing");
        int feedId = createFeed("zips");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff};
        Path zip = ROOT.resolve("kaspersky_export.zip");
        // The zip is built under ROOT and moved into the feed folder only once it is closed.
        try (ZipOutputStream stream = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Map.of has no fixed iteration order, so the order of the zip entries may vary
            // between runs.
            for (Map.Entry<String, byte[]> entry : Map.of("a.json", KDOC.getBytes(StandardCharsets.UTF_8), "a.png", png,
                    "a.html", "<p>a</p>".getBytes(StandardCharsets.UTF_8), "a.txt", new byte[1]).entrySet()) {
                stream.putNextEntry(new ZipEntry(entry.getKey()));
                stream.write(entry.getValue());
            }
        }
        Files.move(zip, Files.createDirectories(IMPORT.resolve("zips")).resolve("kaspersky_export.zip"));

        Map<String, Object> json = await(out, m -> feed(feedId).test(m) && m.containsKey("meta_phishing_url"));
        // The JSON document's body is the entry's text unchanged.
        assertEquals(KDOC, json.get("body"));
        await(out, m -> feed(feedId).test(m) && "<p>a</p>".equals(m.get("body")));
        // The png is picked by body length. It is 6 bytes, while the txt entry has 1, the html 8,
        // and KDOC many more, so only the png matches.
        assertArrayEquals(png, (byte[]) await(out, m -> feed(feedId).test(m) && ((byte[]) m.get("bytes")).length == png.length).get("bytes"));
    }

    @Test
    void asrAuditConfigurationSendsEachMappedRecordingWithItsTranscript() throws Exception {
        String out = listen("media_audio_remote_result_processing");
        // The feed's folder receives a JSON configuration rather than media. The configuration
        // names a map file, an audio root, a transcript folder and extraction rules.
        int feedId = createFeed("asr_audit");
        Path asr = Files.createDirectories(ROOT.resolve("asr"));
        Path audio = Files.createDirectories(asr.resolve("audio/day1"));
        // The 16000 bytes of 16-bit mono audio make 8000 frames, one second at 8000 Hz.
        byte[] samples = new byte[16000];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), new AudioFormat(8000, 16, 1, true, false), 8000),
                AudioFileFormat.Type.WAVE, audio.resolve("20240131_call.wav").toFile());
        // broken.wav holds no audio, so map line rec_03 fails on the first drop.
        Files.writeString(audio.resolve("broken.wav"), "not audio");
        // The .json sidecar, named by metadata_ext, gives the recording its author and event date.
        Files.writeString(audio.resolve("20240131_call.json"), "{\"author\":\"Ann\",\"event_date\":\"2024-03-10T08:30:00Z\"}");
        // The speaker's lang attribute in the transcript becomes the document language.
        Path trans = Files.writeString(Files.createDirectories(asr.resolve("trans")).resolve("rec_01.xml"), "<Trans>\n<Speaker id=\"s1\" lang=\"fra\">\n</Trans>");
        // rec_03 gets a transcript but no usable audio; rec_02 has a map line but no audio file at
        // all.
        Files.copy(trans, trans.resolveSibling("rec_03.xml"));
        // Each map line is a recording id, a space, and an audio path without extension relative
        // to audio_root_path.
        Files.writeString(asr.resolve("map.txt"), "rec_01 day1/20240131_call\nrec_02 day1/missing\nrec_03 day1/broken\n");
        // For files under day1, record_date is taken from the first 8 digits before an underscore
        // and read as yyyyMMdd. The Java "\\\\d" becomes "\\d" in JSON, which is the regex \d.
        Path config = Files.writeString(ROOT.resolve("audit.json"), "{\"audio_map_file\":\"" + asr.resolve("map.txt")
                + "\",\"audio_root_path\":\"" + asr.resolve("audio") + "\",\"trans_path\":\"" + asr.resolve("trans")
                + "\",\"copy_audio\":true,\"metadata_ext\":\".json\",\"extract_rules\":{\"day1\":{\"record_date\":{\"regex\":\"(\\\\d{8})_\",\"format\":\"yyyyMMdd\"}}}}");
        Path dropped = Files.createDirectories(IMPORT.resolve("asr_audit")).resolve("audit.json");
        // The config is kept outside IMPORT so it can be read again for the second drop.
        Files.copy(config, dropped);

        Map<String, Object> doc = await(out, feed(feedId));
        assertEquals("fra", doc.get("mc_doc_lang"));
        assertEquals("rec_01", doc.get("mc_doc_publication_id"));
        // The unique id is "folder_", the feed id, "_", then the recording id.
        assertEquals("folder_" + feedId + "_rec_01", doc.get("mc_doc_publication_unique_id"));
        // The pattern is loose on the day and hour, so midnight of 20240131 converted to UTC is
        // accepted. For example, 2024-01-30T23:00:00Z matches.
        assertTrue(String.valueOf(doc.get("mc_doc_record_date")).matches("2024-01-3\\dT\\d\\d:00:00Z"), doc.toString());
        assertEquals("2024-03-10T08:30:00Z", doc.get("mc_doc_event_date"));
        Path media = Path.of((String) doc.get("mc_doc_media_local_path"));
        // With copy_audio, the recording is copied under
        // REPOSITORY/folder/none/<feedId>/<uid>/<recording id>.wav.
        assertEquals(REPOSITORY.resolve("folder/none/" + feedId + "/" + doc.get("mc_doc_uid") + "/rec_01.wav"), media);
        assertArrayEquals(Files.readAllBytes(audio.resolve("20240131_call.wav")), Files.readAllBytes(media));
        // The image path is relative to ROOT.
        assertTrue(Files.exists(ROOT.resolve((String) doc.get("mc_doc_image_path"))), "the shipped wav icon");
        // The dropped config is removed once processed, which must happen before it is written
        // again.
        eventually(() -> !Files.exists(dropped));

        // dropped again under the same name (changed): the line sent before is updated with what it was
        // first sent, the line whose audio failed is taken now
        Files.copy(audio.resolve("20240131_call.wav"), audio.resolve("broken.wav"), StandardCopyOption.REPLACE_EXISTING);
        // The config gets the same content plus a newline, so it is a changed file under the same
        // name. broken.wav now holds valid audio.
        Files.writeString(dropped, Files.readString(config) + "\n");
        // The re-sent rec_01 must repeat the values it was first sent with.
        Map<String, Object> updated = await(out, m -> "rec_01".equals(m.get("mc_doc_publication_id")));
        for (String key : new String[] {"mc_doc_media_local_path", "mc_doc_title", "mc_doc_valid", "mc_doc_duration", "mc_doc_audio_codec", "mc_doc_image_path", "mc_doc_author"}) {
            assertNotNull(updated.get(key), key);
            assertEquals(doc.get(key), updated.get(key), key);
        }
        // rec_03, whose audio failed on the first drop, is now taken.
        assertNotNull(await(out, m -> "rec_03".equals(m.get("mc_doc_publication_id"))));
    }

    @Test
    void fileLeftInTheFolderWhileTheCopyIsBusyIsSentOnce() throws Exception {
        String out = listen("folder_copy");
        int feedId = createFeed("busy");
        Path folder = Files.createDirectories(IMPORT.resolve("busy"));
        List<Object> sent = new ArrayList<>();
        // With folderCopy stopped, picked files are still sent to folder_copy but are not copied,
        // so a.txt stays in the folder across later polls.
        CAMEL.stopRoute("folderCopy");
        try {
            // a.txt stays in the folder while b.txt and c.txt are picked by later polls
            for (String name : List.of("a.txt", "b.txt", "c.txt")) {
                Files.writeString(folder.resolve(name), name);
                // sent.add always returns true, so every message of this feed that await inspects
                // is recorded. A repeated a.txt would show up in the list, and other feeds'
                // messages are not recorded because && stops at feed(feedId).
                await(out, m -> feed(feedId).test(m) && sent.add(m.get("body")) && name.equals(m.get("body")));
            }
        } finally {
            // Restarted in finally so that the tests run after this one get their copies.
            CAMEL.startRoute("folderCopy");
        }
        assertEquals(List.of("a.txt", "b.txt", "c.txt"), sent);
    }

    @Test
    void rejectedRequestsFilesAndFailuresAreNotified() throws Exception {
        String notifications = listen("core_notifications");
        // A folder name leading out of IMPORT must be refused with a notification whose summary
        // contains "invalide", from component Folder.
        send("folder_feed_creator", Map.of("mc_tech_folder_name", "../outside"));
        Map<String, Object> invalid = await(notifications, m -> String.valueOf(m.get("notif_summary")).contains("invalide"));
        assertEquals("Folder", invalid.get("notif_component"));

        int feedId = createFeed("rejects");
        Path folder = Files.createDirectories(IMPORT.resolve("rejects"));
        // An .exe file is not taken. It is reported at info severity with a summary that starts
        // with the feed label and id, and it is removed from the folder.
        Files.writeString(folder.resolve("tool.exe"), "x");
        Map<String, Object> ignored = await(notifications, m -> String.valueOf(m.get("notif_summary")).contains("tool.exe"));
        assertEquals("info", ignored.get("notif_severity"));
        assertTrue(String.valueOf(ignored.get("notif_summary")).startsWith("Feed rejects (id " + feedId + ")"));
        eventually(() -> !Files.exists(folder.resolve("tool.exe")));

        // A .json file that is not JSON fails while processing and is reported at error severity.
        Files.writeString(folder.resolve("broken.json"), "not json");
        Map<String, Object> failed = await(notifications, m -> "error".equals(m.get("notif_severity")) && "Folder".equals(m.get("notif_component")));
        assertNotNull(failed.get("notif_summary"));
    }
}
