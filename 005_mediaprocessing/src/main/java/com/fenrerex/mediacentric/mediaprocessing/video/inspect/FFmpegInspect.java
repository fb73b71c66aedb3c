/*
 * Looks for DVB and teletext subtitle streams in a video by running ffmpeg with only an input file
 * and scanning the stream list it writes to stderr. The video path comes from CamelFilePath, else
 * from mc_doc_media_local_path, and a missing path or an unreadable file raises
 * IllegalArgumentException. Both subtitle headers are first set to false and switched to true only
 * by matching Stream lines; any ffmpeg exit code other than 1 raises an Exception.
 */
package com.fenrerex.mediacentric.mediaprocessing.video.inspect;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.shell.ProcessConsumer;
import com.fenrerex.mediacentric.commons.shell.Shell;

import java.io.File;
import java.util.StringTokenizer;

import org.apache.camel.Exchange;

/**
 * Detects subtitle streams in a video file with ffmpeg.
 */
public class FFmpegInspect extends AbstractMediacentricProcessor {


    public static final String COMMAND = "ffmpeg";

    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

        // The lookup order is the reverse of the converter's: the Camel file path comes first and
        // the document's media path second.
        String videoToInspect = exchange.getIn().getHeader("CamelFilePath", String.class);

        if (videoToInspect == null || videoToInspect.isEmpty()) {
            if ((videoToInspect = exchange.getIn().getHeader("mc_doc_media_local_path", String.class)) == null || videoToInspect.isEmpty()) {
                throw new IllegalArgumentException("Video property to inspect by FFmpeg is null or empty");
            }
        }

        File fileVideoToInspect = new File(videoToInspect);

        if (fileVideoToInspect.exists() && fileVideoToInspect.canRead()) {

            // subtitle flags default to false
            answer.setHeader("mc_tech_contains_dvbsub", Boolean.FALSE);
            answer.setHeader("mc_tech_contains_teletextsub", Boolean.FALSE);

            Shell shell = new Shell();

            // ffmpeg gets an input but no output file, so it prints the stream list without
            // converting anything.
            String parameters = " -i ".concat(fileVideoToInspect.getAbsolutePath());

            // create shell process
            ProcessConsumer pc = shell.command(COMMAND + parameters);

            // add error messages in separate buffer
            StringBuilder sbError = new StringBuilder();
            StringBuilder output = new StringBuilder();
            // stderr and stdout go into separate buffers, and only stderr is parsed below.
            pc.error(sbError);
            pc.output(output);

            // execute external process and wait for exit code
            int consume = pc.consume();

            // ffmpeg exits with 1 when no output file is given; stream info is on stderr
            if (consume == 1) {

                // Lines are trimmed before matching, so an indented "Stream #0:2: Subtitle:
                // dvb_subtitle" sets dvbsub; the dvb check comes first, so a line that also names
                // teletext counts only as dvbsub.
                StringTokenizer stringTokenizer = new StringTokenizer(sbError.toString(), "\n", false);

                while (stringTokenizer.hasMoreTokens()) {
                    String line = stringTokenizer.nextToken().trim();

                    if (line.startsWith("Duration")) {
                        continue;
                    }
                    if (line.startsWith("Stream") && line.contains("Subtitle:")) {
                        if (line.contains("dvbsub") || line.contains("dvb_subtitle")) {
                            answer.setHeader("mc_tech_contains_dvbsub", Boolean.TRUE);
                        } else if (line.contains("teletext")) {
                            answer.setHeader("mc_tech_contains_teletextsub", Boolean.TRUE);
                        }
                        continue;
                    }
                }
            } else {
                // Any exit code other than 1, including 0, is treated as a failed inspection and
                // thrown out of process.
                throw new Exception("Command inspect on " + videoToInspect + " failed");
            }

        } else {
            throw new IllegalArgumentException("File video property to inspect by FFmpeg is null or empty");
        }
    }
}
