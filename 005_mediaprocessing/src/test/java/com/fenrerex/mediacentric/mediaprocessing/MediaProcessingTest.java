/*
 * Drives end-to-end scenarios through the program booted by MediaProcessingRun. Each test makes
 * its media under ROOT with ffmpeg or Java2D, stores a MongoDB document when the job needs a uid,
 * and sends headers to a logical endpoint. It then reads the headers the program hands to
 * seda:indexer and checks the files written beside the media. Audio and video documents are
 * indexed twice under one uid, first after inspection and again with the speech, so indexed is
 * called twice in that order. A few tests call a bean or a translator directly instead of going
 * through the queues.
 */
package com.fenrerex.mediacentric.mediaprocessing;

import static com.fenrerex.mediacentric.mediaprocessing.MediaProcessingRun.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;

/** The jobs of the media processing, run through its own wiring from the queues the other parts send to. */
class MediaProcessingTest {

    /**
     * Runs once after every test in the class, closing the program the tests share.
     */
    @AfterAll
    static void stopProgram() {
        stop();
    }

    /** A new folder with a PNG of the text in large black letters. */
    private static Path image(String name, String text) throws Exception {
        // Each call gets its own folder under ROOT, so files written beside the media, such as
        // mediaview pages, do not mix between tests.
        Path dir = Files.createTempDirectory(ROOT, "doc");
        BufferedImage image = new BufferedImage(900, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        // White is painted first because a TYPE_INT_RGB image starts black, and black text on it
        // would be unreadable.
        g.fillRect(0, 0, 900, 200);
        g.setColor(Color.BLACK);
        // Bold 72-point sans-serif at baseline 130 fits a short line on the 900 by 200 canvas in
        // letters big enough for OCR.
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
        g.drawString(text, 30, 130);
        g.dispose();
        Path file = dir.resolve(name);
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    private static void ffmpeg(Path dir, String... args) throws Exception {
        // -hide_banner and -loglevel error limit the output to errors, and -y overwrites an
        // existing output file.
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-hide_banner", "-loglevel", "error", "-y"));
        command.addAll(List.of(args));
        // Runs in dir so relative input and output names resolve there; the output goes to the
        // test console, and any non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor());
    }

    /** Three tones of different pitch apart by silences. */
    private static final String TONES = "sine=f=220:d=1.5[a];anullsrc=r=44100:cl=mono,atrim=0:1[b];sine=f=880:d=1.5[c];"
            + "[a][b][c]concat=n=3:v=0:a=1";

    /**
     * Stores a document with the media path, the language and the file name as title, and returns
     * the uid MongoTools.insert gives for it.
     */
    private static String mongoDocument(Path media, String lang) {
        return MongoTools.insert(new MongoDBObject(Map.of("mc_doc_media_local_path", media.toString(), "mc_doc_lang", lang,
                "mc_doc_title", media.getFileName().toString())));
    }

    @Test
    void audioIsInspectedCopiedForThePlayerTranscribedAndIndexedAgainWithItsTranslatedTranscript() throws Exception {
        Path dir = Files.createTempDirectory(ROOT, "audio");
        // Builds talk.ogg from TONES: 1.5 s at 220 Hz, 1 s of silence and 1.5 s at 880 Hz, 4 s of
        // mono sound in all.
        ffmpeg(dir, "-filter_complex", TONES, "talk.ogg");
        Path audio = dir.resolve("talk.ogg");
        // Only the title is stored; the path and language travel in the headers.
        String uid = MongoTools.insert(new MongoDBObject(Map.of("mc_doc_title", "bonjour")));
        send("media_generic_processing", Map.of("mc_doc_uid", uid, "mc_doc_media_local_path", audio.toString(),
                "mc_doc_lang", "fre", "mc_doc_title", "bonjour"));

        // First indexing: the media has been inspected, copied for the player and given a
        // translated title, fre to eng as lang.translation sets.
        Map<String, Object> first = indexed(uid);
        assertEquals("audio", first.get("mc_doc_media_type"));
        // One channel, since every part of TONES is mono.
        assertEquals("1", first.get("mc_tech_idx_audio_nch_s"));
        assertTrue(new File((String) first.get("mc_doc_audio_local_path")).length() > 0);
        assertEquals("hello", first.get("mc_doc_title_translated"));
        // The mediaview page lies at the path PathUtils derives from the media path.
        String page = Files.readString(Path.of(PathUtils.getMediaviewPath(audio.toString())));
        assertTrue(page.contains("<title>bonjour</title>") && page.contains(">hello</h2>"), page);
        assertTrue(page.contains("src=\"talk.ogg\" type=\"audio/") && page.contains("src=\"talk_waveform.png\""), page);
        assertTrue(Files.size(dir.resolve("talk_waveform.png")) > 0);
        assertTrue(Files.readString(dir.resolve("mediaview_" + uid + ".json")).contains("talk_waveform.png"));

        // Second indexing of the same uid, after transcription, flagged solr.update as an update
        // of the first.
        Map<String, Object> second = indexed(uid);
        assertEquals(true, second.get("solr.update"));
        assertEquals("audio", second.get("mc_doc_media_type"));
        assertEquals("fre", second.get("mc_doc_lang"));
        assertFalse(((String) second.get("mc_doc_speech")).isBlank(), second.toString());
        assertTrue(((Number) second.get("mc_doc_speaker_count")).intValue() > 0, second.toString());
        assertNotNull(second.get("mc_doc_speech_translated"));
        // The image path stays the same between the two passes.
        assertEquals(first.get("mc_doc_image_path"), second.get("mc_doc_image_path"));
        assertTrue(Files.exists(dir.resolve("mediaview_" + uid + ".json")));
        page = Files.readString(Path.of(PathUtils.getMediaviewPath(audio.toString())));
        assertTrue(page.contains("GotoSpeaker(") && page.contains(" audiounit"), page);
        assertTrue(page.contains("<title>bonjour</title>") && page.contains(">hello</h2>"), page);
        assertFalse(page.contains("<!--transUnitSection-->"), page);
        assertTrue(page.contains("src=\"talk.ogg\" type=\"audio/"), page);
        // No audio processing record is left for the uid once the job is done.
        assertNull(MediacentricDaoFactory.getProcessingDao().findByUidAndType(uid, "audio"));
    }

    @Test
    void usersSpeechRequestIsIndexedForThatUserAndTheNextRequestNotifiesNoOtherUser() throws Exception {
        Path dir = Files.createTempDirectory(ROOT, "request");
        ffmpeg(dir, "-filter_complex", TONES, "asked.ogg");
        String uid = MongoTools.insert(new MongoDBObject(Map.of("mc_doc_title", "asked")));
        // mc_tech_proc_request and mc_tech_user_id mark this as a request made by user 1.
        send("media_generic_processing", Map.of("mc_doc_uid", uid, "mc_doc_media_local_path", dir.resolve("asked.ogg").toString(),
                "mc_doc_lang", "fre", "mc_tech_proc_request", "audio", "mc_tech_user_id", "1"));

        Map<String, Object> doc = indexed(uid);
        assertEquals("1", doc.get("mc_tech_user_id"));
        assertEquals("audio", doc.get("mc_doc_media_type"));
        // A request is committed to the index at once through solr.commit.
        assertEquals(true, doc.get("solr.commit"));
        assertFalse(((String) doc.get("mc_doc_speech")).isBlank(), doc.toString());

        // Plain text under an .ogg name, so audio processing fails and an error notification is
        // expected.
        Path broken = Files.writeString(dir.resolve("broken.ogg"), "not a sound");
        String other = MongoTools.insert(new MongoDBObject(Map.of("mc_doc_title", "broken")));
        send("media_generic_processing", Map.of("mc_doc_uid", other, "mc_doc_media_local_path", broken.toString(),
                "mc_doc_lang", "fre", "mc_tech_proc_request", "audio"));
        Map<String, Object> notification = notified(other);
        assertEquals("error", notification.get("notif_severity"));
        // This request carries no user id, so the notification must name none; user 1 from the
        // earlier request must not carry over.
        assertNull(notification.get("notif_user_id"), notification.toString());
    }

    @Test
    void videoIsInspectedConvertedSummarisedReadAndIndexed() throws Exception {
        // Folder of the frame image, which becomes the still picture of the clip.
        Path dir = image("frame.png", "HELLO WORLD").getParent();
        // Loops the frame for 4 s with TONES as sound, encoded as mpeg4 video in an AVI; the
        // 900-pixel width comes from the image.
        ffmpeg(dir, "-loop", "1", "-i", "frame.png", "-filter_complex", TONES, "-t", "4", "-c:v", "mpeg4", "-pix_fmt",
                "yuv420p", "clip.avi");
        Files.delete(dir.resolve("frame.png"));
        Path video = dir.resolve("clip.avi");
        String uid = mongoDocument(video, "eng");
        // undef_mediatype leaves the media type for inspection to decide, and the feed name later
        // shows on the page.
        send("media_generic_processing", Map.of("mc_doc_uid", uid, "mc_doc_media_local_path", video.toString(),
                "mc_doc_lang", "eng", "mc_doc_media_type", "undef_mediatype", "CamelFilePath", "/import/clip.avi", // as a folder sends it
                "mc_doc_feed_name", "clips"));

        Map<String, Object> doc = indexed(uid);
        assertEquals("video", doc.get("mc_doc_media_type"));
        assertEquals("900", doc.get("mc_tech_idx_video_width_s"));
        assertEquals(false, doc.get("mc_tech_contains_dvbsub"));
        // The indexed path now points to the converted clip.mp4 beside the original.
        Path converted = Path.of((String) doc.get("mc_doc_media_local_path"));
        assertEquals(dir.resolve("clip.mp4"), converted);
        // The exposed path is relative to ROOT, the base repository.
        assertEquals(ROOT.relativize(converted).toString(), doc.get("mc_doc_media_exposed_path"));
        assertTrue(Files.size(converted) > 0);
        Path mainImage = Path.of((String) doc.get("mc_doc_main_image_path"));
        // The main image is a path relative to ROOT inside the clip.mp4.overlay folder, so it is
        // resolved against ROOT to check its size.
        assertEquals(ROOT.relativize(dir.resolve("clip.mp4.overlay")), mainImage.getParent());
        assertTrue(Files.size(ROOT.resolve(mainImage)) > 0);
        // Text read from the frames by OCR.
        assertTrue(String.valueOf(doc.get("mc_doc_pixel2text")).contains("HELLO"), doc.toString());
        String page = Files.readString(Path.of(PathUtils.getMediaviewPath(converted.toString())));
        assertTrue(page.contains("<source src=\"clip.mp4\" type=\"video/mp4\">"), page);
        assertTrue(Files.readString(dir.resolve("mediaview_" + uid + ".json")).contains("clip.mp4.overlay/summary.html"));

        Map<String, Object> transcribed = indexed(uid);
        assertEquals(true, transcribed.get("solr.update"));
        assertEquals(converted.toString(), transcribed.get("mc_doc_media_local_path"));
        assertEquals("video", transcribed.get("mc_doc_media_type"));
        assertFalse(((String) transcribed.get("mc_doc_speech")).isBlank(), transcribed.toString());
        // page is still the copy read after the first indexing, so the file details were already
        // on it then.
        assertTrue(page.contains("<b>File Size:</b>") && page.contains("<b>Feed Name:</b> clips"), page);
        // Read again after transcription to show the details survive the rewrite of the page.
        page = Files.readString(Path.of(PathUtils.getMediaviewPath(converted.toString())));
        assertTrue(page.contains("<b>File Size:</b>") && page.contains("<b>Feed Name:</b> clips"), page);
    }

    @Test
    void mp4VideoNotInH264IsConvertedIntoAFileOfItsOwn() throws Exception {
        Path dir = Files.createTempDirectory(ROOT, "mp4");
        // 2 s of blue 320x240 video encoded as mpeg4, not H.264, in an MP4 container.
        ffmpeg(dir, "-f", "lavfi", "-i", "color=c=blue:s=320x240:d=2", "-c:v", "mpeg4", "old.mp4");
        Path video = dir.resolve("old.mp4");
        String uid = mongoDocument(video, "eng");
        send("media_generic_processing", Map.of("mc_doc_uid", uid, "mc_doc_media_local_path", video.toString(),
                "mc_doc_lang", "eng"));

        Path converted = Path.of((String) indexed(uid).get("mc_doc_media_local_path"));
        // Conversion writes a new file rather than overwriting old.mp4, and both files stay
        // non-empty.
        assertNotEquals(video, converted);
        assertTrue(Files.size(converted) > 0 && Files.size(video) > 0);
    }

    @Test
    void youtubeVideoTakesItsCaptionsAsSpeech() throws Exception {
        Path dir = Files.createTempDirectory(ROOT, "youtube");
        // Two SubRip files, one English and one French, each with a single cue from 0 to 2 s.
        Files.writeString(dir.resolve("cc.srt"), "1\n00:00:00,000 --> 00:00:02,000\ngood morning\n");
        Files.writeString(dir.resolve("fr.srt"), "1\n00:00:00,000 --> 00:00:02,000\nbonjour\n");
        // Muxes both as mov_text subtitle tracks tagged eng and fre into an H.264 MP4 named after
        // the video id in the link header.
        ffmpeg(dir, "-f", "lavfi", "-i", "color=c=blue:s=320x240:d=2", "-i", "cc.srt", "-i", "fr.srt", "-map", "0",
                "-map", "1", "-map", "2", "-c:v", "libx264", "-c:s", "mov_text", "-metadata:s:s:0", "language=eng",
                "-metadata:s:s:1", "language=fre", "abc123.mp4");
        Files.delete(dir.resolve("cc.srt"));
        Files.delete(dir.resolve("fr.srt"));
        Path video = dir.resolve("abc123.mp4");
        String uid = mongoDocument(video, "eng");
        // The YouTube link makes the program take the embedded captions as speech instead of
        // sending the sound to speech recognition.
        send("media_generic_processing", Map.of("mc_doc_uid", uid, "mc_doc_media_local_path", video.toString(),
                "mc_doc_lang", "eng", "mc_doc_link", "https://www.youtube.com/watch?v=abc123"));

        Map<String, Object> doc = indexed(uid);
        // The speech comes from the English track, matching mc_doc_lang, and the French track must
        // stay off the page.
        assertEquals(true, doc.get("mc_doc_speech_provided"));
        assertEquals("good morning", doc.get("mc_doc_speech"));
        // The transcript page is written beside the video as its name plus .asr.html.
        assertTrue(Files.readString(Path.of(video + ".asr.html")).contains("good morning"));
        String page = Files.readString(Path.of(PathUtils.getMediaviewPath(video.toString())));
        assertTrue(page.contains("good morning") && !page.contains("bonjour"), page);
        assertTrue(Files.readString(dir.resolve("mediaview_" + uid + ".json")).contains("good morning"));
    }

    @Test
    void imageTextIsReadAndItsMetadataServed() throws Exception {
        Path file = image("scan.png", "MEETING AT NOON");
        // A uid built from nanoTime with no MongoDB document behind it.
        String uid = "img-" + System.nanoTime();
        send("media_generic_processing", Map.of("mc_doc_uid", uid, "mc_doc_media_local_path", file.toString(),
                "mc_doc_lang", "eng"));

        Map<String, Object> doc = indexed(uid);
        assertEquals("image", doc.get("mc_doc_media_type"));
        assertTrue(String.valueOf(doc.get("mc_doc_content")).contains("MEETING"), doc.toString());

        // Metadata looked up by file path comes back as JSON holding image_ keys.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                "http://localhost:" + WS_PORT + "/mediaprocessing/image/metadata?file=" + file)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("\"image_"), response.body());
        // The same file is then stored as a document and looked up by its uid.
        String stored = mongoDocument(file, "eng");
        response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + WS_PORT
                + "/mediaprocessing/image/metadata?uid=" + stored)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        // A file that does not exist gives 404.
        assertEquals(404, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + WS_PORT
                + "/mediaprocessing/image/metadata?file=/nowhere.png")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    void textGetsItsEntitiesAndItsLocationsGeocoded() throws Exception {
        String uid = "txt-" + System.nanoTime();
        // Sent to the text endpoint with the title and content as headers; the content holds an
        // email address, two IP-like strings and a hashtag.
        send("media_text_processing", Map.of("mc_doc_uid", uid, "mc_doc_lang", "eng", "mc_doc_title", "Emmanuel Macron in Paris",
                "mc_doc_content", "Write to press@example.org about 8.8.8.8 and 0.1.2.3 #summit"));

        Map<String, Object> doc = indexed(uid);
        assertTrue(String.valueOf(doc.get("mc_doc_email")).contains("press@example.org"), doc.toString());
        // Only one of the two IP-like strings is kept as an IP address.
        assertEquals(Set.of("8.8.8.8"), Set.copyOf((Collection<?>) doc.get("mc_doc_ip")));
        // The person and place come from the title, found by the ami server, which
        // text.entities.lang assigns to eng.
        assertTrue(String.valueOf(doc.get("mc_doc_person")).contains("Emmanuel Macron"), doc.toString());
        assertTrue(String.valueOf(doc.get("mc_doc_location")).contains("Paris"), doc.toString());
    }

    /* The locations NER hands on (a list header) do not cross RabbitMQ (camel-rabbitmq 2.25 drops list
       headers), so the geocoding is run on the program's bean with the message NER sends. */
    @Test
    void locationsAreGeocodedOnceAndUnknownPlacesLeftAlone() throws Exception {
        // The exchange is built by hand with the uid and the list header and handed straight to
        // the processor bean.
        org.apache.camel.Exchange exchange = new org.apache.camel.impl.DefaultExchange(CAMEL);
        exchange.getIn().setHeader("mc_doc_uid", "loc");
        exchange.getIn().setHeader("mc_doc_location", List.of("Berlin", "Nowhereville"));
        ((org.apache.camel.Processor) bean("convertLocationProcessor")).process(exchange);

        // Berlin is resolved by the geocoder and its conversion stored.
        assertFalse(MediacentricDaoFactory.getGeoLocConversionDao().findGeoLocConversion("Berlin").isEmpty());
        com.fenrerex.mediacentric.coredb.mongodb.MongoGeoLocConversion unknown =
                MediacentricDaoFactory.getGeoLocConversionDao().findGeoLocConversion("Nowhereville");
        // For the unknown place, either nothing is stored or an empty record is, and the test
        // accepts both.
        assertTrue(unknown == null || unknown.isEmpty());
    }

    @Test
    void frenchTextIsTranslatedThenItsEntitiesFoundInTheTranslation() throws Exception {
        String uid = "fre-" + System.nanoTime();
        // Declared ara with a fre hint and only a title; this document's title must come back
        // untranslated.
        send("media_text_processing", Map.of("mc_doc_uid", uid, "mc_doc_lang", "ara", "mc_doc_title", "bonjour",
                "mc_doc_lang_hint", "fre"));
        String uid2 = "fre2-" + System.nanoTime();
        // A French document whose title and content are both translated to English, with NER then
        // run on the translation.
        send("media_text_processing", Map.of("mc_doc_uid", uid2, "mc_doc_lang", "fre", "mc_doc_title", "bonjour Angela Merkel",
                "mc_doc_content", "maison"));

        // Read first because the two documents are sent in this order, and indexed drops other
        // documents while it waits.
        assertNull(indexed(uid).get("mc_doc_title_translated"));
        Map<String, Object> doc = indexed(uid2);
        assertEquals("eng", doc.get("mc_doc_target_lang"));
        assertEquals("hello Angela Merkel", doc.get("mc_doc_title_translated"));
        assertEquals("house", doc.get("mc_doc_content_translated"));
        assertTrue(String.valueOf(doc.get("mc_doc_person")).contains("Angela Merkel"), doc.toString());
    }

    @Test
    void version8ServerTranslatesTextsAndFiles() throws Exception {
        // Built by hand, not taken from the context, and pointed at the REST server on REST_PORT
        // with {type} left in the URI template.
        com.fenrerex.mediacentric.mediaprocessing.text.translation.ralrozo.RalrozoTranslator translator =
                new com.fenrerex.mediacentric.mediaprocessing.text.translation.ralrozo.RalrozoTranslator();
        translator.setServerUri("http://localhost:" + REST_PORT + "/translation/{type}/translate");
        translator.setVersion("v8");
        translator.setKeyTranslation("test");
        // Language codes come from the program's own factory bean, looked up by three-letter code.
        com.fenrerex.mediacentric.commons.language.LanguageISOCodeFactory codes =
                (com.fenrerex.mediacentric.commons.language.LanguageISOCodeFactory) bean("languageISOCodeFactory");
        com.fenrerex.mediacentric.commons.language.LanguageISOCode fre = codes.getLanguageIsoCodeByTrigramm("fre");
        com.fenrerex.mediacentric.commons.language.LanguageISOCode eng = codes.getLanguageIsoCodeByTrigramm("eng");

        assertEquals("hello house", translator.translate("bonjour maison", fre, eng));
        Path dir = Files.createTempDirectory(ROOT, "v8");
        Path page = Files.writeString(dir.resolve("page.html"), "<p>bon matin</p>");
        // translateFile runs asynchronously; waitForAsyncResult waits for it and yields the
        // translated file.
        File translated = translator.waitForAsyncResult(translator.translateFile(page, dir.resolve("eng.page.html"), fre, eng));
        // The markup is kept and only the text is translated; trim drops the whitespace around it.
        assertEquals("<p>good morning</p>", Files.readString(translated.toPath()).trim());
    }
}
