/*
 * Page fetches go through download, which returns the decoded text with its charset, its MIME type
 * and the URL finally reached. File fetches stream the response body to disk. wget and youtube-dl
 * runs start from the configured command, add proxy options and arguments, and go through run,
 * which turns a non-zero exit into an IOException. The HTTP status is checked before any body is
 * read: 404 and 410 become NotFoundException, and any other code from 400 up becomes
 * MediaCentricException.
 */
package com.fenrerex.mediacentric.commons.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.exception.NotFoundException;
import com.fenrerex.mediacentric.commons.http.HttpClientFactory;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.shell.ProcessConsumer;

/**
 * Downloads: with the HTTP client, or with the external tools wget (setting
 * {@code download.wget.cmd}, "wget" unless set) and youtube-dl ({@code download.youtubedl.cmd},
 * "youtube-dl" unless set), through the proxy given.
 */
public final class DownloadUtils {

    /** A downloaded page: its text, charset, MIME type and the URL finally reached. */
    public static class ContentWithCharset {
        public final String content;
        /** Charset the content was decoded with; callers may set the one they stored it in. */
        public Charset charset;
        public final String contentType;
        /**
         * For an HTTP fetch this is the last redirect location when any redirect was followed,
         * otherwise the requested URL.
         */
        public final String url;

        public ContentWithCharset(String content, Charset charset, String contentType, String url) {
            this.content = content;
            this.charset = charset;
            this.contentType = contentType;
            this.url = url;
        }
    }

    /**
     * Captures the charset name in the first meta tag declaring one, quoted or not; both <meta
     * charset="windows-1252"> and an http-equiv content "text/html; charset=windows-1252" give
     * windows-1252.
     */
    private static final Pattern META_CHARSET = Pattern.compile("(?i)<meta[^>]+charset=[\"']?([\\w.:-]+)");

    private DownloadUtils() {
    }

    public static ContentWithCharset simpleDownload(String url, HttpProxy proxy) throws IOException, MediaCentricException {
        return simpleDownload(url, proxy, new NameValuePair[0]);
    }

    /** GET of the page with the extra request headers; its text decoded with its charset. */
    public static ContentWithCharset simpleDownload(String url, HttpProxy proxy, NameValuePair[] headers)
            throws IOException, MediaCentricException {
        // downloadWithHttpClient also passes -1 when it follows redirects and 0 when it does not.
        return download(url, proxy, headers, -1);
    }

    /** GET following at most the given number of redirects. */
    public static ContentWithCharset simpleDownloadWithRedirects(String url, HttpProxy proxy, int maxRedirects)
            throws IOException, MediaCentricException {
        return download(url, proxy, new NameValuePair[0], maxRedirects);
    }

    /** Downloads the URL into the file. */
    public static File simpleDownload(String url, File destination, HttpProxy proxy) throws IOException, MediaCentricException {
        return simpleDownload(url, destination, proxy, new NameValuePair[0]);
    }

    public static File simpleDownload(String url, File destination, HttpProxy proxy, NameValuePair[] headers)
            throws IOException, MediaCentricException {
        HttpGet get = get(url, headers);
        try (CloseableHttpClient client = HttpClientFactory.create(proxy, url);
                CloseableHttpResponse response = client.execute(get)) {
            // The status is checked before directories are made or the file is opened, so an error
            // response leaves the destination untouched.
            check(url, response.getStatusLine().getStatusCode());
            // The absolute form makes a bare relative name such as "a.html" still have a parent
            // directory, the working directory.
            destination.getAbsoluteFile().getParentFile().mkdirs();
            try (InputStream in = response.getEntity().getContent()) {
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return destination;
        }
    }

    /**
     * Downloads the URL with the HTTP client into the directory, under the last segment of the
     * URL path ("index.html" when it has none).
     */
    public static File downloadWithHttpClient(String dir, String url, boolean followRedirects, HttpProxy proxy)
            throws IOException, MediaCentricException {
        File target = new File(dir, fileName(url));
        HttpGet get = get(url, new NameValuePair[0]);
        // When followRedirects is false, 0 is passed as the redirect limit.
        try (CloseableHttpClient client = HttpClientFactory.builder(proxy, url, null, followRedirects ? -1 : 0).build();
                CloseableHttpResponse response = client.execute(get)) {
            check(url, response.getStatusLine().getStatusCode());
            new File(dir).mkdirs();
            try (InputStream in = response.getEntity().getContent()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return target;
        }
    }

    /** wget of the URL into the directory, under the last segment of the URL path. */
    public static File downloadWithWGET(String dir, String url, HttpProxy proxy) throws IOException {
        return downloadWithWGET(fileName(url), dir, url, proxy);
    }

    /** wget of the URL into dir/fileName; a file: URL is copied. */
    public static File downloadWithWGET(String fileName, String dir, String url, HttpProxy proxy) throws IOException {
        File target = new File(dir, fileName);
        new File(dir).mkdirs();
        if (url.startsWith("file:")) {
            Files.copy(Path.of(URI.create(url.startsWith("file:///") ? url : url.replace("file://", "file:///"))),
                    target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target;
        }
        List<String> command = command("download.wget.cmd", "wget");
        command.addAll(wgetProxy(proxy, url));
        // -q silences wget, and -O writes to the exact target path whatever name the server
        // suggests.
        command.addAll(List.of("-q", "-O", target.getAbsolutePath(), url));
        run(command, url);
        return target;
    }

    /** wget of the page with everything it needs to display (images, styles), links made local. */
    public static File downloadWithWGETStandAloneWebPage(String dir, String url, HttpProxy proxy) throws IOException {
        new File(dir).mkdirs();
        List<String> command = command("download.wget.cmd", "wget");
        command.addAll(wgetProxy(proxy, url));
        // -p fetches page requisites, -H lets them come from other hosts, -k rewrites links to the
        // local copies, -E adds .html where needed, -K keeps the unconverted originals, -nd puts
        // every file flat in the directory given by -P, and robots=off ignores robots.txt.
        command.addAll(List.of("-q", "-E", "-H", "-k", "-K", "-p", "-nd", "-e", "robots=off", "-P", dir, url));
        try {
            run(command, url);
        } catch (IOException e) {
            // wget also fails when only a page requisite is missing: the page itself may be there
        }
        // Because of -nd, the page is looked for directly in dir, under the URL's file name or
        // that name plus the .html that -E adds.
        File page = mainPage(new File(dir), fileName(url));
        if (page == null) {
            throw new IOException("No page downloaded from " + url);
        }
        return page;
    }

    /** As {@link #downloadWithWGETStandAloneWebPage}, the files zipped into {@code <page>.zip} in the directory. */
    public static File downloadWithWGETZippedStandAloneWebPage(String dir, String url, HttpProxy proxy) throws IOException {
        // A fresh temporary directory makes the zip hold only this page's files; it is deleted in
        // the finally block even when the download or zipping fails.
        Path work = Files.createTempDirectory("wget-page");
        try {
            File page = downloadWithWGETStandAloneWebPage(work.toString(), url, proxy);
            // The zip is named after the page, e.g. index.html.zip.
            File zip = new File(dir, page.getName() + ".zip");
            new File(dir).mkdirs();
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()));
                    Stream<Path> files = Files.list(work)) {
                // The cast lets the stream be used in a for-each while the try still closes it.
                for (Path file : (Iterable<Path>) files::iterator) {
                    out.putNextEntry(new ZipEntry(file.getFileName().toString()));
                    Files.copy(file, out);
                    out.closeEntry();
                }
            }
            return zip;
        } finally {
            org.apache.commons.io.FileUtils.deleteQuietly(work.toFile());
        }
    }

    /**
     * youtube-dl of the video into the directory, as {@code <videoId>.<ext>} (not the
     * {@code <videoId>.info.json} getVideoInfos writes there); null when no file came out. A video
     * the site reports missing or removed is a NotFoundException.
     */
    public static File downloadWithYoutubeDl(String dir, String url, String videoId, HttpProxy proxy)
            throws IOException, NotFoundException {
        new File(dir).mkdirs();
        List<String> command = youtubeDl(proxy, url);
        // youtube-dl replaces %(ext)s with the real extension, so the file is found afterwards by
        // the videoId prefix.
        command.addAll(List.of("-o", new File(dir, videoId + ".%(ext)s").getAbsolutePath(), url));
        runYoutubeDl(command, url);
        try (Stream<Path> files = Files.list(Path.of(dir))) {
            // Partial .part files and the info JSON are skipped; if several files remain, which
            // one is returned depends on the directory listing order.
            return files.map(Path::toFile).filter(f -> f.getName().startsWith(videoId + ".") && !f.getName().endsWith(".part")
                    && !f.getName().endsWith(".info.json")).findFirst().orElse(null);
        }
    }

    /** youtube-dl's JSON description of the video, written to {@code <videoId>.info.json} in the directory. */
    public static File getVideoInfos(String dir, String url, String videoId, HttpProxy proxy)
            throws IOException, NotFoundException {
        new File(dir).mkdirs();
        List<String> command = youtubeDl(proxy, url);
        // --dump-json prints the description to standard output without downloading, and that
        // output becomes the file.
        command.addAll(List.of("--dump-json", "--skip-download", url));
        File info = new File(dir, videoId + ".info.json");
        Files.writeString(info.toPath(), runYoutubeDl(command, url), StandardCharsets.UTF_8);
        return info;
    }

    private static ContentWithCharset download(String url, HttpProxy proxy, NameValuePair[] headers, int maxRedirects)
            throws IOException, MediaCentricException {
        if (url.startsWith("file:")) { // a local file sent in as a link: its bytes, charset and type
            byte[] bytes = Files.readAllBytes(Path.of(URI.create(url)));
            // Decoding as ISO-8859-1 maps every byte to one character, so the ASCII meta tag can
            // be found whatever the page's real encoding.
            Charset charset = metaCharset(new String(bytes, StandardCharsets.ISO_8859_1));
            return new ContentWithCharset(new String(bytes, charset), charset, FileUtils.getContentType(URI.create(url).getPath()), url);
        }
        HttpClientContext context = HttpClientContext.create();
        try (CloseableHttpClient client = HttpClientFactory.builder(proxy, url, null, maxRedirects).build();
                CloseableHttpResponse response = client.execute(get(url, headers), context)) {
            check(url, response.getStatusLine().getStatusCode());
            // With no entity the body is empty, the MIME type null and the charset UTF-8 by the
            // meta fallback.
            byte[] bytes = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            ContentType type = response.getEntity() == null ? null : ContentType.get(response.getEntity());
            Charset charset = type == null ? null : type.getCharset();
            if (charset == null) {
                // A charset in the Content-Type header wins; the meta tag is read only when the
                // header gives none.
                charset = metaCharset(new String(bytes, StandardCharsets.ISO_8859_1));
            }
            List<URI> redirects = context.getRedirectLocations();
            // The context was handed to execute so that it records the redirect locations
            // followed.
            String finalUrl = redirects == null || redirects.isEmpty() ? url : redirects.get(redirects.size() - 1).toString();
            return new ContentWithCharset(new String(bytes, charset), charset,
                    type == null ? null : type.getMimeType(), finalUrl);
        }
    }

    /** Charset a page declares in a meta tag, UTF-8 when none or unknown. */
    private static Charset metaCharset(String page) {
        Matcher meta = META_CHARSET.matcher(page);
        try {
            return meta.find() ? Charset.forName(meta.group(1)) : StandardCharsets.UTF_8;
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }

    private static HttpGet get(String url, NameValuePair[] headers) {
        HttpGet get = new HttpGet(url);
        for (NameValuePair header : headers) {
            get.addHeader(header.getName(), header.getValue());
        }
        return get;
    }

    private static void check(String url, int status) throws MediaCentricException {
        // 404 and 410 are set apart so callers can tell a missing resource from other failures.
        if (status == 404 || status == 410) {
            throw new NotFoundException("HTTP " + status + " for " + url);
        }
        if (status >= 400) {
            throw new MediaCentricException("HTTP " + status + " for " + url);
        }
    }

    static String fileName(String url) {
        String path = url.replaceFirst("[?#].*$", "").replaceFirst("^[a-zA-Z]+://[^/]*", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? "index.html" : PathUtils.getNormalizedPath(name);
    }

    private static File mainPage(File dir, String expected) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        File html = null;
        for (File file : files) {
            // An exact or .html-suffixed match wins at once; otherwise the first .html file in
            // listing order is returned, or null.
            if (file.getName().equals(expected) || file.getName().equals(expected + ".html")) {
                return file;
            }
            if (html == null && file.getName().endsWith(".html")) {
                html = file;
            }
        }
        return html;
    }

    private static List<String> command(String setting, String defaultCommand) {
        // The configured command line is split into arguments and copied into an ArrayList so
        // callers can append options.
        return new ArrayList<>(ProcessConsumer.parse(ApplicationProperties.getInstance().getProperty(setting, defaultCommand)));
    }

    private static List<String> wgetProxy(HttpProxy proxy, String url) {
        List<String> options = new ArrayList<>();
        if (proxy != null && proxy.shouldBeProxied(url)) {
            String spec = "http://" + proxy.getProxy_host() + ":" + proxy.getProxy_port() + "/";
            options.addAll(List.of("-e", "use_proxy=on", "-e", "http_proxy=" + spec, "-e", "https_proxy=" + spec));
            // Proxy credentials are added only when a user name is set.
            if (!proxy.getProxy_user().isEmpty()) {
                options.addAll(List.of("--proxy-user=" + proxy.getProxy_user(), "--proxy-password=" + proxy.getProxy_pass()));
            }
        }
        return options;
    }

    private static List<String> youtubeDl(HttpProxy proxy, String url) {
        List<String> command = command("download.youtubedl.cmd", "youtube-dl");
        // --no-playlist fetches the single video even when the URL also names a playlist.
        command.add("--no-playlist");
        if (proxy != null && proxy.shouldBeProxied(url)) {
            command.addAll(List.of("--proxy", proxy.getProxyChainPrefixed()));
        }
        return command;
    }

    private static String runYoutubeDl(List<String> command, String url) throws IOException, NotFoundException {
        try {
            return run(command, url);
        } catch (IOException e) {
            // The message holds the URL, whose words and digits must not count.
            if (e.getMessage().replace(url, "").matches("(?is).*(removed|unavailable|not found|does not exist|404).*")) {
                throw new NotFoundException(e.getMessage());
            }
            throw e;
        }
    }

    /** Runs the tool and returns its output; a failure is an IOException. */
    private static String run(List<String> command, String url) throws IOException {
        ProcessConsumer process = new ProcessConsumer(command);
        StringBuilder output = new StringBuilder();
        StringBuilder error = new StringBuilder();
        // Standard output and standard error are gathered separately; only the error text goes
        // into the failure message, and only the output is returned.
        process.output(output);
        process.error(error);
        int status = process.consume();
        // Any non-zero exit status fails, naming the first command word, the status and the URL.
        if (status != 0) {
            throw new IOException(command.get(0) + " failed (" + status + ") for " + url + ": " + error.toString().trim());
        }
        return output.toString();
    }
}
