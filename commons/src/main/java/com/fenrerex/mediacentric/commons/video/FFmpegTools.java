package com.fenrerex.mediacentric.commons.video;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.file.MediaFile;
import com.fenrerex.mediacentric.commons.shell.ProcessConsumer;

/**
 * ffmpeg tasks (command of setting {@code ffmpeg.path}, "ffmpeg" unless set, as MediaFile).
 */
public final class FFmpegTools {

    private static final Logger LOGGER = LoggerFactory.getLogger(FFmpegTools.class);

    private FFmpegTools() {
    }

    /**
     * Extracts one frame of the video (at {@code video.thumb.offset} seconds, 5 unless set, or
     * the first frame when the video is shorter) to {@code <video>.thumb.jpg} beside it; null on
     * failure.
     */
    public static Path extractThumb(MediaFile video) {
        File thumb = new File(video.getAbsolutePath() + ".thumb.jpg");
        String offset = ApplicationProperties.getInstance().getProperty("video.thumb.offset", "5");
        for (String at : new String[] { offset, "0" }) {
            List<String> command = new ArrayList<>(
                    ProcessConsumer.parse(ApplicationProperties.getInstance().getProperty("ffmpeg.path", "ffmpeg")));
            command.addAll(List.of("-y", "-ss", at, "-i", video.getAbsolutePath(), "-frames:v", "1", thumb.getAbsolutePath()));
            try {
                int status = new ProcessConsumer(command).consume();
                if (status == 0 && thumb.length() > 0) {
                    return thumb.toPath();
                }
            } catch (IOException e) {
                LOGGER.warn("ffmpeg failed on {}: {}", video, e.getMessage());
                return null;
            }
        }
        return null;
    }
}
