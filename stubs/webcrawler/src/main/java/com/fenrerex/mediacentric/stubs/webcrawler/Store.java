package com.fenrerex.mediacentric.stubs.webcrawler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The data of the stand-ins (plumbing, not a stand-in): named lists of JSON objects ("osint_videos",
 * "shodan_hosts", "pastes"...), loaded from a JSON file {"name": [items], ...} and added to while
 * running: POST /data/{name} (an object or an array), GET /data/{name} lists, DELETE clears.
 */
final class Store {

    private final Map<String, List<ObjectNode>> lists = new ConcurrentHashMap<>();

    List<ObjectNode> list(String name) {
        return lists.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>());
    }

    List<ObjectNode> where(String name, Predicate<ObjectNode> test) {
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode item : list(name)) {
            if (test.test(item)) {
                found.add(item);
            }
        }
        return found;
    }

    /** The first item whose field has this text value, or null. */
    ObjectNode find(String name, String field, String value) {
        List<ObjectNode> found = where(name, item -> value != null && value.equals(item.path(field).asText(null)));
        return found.isEmpty() ? null : found.get(0);
    }

    void add(String name, JsonNode items) {
        if (items == null) {
            return;
        }
        if (items.isArray()) {
            items.forEach(item -> add(name, item));
        } else if (items.isObject()) {
            list(name).add((ObjectNode) items);
        }
    }

    void load(File file) throws IOException {
        JsonNode root = Call.JSON.readTree(file);
        for (Iterator<String> names = root.fieldNames(); names.hasNext(); ) {
            String name = names.next();
            add(name, root.get(name));
        }
    }

    void handle(Call call) throws IOException {
        String[] name = call.segments("/data/");
        if (name.length != 1) {
            call.json(404, Call.error("use /data/{name}"));
        } else if ("POST".equals(call.method)) {
            JsonNode items = call.json();
            if (items == null || !(items.isArray() || items.isObject())) {
                call.json(400, Call.error("a JSON object or array is expected"));
                return;
            }
            add(name[0], items);
            call.json(200, Call.JSON.createObjectNode().put(name[0], list(name[0]).size()));
        } else if ("DELETE".equals(call.method)) {
            list(name[0]).clear();
            call.json(200, "{}");
        } else {
            call.json(200, list(name[0]));
        }
    }
}
