/*
 * Tests the media view built by AbstractMediaViewBuilder through a subclass that adds the speech
 * step, then overview and faces for video, or waveform otherwise. build fills a Camel exchange
 * with the document headers and the super-admin's user id, then runs process on it. Each test
 * first writes the result files beside the media at the paths PathUtils gives, because the builder
 * finds them on disk. UserDAO needs the data manager from TestSettings.
 */
package com.fenrerex.mediacentric.coredb.mediaview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.junit.jupiter.api.Test;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.language.LanguageISOCodeFactory;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.TestSettings;
import com.fenrerex.mediacentric.coredb.data.UserDAO;

/** The media view of a document is built from its headers and the result files beside its media. */
class MediaViewBuilderTest {

    /** A builder as 005 writes one: the view of an audio or video with its speech and sections. */
    static class Builder extends AbstractMediaViewBuilder {
        /**
         * File returned by constructMediaView; the last assertion shows it is null when the media
         * file does not exist.
         */
        File media;

        Builder() {
            super(new LanguageISOCodeFactory(), new UserDAO(TestSettings.dataManager()));
        }

        @Override
        protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
            return CamelUtils.prepareAnswer(exchange, true, true, true, true);
        }

        @Override
        public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
            // Builds the view only after the base processing. The speech, overview and waveform
            // steps run only when a media file was found, so a missing file leaves media null and
            // skips them.
            super.process(exchange, answer);
            media = constructMediaView();
            if (media != null) {
                setSpeech(true);
                // Any media type other than video takes the waveform branch.
                if ("video".equals(mMediaType)) {
                    setOverviewAndFaces();
                } else {
                    setWaveframe();
                }
            }
        }
    }

    private static Builder build(String mediaPath, String mediaType) throws Exception {
        Exchange exchange = new DefaultExchange(new DefaultCamelContext());
        exchange.getIn().setHeader("mc_doc_uid", "u1");
        exchange.getIn().setHeader("mc_doc_media_type", mediaType);
        exchange.getIn().setHeader("mc_doc_media_local_path", mediaPath);
        exchange.getIn().setHeader("mc_doc_title", "Interview");
        exchange.getIn().setHeader("mc_doc_lang", "fre");
        // The owner header carries the super-admin's id, which the view shows as "admin".
        exchange.getIn().setHeader("mc_tech_user_id", String.valueOf(new UserDAO(TestSettings.dataManager()).getSuperAdmin().getUserId()));
        Builder builder = new Builder();
        builder.process(exchange);
        return builder;
    }

    @Test
    void viewHoldsTheDescriptionAndTheResultsFoundBesideTheMedia() throws Exception {
        // The audio case has plain speech text and a waveform image. The video case has only
        // translated speech and an overlay page, and no faces file.
        Path dir = Files.createTempDirectory("mediaview");
        Path audio = Files.writeString(dir.resolve("talk.mp3"), "sound");
        Files.writeString(Path.of(PathUtils.getASRTxtPath(audio.toString())), "bonjour");
        Files.writeString(dir.resolve("talk_waveform.png"), "png");

        MediaView view = build(audio.toString(), "audio").mMediaView;
        assertEquals("u1", view.getUid());
        assertEquals("Interview", view.getTitle());
        assertEquals("fre", view.getLanguage());
        // The language code fre is resolved to its English name through LanguageISOCodeFactory.
        assertEquals("French", view.getLanguageName());
        assertEquals("admin", view.getOwner());
        assertEquals("bonjour", view.getSpeech());
        assertFalse(view.isSpeechTranslated());
        assertTrue(view.getWaveform().endsWith("talk_waveform.png"));

        Path video = Files.writeString(dir.resolve("clip.mp4"), "frames");
        Files.writeString(Path.of(PathUtils.getASRTxtTranslatedPath(video.toString())), "hello");
        Files.writeString(Path.of(PathUtils.getOverlayHtmlPath(video.toString())), "<a/>");
        view = build(video.toString(), "video").mMediaView;
        // With only the translated speech file beside clip.mp4, that text becomes the speech and
        // the view is flagged as translated.
        assertEquals("hello", view.getSpeech());
        assertTrue(view.isSpeechTranslated());
        assertTrue(view.getOverview().endsWith("clip.mp4.overlay.html"));
        // No faces result was written, so faces stay null.
        assertNull(view.getFaces());

        assertNull(build(dir.resolve("missing.mp4").toString(), "video").media);
    }
}
