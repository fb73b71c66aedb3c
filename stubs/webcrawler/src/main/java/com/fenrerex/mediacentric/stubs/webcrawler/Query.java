package com.fenrerex.mediacentric.stubs.webcrawler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Search over stored items, in the query language of the Solr-like APIs 011 calls (plumbing of the
 * stand-ins): clauses {@code field:[from TO to]} (ISO dates or numbers compared as text, "*" open,
 * NOW), {@code field:value} (case-insensitive substring of the field, or of one element of an
 * array field), {@code "a phrase"} and plain words (in any of the text fields); every clause must
 * hold; AND/OR and parentheses are ignored; {@code *:*}, {@code *} or a blank query match all.
 */
final class Query {

    private static final Pattern CLAUSE = Pattern.compile(
            "([\\w.]+):\\[([^\\]]*?)\\s+TO\\s+([^\\]]*?)\\]|([\\w.]+):\"([^\"]*)\"|([\\w.]+):(\\S+)|\"([^\"]*)\"|(\\S+)");

    private final List<String[]> clauses = new ArrayList<>();
    private final String[] textFields;

    /** textFields: where plain words are looked for (every text field when empty). */
    Query(String query, String... textFields) {
        this.textFields = textFields;
        add(query);
    }

    Query add(String query) {
        if (query == null) {
            return this;
        }
        Matcher m = CLAUSE.matcher(query.replace('(', ' ').replace(')', ' '));
        while (m.find()) {
            if (m.group(1) != null) {
                clauses.add(new String[] {m.group(1), m.group(2).trim(), m.group(3).trim()});
            } else if (m.group(4) != null) {
                clauses.add(new String[] {m.group(4), m.group(5)});
            } else if (m.group(6) != null && !"*".equals(m.group(6))) {
                clauses.add(new String[] {m.group(6), m.group(7)});
            } else if (m.group(8) != null) {
                clauses.add(new String[] {null, m.group(8)});
            } else if (m.group(9) != null && !m.group(9).matches("AND|OR|\\*|&&|\\|\\|")) {
                clauses.add(new String[] {null, m.group(9)});
            }
        }
        return this;
    }

    boolean matches(JsonNode item) {
        for (String[] clause : clauses) {
            boolean ok;
            if (clause.length == 3) {
                ok = inRange(item.path(clause[0]), clause[1], clause[2]);
            } else if (clause[0] != null) {
                ok = contains(item.get(clause[0]), clause[1]);
            } else {
                ok = false;
                for (String field : textFields.length == 0 ? fieldsOf(item) : textFields) {
                    ok |= contains(item.get(field), clause[1]);
                }
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    List<ObjectNode> select(List<ObjectNode> items) {
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode item : items) {
            if (matches(item)) {
                found.add(item);
            }
        }
        return found;
    }

    private static String[] fieldsOf(JsonNode item) {
        List<String> names = new ArrayList<>();
        item.fieldNames().forEachRemaining(names::add);
        return names.toArray(new String[0]);
    }

    static boolean contains(JsonNode value, String word) {
        if (value == null || value.isNull()) {
            return false;
        }
        if (value.isArray()) {
            for (JsonNode element : value) {
                if (contains(element, word)) {
                    return true;
                }
            }
            return false;
        }
        return value.asText().toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT));
    }

    private static boolean inRange(JsonNode value, String from, String to) {
        if (value.isMissingNode() || value.isNull()) {
            return false;
        }
        String text = value.asText();
        if (value.isNumber()) {
            double number = value.asDouble();
            return ("*".equals(from) || number >= Double.parseDouble(from)) && ("*".equals(to) || number <= Double.parseDouble(to));
        }
        return ("*".equals(from) || text.compareTo(bound(from, false)) >= 0)
                && ("*".equals(to) || text.compareTo(bound(to, true)) <= 0);
    }

    /** NOW becomes the current instant; a bare day (yyyy-MM-dd) covers the whole day. */
    private static String bound(String value, boolean upper) {
        if (value.startsWith("NOW")) {
            return Instant.now().toString();
        }
        if (value.length() == 10) {
            return value + (upper ? "T23:59:59.999Z" : "T00:00:00Z");
        }
        return value;
    }

    /** Sorts by "field asc|desc" (text order, numbers as numbers); a blank sort keeps the order. */
    static void sort(List<ObjectNode> items, String sort) {
        if (sort == null || sort.isBlank()) {
            return;
        }
        String[] parts = sort.trim().split("[\\s+]+");
        Comparator<ObjectNode> order = Comparator.comparing(item -> item.path(parts[0]).isNumber()
                ? String.format("%020.3f", item.path(parts[0]).asDouble()) : item.path(parts[0]).asText(""));
        items.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? order.reversed() : order);
    }

    /** Only the listed fields (comma separated) of each item; all of them for a blank or "*" list. */
    static ArrayNode project(List<ObjectNode> items, String fields) {
        ArrayNode out = Call.JSON.createArrayNode();
        for (ObjectNode item : items) {
            if (fields == null || fields.isBlank() || fields.contains("*")) {
                out.add(item);
            } else {
                ObjectNode kept = out.addObject();
                for (String field : fields.split(",")) {
                    if (item.has(field.trim())) {
                        kept.set(field.trim(), item.get(field.trim()));
                    }
                }
            }
        }
        return out;
    }

    /** A page of a Solr-style answer: {"response": {"numFound", "start", "docs"}}. */
    static ObjectNode solrAnswer(List<ObjectNode> found, Call call) {
        int start = Math.max(0, call.intParam("start", 0));
        int rows = Math.max(0, call.intParam("rows", 10));
        List<ObjectNode> page = found.subList(Math.min(start, found.size()), Math.min(start + rows, found.size()));
        ObjectNode answer = Call.JSON.createObjectNode();
        ObjectNode response = answer.putObject("response");
        response.put("numFound", found.size()).put("start", start);
        response.set("docs", project(page, call.params.get("fl")));
        return answer;
    }
}
