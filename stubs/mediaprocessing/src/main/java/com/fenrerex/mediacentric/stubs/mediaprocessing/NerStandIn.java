/*
 * Stand-in for the two named-entity recognition services 005's NERProcessor calls:
 *  - AMI (AmiNER): POST form "tool" (crf|ami), "data" = JSON array of {id, text, lang},
 *    "useami" -> {"data": [{"id": ..., "entities": [...]}, ...]};
 *  - BTI (BtiNER): POST of the JSON array of {id, text, lang, confidence, granularity,
 *    truecasing} to the model path (e.g. /flair) -> the bare array [{"id": ..., "entities": [...]}].
 * Entities are {"type": per|org|loc, "value": ..., "tf": count}, as the project's JsonNER reads
 * them. They are found in each text sent: runs of capitalised words are looked up (longest first)
 * in a small gazetteer of persons and organisations (mediaprocessing/gazetteer.tsv) and of the
 * geocoder stand-in's places (mediaprocessing/places.tsv), and
 * "#tags" are hashtags. Start: MediaProcessingStandIns (ports ner.ami.port, ner.bti.port).
 */
package com.fenrerex.mediacentric.stubs.mediaprocessing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NerStandIn extends HttpStandIn {

    private static final Pattern CAPITALISED_RUN = Pattern.compile("\\p{Lu}[\\p{L}'-]*(?:\\s+\\p{Lu}[\\p{L}'-]*)*");
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");

    /** Lower-cased name -> type. */
    private static final Map<String, String> GAZETTEER = new HashMap<>();

    static {
        for (String[] cols : GeocoderStandIn.table("/mediaprocessing/gazetteer.tsv")) {
            GAZETTEER.put(cols[1].toLowerCase(Locale.ROOT), cols[0]);
        }
        for (String[] cols : GeocoderStandIn.table("/mediaprocessing/places.tsv")) {
            GAZETTEER.put(cols[0].toLowerCase(Locale.ROOT), "loc");
        }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final boolean ami;

    private NerStandIn(int port, boolean ami) throws IOException {
        this.ami = ami;
        serve(port);
    }

    /** The AMI service (form parameters, {"data": [...]} reply) on port (0: a free one). */
    public static NerStandIn startAmi(int port) throws IOException {
        return new NerStandIn(port, true);
    }

    /** The BTI service (JSON array body on the model path, bare array reply). */
    public static NerStandIn startBti(int port) throws IOException {
        return new NerStandIn(port, false);
    }


    @Override
    Http.Answer handle(Http.Request request) throws IOException {
        if (!"POST".equals(request.exchange.getRequestMethod())) {
            return Http.Answer.json(405, "{\"error\":\"POST the texts\"}");
        }
        String data = ami ? request.param("data") : request.text();
        JsonNode items;
        try {
            items = mapper.readTree(data);
        } catch (IOException e) {
            return Http.Answer.json(400, "{\"error\":\"data is not JSON\"}");
        }
        if (items == null || !items.isArray()) {
            return Http.Answer.json(400, "{\"error\":\"data must be an array of {id, text, lang}\"}");
        }
        ArrayNode results = mapper.createArrayNode();
        for (JsonNode item : items) {
            ObjectNode result = results.addObject();
            result.set("id", item.path("id"));
            ArrayNode entities = result.putArray("entities");
            find(item.path("text").asText("")).forEach((key, tf) -> {
                int sep = key.indexOf('\t');
                entities.addObject().put("type", key.substring(0, sep)).put("value", key.substring(sep + 1)).put("tf", tf);
            });
        }
        if (ami) {
            ObjectNode reply = mapper.createObjectNode();
            reply.set("data", results);
            return Http.Answer.json(200, mapper.writeValueAsString(reply));
        }
        return Http.Answer.json(200, mapper.writeValueAsString(results));
    }

    /** "type\tvalue" -> occurrences in the text. */
    static Map<String, Integer> find(String text) {
        Map<String, Integer> found = new LinkedHashMap<>();
        Matcher run = CAPITALISED_RUN.matcher(text);
        while (run.find()) {
            String[] words = run.group().split("\\s+");
            int start = 0;
            while (start < words.length) {
                int end = words.length;
                String type = null;
                for (; end > start; end--) {
                    type = GAZETTEER.get(String.join(" ", Arrays.copyOfRange(words, start, end)).toLowerCase(Locale.ROOT));
                    if (type != null) {
                        break;
                    }
                }
                if (type == null) {
                    start++;
                } else {
                    found.merge(type + "\t" + String.join(" ", Arrays.copyOfRange(words, start, end)), 1, Integer::sum);
                    start = end;
                }
            }
        }
        Matcher tag = HASHTAG.matcher(text);
        while (tag.find()) {
            found.merge("hashtag\t" + tag.group(1), 1, Integer::sum);
        }
        return found;
    }
}
