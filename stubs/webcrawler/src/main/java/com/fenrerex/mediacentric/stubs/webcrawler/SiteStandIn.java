// Stand-in for the web sites 011's crawlers fetch (any page, feed, image, video, snapshot, archived
// file or paste page placed here): a static web server over a local folder.
package com.fenrerex.mediacentric.stubs.webcrawler;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * GET /site/{path} answers the file {folder}/{path} (a directory answers its index.html), with
 * its content type from the file name; PUT or POST /site/{path} stores the body as that file.
 * Pages reached through the site are what the web-page pipeline, Hornet, SourceBox and the
 * meta-search read.
 */
final class SiteStandIn {

    static final String PREFIX = "/site/";

    private static final Map<String, String> TYPES = Map.of("html", "text/html; charset=utf-8",
            "htm", "text/html; charset=utf-8", "rss", "application/rss+xml", "atom", "application/atom+xml",
            "json", "application/json", "mp4", "video/mp4", "txt", "text/plain; charset=utf-8",
            "xml", "application/xml", "pdf", "application/pdf", "maff", "application/zip");

    private final Path folder;

    SiteStandIn(Path folder) throws IOException {
        this.folder = Files.createDirectories(folder).toRealPath();
    }

    Path folder() {
        return folder;
    }

    /** The file of a site path, or null when the path leaves the folder. */
    Path file(String sitePath) {
        Path file = folder.resolve(sitePath.replaceFirst("^/+", "")).normalize();
        return file.startsWith(folder) ? file : null;
    }

    void handle(Call call) throws IOException {
        Path file = file(call.path.substring(PREFIX.length()));
        if (file == null) {
            call.json(403, Call.error("outside the site"));
        } else if ("PUT".equals(call.method) || "POST".equals(call.method)) {
            Files.createDirectories(file.getParent());
            Files.write(file, call.bytes());
            call.json(201, "{}");
        } else {
            if (Files.isDirectory(file)) {
                file = file.resolve("index.html");
            }
            if (!Files.isRegularFile(file)) {
                call.html(404, "<html><body><h1>404 Not Found</h1></body></html>");
                return;
            }
            call.send(200, type(file.getFileName().toString()), Files.readAllBytes(file));
        }
    }

    static String type(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = TYPES.get(extension);
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        return type == null ? "application/octet-stream" : type;
    }
}
