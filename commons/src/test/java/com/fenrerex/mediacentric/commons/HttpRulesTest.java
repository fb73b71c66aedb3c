package com.fenrerex.mediacentric.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenrerex.mediacentric.commons.download.DownloadUtils;
import com.fenrerex.mediacentric.commons.exception.NotFoundException;
import com.fenrerex.mediacentric.commons.http.HttpUtils;
import com.fenrerex.mediacentric.commons.rest.utils.RestEngine;
import com.fenrerex.mediacentric.commons.rest.utils.RestRequest;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** HTTP client rules, against a JDK HTTP server that echoes what it receives. */
class HttpRulesTest {

    private static HttpServer server;
    private static String base;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> reply(ex, 200, "text/plain; charset=UTF-8", ex.getRequestMethod() + " "
                + ex.getRequestURI().getRawQuery() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.createContext("/moved", ex -> {
            ex.getResponseHeaders().set("Location", base + "/latin1");
            reply(ex, 302, "text/plain", "");
        });
        server.createContext("/latin1", ex -> reply(ex, 200, "text/html",
                "<html><head><meta charset=\"ISO-8859-1\"></head><body>caf\u00e9</body></html>", StandardCharsets.ISO_8859_1));
        server.createContext("/gone", ex -> reply(ex, 404, "text/plain", "no such page"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        reply(ex, status, type, body, StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int status, String type, String body, java.nio.charset.Charset cs)
            throws IOException {
        byte[] bytes = body.getBytes(cs);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    void restEngineSendsQueryFormJsonAndFileAndGivesNullWhenNothingAnswers() throws IOException {
        RestRequest get = new RestRequest(base + "/", "/echo");
        get.setQueryParameters(Map.of("q", "a b"));
        RestResponse response = RestEngine.getInstance().get(get);
        assertEquals(200, response.getStatus());
        assertEquals("GET q=a+b null ", response.getEntity());

        RestRequest form = new RestRequest(base + "/echo");
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("user", "me");
        params.put("n", 2);
        form.setParameters(params);
        assertEquals("POST null application/x-www-form-urlencoded; charset=UTF-8 user=me&n=2",
                RestEngine.getInstance().post(form).getEntity());

        RestRequest json = new RestRequest(base + "/echo");
        json.setBody("{\"text\":\"\u00e9t\u00e9\"}");
        assertEquals("POST null application/json; charset=UTF-8 {\"text\":\"\u00e9t\u00e9\"}",
                RestEngine.getInstance().post(json).getEntity());

        File audio = dir.resolve("sample.wav").toFile();
        Files.writeString(audio.toPath(), "RIFF-data");
        RestRequest upload = new RestRequest(base + "/echo");
        upload.setInputFile(audio, "audio/wav");
        String echoed = RestEngine.getInstance().post(upload).getEntity();
        assertTrue(echoed.startsWith("POST null multipart/form-data; boundary="), echoed);
        assertTrue(echoed.contains("name=\"file\"; filename=\"sample.wav\"") && echoed.contains("Content-Type: audio/wav")
                && echoed.contains("RIFF-data"), echoed);

        assertEquals(404, RestEngine.getInstance().get(new RestRequest(base + "/gone")).getStatus());
        assertNull(RestEngine.getInstance().get(new RestRequest("http://127.0.0.1:1/none")));
    }

    @Test
    void downloadsFollowRedirectsReadThePageCharsetAndReportMissingPages() throws Exception {
        assertEquals(base + "/latin1", HttpUtils.getRedirection(base + "/moved", null));
        assertNull(HttpUtils.getRedirection(base + "/gone", null));

        DownloadUtils.ContentWithCharset page = DownloadUtils.simpleDownloadWithRedirects(base + "/moved", null, 3);
        assertEquals(base + "/latin1", page.url);
        assertEquals("ISO-8859-1", page.charset.name());
        assertTrue(page.content.contains("caf\u00e9"), page.content);
        assertEquals("text/html", page.contentType);

        assertThrows(NotFoundException.class, () -> DownloadUtils.simpleDownload(base + "/gone", null));
        File saved = DownloadUtils.downloadWithHttpClient(dir.toString(), base + "/echo?x=1", true, null);
        assertEquals(dir.resolve("echo").toFile(), saved);
        assertEquals("GET x=1 null ", Files.readString(saved.toPath()));
    }
}
