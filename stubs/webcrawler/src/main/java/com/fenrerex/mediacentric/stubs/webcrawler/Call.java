package com.fenrerex.mediacentric.stubs.webcrawler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request to a stand-in of this module (plumbing, not a stand-in): method, path, decoded
 * query parameters, body, and the replies (JSON, text, bytes). A request sent to the server as an
 * HTTP proxy ("GET http://host/path") for a host other than this machine is served as that host:
 * api.tumblr.com, archive.is, pastebin.com and archive.org by their stand-ins, any other host by
 * the site's folder of that name (so the addresses 011 hard-codes can reach the stand-ins through
 * a proxy setting, without a mend).
 */
final class Call {

    static final ObjectMapper JSON = new ObjectMapper();

    private static final Map<String, String> VIRTUAL_HOSTS = Map.of("api.tumblr.com", "/tumblr",
            "archive.is", "/archive.is", "archive.ph", "/archive.is", "pastebin.com", "/pastebin",
            "archive.org", "/archive.org", "www.archive.org", "/archive.org");

    /** What a stand-in does with a call; a thrown exception becomes a 500 reply. */
    interface Handler {
        void handle(Call call) throws Exception;
    }

    final HttpExchange exchange;
    final String method;
    final String path;
    /** The host the request was sent to through the proxy, or null for a request to this server. */
    final String virtualHost;
    final Map<String, String> params = new LinkedHashMap<>();
    private byte[] body;

    private Call(HttpExchange exchange) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        String host = exchange.getRequestURI().getHost();
        this.virtualHost = host == null || host.equals("127.0.0.1") || host.equals("localhost") ? null : host;
        this.path = virtualHost == null ? exchange.getRequestURI().getPath()
                : VIRTUAL_HOSTS.getOrDefault(virtualHost, SiteStandIn.PREFIX + virtualHost)
                        + exchange.getRequestURI().getPath();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
    }

    /** An HttpServer handler giving each call to the stand-in of the longest matching path prefix. */
    static HttpHandler dispatcher(Map<String, Handler> routes) {
        return exchange -> {
            Call call = new Call(exchange);
            try {
                String best = null;
                for (String prefix : routes.keySet()) {
                    if (call.path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                        best = prefix;
                    }
                }
                if (best == null) {
                    call.json(404, error("nothing is served at " + call.path));
                } else {
                    routes.get(best).handle(call);
                }
            } catch (Exception e) {
                e.printStackTrace();
                call.json(500, error(String.valueOf(e.getMessage())));
            }
        };
    }

    static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    static ObjectNode error(String message) {
        return JSON.createObjectNode().put("error", message);
    }

    /** The address under which the caller reaches the stand-in of this path prefix. */
    String base(String prefix) {
        return virtualHost != null ? "http://" + virtualHost + "/" : "http://" + header("Host") + prefix;
    }

    String param(String name, String byDefault) {
        String value = params.get(name);
        return value == null || value.isEmpty() ? byDefault : value;
    }

    int intParam(String name, int byDefault) {
        try {
            return Integer.parseInt(param(name, String.valueOf(byDefault)).trim());
        } catch (NumberFormatException e) {
            return byDefault;
        }
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    byte[] bytes() throws IOException {
        if (body == null) {
            body = exchange.getRequestBody().readAllBytes();
        }
        return body;
    }

    String text() throws IOException {
        return new String(bytes(), StandardCharsets.UTF_8);
    }

    /** The body as JSON, or null when it is empty or not JSON. */
    JsonNode json() throws IOException {
        try {
            return bytes().length == 0 ? null : JSON.readTree(bytes());
        } catch (IOException e) {
            return null;
        }
    }

    /** The path segments after the given prefix, e.g. "/a/b/c" after "/a/" gives [b, c]. */
    String[] segments(String prefix) {
        String rest = path.length() > prefix.length() ? path.substring(prefix.length()) : "";
        return rest.isEmpty() ? new String[0] : rest.split("/");
    }

    void json(int status, Object value) throws IOException {
        send(status, "application/json; charset=utf-8",
                (value instanceof String ? (String) value : JSON.writeValueAsString(value)).getBytes(StandardCharsets.UTF_8));
    }

    void html(int status, String page) throws IOException {
        send(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    void send(int status, String type, byte[] bytes) throws IOException {
        bytes();
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
