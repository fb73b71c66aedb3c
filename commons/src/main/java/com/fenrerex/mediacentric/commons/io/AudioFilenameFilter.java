package com.fenrerex.mediacentric.commons.io;

/** Accepts the file names of audio, by extension. */
public class AudioFilenameFilter extends ExtensionFilenameFilter {

    public AudioFilenameFilter() {
        super("mp3", "wav", "ogg", "oga", "opus", "flac", "aac", "m4a", "wma", "aif", "aiff", "amr");
    }
}
