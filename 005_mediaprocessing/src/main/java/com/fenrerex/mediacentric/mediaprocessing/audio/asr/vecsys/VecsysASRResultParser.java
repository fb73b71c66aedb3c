/*
 * Turns a speech-recognition result XML (Channel, SpeechSegment with Word children, and Speaker
 * elements) into message headers, an HTML transcript, a plain-text transcript with a line-aligned
 * meta file, an HTML transcript rebuilt from translated text, and speaker CSS and list fragments.
 * Each public entry point loads the document through XmlReporterManager and hands it to a private
 * builder. Transcript units are collected in TreeMaps keyed by start seconds, so they are written
 * in time order whatever the document order. speakersMap is shared state: extractSpeakersInfo
 * writes the names it finds into it, and loadSpeechSegments and makeHtmlSpeakersInfo read it, so
 * names found during toHeaders show up in those later calls.
 */
package com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.report.XmlReporterManager;
import com.fenrerex.mediacentric.commons.xml.XPathUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VecsysASRResultParser {

    /**
     * Tokens dropped from the speech header and from every transcript. A word is trimmed and then
     * compared exactly, so a different case or any extra character keeps it.
     */
    private final static List<String> STOP_LIST = Arrays.asList(new String[]{
        "+BREATH+",
        "+FW+",
        "+ATT+",
        "+B+",
        "+BBR+",
        "+CONV+",
        "+EVASAN+",
        "+JP+",
        "+JPP+",
        "+UDF+"});

    /**
     * Gap in seconds that a segment's start must exceed past the previous segment's end before a
     * "nospeech" unit is emitted. A gap of exactly 20 does not count.
     */
    private final int MIN_NO_SPEECH = 20;
    /**
     * Speaker label at the start of each HTML unit, with the id used as both class and text.
     * loadSpeechSegments searches for exactly this form, so changing it stops renaming in files
     * already written.
     */
    private final String SPK_FMT = "<span class=\"%s\">%s:</span>";
    /**
     * Speaker field of a meta line: the id written twice around an underscore. toTranslatedHtml
     * keeps the first length/2 characters, so "S1_S1" (length 5) yields "S1".
     */
    private final String SPK_META_FMT = "%s_%s";

    /** The last unit of a meta transcript line: channel, [start second,] data attribute, [speaker_speaker]. */
    private static final Pattern META_UNIT = Pattern.compile("(track[^:]*):(?:\\d+:)?(data=\"\\d+;(\\d+)\\D\\d+;[^\"]*\")(?::([^\"]*))?$");

    /**
     * Maps a speaker id to a display name. It is filled by setSpeakersMap or by
     * extractSpeakersInfo, and read by extractSpeakersInfo, loadSpeechSegments and
     * makeHtmlSpeakersInfo.
     */
    Map<String, String> speakersMap;

    public Map<String, String> getSpeakersMap() {
        return speakersMap;
    }

    /**
     * The given map is stored by reference, so extractSpeakersInfo later writes into the caller's
     * map. Passing null makes any later lookup throw NullPointerException.
     */
    public void setSpeakersMap(Map<String, String> speakersMap) {
        this.speakersMap = speakersMap;
    }
    
    {
        // Starts empty so lookups and puts work before any setter call.
        speakersMap = new HashMap();
    }

    private static final transient Logger LOGGER = LoggerFactory.getLogger(VecsysASRResultParser.class);

    public VecsysASRResultParser() {
    }

    /**
     * Parses first and only then runs the three extractors, so a read or parse failure sets no
     * header and returns false. The engine header is set only on success. Besides setting headers,
     * the speaker step adds names to speakersMap.
     */
    public boolean toHeaders(File resultFile, AnswerMessageWrapper out) {
        boolean isOk = true;
        
        try {
            LOGGER.debug("Parsing result file " + resultFile.getAbsolutePath());
            
            // parsing
            XmlReporterManager xmlReporter = new XmlReporterManager();
            Document document = xmlReporter.loadXmlReport(resultFile);

            // extracting duration, content, and speakers information
            extractSpeechDuration(document, out);
            extractSpeechContent(document, out);
            extractSpeakersInfo(document, out);

            // asr engine type
            out.setHeader("mc_doc_idx_asr_engine",  "MediaSpeech®");
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            LOGGER.error("Failed to parse ASR result file " + resultFile.getAbsolutePath() + " error: " + ex.getMessage());
            isOk = false;
        }
        
        return isOk;
    }
    

    /**
     * The HTML file is opened only after the whole document has become units, so a parse failure
     * neither creates nor overwrites it. Only parser and I/O exceptions are caught; a
     * NumberFormatException from a malformed time attribute reaches the caller.
     */
    public boolean toHtml(File resultFile, File htmlSpeechFile, float minScore) {
        boolean isOk = true;

        // HTML speech segments sorted by start time
        Map<Float, String> htmlAudioUnits = new TreeMap();
        
        LOGGER.debug("toHtml : Parsing result file {}", resultFile.getAbsolutePath());
        try {
            // parsing
            XmlReporterManager xmlReporter = new XmlReporterManager();
            Document document = xmlReporter.loadXmlReport(resultFile);

            // build HTML
            makeHtmlSpeechSegments(document, htmlAudioUnits, minScore);
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            LOGGER.error("Failed to parse ASR result file {} : {}", resultFile.getAbsolutePath(), ex.getMessage());
            isOk = false;
        }

        // write file
        if(isOk) {
            // Units are concatenated in ascending start time with nothing around them, so the file
            // is an HTML fragment.
            try(BufferedWriter writer = Files.newBufferedWriter(htmlSpeechFile.toPath(), Charset.forName("UTF-8"))) {
                for(Entry<Float, String> unit : htmlAudioUnits.entrySet()) {
                    writer.write(unit.getValue());
                }
            } catch (IOException ex) {
                LOGGER.error("Failed to write file {} : {}", htmlSpeechFile.toString(), ex.getMessage());
                isOk = false;
            }
        }
        
        return isOk;
    }

    /**
     * Each unit is put into both maps under the same start-time key, and both maps end their units
     * with a newline in step. As a result, line i of the text file belongs to line i of the meta
     * file, which toTranslatedHtml relies on.
     */
    public boolean toTxt(File resultFile, File txtFile, File metaFile, float minScore) {
        boolean isOk = true;

        // text and meta speech segments sorted by start time
        Map<Float, String> txtUnits = new TreeMap();
        Map<Float, String> metaUnits = new TreeMap();
        
        LOGGER.debug("toTxt : Parsing result file {}", resultFile.getAbsolutePath());
        try {
            // parsing
            XmlReporterManager xmlReporter = new XmlReporterManager();
            Document document = xmlReporter.loadXmlReport(resultFile);

            // build text and meta
            makeTxtSpeechSegments(document, txtUnits, metaUnits, minScore);
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            LOGGER.error("Failed to parse ASR result file {} : {}", resultFile.getAbsolutePath(), ex.getMessage());
            isOk = false;
        }

        // write files
        if(isOk) {
            try(BufferedWriter writer = Files.newBufferedWriter(txtFile.toPath(), Charset.forName("UTF-8"))) {
                for(Entry<Float, String> unit : txtUnits.entrySet()) {
                    writer.write(unit.getValue());
                }
            } catch (IOException ex) {
                LOGGER.error("Failed to write file {} : {}", txtFile.getName(), ex.getMessage());
                isOk = false;
            }
            // Written even if the text file failed; either failure makes the method return false.
            try(BufferedWriter writer = Files.newBufferedWriter(metaFile.toPath(), Charset.forName("UTF-8"))) {
                for(Entry<Float, String> unit : metaUnits.entrySet()) {
                    writer.write(unit.getValue());
                }
            } catch (IOException ex) {
                LOGGER.error("Failed to write file {} : {}", metaFile.getName(), ex.getMessage());
                isOk = false;
            }
        }
        
        return isOk;
    }

    /**
     * Writes the HTML transcript of a translated text transcript, in the HTML transcript's units:
     * line i of the text is the unit of line i of the meta transcript.
     */
    public boolean toTranslatedHtml(File txtFile, File metaFile, File htmlSpeechFile) {
        try {
            // Both files are read whole, and only the first min(sizes) line pairs are used, so
            // extra lines in either file are ignored.
            List<String> texts = Files.readAllLines(txtFile.toPath(), Charset.forName("UTF-8"));
            List<String> metas = Files.readAllLines(metaFile.toPath(), Charset.forName("UTF-8"));
            StringBuilder html = new StringBuilder();
            for (int i = 0; i < Math.min(texts.size(), metas.size()); i++) {
                // find() locates the last "track..." unit that runs to the end of the line. Group
                // 1 is the channel and an optional start second follows it. Group 2 is the whole
                // data attribute, copied verbatim. Group 3 is the whole-number part of the unit's
                // start time; \D accepts either decimal separator that makeData may produce. Group
                // 4 is the speaker field, present only on a segment's first unit. For
                // track1:40:data="40;40.20;55.00":S1_S1, group 1 is track1, group 3 is 40 and
                // group 4 is S1_S1.
                Matcher unit = META_UNIT.matcher(metas.get(i));
                // A line without a match is skipped together with its text line. When a no-speech
                // entry shares a line with the next unit, only that following unit matches, so
                // no-speech spans are not rebuilt here.
                if (unit.find()) {
                    String spk = unit.group(4) == null ? "" : escapeHtml(unit.group(4).substring(0, unit.group(4).length() / 2));
                    // Every unit here ends with <br/>, including pieces split inside a segment.
                    // Pieces without group 4 get no speaker label. The translated text is trimmed
                    // and escaped before it goes into the markup.
                    html.append(String.format("<span class=\"%s audiounit%s\" %s>", escapeHtml(unit.group(1)), unit.group(3), unit.group(2)))
                            .append(spk.isEmpty() ? "" : String.format(SPK_FMT, spk, spk))
                            .append(escapeHtml(texts.get(i).trim())).append(" </span><br/>\n");
                }
            }
            // Written only after every line pair has been processed; an existing file is replaced.
            Files.writeString(htmlSpeechFile.toPath(), html, Charset.forName("UTF-8"));
            return true;
        } catch (IOException ex) {
            // Only IOException is caught here.
            LOGGER.error("Failed to write file {} : {}", htmlSpeechFile, ex.getMessage());
            return false;
        }
    }

    /**
     * Thin wrapper that appends CSS rules and the speaker list to the caller's builders and
     * discards the language returned by makeHtmlSpeakersInfo. On a parse failure the builders are
     * left untouched. colors must be non-empty.
     */
    public boolean getHtmlSpeakers(File resultFile, StringBuilder cssBuffer, StringBuilder speakersBuffer, String[] colors)  {
        boolean isOk = true;
        
        try {
            LOGGER.debug("getHtmlSpeakers : Parsing result file {}", resultFile.getAbsolutePath());
            // parsing
            XmlReporterManager xmlReporter = new XmlReporterManager();
            Document document = xmlReporter.loadXmlReport(resultFile);
            makeHtmlSpeakersInfo(document, cssBuffer, speakersBuffer, colors);
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            LOGGER.error("Failed to parse ASR result file {} : {}", resultFile.getAbsolutePath(), ex.getMessage());
            isOk = false;
        }
        
        return isOk;
    }

    
    /**
     * Sums spdur over all Channel elements and averages tconf over only the channels that have it.
     * Example: spdur 30.5 and 42.9 give 73.4, sent as 73 with class "average"; tconf 0.9 on one
     * channel and none on the other gives confidence 0.9 ("good").
     */
    private void extractSpeechDuration(Document document, AnswerMessageWrapper out) {
        // get all channels speech duration from Channel section
        NodeList channels = XPathUtils.retrieve(document, "//Channel");

        // get the sum of the channels durations
        float speechDuration = 0.f;
        float avgConfidence = 0.f;
        int nConf = 0;
        for (int k = 0; k < channels.getLength(); k++) {
            String value = ((Element) channels.item(k)).getAttribute("spdur");
            if(StringUtils.isNotEmpty(value)) {
                speechDuration += Float.parseFloat(value);
            }
            value = ((Element) channels.item(k)).getAttribute("tconf");
            if(StringUtils.isNotEmpty(value)) {
                avgConfidence += Float.parseFloat(value);
                nConf ++;
            }
        }
        
        // add duration information to out message headers
        LOGGER.trace("set header {} = {}", "mc_doc_speech_duration", (int) speechDuration);
        // Always set, truncated to whole seconds. With no Channel or no spdur it is 0, which gives
        // "xshort".
        out.setHeader("mc_doc_speech_duration", (int) speechDuration);
        out.setHeader("mc_doc_meta_duration_class", getDurationClass((int) speechDuration));
        // The confidence headers appear only if at least one tconf was found, which also avoids
        // dividing by zero.
        if(nConf > 0) {
            LOGGER.trace("set header {} = {}", "mc_doc_speech_confidence", avgConfidence / nConf);
            out.setHeader("mc_doc_speech_confidence", avgConfidence / nConf);
            out.setHeader("mc_doc_meta_confidence_class", getConfidenceClass(avgConfidence / nConf));
        }
    }

    /**
     * Builds one line per SpeechSegment in document order, with a space after each word. Empty
     * words and STOP_LIST words are dropped, but a segment left without words still adds an empty
     * line. Unlike the transcript builders, this keeps words that have no stime.
     */
    private void extractSpeechContent(Document document, AnswerMessageWrapper out) {
        NodeList segments = XPathUtils.retrieve(document, "//SpeechSegment");
        StringBuilder textSpeech = new StringBuilder(1000);
        for (int k = 0; k < segments.getLength(); k++) {
            Element segElement = (Element) segments.item(k);
            NodeList words = segElement.getElementsByTagName("Word");
            for (int i = 0; i < words.getLength(); i++) {
                Element wordElement = (Element) words.item(i);
                String word = wordElement.getTextContent().trim();
                if (!word.isEmpty() && !STOP_LIST.contains(word)) {
                    textSpeech.append(word).append(" ");
                }
            }
            textSpeech.append("\n");
        }
        out.setHeader("mc_doc_speech", textSpeech.toString());
    }

    /**
     * A name is looked up in speakersMap first and then taken from spkname. Any name found is
     * written back to the map so later calls can use it.
     */
    private void extractSpeakersInfo(Document document, AnswerMessageWrapper out) {
        // extract speakers information from Speaker section of ASR response
        NodeList speakerElements = XPathUtils.retrieve(document, "//Speaker");
        

        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> gender = new ArrayList<>();
        String lang = "";
        
        for (int i = 0; i < speakerElements.getLength(); i++) {
            Element element = (Element) speakerElements.item(i);
            String id = element.getAttribute("spkid");
            // Every id is added, even an empty one, while names and genders are added only when
            // known. The lines of the spkid, speaker and gender headers therefore need not
            // correspond index by index.
            ids.add(id);
            String name = speakersMap.get(id);
            if( StringUtils.isEmpty(name) ) {
                // get user friendly name from asr response
                name = element.getAttribute("spkname");
            }
            if (!StringUtils.isEmpty(name)) {
                names.add(name);
                // feed the speakermap with asr response (otherwise we do not remember the name)
                speakersMap.put(id, name);
            }
            LOGGER.debug("For ID {} Name {}", id, name);
            
            String val = element.getAttribute("gender");
            if (!StringUtils.isEmpty(val)) {
                // Only "1" and "2" are mapped; any other value adds nothing.
                switch (val) {
                    case "1":
                        gender.add("male");
                        break;
                    case "2":
                        gender.add("female");
                        break;
                }
            }
            
            val = element.getAttribute("lang");
            // The first non-empty lang wins, and everything from its first hyphen is dropped, so
            // "fr-FR" becomes "fr".
            if (!StringUtils.isEmpty(val) && lang.isEmpty()) {
                lang = val.replaceFirst("-.*$", "");
            }
        }
        
        // add speakers information to out message headers
        out.setHeader("mc_doc_meta_spkid", StringUtils.join(ids, "\n"));
        if(!names.isEmpty()) {
            out.setHeader("mc_doc_speaker", StringUtils.join(names, "\n"));
            // Serialises the whole map, including entries from setSpeakersMap or from earlier
            // documents, not only this document's speakers.
            out.setHeader("mc_doc_speaker_mapping", new JSONObject(speakersMap).toString());
        }
        if(!lang.isEmpty()) {
            out.setHeader("mc_doc_lang", lang);
        }
        if(!gender.isEmpty()) {
            out.setHeader("mc_doc_speaker_gender", StringUtils.join(gender, "\n"));
        }
        
        // The number of Speaker elements, set even when it is zero.
        out.setHeader("mc_doc_speaker_count", speakerElements.getLength());
    }
    
    private void makeHtmlSpeechSegments(Document document, Map<Float, String> htmlAudioUnits, float minScore) {
        // extract speech segments information from SpeechSegment sections
        boolean doHighlight = (minScore > 0.f && minScore < 1.f);

        // Channels are used only to decide splitting: 10-second pieces are cut only when there is
        // exactly one Channel element.
        NodeList channels = XPathUtils.retrieve(document, "//Channel");
        NodeList segments = XPathUtils.retrieve(document, "//SpeechSegment");
        // End of the previous segment in document order. Because it starts at 0, a first segment
        // that begins after 20 s gets a leading no-speech unit from 0.
        float prevSegEnd = 0.f;
        for (int k = 0; k < segments.getLength(); k++) {
            Element segElement = (Element) segments.item(k);
            // Escaped because the value goes into both a class attribute and the label text.
            String spkId = escapeHtml(segElement.getAttribute("spkid"));
            String channelId = escapeHtml("track" + segElement.getAttribute("ch"));
            NodeList words = segElement.getElementsByTagName("Word");

            // se sono ad inizio segmento il segmento inizia necessariamente con la prima parola, altrimenti dobbiamo prendere il segmento che contiene la parola 
            // per controllare se si tratta di un segmento di speech che divide in due pezzi il segmento
            // che contiene parole
            float stime = Float.parseFloat(segElement.getAttribute("stime"));
            // When there are two or more words and the first one has a stime, the unit starts at
            // that word's stime instead of the segment's own stime.
            if (words.getLength() > 1 && StringUtils.isNotEmpty(((Element) words.item(0)).getAttribute("stime"))) {
                Element wordElement = (Element) words.item(0);
                stime = Float.parseFloat(wordElement.getAttribute("stime"));
            }
            // Whole seconds; used as the data id of every piece of this segment and as the
            // audiounit number of its first piece.
            int segStart = (int) stime;

            // add html sections for each word of the speech segment
            StringBuilder htmlbuf = new StringBuilder();
            
            // se sono ad inizio segmento controllo se sono entro 20 secondi dal segmento precedente
            if (stime > prevSegEnd + MIN_NO_SPEECH) {
                // write no speech segment
                int segEnd = (int) prevSegEnd;
                if (segEnd == segStart) {
                    segEnd += 1;
                }
                htmlbuf.append(String.format("<span class=\"%s audiounit%d nospeech\" %s></span><br/>\n", channelId, segEnd, makeData(segEnd, prevSegEnd, stime)));
                htmlAudioUnits.put(prevSegEnd, htmlbuf.toString());

                htmlbuf = new StringBuilder();
            }

            // Must run after the no-speech block, which needs the old end, and before the data
            // attribute below, which uses the new one.
            prevSegEnd = Float.parseFloat(segElement.getAttribute("etime"));
            htmlbuf.append(String.format("<span class=\"%s audiounit%d\" %s>", channelId, segStart, makeData(segStart, stime, prevSegEnd)));
            htmlbuf.append(String.format(SPK_FMT, spkId, spkId));
            // Next split mark. Example: a segment starting at 40.2 with words at 41, 50.5 and 61
            // splits at 50.5 (at or past 50.2) and again at 61 (at or past 60.2).
            float nextPosition = stime + 10.f;
            boolean inHigh = false;
            for (int i = 0; i < words.getLength(); i++) {
                Element wordElement = (Element) words.item(i);
                String val = wordElement.getAttribute("conf");
                // A missing conf counts as 0.5, which is highlighted whenever minScore is 0.5 or
                // less.
                float score = (StringUtils.isEmpty(val) ? 0.5f : Float.parseFloat(val));
                
                // solo le parole con stime: alcune frasi contengono word senza tempi
                if( ! StringUtils.isEmpty(wordElement.getAttribute("stime")) ) {
                    String word = wordElement.getTextContent().trim();
                    if (!word.isEmpty() && !STOP_LIST.contains(word)) {

                        // ogni 10 secondi vediamo di aggiungere un segmento audio unit
                        if (channels.getLength() == 1) {
                            float wordStime = Float.parseFloat(wordElement.getAttribute("stime"));
                            if(wordStime >= nextPosition) {
                                if (inHigh) {
                                    htmlbuf.append("</span>");
                                    inHigh=false;
                                }
                                htmlbuf.append(" </span>\n");
                                // Keys are start times, so a unit whose start equals an existing
                                // key, for example one from another channel, replaces that entry.
                                htmlAudioUnits.put(stime, htmlbuf.toString());
                                htmlbuf=new StringBuilder();
                                stime = wordStime;
                                // The continuation piece takes the word's start as its audiounit
                                // number but keeps segStart as data id and the segment's etime as
                                // its end. It has no speaker label, and the piece just closed had
                                // no <br/>, so the pieces stay on one visual line.
                                htmlbuf.append("<span class=\"").append(channelId).append(" audiounit").append((int) stime).append("\" ").append(makeData(segStart, stime, prevSegEnd)).append(">");
                                // The mark advances by exactly 10 from the previous mark, not from
                                // wordStime, so after a long pause the next word may trigger
                                // another split at once.
                                nextPosition += 10.f;
                            }
                        }
                        // Consecutive words at or above minScore share one high-confidence span.
                        // It is closed before any unit closes, so the spans nest properly.
                        if (doHighlight) {
                            if (score >= minScore) {
                                if (!inHigh) {
                                    htmlbuf.append("<span class=\"high-confidence\">");
                                    inHigh = true;
                                }
                            } else {
                                if (inHigh) {
                                    htmlbuf.append("</span>");
                                    inHigh = false;
                                }
                            }
                        }
                        htmlbuf.append(escapeHtml(word)).append(" ");
                    }
                }
            }
            if (inHigh) {
                htmlbuf.append("</span>");
                inHigh = false;
            }
            // A segment with no words still yields a unit that holds only the speaker label.
            htmlbuf.append(" </span><br/>\n");
            htmlAudioUnits.put(stime, htmlbuf.toString());
        }
    }

    /**
     * Follows the same unit and splitting rules as makeHtmlSpeechSegments, but writes plain text
     * with <b> around high-confidence runs. Nothing is HTML-escaped, and a meta line is written
     * alongside every text line.
     */
    private void makeTxtSpeechSegments(Document document, Map<Float, String> txtUnits, Map<Float, String> metaUnits, float minScore) {
        // extract speech segments information from SpeechSegment sections
        boolean doHighlight = (minScore > 0.f && minScore < 1.f);

        NodeList channels = XPathUtils.retrieve(document, "//Channel");
        NodeList segments = XPathUtils.retrieve(document, "//SpeechSegment");
        float prevSegEnd = 0.f;
        for (int k = 0; k < segments.getLength(); k++) {
            Element segElement = (Element) segments.item(k);
            String spkId = segElement.getAttribute("spkid");
            String channelId = "track" + segElement.getAttribute("ch");
            NodeList words = segElement.getElementsByTagName("Word");

            float stime = Float.parseFloat(segElement.getAttribute("stime"));
            
            // segments without words are skipped
            if( words.getLength() == 0) {
                // The skip happens before prevSegEnd is updated, so a segment with no words does
                // not move the no-speech gap, unlike in the HTML builder.
                continue;
            }
            
            // en Vecsys word 0 non vuoldire niente, si potrebbe prendere il primo piu' grande
            // in ogni caso esiste words lenght uno che corrisponde al punto della stime del segmento
            if (words.getLength() > 1 && StringUtils.isNotEmpty(((Element) words.item(0)).getAttribute("stime"))) {
                Element wordElement = (Element) words.item(0);
                stime = Float.parseFloat(wordElement.getAttribute("stime"));
            }

            // add text and meta sections for each word of the speech segment
            StringBuilder txtBuf = new StringBuilder();
            StringBuilder metaBuf = new StringBuilder();
            int segStart = (int) stime;
            if (stime > prevSegEnd + MIN_NO_SPEECH) {
                // write no speech segment
                int segEnd = (int) prevSegEnd;
                if (segEnd == segStart) {
                    segEnd += 1;
                }
                // The no-speech meta entry "track<ch>:<segEnd>:data=..." gets no newline and its
                // text entry is empty. It therefore shares a line with the next unit, and the text
                // and meta line counts stay equal.
                metaBuf.append(channelId).append(":");
                metaBuf.append(segEnd).append(":");
                metaBuf.append(makeData(segEnd, prevSegEnd, stime));
                txtUnits.put(prevSegEnd, txtBuf.toString());
                metaUnits.put(prevSegEnd, metaBuf.toString());

                txtBuf = new StringBuilder();
                metaBuf = new StringBuilder();
            }

            prevSegEnd = Float.parseFloat(segElement.getAttribute("etime"));
            // Format of a first piece, e.g. track1:40:data="40;40.20;55.00":S1_S1.
            metaBuf.append(channelId).append(":");
            metaBuf.append(segStart).append(":");
            metaBuf.append(makeData(segStart, stime, prevSegEnd)).append(":");
            metaBuf.append(String.format(SPK_META_FMT, spkId, spkId));
            
            float nextPosition = stime + 10.f;
            boolean inHigh = false;
            for (int i = 0; i < words.getLength(); i++) {
                Element wordElement = (Element) words.item(i);
                String val = wordElement.getAttribute("conf");
                float score = (StringUtils.isEmpty(val) ? 0.5f : Float.parseFloat(val));
                
                // solo le parole con stime
                if( ! StringUtils.isEmpty(wordElement.getAttribute("stime")) ) {
                    String word = wordElement.getTextContent().trim();
                    if (!word.isEmpty() && !STOP_LIST.contains(word)) {

                        // ogni 10 secondi vediamo di aggiungere un'entry
                        if (channels.getLength() == 1) {
                            float wordStime = Float.parseFloat(wordElement.getAttribute("stime"));
                            if(wordStime >= nextPosition) {
                                // chiudo quello precedente (as at the end of a segment)
                                if (inHigh) {
                                    txtBuf.append("</b>");
                                    inHigh=false;
                                }
                                // The previous piece is closed with a newline in both buffers so
                                // the two files stay line-paired.
                                metaBuf.append("\n");
                                txtBuf.append("\n");
                                txtUnits.put(stime, txtBuf.toString());
                                metaUnits.put(stime, metaBuf.toString());
                                // nuovo
                                txtBuf = new StringBuilder();
                                metaBuf = new StringBuilder();
                                // Continuation meta lines have no start second or speaker, e.g.
                                // track1:data="40;50.50;55.00"; META_UNIT treats both parts as
                                // optional.
                                metaBuf.append(channelId).append(":");
                                stime = wordStime;
                                metaBuf.append(makeData(segStart, stime, prevSegEnd));
                                nextPosition += 10.f;
                            }
                        }
                        if (doHighlight) {
                            if (score >= minScore) {
                                if (!inHigh) {
                                    txtBuf.append("<b>");
                                    inHigh = true;
                                }
                            } else {
                                if (inHigh) {
                                    txtBuf.append("</b>");
                                    inHigh = false;
                                }
                            }
                        }
                        // Words are written raw with a trailing space, so a text line may hold <b>
                        // tags next to unescaped text.
                        txtBuf.append(word).append(" ");
                    }
                }
            }
            if (inHigh) {
                txtBuf.append("</b>");
                inHigh = false;
            }
            metaBuf.append("\n");
            txtBuf.append("\n");
            
            // The same key is used in both maps, which keeps the written files aligned.
            txtUnits.put(stime, txtBuf.toString());
            metaUnits.put(stime, metaBuf.toString());
        }
    }

    // After speakers recognition (and mapping) the speakers information in HTML transcripts is updated
    public String loadSpeechSegments(File speechFile) throws IOException {
        // Read whole as UTF-8.
        String speechSegments = FileUtils.readFileToString(speechFile, "UTF-8");
        // With an empty map the contents are returned unchanged.
        if( speakersMap.size() > 0) {
            for(Entry e : speakersMap.entrySet()) {
                // The key is escaped the same way makeHtmlSpeechSegments escaped spkid, so the
                // label matches. Every occurrence is replaced and the class is kept, e.g. <span
                // class="S1">S1:</span> becomes <span class="S1">Host:</span>.
                String key = escapeHtml(String.valueOf(e.getKey()));
                String spkInfo = String.format(SPK_FMT, key, key);
                String spkReplace = String.format(SPK_FMT, key, escapeHtml(String.valueOf(e.getValue())));
                LOGGER.debug("==============   replace  {} -> {} ", spkInfo, spkReplace);
                // Once a label is renamed it no longer has the id-as-text form, so a later call
                // with a new name for the same id leaves the earlier name in place.
                speechSegments = speechSegments.replace(spkInfo, spkReplace);
            }
        }
        
        return speechSegments;
    }

    /**
     * Appends one CSS rule per Speaker and a clickable list line per speaker, then returns the
     * first non-empty lang attribute unchanged; unlike extractSpeakersInfo, it keeps the region
     * suffix. speakersMap is only read here, never updated.
     */
    public String makeHtmlSpeakersInfo(Document document, StringBuilder cssBuffer, StringBuilder speakersBuffer, String[] colors) {

        NodeList speakerElements = XPathUtils.retrieve(document, "//Speaker");

        String lang = "";
        String knownSpeakerCss = "font-weight: bold;\n";
        // The doubled percent signs leave the pattern ".%s {...background-color:%s; %s}\n", which
        // takes a class, a colour and extra CSS.
        String speakerCssFmt = String.format(".%%s {margin-right: 10px; border-radius: 2px; background-color:%%s; %%s}\n");
        String speakerInfoFmt = "<span class=\"%s gotospk\" onclick=\"GotoSpeaker('%s')\" >%s</span>: <span class=\"spkname\" id=\"%s\">%s</span> <br/>\n";
        StringBuilder listKnownSb = new StringBuilder();
        StringBuilder listUnknownSb = new StringBuilder();
        String name = "";
        for (int i = 0; i < speakerElements.getLength(); i++) {
            Element element = (Element) speakerElements.item(i);
            String id = element.getAttribute("spkid");
            name = speakersMap.get(id);
            if( StringUtils.isEmpty(name) ) {
                // get user friendly name from asr response
                name = element.getAttribute("spkname");
            }
            if (lang.isEmpty()) {
                lang = element.getAttribute("lang");
            }
            
            String htmlId = escapeHtml(id);
            String jsId = escapeHtml(escapeJs(id));
            String cssId = escapeCss(id);
            if (StringUtils.isEmpty(name)) {
                // Colours are reused cyclically by Speaker index, so with 3 colours the speaker at
                // index 4 gets colors[1]. An empty array makes the modulo throw
                // ArithmeticException.
                cssBuffer.append(String.format(speakerCssFmt, cssId, colors[i % colors.length], ""));
                listUnknownSb.append(String.format(speakerInfoFmt, htmlId, jsId, htmlId, htmlId, "(no name)"));
            } else {
                cssBuffer.append(String.format(speakerCssFmt, cssId, colors[i % colors.length], knownSpeakerCss));
                listKnownSb.append(String.format(speakerInfoFmt, htmlId, jsId, htmlId, htmlId, escapeHtml(name)));
            }
        }

        // Named speakers are listed before unnamed ones, and each group keeps document order.
        if (listKnownSb.length() > 0) {
            speakersBuffer.append(listKnownSb);
        }
        if (listUnknownSb.length() > 0) {
            speakersBuffer.append(listUnknownSb);
        }
        
        // return detected language to generate speakers list in HTML
        return lang;
    }

    /**
     * Example: 3725.5 gives h=1, then 125 s left, m=2, s=5, r=50, so the result is "01:02:05.50".
     * r is truncated, not rounded.
     */
    protected String formatTime(float stime) {
        int s = (int) stime;
        int h = s / 3600;
        s -= h * 3600;
        int m = s / 60;
        s -= m * 60;
        // hundredths of a second
        int r = (int) ((stime - Math.floor(stime)) * 100);
        return String.format("%02d:%02d:%02d.%02d", h, m, s, r);
    }

    /**
     * Example: makeData(40, 40.2f, 55f) gives data="40;40.20;55.00". It formats with the default
     * locale, so the decimal separator may be a comma, which META_UNIT tolerates.
     */
    protected String makeData(int id, float stime, float etime) {
        return String.format("data=\"%d;%.2f;%.2f\"", id, stime, etime);
    }

    /**
     * Covers the five characters that can break out of element text or a quoted attribute.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJs(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Any char other than a letter, digit, '_' or '-' becomes a backslash, its hex code and a
     * space. The space ends the escape, so a following hex-like character is not taken as part of
     * it; '.' becomes "\2e ".
     */
    private static String escapeCss(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append('\\').append(Integer.toHexString(c)).append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * Bounds are inclusive, so 60 gives "short" and 61 gives "average".
     */
    private String getDurationClass(int speechDuration) {
        String durationClass;
        if (speechDuration <= 10) {
            durationClass = "xshort";
        } else if (speechDuration <= 60) {
            durationClass = "short";
        } else if (speechDuration <= 300) {
            durationClass = "average";
        } else if (speechDuration <= 1200) {
            durationClass = "long";
        } else {
            durationClass = "xlong";
        }
        return durationClass;
    }

    /**
     * Bounds are inclusive, so 0.5 gives "mediocre" and 0.65 gives "medium".
     */
    private String getConfidenceClass(float confidence) {
        String confidenceClass;
        if (confidence <= 0.5) {
            confidenceClass = "mediocre";
        } else if (confidence <= 0.7) {
            confidenceClass = "medium";
        } else {
            confidenceClass = "good";
        }
        return confidenceClass;
    }
}
