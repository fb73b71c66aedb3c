/*
 * Stand-in for the Ralrozo translation server's SOAP API (SOAP 1.1, rpc/encoded, namespace
 * http://www.systransoft.com/soap/api/5.2) that 012_service's JAX-RPC client calls for 005's
 * RalrozoTranslatorV7. It serves the one operation the project calls, Translate: it reads the
 * request options (lp, input_file_data, translate_source) and translates the Base64 text word by
 * word with a small dictionary for the language pair (en_fr and its reverse fr_en), passing unknown
 * words through. An unsupported language pair or a missing input answers with a SOAP fault whose
 * detail is the service's "error" element.
 * Start: mvn -q -pl stubs/translation-soap exec:java [-Dtranslation.soap.port=10000]
 */
package com.fenrerex.mediacentric.stubs.translationsoap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class TranslationSoapStandIn {
    public static final String NS = "http://www.systransoft.com/soap/api/5.2";
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    private final HttpServer server;
    private final Map<String, Map<String, String>> dictionaries = new HashMap<>();
    private final AtomicLong requestIds = new AtomicLong();

    private TranslationSoapStandIn(int port) throws IOException {
        Map<String, String> enFr = new HashMap<>();
        Map<String, String> frEn = new HashMap<>();
        try (InputStream in = TranslationSoapStandIn.class.getResourceAsStream("/translationsoap/en_fr.dict");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0) {
                    continue;
                }
                enFr.put(line.substring(0, eq), line.substring(eq + 1));
                frEn.putIfAbsent(line.substring(eq + 1), line.substring(0, eq));
            }
        }
        dictionaries.put("en_fr", enFr);
        dictionaries.put("fr_en", frEn);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on localhost; port 0 takes a free port (see {@link #getPort()}). */
    public static TranslationSoapStandIn start(int port) throws IOException {
        return new TranslationSoapStandIn(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        TranslationSoapStandIn standIn = start(Integer.getInteger("translation.soap.port", 10000));
        System.out.println("Translation SOAP stand-in listening on http://localhost:" + standIn.getPort() + "/ws");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = answer(parse(in));
        } catch (Exception e) {
            status = 500;
            body = fault(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }

    /** Answers the Translate call in the body; any other operation is refused with a fault. */
    private String answer(Document request) throws Exception {
        Element body = child(request.getDocumentElement(), "Body");
        Element operation = firstElement(body);
        if (operation == null || !"Translate".equals(operation.getLocalName())) {
            throw new IllegalArgumentException("operation not served: " + (operation == null ? "none" : operation.getLocalName()));
        }
        Map<String, String> options = readOptions(request, deref(request, child(operation, "request")));
        String lp = options.get("lp");
        Map<String, String> dictionary = dictionaries.get(lp);
        if (dictionary == null) {
            throw new IllegalArgumentException("unsupported language pair: " + lp);
        }
        String input = options.get("input_file_data");
        if (input == null || !"file_data".equals(options.getOrDefault("translate_source", "file_data"))) {
            throw new IllegalArgumentException("no input_file_data to translate");
        }
        String text = new String(Base64.getDecoder().decode(input), StandardCharsets.UTF_8);
        String output = Base64.getEncoder().encodeToString(translate(text, dictionary).getBytes(StandardCharsets.UTF_8));
        return envelope("<ns0:TranslateResponse><response xsi:type=\"ns0:Response\">"
            + "<requestid xsi:type=\"xsd:string\">" + requestIds.incrementAndGet() + "</requestid>"
            + "<option xsi:type=\"enc:Array\" enc:arrayType=\"ns0:Option[1]\"><item xsi:type=\"ns0:Option\">"
            + "<name xsi:type=\"xsd:string\">output_file_data</name><value xsi:type=\"xsd:string\">" + output + "</value>"
            + "</item></option></response></ns0:TranslateResponse>");
    }

    /** Reads the name/value items of the request's option array, following multi-ref hrefs. */
    private static Map<String, String> readOptions(Document doc, Element request) {
        Map<String, String> options = new LinkedHashMap<>();
        Element array = request == null ? null : deref(doc, child(request, "option"));
        for (Node n = array == null ? null : array.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element item = deref(doc, (Element) n);
                options.put(text(deref(doc, child(item, "name"))), text(deref(doc, child(item, "value"))));
            }
        }
        return options;
    }

    /** Word by word: known words (any case) are replaced keeping their capital, others pass through. */
    static String translate(String text, Map<String, String> dictionary) {
        Matcher m = WORD.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String word = m.group();
            String translated = dictionary.get(word.toLowerCase());
            if (translated == null) {
                translated = word;
            } else if (Character.isUpperCase(word.charAt(0))) {
                translated = Character.toUpperCase(translated.charAt(0)) + translated.substring(1);
            }
            // Only single runs of letters are looked up, so phrases are never translated as a unit
            // and the source word order is kept, unlike a real machine translation server.
            m.appendReplacement(out, Matcher.quoteReplacement(translated));
        }
        return m.appendTail(out).toString();
    }

    private static Element deref(Document doc, Element e) {
        if (e == null || !e.getAttribute("href").startsWith("#")) {
            return e;
        }
        String id = e.getAttribute("href").substring(1);
        for (Element c = firstElement(child(doc.getDocumentElement(), "Body")); c != null; c = nextElement(c)) {
            if (id.equals(c.getAttribute("id"))) {
                return c;
            }
        }
        throw new IllegalArgumentException("unresolved reference #" + id);
    }

    private static String text(Element e) {
        return e == null || "true".equals(e.getAttributeNS(XSI, "nil")) || "1".equals(e.getAttributeNS(XSI, "nil")) ? null : e.getTextContent();
    }

    private static Element child(Element parent, String localName) {
        for (Element c = firstElement(parent); c != null; c = nextElement(c)) {
            if (localName.equals(c.getLocalName())) {
                return c;
            }
        }
        return null;
    }

    private static Element firstElement(Node parent) {
        Node n = parent == null ? null : parent.getFirstChild();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static Element nextElement(Node node) {
        Node n = node.getNextSibling();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static String fault(String message) {
        String escaped = String.valueOf(message).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return envelope("<env:Fault><faultcode>env:Server</faultcode><faultstring>" + escaped + "</faultstring>"
            + "<detail><ns0:error xsi:type=\"xsd:string\">" + escaped + "</ns0:error></detail></env:Fault>");
    }

    private static String envelope(String bodyContent) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<env:Envelope xmlns:env=\"" + SOAP_ENV + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:xsi=\"" + XSI + "\" xmlns:enc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns0=\"" + NS + "\""
            + " env:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><env:Body>" + bodyContent
            + "</env:Body></env:Envelope>";
    }
}
