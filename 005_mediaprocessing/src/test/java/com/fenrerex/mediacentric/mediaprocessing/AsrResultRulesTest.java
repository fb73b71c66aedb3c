/*
 * Checks the speech-recognition result rules by writing small result XMLs into a temporary
 * directory, running VecsysASRResultParser on them and asserting what it produces. One test reads
 * the document-level headers that toHeaders sets on a message. The other two use toTxt, which
 * writes a text file and a meta file that tests compare line by line.
 */
package com.fenrerex.mediacentric.mediaprocessing;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys.VecsysASRResultParser;

/** Rules of the speech-recognition result the ingestion (AsrResultProcessor) rests on. */
class AsrResultRulesTest {

    /**
     * JUnit gives each test a fresh directory, and each test also uses its own file names.
     */
    @TempDir
    Path dir;

    @Test
    void confidenceClassIsThatOfTheAverageOfTheChannels() throws Exception {
        Path result = dir.resolve("two.asr.xml");
        // Channel durations 10 + 5 give 15. The expected 0.45 is the plain mean of 0.4 and 0.5,
        // not the duration-weighted one ((4 + 2.5) / 15 ≈ 0.433), which would fail the check
        // below.
        Files.writeString(result, "<AudioDoc><ChannelList><Channel num=\"1\" spdur=\"10\" tconf=\"0.4\"/>"
                + "<Channel num=\"2\" spdur=\"5\" tconf=\"0.5\"/></ChannelList><SegmentList>"
                + "<SpeechSegment ch=\"1\" spkid=\"S1\" stime=\"0\" etime=\"2\"><Word stime=\"0\" conf=\"0.4\">hello</Word></SpeechSegment>"
                + "</SegmentList></AudioDoc>");
        // The headers land on the in-message of a throwaway exchange, so no route or context start
        // is needed.
        AnswerMessageWrapper out = AnswerMessageWrapper.create(new DefaultExchange(new DefaultCamelContext()).getIn());

        assertTrue(new VecsysASRResultParser().toHeaders(result.toFile(), out));
        assertEquals(15, out.getHeader("mc_doc_speech_duration"));
        assertEquals(0.45f, (Float) out.getHeader("mc_doc_speech_confidence"), 1e-6);
        assertEquals("mediocre", out.getHeader("mc_doc_meta_confidence_class"));
    }

    @Test
    void longSegmentIsCutIntoTenSecondUnitsEachWithItsOwnMeta() throws Exception {
        Path result = dir.resolve("one.asr.xml");
        // Words at 0, 12 and 24 s fall into different ten-second windows of the 30 s segment,
        // which yields three units.
        Files.writeString(result, "<AudioDoc><ChannelList><Channel num=\"1\" spdur=\"30\" tconf=\"0.9\"/></ChannelList><SegmentList>"
                + "<SpeechSegment ch=\"1\" spkid=\"S1\" stime=\"0\" etime=\"30\"><Word stime=\"0\" conf=\"0.9\">one</Word>"
                + "<Word stime=\"12\" conf=\"0.9\">two</Word><Word stime=\"24\" conf=\"0.9\">three</Word></SpeechSegment>"
                + "</SegmentList></AudioDoc>");
        Path txt = dir.resolve("one.txt");
        Path meta = dir.resolve("one.meta");

        assertTrue(new VecsysASRResultParser().toTxt(result.toFile(), txt.toFile(), meta.toFile(), 1.0f));
        // Blank lines are dropped so separator lines between units are not counted.
        List<String> units = Files.readAllLines(txt).stream().filter(l -> !l.isBlank()).toList();
        List<String> metas = Files.readAllLines(meta).stream().filter(l -> !l.isBlank()).toList();
        assertEquals(3, units.size(), units.toString());
        assertTrue(units.get(0).contains("one") && units.get(2).contains("three"), units.toString());
        assertEquals(units.size(), metas.size(), metas.toString());
        // With limit -1, split keeps trailing empty pieces, so pieces minus one counts every
        // "track1:", even one at the line's end.
        metas.forEach(m -> assertEquals(1, m.split("track1:", -1).length - 1, m));
    }

    @Test
    void segmentWhoseFirstWordHasNoTimeIsTranscribed() throws Exception {
        Path result = dir.resolve("untimed.asr.xml");
        // The first word has no stime, and only the timed word after it is checked.
        Files.writeString(result, "<AudioDoc><ChannelList><Channel num=\"1\" spdur=\"3\" tconf=\"0.9\"/></ChannelList><SegmentList>"
                + "<SpeechSegment ch=\"1\" spkid=\"S1\" stime=\"0\" etime=\"3\"><Word conf=\"0.9\">uh</Word>"
                + "<Word stime=\"1\" conf=\"0.9\">hello</Word></SpeechSegment></SegmentList></AudioDoc>");
        Path txt = dir.resolve("untimed.txt");

        assertTrue(new VecsysASRResultParser().toTxt(result.toFile(), txt.toFile(), dir.resolve("untimed.meta").toFile(), 1.0f));
        assertTrue(Files.readString(txt).contains("hello"));
    }
}
