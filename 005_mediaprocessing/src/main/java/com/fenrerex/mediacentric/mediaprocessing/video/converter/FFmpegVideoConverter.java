/*
 * Prepares a video for later pipeline steps: it checks whether the file is already WebM, or MP4
 * with an H.264 video codec, converts it to MP4 with avconv otherwise, and points the media path
 * headers at the result. It then extracts and resizes a thumbnail from the video when no image
 * beside the media file is set, falling back to a default placeholder image. A missing or
 * unreadable file, a failed conversion or an IOException sets mc_tech_proc_video and
 * mc_tech_proc_asr to false on the answer; a failed conversion is also pushed as a notifier error.
 */
package com.fenrerex.mediacentric.mediaprocessing.video.converter;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.file.MediaFile;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.ImagePlaceHolder;
import com.fenrerex.mediacentric.commons.io.ImageUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationWebServiceProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.shell.ProcessConsumer;
import com.fenrerex.mediacentric.commons.shell.Shell;
import com.fenrerex.mediacentric.commons.video.FFmpegTools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts videos that are neither MP4 (H.264) nor WebM to MP4 and sets a thumbnail image.
 */
public class FFmpegVideoConverter extends NotificationWebServiceProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(FFmpegVideoConverter.class);

    /**
     * Executable name placed at the start of the conversion command line.
     */
    public static final String COMMAND = "avconv";

    /**
     * Answer preparation is the same as in the inspect processors, with all four CamelUtils flags
     * set to true.
     */
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) {

        String mediaLocalPath = getMCHeader(exchange, "mc_doc_media_local_path", "", String.class);
        String uid = exchange.getIn().getHeader("mc_doc_uid", "?", String.class);

        // Stays true unless the conversion fails; at the end it decides whether the two processing
        // flags are set to false for a readable file.
        boolean canProcess = true;
        // The media path header wins, and CamelFilePath is only consulted when it is empty; having
        // neither aborts with IllegalArgumentException before any file access.
        if (mediaLocalPath.isEmpty()) {
            if ((mediaLocalPath = getMCHeader(exchange, "CamelFilePath", "", String.class)).isEmpty()) {
                throw new IllegalArgumentException("input file path is null or empty");
            }
        }
        LOGGER.debug("IN FFmpegVideoConverter for {}", mediaLocalPath);

        try {
            MediaFile mediaFile = new MediaFile(mediaLocalPath);
            if (mediaFile.exists() && mediaFile.canRead()) {
                // Accepted as is: WebM of any codec, and MP4 only when its video codec string
                // contains h264; an MP4 with an mpeg4 vcodec, for example, ends with
                // okFormat=false and is converted.
                boolean okFormat = "mp4".equalsIgnoreCase(mediaFile.getFormat()) || "webm".equalsIgnoreCase(mediaFile.getFormat());
                if ("mp4".equalsIgnoreCase(mediaFile.getFormat()) && !StringUtils.contains(mediaFile.getVCodec(), "h264")) {
                    okFormat = false;
                }
                // Target path is the normalized input path with a .mp4 extension, e.g.
                // /media/clip.avi gives /media/clip.mp4.
                String outputPath = FileUtils.replaceFileExtension(PathUtils.getNormalizedPath(mediaLocalPath), ".mp4");
                // an .mp4 input not in H.264 would be its own output: it is converted into <name>.h264.mp4
                if (outputPath.equals(mediaLocalPath) && !StringUtils.contains(mediaFile.getVCodec(), "h264")) {
                    outputPath = FileUtils.replaceFileExtension(outputPath, ".h264.mp4");
                }
                File outputMP4File = new File(outputPath);
                // A non-empty file already at the target is reused instead of running avconv again
                // for the same document; a zero-length file there does not count as converted.
                boolean alreadyConverted = outputMP4File.exists() && outputMP4File.length() > 0;
                if (!(okFormat || alreadyConverted)) {
                    Shell shell = new Shell();

                    // Both paths are quoted in the command line; the video is re-encoded to h264
                    // and the audio to mp3.
                    StringBuilder command = new StringBuilder(COMMAND);
                    command.append(" -i \"").append(mediaFile.getAbsolutePath());
                    command.append("\" -vcodec h264 -acodec mp3 \"");
                    command.append(outputMP4File.getAbsolutePath()).append("\"");

                    LOGGER.debug("uid {} : conversion command line = {}", uid, command.toString());

                    // create shell process
                    ProcessConsumer pc = shell.command(command.toString());

                    String msgErr = null;

                    try {
                        // Exit code 0 alone is not trusted: the output must also exist with a
                        // non-zero length, while any other exit code or an IOException during the
                        // run is reported as a failure with its reason.
                        int consume = pc.consume();
                        if (consume == 0) {
                            if (!outputMP4File.exists() || outputMP4File.length() <= 0) {
                                msgErr = "Document uid " + uid + " : mp4 conversion failed for file " + mediaLocalPath + " (the file could not be created)";
                            }
                        } else {
                            msgErr = "Document uid " + uid + " : mp4 conversion failed for file " + mediaLocalPath
                                    + " (exit code : " + consume + ")";
                        }
                    } catch (IOException ex) {
                        msgErr = "Document uid " + uid + " : mp4 conversion failed for file " + mediaLocalPath + " (got IOException : " + ex.getMessage() + ")";
                    }
                    if (msgErr == null) {
                        LOGGER.debug("uid {} : mp4 conversion successful", uid);
                    } else {
                        LOGGER.error(msgErr);
                        // The failure is logged and pushed through the notifier, and
                        // canProcess=false turns the processing flags off further down; the
                        // thumbnail step still runs.
                        pushNotifierError("mp4 conversion failed", msgErr, uid);
                        LOGGER.debug("MP4 conversion failed for media file uid {}\u00a0- {} canProcess=false", uid, mediaLocalPath);
                        canProcess = false;
                    }
                }
                // For every non-accepted format the path headers move to the MP4 target, including
                // when the target had already been converted earlier.
                if (! okFormat) {
                    answer.setHeader("mc_doc_media_local_path", outputMP4File.getPath());
                    answer.setHeader("mc_doc_media_exposed_path", PathUtils.getExposedPath(outputMP4File));
                }

                String imagePath = exchange.getIn().getHeader("mc_doc_image_path", "", String.class);
                File localImgPath = PathUtils.getLocalPath(imagePath);

                // The video counts as lacking an image when none is given or the given image lies
                // in a different directory from the media file; only then is a thumbnail
                // extracted.
                boolean isDefault = imagePath.isEmpty() || (! localImgPath.getParent().equals(mediaFile.getParent()));

                LOGGER.debug("GOT imagePath = {}  (is default {})", imagePath, isDefault);

                if (isDefault) {
                    LOGGER.info("Extracting thumbnail from video file {}", mediaFile.getPath());

                    Path pathFileThumb = FFmpegTools.extractThumb(mediaFile);
                    if (pathFileThumb != null) {

                        String exposedImgPath = PathUtils.getExposedPath(pathFileThumb.toFile());
                        LOGGER.debug("Adding main_image_path {}\u00a0for doc {}", exposedImgPath, uid);

                        answer.setHeader("mc_doc_main_image_path", exposedImgPath);

                        // resize thumb
                        ImageUtils.resizeImageWithHint(pathFileThumb.toFile(), pathFileThumb.toFile(), -1, 90);

                        // The thumbnail has just been resized in place, with the same file as
                        // source and target, before its exposed path is stored through
                        // ImagePlaceHolder.
                        ImagePlaceHolder.setImageExposedPath(exchange.getIn(), answer, pathFileThumb.toFile());
                        LOGGER.debug("New thumbnail image set : {} => {}", answer.getHeader("mc_doc_image_path", "", String.class), pathFileThumb);
                    } else {
                        // When no thumbnail could be extracted, the configured default image is
                        // applied via ImagePlaceHolder, given the media's directory.
                        ImagePlaceHolder.setImageExposedPathDefault(imagePath, answer, PathUtils.getLocalPath(ApplicationProperties.getInstance().IMG_DEFAULT_MC),
                            mediaFile.getParent());
                    }
                }
                // This point is only reached for a readable file, so here the flags go off exactly
                // when the conversion failed; the missing-file branch below sets them itself.
                if (!canProcess) {
                    answer.setHeader("mc_tech_proc_video", "false");
                    answer.setHeader("mc_tech_proc_asr", "false");
                }
            } else {
                LOGGER.debug("Failed to found media file uid {}\u00a0- {} canProcess=false", uid, mediaLocalPath);
                canProcess = false;
                answer.setHeader("mc_tech_proc_video", "false");
                answer.setHeader("mc_tech_proc_asr", "false");
            }
        } catch (IOException ex) {
            // An IOException from any step above lands here; headers already set on the answer are
            // kept, and only the two flags are set to false.
            LOGGER.error("Failed to access media file {} : {}", mediaLocalPath, ex.getMessage());
            // set flags to false for all steps
            answer.setHeader("mc_tech_proc_video", "false");
            answer.setHeader("mc_tech_proc_asr", "false");
        }
    }

}
