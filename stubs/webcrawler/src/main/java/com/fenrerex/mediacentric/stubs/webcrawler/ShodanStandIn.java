// Stand-in for the Shodan REST API, as stubs/restshodan's client calls it (base URL = system
// property shodan.api.url of 011's JVM): host look-up by IP and paged host search.
package com.fenrerex.mediacentric.stubs.webcrawler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GET /shodan/host/{ip}?key= answers the stored host (store shodan_hosts: objects in the API's
 * host form, snake_case: ip_str, ports, hostnames, city, country_code..., data[] of services with
 * port, data or banner, product, os, org, timestamp...), 404 when unknown. GET
 * /shodan/host/search?query=&page=&key= answers {"matches", "total"}, 100 matches a page: one
 * match per service of a host, with the host's ip, ip_str, location and names. The query holds
 * filters port:, country:, city:, org:, hostname:, os:, product:, net: (IP prefix), asn:, isp:
 * and plain words looked for in the banner. A blank key answers 401.
 */
final class ShodanStandIn {

    private static final Map<String, String> FILTERS = Map.of("country", "country_code", "hostname", "hostnames",
            "net", "ip_str");

    private final Store store;

    ShodanStandIn(Store store) {
        this.store = store;
    }

    void handle(Call call) throws IOException {
        if (OsintStandIn.isBlank(call.params.get("key"))) {
            call.json(401, Call.error("Please provide a valid API key"));
            return;
        }
        String[] s = call.segments("/shodan/host/");
        if (s.length == 1 && "search".equals(s[0])) {
            String query = call.param("query", "");
            if (query.isBlank()) {
                call.json(400, Call.error("Empty search query"));
                return;
            }
            List<ObjectNode> matches = new ArrayList<>();
            for (ObjectNode host : store.list("shodan_hosts")) {
                for (JsonNode service : host.path("data")) {
                    ObjectNode match = match(host, service);
                    if (accepts(query, match)) {
                        matches.add(match);
                    }
                }
            }
            int page = Math.max(1, call.intParam("page", 1));
            ObjectNode answer = Call.JSON.createObjectNode();
            ArrayNode pageMatches = answer.putArray("matches");
            matches.subList(Math.min(matches.size(), (page - 1) * 100), Math.min(matches.size(), page * 100))
                    .forEach(pageMatches::add);
            answer.put("total", matches.size());
            call.json(200, answer);
        } else if (s.length == 1) {
            ObjectNode host = store.find("shodan_hosts", "ip_str", s[0]);
            if (host == null) {
                call.json(404, Call.error("No information available for that IP."));
            } else {
                call.json(200, host);
            }
        } else {
            call.json(404, Call.error("unknown Shodan call"));
        }
    }

    /** A service of a host as a search match: the service's fields over the host's. */
    private static ObjectNode match(ObjectNode host, JsonNode service) {
        ObjectNode match = Call.JSON.createObjectNode();
        for (String field : new String[] {"ip_str", "hostnames", "domains", "org", "isp", "asn", "os"}) {
            if (host.has(field)) {
                match.set(field, host.get(field));
            }
        }
        ObjectNode location = match.putObject("location");
        for (String field : new String[] {"city", "country_code", "country_code3", "country_name", "latitude",
                "longitude", "postal_code", "region_code", "area_code", "dma_code"}) {
            if (host.has(field)) {
                location.set(field, host.get(field));
            }
        }
        match.put("ip", ipNumber(host.path("ip_str").asText()));
        for (Iterator<Map.Entry<String, JsonNode>> it = service.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            match.set(field.getKey(), field.getValue());
        }
        if (!match.has("data") && service.has("banner")) {
            match.set("data", service.get("banner"));
        }
        return match;
    }

    private static boolean accepts(String query, ObjectNode match) {
        for (String term : query.trim().split("\\s+")) {
            int colon = term.indexOf(':');
            String filter = colon < 0 ? null : term.substring(0, colon).toLowerCase(Locale.ROOT);
            String value = (colon < 0 ? term : term.substring(colon + 1)).replace("\"", "");
            boolean ok;
            if (filter == null) {
                ok = Query.contains(match.get("data"), value);
            } else if ("port".equals(filter)) {
                ok = value.equals(match.path("port").asText());
            } else if ("net".equals(filter)) {
                ok = match.path("ip_str").asText().startsWith(value.replaceAll("(\\.0)*/\\d+$", ""));
            } else {
                String field = FILTERS.getOrDefault(filter, filter);
                JsonNode node = match.has(field) ? match.get(field) : match.path("location").get(field);
                ok = Query.contains(node, value);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static long ipNumber(String ip) {
        long number = 0;
        for (String part : ip.split("\\.")) {
            try {
                number = number * 256 + Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return number;
    }
}
