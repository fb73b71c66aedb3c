/*
 * Runs the external caption downloader on a video link, then turns the downloaded SubRip track in
 * the document's main language into the document's speech. process reads the Camel headers, runs
 * the command in the media file's folder, drains its output and waits for it to exit. On exit code
 * 0 it scans that folder for .srt files and matches each one by the language suffix that
 * getLanguage reads from its name. The matching track goes through srtSubtitleToHtml, which uses
 * escapeHtml on each caption line, and the result is written as an HTML file, a plain text file
 * and the mc_doc_speech headers.
 */
package com.fenrerex.mediacentric.mediaprocessing.video.podcastprocessing;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.commons.language.LanguageISOCodeFactory;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts YouTube closed captions and stores them as HTML speech content.
 */
public class YoutubeCCExtrator extends AbstractMediacentricProcessor {
    private static final transient Logger LOGGER = LoggerFactory.getLogger(YoutubeCCExtrator.class);
    /**
     * Read once when the class loads, from the gcap.cmd property with /usr/bin/gcap as the
     * fallback, so a changed property only takes effect after a restart.
     */
    private static final String COMMAND = ApplicationProperties.getInstance().getProperty("gcap.cmd", "/usr/bin/gcap");
    private final LanguageISOCodeFactory languageISOCodeFactory;

    /**
     * Constructor.
     *
     * @param languageISOCodeFactory Factory
     */
    public YoutubeCCExtrator(final LanguageISOCodeFactory languageISOCodeFactory) {
        this.languageISOCodeFactory = languageISOCodeFactory;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(final Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) throws Exception {
        // CHECK IF WE ALREADY TAKE A SPEECH DOCUMENT
        if (Boolean.valueOf((boolean) exchange.getIn().getHeader("mc_doc_speech_provided", Boolean.valueOf(false),
                boolean.class))) {
            return;
        }

        final String mediaLocalPath = exchange.getIn().getHeader("mc_doc_media_local_path", "", String.class);

        // Without a local media path there is no folder to run the downloader in or to search, so
        // the speech is marked as not provided.
        if (mediaLocalPath == null || mediaLocalPath.isEmpty()) {
            answer.setHeader("mc_doc_speech_provided", Boolean.FALSE);
            return;
        }

        final String link = exchange.getIn().getHeader("mc_doc_link", "", String.class);

        if (link == null || link.isEmpty()) {
            LOGGER.error("Youtube video link is null ou empty.");
            answer.setHeader("mc_doc_speech_provided", Boolean.FALSE);
            return;
        }

        // With no language header the undefined code is used, and it then matches only tracks
        // whose language getLanguage also reports as undefined.
        final String mainLangDetected = exchange.getIn().getHeader("mc_doc_lang",
                LanguageISOCode.UNDEFINED.getCode2b(), String.class);

        // GET GCAP SPEECH FILE
        final File workDirectory = new File(mediaLocalPath).getParentFile();

        // This string is only used in the failure log. The process gets its arguments separately,
        // so a link containing spaces stays a single argument.
        final String command = COMMAND.concat(" -q ").concat(link);
        final ProcessBuilder processBuilder = new ProcessBuilder(COMMAND, "-q", link);
        processBuilder.directory(workDirectory);
        // Stderr is merged into stdout so the single read loop below drains both, and the child
        // cannot stall on a full pipe.
        processBuilder.redirectErrorStream(true);
        final Process process = processBuilder.start();
        try (InputStream in = process.getInputStream()) {
            final byte[] buffer = new byte[8192];
            // Output is read to the end and dropped before waitFor; otherwise a talkative
            // downloader could block while this thread waits for it to exit.
            while (in.read(buffer) != -1) {
                // discard process output
            }
        }
        final int consume = process.waitFor();

        if (consume == 0) {
            LOGGER.debug("{} the downloaded closed caption is saved in {}", link, workDirectory);

            final LinkedList<String> allSrtFiles = FileUtils.getAllFilesWithExtension(workDirectory, ".srt", false);

            if (allSrtFiles.isEmpty()) {
                answer.setHeader("mc_doc_speech_provided", Boolean.FALSE);
                return;
            }

            // Every track in the main language is written to the same HTML and text paths, so with
            // several matches the last one listed wins. With no match, no speech header is set at
            // all.
            for (final String pathname : allSrtFiles) {
                final LanguageISOCode code = getLanguage(pathname);

                // The track of the main language is the speech (HTML file and text)
                if (mainLangDetected.equalsIgnoreCase(code.getCode2b())) {
                    final File srtFile = new File(pathname);
                    final String srtContent = FileUtils.readFileToString(srtFile, "UTF-8");

                    // SAVE IN HTML FILE (the HTML view's) and text file (the JSON view's)
                    final File htmlFile = new File(PathUtils.getASRHtmlPath(mediaLocalPath));
                    final String htmlSubtitle = srtSubtitleToHtml(srtContent);
                    FileUtils.writeStringToFile(htmlFile, htmlSubtitle, "UTF-8");
                    // Tags are stripped, then the entities that escapeHtml added are undone with
                    // &amp; last. A caption that literally read &lt; therefore comes back as &lt;
                    // and not as <.
                    final String speech = htmlSubtitle.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
                            .replace("&quot;", "\"").replace("&amp;", "&").trim();
                    FileUtils.writeStringToFile(new File(PathUtils.getASRTxtPath(mediaLocalPath)), speech, "UTF-8");
                    answer.setHeader("mc_doc_speech", speech);
                    answer.setHeader("mc_doc_speech_provided", Boolean.TRUE);
                }
            }
        } else {
            // Non-zero exit code
            final String msgErr = "Call of Youtube CC extraction on " + link + " failed (exit code : " + consume + ", command was :)" + command;
            LOGGER.warn(msgErr);
            answer.setHeader("mc_doc_speech_provided", Boolean.FALSE);
        }
    }

    /**
     * Srt style to HTML.
     *
     * @param srtContent Subtitle content
     * @return HTML content
     * @throws Exception Exception
     */
    private static String srtSubtitleToHtml(final String srtContent) throws Exception {
        // Walks the SRT as non-empty lines. A line equal to the expected cue number starts a new
        // span keyed by the cue's start second; the line after it is the timing and the next one
        // the first caption line. Any other line is appended to the open span.
        final StringBuilder sbSpeech = new StringBuilder();

        // The next cue number expected, since SRT cues count up from 1.
        int item = 1;
        final StringTokenizer st = new StringTokenizer(srtContent, "\r\n", false);

        while (st.hasMoreTokens()) {
            final String nextToken = st.nextToken();

            if (nextToken.equalsIgnoreCase(Integer.toString(item))) {
                ++item;

                // From the second cue on, the span of the previous cue is closed first; the first
                // cue has nothing to close.
                if (item > 2) {
                    sbSpeech.append("</span>\n");
                }

                // Second line
                final String timeLine = st.nextToken();
                final String[] split = timeLine.split(" --> ");

                // A timing line without exactly one arrow opens no span, but its cue number has
                // already been consumed.
                if (split.length == 2) {
                    // HH, MM and SS are read from fixed positions of the start time. For
                    // 00:01:05,200 --> 00:01:07,000 this gives 0, 1 and 5, so 65 seconds and the
                    // class audiounit65.
                    final int hour = Integer.parseInt(split[0].trim().substring(0, 2));
                    final int min = Integer.parseInt(split[0].trim().substring(3, 5));
                    final int sec = Integer.parseInt(split[0].trim().substring(6, 8));

                    final int seconds = (hour * 60 * 60) + (min * 60) + sec;
                    final String firstLineContent = st.nextToken();

                    sbSpeech.append("<span class=\"audiounit");
                    sbSpeech.append(seconds).append("\">");
                    sbSpeech.append(escapeHtml(firstLineContent)).append(" ");
                }
            } else {
                if (!nextToken.isEmpty()) {
                    sbSpeech.append(escapeHtml(nextToken)).append(" ");
                }
            }
        }

        // Closes the last cue's span; this tag is appended even when no cue was found.
        sbSpeech.append("</span>\n");
        return sbSpeech.toString();
    }

    /** The caption text without its markup (<i>, <font>...), escaped for HTML. */
    private static String escapeHtml(final String text) {
        // Markup is removed before escaping, and & is escaped first so the entities added
        // afterwards are not escaped again. For example, <i>Tom & Jerry</i> becomes Tom &amp;
        // Jerry.
        return text.replaceAll("<[^>]*>", "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Retrieve Language from srt file.
     *
     * @param pathname Filename
     * @return LanguageISOCode
     */
    private LanguageISOCode getLanguage(final String pathname) {

        // The language is the part after the last underscore with .srt removed, so video_en.srt
        // gives en, which is looked up as a two-letter code. A suffix of any other length gives
        // UNDEFINED.
        final int begin = pathname.lastIndexOf("_");
        final String lang = pathname.substring(begin + 1).replace(".srt", "");

        if (lang.length() == 2) {
            return languageISOCodeFactory.getLanguageIsoCodeByBigramm(lang);
        } else {
            return LanguageISOCode.UNDEFINED;
        }
    }
}
