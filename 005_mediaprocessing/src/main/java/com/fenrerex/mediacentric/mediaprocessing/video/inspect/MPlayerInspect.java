/*
 * Collects technical metadata of a video by running mplayer in identify mode and copying a fixed
 * set of its ID_ key=value lines into answer headers. It also sets the content type and a
 * display-formatted file size, and fills mc_doc_duration from the reported length when the
 * incoming message has no duration yet. A missing path, an unreadable file, empty mplayer output
 * or an IOException while running it sets mc_tech_proc_video and mc_tech_proc_asr to false instead
 * of throwing; empty output and IOExceptions are also pushed as notifier errors.
 */
package com.fenrerex.mediacentric.mediaprocessing.video.inspect;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.shell.ProcessConsumer;
import com.fenrerex.mediacentric.commons.shell.Shell;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads technical properties of a video file with mplayer.
 */
public class MPlayerInspect extends NotificationProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(MPlayerInspect.class);

    public static final String COMMAND = "mplayer";

    /**
     * Header names accepted from mplayer output, already in the converted form that the parser
     * builds from ID_ keys.
     */
    public static final String[] INCLUDED_PROPERTIES = {
        "mc_tech_idx_video_height_s", "mc_tech_idx_video_width_s", "mc_tech_idx_audio_bitrate_s", "mc_tech_idx_video_fps_s", "mc_tech_idx_video_format_s",
        "mc_tech_idx_video_codec_s", "mc_tech_idx_audio_codec_s", "mc_tech_idx_length_s", "mc_tech_idx_audio_rate_s", "mc_tech_idx_audio_nch_s"};
    /**
     * Set built from the list above, used for the membership test on each parsed line.
     */
    public static final Set<String> INCLUDED_PARAMETERS = new HashSet<String>(Arrays.asList(INCLUDED_PROPERTIES));


    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

        // Path lookup order is mc_doc_media_local_path, then mc_doc_video_local_path, then
        // CamelFilePath; unlike FFmpegInspect, a missing path returns early with the flags set to
        // false rather than throwing.
        String videoToInspect = exchange.getIn().getHeader("mc_doc_media_local_path", String.class);
        String uid = exchange.getIn().getHeader("mc_doc_uid", "?", String.class);

        if (videoToInspect == null || videoToInspect.isEmpty()) {
            if ((videoToInspect = exchange.getIn().getHeader("mc_doc_video_local_path", String.class)) == null || videoToInspect.isEmpty()) {
                videoToInspect = exchange.getIn().getHeader("CamelFilePath", String.class);
            }
            if (videoToInspect == null || videoToInspect.isEmpty()) {
                LOGGER.error("Video parameter to inspect by MPlayer is null or empty for " + videoToInspect);
                answer.setHeader("mc_tech_proc_video", "false");
                answer.setHeader("mc_tech_proc_asr", "false");
                return;
            }
        }

        File fileVideoToInspect = new File(videoToInspect);

        if (fileVideoToInspect.exists() && fileVideoToInspect.canRead()) {

            // set content_type
            String contentType = FileUtils.getContentType(fileVideoToInspect.toPath());
            answer.setHeader("mc_doc_content_type", contentType);

            // An incoming mc_doc_duration is left untouched, and the mplayer length fills it only
            // when it is absent.
            boolean hasDuration = false;
            if (exchange.getIn().getHeader("mc_doc_duration") != null) {
                hasDuration = true;
            }

            Shell shell = new Shell();

            // Null video and audio outputs with zero frames make mplayer only identify the file
            // and print its ID_ lines; the path is quoted.
            String parameters = " -vo null -ao null -frames 0 -identify \"".concat(fileVideoToInspect.getAbsolutePath()).concat("\"");

            // create shell process
            ProcessConsumer pc = shell.command(COMMAND + parameters);

            // add error messages in separate buffer
            StringBuilder sbError = new StringBuilder(0); // swallow errors
            // stderr goes into this buffer, which is never read afterwards; only the string
            // returned by consumeAsString is parsed.
            pc.error(sbError);
            
            String msgErr = null;
            try {
                // execute external process and read its output
                String consume = pc.consumeAsString();
                if (consume != null && ! consume.isEmpty()) {
                    StringTokenizer stringTokenizer = new StringTokenizer(consume, "\n", false);
                    while (stringTokenizer.hasMoreTokens()) {
                        String line = stringTokenizer.nextToken();
                        if (line.startsWith("ID_")) {
                            // A line is kept only when splitting on '=' gives exactly two parts,
                            // so a value containing '=' is dropped, and so is an empty value,
                            // because String.split discards the trailing empty string.
                            String[] split = line.split("=");
                            if (split.length == 2) {
                                // Key conversion example: ID_VIDEO_WIDTH=640 becomes
                                // mc_tech_idx_video_width_s with value 640; ID_ is replaced before
                                // lowercasing, so only the upper-case prefix is rewritten.
                                String key = split[0].replace("ID_", "mc_tech_".concat("idx_")).toLowerCase().concat("_s");
                                if (INCLUDED_PARAMETERS.contains(key)) {
                                    answer.setHeader(key, split[1]);
                                }
                                // ID_LENGTH=93.45 also yields mc_doc_duration as the Float 93.45
                                // when no duration came in; an unparsable length is only logged,
                                // and the remaining lines are still processed.
                                if (! hasDuration && key.equalsIgnoreCase("mc_tech_idx_length_s")) {
                                    try {
                                        answer.setHeader("mc_doc_duration", Float.parseFloat(split[1])); // float
                                    } catch (NumberFormatException ex) {
                                        LOGGER.error("uid {} : mplayer inspect failed for file {} : {} ", uid, fileVideoToInspect.getAbsolutePath(), ex.getMessage());
                                    }
                                }
                            }
                        }
                    }
                    // The file size is set only when mplayer produced output, formatted by
                    // byteCountToDisplaySize.
                    answer.setHeader("mc_doc_file_size", FileUtils.byteCountToDisplaySize(fileVideoToInspect.length()));
                } else {
                    // Null or empty output counts as a failure; the message shows that output in
                    // the exit code slot, not a real exit code.
                    msgErr = "Document uid " + uid + " : MPlayerInspect processor failed on " + fileVideoToInspect.getAbsolutePath() + " (exit code : " + consume + ") ";
                }
            } catch (IOException ex) {
                msgErr = "Document uid " + uid + " : MPlayerInspect processor failed on " + fileVideoToInspect.getAbsolutePath() + " (got IOException : " + ex.getMessage() + ")";
            }
            if (StringUtils.isNotEmpty(msgErr)) {
                LOGGER.error(msgErr);
                pushNotifierError("mplayer inspect failed", msgErr, uid);
                // set flags to false for all steps
                answer.setHeader("mc_tech_proc_video", "false");
                answer.setHeader("mc_tech_proc_asr", "false");
            }
        } else {
            // An existing path that is missing on disk or unreadable is only logged, not notified,
            // before the flags are set to false.
            LOGGER.error("File video parameter not found or can't read into inspect by MPlayer for " + videoToInspect);
            // set flags to false for all steps
            answer.setHeader("mc_tech_proc_video", "false");
            answer.setHeader("mc_tech_proc_asr", "false");
        }
    }

}
