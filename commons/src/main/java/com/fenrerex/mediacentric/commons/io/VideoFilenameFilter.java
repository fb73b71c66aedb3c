package com.fenrerex.mediacentric.commons.io;

import java.io.File;

/**
 * Accepts the file names of videos, by extension; built with a video id, only the names
 * starting with that id.
 */
public class VideoFilenameFilter extends ExtensionFilenameFilter {

    private final String videoId;

    public VideoFilenameFilter() {
        this(null);
    }

    public VideoFilenameFilter(String videoId) {
        super("mp4", "m4v", "avi", "mkv", "mov", "mpg", "mpeg", "webm", "flv", "wmv", "3gp", "ts", "ogv");
        this.videoId = videoId;
    }

    @Override
    public boolean accept(File dir, String name) {
        return super.accept(dir, name) && (videoId == null || name.startsWith(videoId));
    }
}
