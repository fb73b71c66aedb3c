package com.fenrerex.mediacentric.stubs.socialmedia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Plumbing shared by the HTTP stand-ins of this module (not a stand-in itself): server creation on
 * localhost, request parameters (query string and form body), JSON replies and data files.
 */
final class Http {

    static final ObjectMapper JSON = new ObjectMapper();

    private Http() {
    }

    /** A server on 127.0.0.1 whose handlers each run in their own thread (streams stay open). */
    static HttpServer server(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    /** Query-string parameters, then those of a form-encoded body (POST), decoded. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(ex.getRequestMethod()) && type != null && type.contains("form-urlencoded")) {
            parse(body(ex), params);
        }
        return params;
    }

    static void parse(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange ex, int status, Object json) throws IOException {
        reply(ex, status, json instanceof String ? (String) json : JSON.writeValueAsString(json));
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    /** The JSON data file named by a system property, or null when the property is not set. */
    static JsonNode dataFile(String property) throws IOException {
        String path = System.getProperty(property);
        return path == null || path.isEmpty() ? null : JSON.readTree(new File(path));
    }

    static long asLong(String value, long byDefault) {
        try {
            return value == null || value.isEmpty() ? byDefault : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return byDefault;
        }
    }
}
