/*
 * Builds a visual summary of a video by running VideoAnalyzer in an overlay work folder derived
 * from the media path, then uses one of the images left there as the document's main image.
 * process picks the media path from the headers and skips the run when the work folder already
 * holds files. It runs the program while readStream drains both of its output streams. On exit
 * code 0 it sets the main image headers unless a usable image path is already present. A missing
 * media file or a folder that cannot be created is reported through a notifier warning and stops
 * the message.
 */
package com.fenrerex.mediacentric.mediaprocessing.video.videooverview;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.ImagePlaceHolder;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationWebServiceProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * extract summary from video.
 */
public class VideoOverviewProcessor extends NotificationWebServiceProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(VideoOverviewProcessor.class);
    public static final String HEIGHT = "250";
    public static final String TRESHOLD = "90";
    /**
     * A bare program name, so the child process is located through the PATH of this JVM's
     * environment.
     */
    public static final String VA_COMMAND = "VideoAnalyzer";
    private final String defaultImgPath;

    /**
     * Constructor.
     */
    public VideoOverviewProcessor() {
        // If the repository path cannot be resolved, the configured path is kept as is, so a
        // failed resolution does not stop construction.
        String path = ApplicationProperties.getInstance().IMG_REPOSITORY;
        try {
            // Resolve symbolic links
            path = Paths.get(path).toFile().getCanonicalPath();
        } catch (IOException ex) {
            LOGGER.warn("Failed to get canonical path for " + path, ex);
        }
        this.defaultImgPath = path;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(final Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    /**
     * Produce summary for video.
     *
     * @param exchange Exchange
     * @param answer Answer
     * @throws Exception Exception
     */
    @Override
    public void process(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) throws Exception {
        final String userId = getMCHeader(exchange, "mc_tech_user_id", String.class);
        // the user of this message (none: no user), not that of the message before
        setUserId(userId);

        final String uid = getMCHeader(exchange, "mc_doc_uid", "", String.class);
        // The media path header wins; the video path header is the fallback when it is empty or
        // absent.
        String localNativeFile = getMCHeader(exchange, "mc_doc_media_local_path", "", String.class);
        if ((localNativeFile == null) || localNativeFile.isEmpty()) {
            localNativeFile = getMCHeader(exchange, "mc_doc_video_local_path", "", String.class);
        }
        File localFile = new File(localNativeFile);

        // Check if localNativeFile exits if not log it and stop the process
        if (!localFile.exists()) {
            LOGGER.error("Local native file not found : " + localNativeFile + " in VideoOverview processor.");
            this.pushNotifierWarning("File not found", String.format("Local native file not found for uid %s: %s", uid,
                    localNativeFile), uid);
            return;
        }

        // The summary folder also serves as the done marker: it is created here when absent, and a
        // non-empty folder means an earlier run already produced the summary.
        File workDirectory = new File(PathUtils.getOverlayWorkDir(localNativeFile));
        if (!workDirectory.exists()) {
            workDirectory.mkdirs();
            // mkdirs reports failure only through its return value, so the folder is checked again
            // after the call.
            if (!workDirectory.exists() || !workDirectory.canRead()) {
                LOGGER.error("After creation, the directory " + workDirectory + " can not be read.");
                this.pushNotifierWarning("Make directories failed", "Make directories failed on " + workDirectory, uid);
                return;
            }
        } else {
            //if directory already exists, check if it contains any items (summary already done => skip)
            final String[] files = workDirectory.list();
            // list returns null when the path cannot be listed as a directory; that case counts as
            // empty and lets the run go ahead.
            Integer fileCount = 0;
            if (files != null) {
                fileCount = files.length;
            }
            if (fileCount != 0) {
                LOGGER.info("summary directory already exists, video summarization will be skipped for file : {}",
                        localNativeFile);
                return;
            } else {
                LOGGER.info("summary directory already exists, but contains no file(s) : video summarization will be processed");
            }
        }

        // Executed from the work directory
        LOGGER.debug("WORK DIR = -" + workDirectory + "-");
        // The program runs inside the work folder, so files it writes with relative paths land
        // where the thumbnail lookup below searches.
        final ProcessBuilder processBuilder = new ProcessBuilder(VA_COMMAND, "-i", localNativeFile);
        processBuilder.directory(workDirectory);

        // Launch VideoAnalyzer
        final String command = VA_COMMAND + " " + "-i" + " " + localNativeFile;

        final StringBuilder error = new StringBuilder();
        final StringBuilder output = new StringBuilder();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Call VideoOverview command : " + command);
        }
        long starttime = System.currentTimeMillis();
        final Process process = processBuilder.start();
        // Stderr is read on its own thread while this thread reads stdout, so neither pipe can
        // fill and block the program. join comes before waitFor so the error text is complete when
        // it is logged.
        final Thread errorReader = new Thread(() -> readStream(process.getErrorStream(), error));
        errorReader.start();
        readStream(process.getInputStream(), output);
        errorReader.join();
        final int consume = process.waitFor();

        // The elapsed time covers starting the program, reading its output and waiting for it to
        // exit.
        LOGGER.info("VideoOverview done for uid {} file\u00a0{} elapsed = {} ms",
                getMCHeader(exchange, "mc_doc_uid", "", String.class), localFile, System.currentTimeMillis() - starttime);

        if (consume == 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("VideoOverviewProcessor has finished successfully on " + localNativeFile);
            }
            // add thumbnail on mc_doc_main_image_path
            String imgExposedPath = getMCHeader(exchange, "mc_doc_image_path", "", String.class);
            // a frame the converter took (it is also the main image) gives way to the summary's
            boolean noImagePath = imgExposedPath.isEmpty()
                    || imgExposedPath.equals(getMCHeader(exchange, "mc_doc_main_image_path", "", String.class));
            // An image path that points to a missing file or to a symbolic link is also treated as
            // absent, so the summary image replaces it.
            if (!noImagePath) {
                File imgLocalFile = PathUtils.getLocalPath(imgExposedPath);
                noImagePath = !imgLocalFile.exists() || Files.isSymbolicLink(imgLocalFile.toPath());
            }
            if (noImagePath) {
                final File thumbDir = Paths.get(PathUtils.getOverlayWorkDir(localNativeFile)).toFile();
                if (thumbDir.exists()) {
                    // Only jpg and png files from the work folder are considered, and the first
                    // one returned becomes the main image.
                    Collection<File> thumbs = FileUtils.listFiles(thumbDir, new String[] {"jpg", "png"}, false);
                    if ((thumbs != null) && thumbs.size() > 0) {
                        File thumbFile = thumbs.iterator().next();
                        if (!thumbFile.exists()) {
                            thumbFile.createNewFile();
                        }
                        String thumbExposedPath = PathUtils.getExposedPath(thumbFile);
                        LOGGER.debug("Adding main_image_path {}\u00a0for doc {}", thumbExposedPath, uid);
                        answer.setHeader("mc_doc_main_image_path", thumbExposedPath);
                        ImagePlaceHolder.setImageExposedPath(exchange.getIn(), answer, thumbFile);
                    } else {
                        LOGGER.warn("No thumbnails found");
                    }
                } else {
                    LOGGER.debug("Empty thumbnail directory : {} " + thumbDir.getAbsolutePath());
                }
            }
        } else {// Non-zero exit code
            // On failure no image header is changed; both captured streams are logged to show why
            // the program stopped.
            LOGGER.error("VideoAnalyzer processor failed on " + localNativeFile + " (exit code : " + consume + "; comand was :'" + command + ")");
            LOGGER.error(" output : " + output.toString());
            LOGGER.error(" error : " + error.toString());
        }
    }

    /**
     * Reads the stream line by line as UTF-8 and appends each line with a newline. On a read error
     * the lines gathered so far are kept, and the try block still closes the stream.
     */
    private static void readStream(final InputStream in, final StringBuilder sb) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException ex) {
            LOGGER.warn("Failed to read process stream", ex);
        }
    }
}
