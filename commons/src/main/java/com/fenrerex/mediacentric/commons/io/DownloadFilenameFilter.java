package com.fenrerex.mediacentric.commons.io;

/**
 * Accepts the files the platform collects and processes, by extension (case ignored):
 * documents, text, images, audio, video, archives and mail containers.
 */
public class DownloadFilenameFilter extends ExtensionFilenameFilter {

    public DownloadFilenameFilter() {
        super("pdf", "doc", "docx", "odt", "rtf", "xls", "xlsx", "ods", "ppt", "pptx", "odp", "txt", "csv", "json", "xml",
            "htm", "html", "md", "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "webp", "svg", "mp3", "wav", "ogg",
            "oga", "flac", "aac", "m4a", "wma", "mp4", "m4v", "avi", "mkv", "mov", "mpg", "mpeg", "webm", "flv", "wmv",
            "3gp", "ts", "zip", "tar", "gz", "tgz", "bz2", "7z", "rar", "eml", "msg", "mbox", "pst");
    }
}
