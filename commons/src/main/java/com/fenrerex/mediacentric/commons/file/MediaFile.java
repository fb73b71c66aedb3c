package com.fenrerex.mediacentric.commons.file;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.shell.ProcessConsumer;

/**
 * A media file with the properties ffprobe reads from it (container format, codecs, duration).
 * The tools are the settings {@code ffprobe.path} and {@code ffmpeg.path} (default: found on
 * the PATH).
 */
public class MediaFile extends File {

    private static final long serialVersionUID = 1L;

    private String format;
    private String aCodec;
    private String vCodec;
    private String duration;
    private int audioChannels;

    /** Probes the file; an unreadable or unknown media leaves the properties null. */
    public MediaFile(String path) throws IOException {
        super(path);
        String ffprobe = ApplicationProperties.getInstance().getProperty("ffprobe.path", "ffprobe");
        Process process = new ProcessBuilder(ffprobe, "-v", "quiet", "-print_format", "json", "-show_format",
                "-show_streams", path).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        JsonNode probe = new ObjectMapper().readTree(process.getInputStream());
        if (probe == null || !probe.has("format")) {
            return;
        }
        format = probe.path("format").path("format_name").asText(null);
        duration = probe.path("format").path("duration").asText(null);
        for (JsonNode stream : probe.path("streams")) {
            String type = stream.path("codec_type").asText();
            if ("audio".equals(type) && aCodec == null) {
                aCodec = stream.path("codec_name").asText(null);
                audioChannels = stream.path("channels").asInt(0);
            } else if ("video".equals(type) && vCodec == null) {
                vCodec = stream.path("codec_name").asText(null);
            }
        }
    }

    /** Container format, e.g. "wav", "mp3", "mov,mp4,m4a,3gp,3g2,mj2". */
    public String getFormat() {
        return format;
    }

    public String getACodec() {
        return aCodec;
    }

    /** Puts the probed properties (those known) as mc_doc_* headers. */
    public void pushPropertiesInHeaders(Map<String, Object> headers) {
        putIfKnown(headers, "mc_doc_media_format", format);
        putIfKnown(headers, "mc_doc_audio_codec", aCodec);
        putIfKnown(headers, "mc_doc_video_codec", vCodec);
        putIfKnown(headers, "mc_doc_duration", duration);
    }

    private static void putIfKnown(Map<String, Object> headers, String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
    }

    /** Converts the media to MP3 audio (playable by HTML5 players) at the output path. */
    public void convertForHtml5Audio(String outputPath) throws IOException {
        String ffmpeg = ApplicationProperties.getInstance().getProperty("ffmpeg.path", "ffmpeg");
        new File(outputPath).getAbsoluteFile().getParentFile().mkdirs();
        run("Conversion", ffmpeg, "-y", "-v", "error", "-i", getPath(), "-vn", "-codec:a", "libmp3lame",
                "-q:a", "4", "-f", "mp3", outputPath);
    }

    public String getVCodec() {
        return vCodec;
    }

    /** Whether the (first) audio stream has two channels. */
    public boolean isStereo() {
        return audioChannels == 2;
    }

    /**
     * Draws the waveform of the audio to a PNG image (ffmpeg showwavespic).
     *
     * @param geometry "widthxheight", e.g. "640x100"
     * @param colors   colors of the channels separated by '|', e.g. "#80bfff|#c2c2a3"
     */
    public void generateWaveformImage(String outputPath, String geometry, String colors) throws IOException {
        String ffmpeg = ApplicationProperties.getInstance().getProperty("ffmpeg.path", "ffmpeg");
        run("Waveform", ffmpeg, "-y", "-v", "error", "-i", getPath(), "-filter_complex",
                "showwavespic=s=" + geometry + ":split_channels=" + (colors.contains("|") ? 1 : 0) + ":colors=" + colors,
                "-frames:v", "1", outputPath);
    }

    /** Runs the command (argv) to its end; a non-zero exit is an IOException naming the task and the command's output. */
    private void run(String task, String... command) throws IOException {
        StringBuilder output = new StringBuilder();
        ProcessConsumer process = new ProcessConsumer(Arrays.asList(command));
        process.output(output);
        process.error(output);
        if (process.consume() != 0) {
            throw new IOException(task + " of " + getPath() + " failed: " + output);
        }
    }
}
