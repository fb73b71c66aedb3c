/*
 * Stand-in for the Ralrozo translation server's REST API (version 8), as 005's
 * RalrozoTranslatorV8 calls it:
 *   POST /translation/text/translate, JSON {key, source, target, encoding, profile, input: [...]}
 *        -> {"outputs": [{"output": ...}, ...]} (outputs Base64 when encoding is base64)
 *   POST /translation/file/translate?key&source&target[&format=html]&async=true, multipart "file"
 *        -> {"requestId": ...}; the file is translated in the background
 *   GET  /translation/file/status?key&requestId -> {"status": "registered|started|finished|error"}
 *        (404 for an unknown request)
 *   GET  /translation/file/result?key&requestId -> the translated file as is
 *   POST /translation/file/cancel?key&requestId
 * A missing key is refused (401). The words are translated by the v7 SOAP stand-in
 * (stubs/translation-soap), called here as its SOAP clients call it, so both versions share its
 * dictionary; HTML files keep their markup, only the text between tags is translated.
 * Start: MediaProcessingStandIns (port translation.rest.port; SOAP stand-in translation.soap.port).
 */
package com.fenrerex.mediacentric.stubs.mediaprocessing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenrerex.mediacentric.stubs.translationsoap.TranslationSoapStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RalrozoRestStandIn extends HttpStandIn {

    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern PLACEHOLDER = Pattern.compile("\u0001(\\d+)\u0001");

    private final ObjectMapper mapper = new ObjectMapper();
    private final URI soapEndpoint;
    private final Map<String, CompletableFuture<byte[]>> requests = new ConcurrentHashMap<>();

    private RalrozoRestStandIn(int port, URI soapEndpoint) throws IOException {
        this.soapEndpoint = soapEndpoint;
        serve(port);
    }

    /** Starts on port (0: a free one), handing the words on to the SOAP stand-in at soapEndpoint. */
    public static RalrozoRestStandIn start(int port, URI soapEndpoint) throws IOException {
        return new RalrozoRestStandIn(port, soapEndpoint);
    }

    /** Starts on port with a SOAP stand-in of its own on a free port. */
    public static RalrozoRestStandIn start(int port) throws IOException {
        TranslationSoapStandIn soap = TranslationSoapStandIn.start(0);
        return start(port, URI.create("http://localhost:" + soap.getPort() + "/ws"));
    }


    @Override
    Http.Answer handle(Http.Request request) throws Exception {
        String path = request.path().replaceFirst("/+$", "");
        if (path.endsWith("/translation/text/translate")) {
            return translateTexts(mapper.readTree(request.text()));
        }
        if (request.param("key").isEmpty()) {
            return Http.Answer.json(401, "{\"error\":\"missing key\"}");
        }
        if (path.endsWith("/translation/file/translate")) {
            if (request.file == null) {
                return Http.Answer.json(400, "{\"error\":\"no file posted\"}");
            }
            String id = UUID.randomUUID().toString();
            String lp = request.param("source") + "_" + request.param("target");
            byte[] content = request.file;
            boolean html = "html".equals(request.param("format"));
            requests.put(id, CompletableFuture.supplyAsync(() -> translateFile(content, lp, html)));
            return Http.Answer.json(200, "{\"requestId\":\"" + id + "\"}");
        }
        CompletableFuture<byte[]> job = requests.get(request.param("requestId"));
        if (job == null) {
            return Http.Answer.json(404, "{\"error\":\"unknown request\"}");
        }
        if (path.endsWith("/translation/file/status")) {
            String status = !job.isDone() ? "started" : job.isCompletedExceptionally() ? "error" : "finished";
            return Http.Answer.json(200, "{\"status\":\"" + status + "\",\"finishedSteps\":" + (job.isDone() ? 1 : 0)
                    + ",\"totalSteps\":1}");
        }
        if (path.endsWith("/translation/file/result")) {
            if (!job.isDone() || job.isCompletedExceptionally()) {
                return Http.Answer.json(409, "{\"error\":\"no result for this request\"}");
            }
            return new Http.Answer(200, "application/octet-stream", job.get());
        }
        if (path.endsWith("/translation/file/cancel")) {
            job.cancel(true);
            return Http.Answer.json(200, "{\"status\":\"cancelled\"}");
        }
        return Http.Answer.json(404, "{\"error\":\"no such route\"}");
    }

    private Http.Answer translateTexts(JsonNode params) throws IOException {
        if (params.path("key").asText("").isEmpty()) {
            return Http.Answer.json(401, "{\"error\":\"missing key\"}");
        }
        boolean base64 = "base64".equals(params.path("encoding").asText());
        String lp = params.path("source").asText() + "_" + params.path("target").asText();
        ObjectNode reply = mapper.createObjectNode();
        ArrayNode outputs = reply.putArray("outputs");
        for (JsonNode input : params.path("input")) {
            String text = base64 ? new String(Base64.getDecoder().decode(input.asText()), StandardCharsets.UTF_8) : input.asText();
            ObjectNode output = outputs.addObject();
            try {
                String translated = soapTranslate(text, lp);
                output.put("output", base64 ? Base64.getEncoder().encodeToString(translated.getBytes(StandardCharsets.UTF_8)) : translated);
            } catch (IOException e) {
                output.putObject("error").put("msg", "translation failed").put("details", e.getMessage());
            }
        }
        return Http.Answer.json(200, mapper.writeValueAsString(reply));
    }

    /** Text files only (a NUL byte marks a binary one, which fails); HTML keeps its tags. */
    private byte[] translateFile(byte[] content, String lp, boolean html) {
        for (byte b : content) {
            if (b == 0) {
                throw new IllegalArgumentException("binary documents are not translated by this stand-in");
            }
        }
        String text = new String(content, StandardCharsets.UTF_8);
        List<String> tags = new ArrayList<>();
        if (html) {
            Matcher m = TAG.matcher(text);
            StringBuilder masked = new StringBuilder();
            while (m.find()) {
                tags.add(m.group());
                m.appendReplacement(masked, "\u0001" + (tags.size() - 1) + "\u0001");
            }
            text = m.appendTail(masked).toString();
        }
        try {
            String translated = soapTranslate(text, lp);
            Matcher m = PLACEHOLDER.matcher(translated);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                m.appendReplacement(out, Matcher.quoteReplacement(tags.get(Integer.parseInt(m.group(1)))));
            }
            return m.appendTail(out).toString().getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** One Translate call to the SOAP stand-in (lp "en_fr", the text Base64 in input_file_data). */
    private String soapTranslate(String text, String lp) throws IOException {
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope"
                + " xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns0=\"" + TranslationSoapStandIn.NS + "\">"
                + "<env:Body><ns0:Translate><request><option>"
                + option("lp", lp) + option("translate_source", "file_data")
                + option("input_file_data", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)))
                + "</option></request></ns0:Translate></env:Body></env:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) soapEndpoint.toURL().openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"http://www.systransoft.com/Translate\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        boolean ok = connection.getResponseCode() == 200;
        String reply;
        try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
            reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile(ok ? "output_file_data</name><value[^>]*>([^<]*)<" : "<faultstring>([^<]*)<").matcher(reply);
        if (!ok || !m.find()) {
            throw new IOException(m.find(0) ? m.group(1) : "no translation in the reply");
        }
        return new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8);
    }

    private static String option(String name, String value) {
        return "<item><name>" + name + "</name><value>" + value + "</value></item>";
    }
}
