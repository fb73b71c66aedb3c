/*
 * Serves an HTTP endpoint on the JDK's built-in server. Each request runs the key checks of every
 * AbstractApiCheckProcessor bean in the Spring context and answers with their merged results as
 * JSON. Spring injects the context through setApplicationContext. start must then be called to
 * bind the port, and stop releases it. handle does all the per-request work: it gathers the
 * results, picks the status and content type, and writes the body.
 */
package com.fenrerex.mediacentric.commons.rest.apicheck;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The API-key check REST service (spring/apicheck-context.xml): {@code GET <path>} on the port
 * answers with the JSON report of the checks of every AbstractApiCheckProcessor bean of the
 * program.
 */
public class ApiCheckRestService implements ApplicationContextAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiCheckRestService.class);

    private final int port;
    private final String path;
    private ApplicationContext context;
    private HttpServer server;

    public ApiCheckRestService(int port, String path) {
        this.port = port;
        this.path = path;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.context = applicationContext;
    }

    public void start() throws IOException {
        // A backlog of 0 lets the system use its default queue length. Port 0 binds a free
        // ephemeral port, which getPort then reports instead of the configured 0.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        // An HttpServer context matches every request URI that starts with path, so sub-paths also
        // reach handle.
        server.createContext(path, this::handle);
        server.start();
        LOGGER.info("API key check service on port {} at {}", server.getAddress().getPort(), path);
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Port listened to (the one given, or the one chosen when 0 was given). */
    public int getPort() {
        return server == null ? port : server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
            body = "GET only";
        } else {
            try {
                List<ApiCheckResultItem> results = new ArrayList<>();
                // Beans are looked up on every request, so the checks run again each time and no
                // result is kept between calls.
                for (AbstractApiCheckProcessor checker : context.getBeansOfType(AbstractApiCheckProcessor.class).values()) {
                    results.addAll(checker.checkApiKeys());
                }
                // toJson may throw IOException, which the catch below turns into a 500 like any
                // runtime failure of a checker.
                body = AbstractApiCheckProcessor.toJson(results);
                status = 200;
            } catch (RuntimeException | IOException e) {
                LOGGER.error("API key check failed", e);
                status = 500;
                // String.valueOf turns a null exception message into the text "null", so the
                // getBytes call below always has a string to encode.
                body = String.valueOf(e.getMessage());
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (status == 200 ? "application/json" : "text/plain") + "; charset=UTF-8");
        // The declared length is the UTF-8 byte count, not the character count, so a message with
        // non-ASCII characters still matches its header.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
