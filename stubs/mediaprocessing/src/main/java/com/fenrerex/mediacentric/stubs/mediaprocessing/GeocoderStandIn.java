/*
 * Stand-in for the LocationIQ geocoding API as 005's ConvertLocationProcessor calls it:
 *   GET /v1/search.php?key=...&q=<place>&format=json
 *   -> [{"place_id", "lat": "48.85", "lon": "2.32", "display_name", "importance": 0.94}, ...]
 * The name is looked up (ignoring case and surrounding blanks) in a small table of places
 * (mediaprocessing/places.tsv); a name it does not hold answers 404 {"error":"Unable to geocode"},
 * a missing key 401 {"error":"Invalid key"}. Past geocoder.maxPerDay requests in a day (default
 * 5000, the free plan's) it answers 429 {"error":"Rate Limited Day"}, as the service does.
 * Start: MediaProcessingStandIns (port geocoder.port).
 */
package com.fenrerex.mediacentric.stubs.mediaprocessing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class GeocoderStandIn extends HttpStandIn {

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<String[]> places = table("/mediaprocessing/places.tsv");
    private final int maxPerDay;
    private final AtomicInteger requestsToday = new AtomicInteger();
    private volatile LocalDate today = LocalDate.now();

    private GeocoderStandIn(int port, int maxPerDay) throws IOException {
        this.maxPerDay = maxPerDay;
        serve(port);
    }

    /** Starts on port (0: a free one), answering at most maxPerDay requests a day. */
    public static GeocoderStandIn start(int port, int maxPerDay) throws IOException {
        return new GeocoderStandIn(port, maxPerDay);
    }


    @Override
    Http.Answer handle(Http.Request request) throws IOException {
        if (!request.path().endsWith("/search.php") && !request.path().endsWith("/search")) {
            return Http.Answer.json(404, "{\"error\":\"no such route\"}");
        }
        if (request.param("key").isEmpty()) {
            return Http.Answer.json(401, "{\"error\":\"Invalid key\"}");
        }
        if (!LocalDate.now().equals(today)) {
            today = LocalDate.now();
            requestsToday.set(0);
        }
        if (requestsToday.incrementAndGet() > maxPerDay) {
            return Http.Answer.json(429, "{\"error\":\"Rate Limited Day\"}");
        }
        String query = request.param("q").trim().toLowerCase(Locale.ROOT);
        ArrayNode found = mapper.createArrayNode();
        for (int i = 0; i < places.size(); i++) {
            String[] place = places.get(i);
            if (place[0].toLowerCase(Locale.ROOT).equals(query)) {
                found.addObject().put("place_id", String.valueOf(1000 + i)).put("lat", place[1]).put("lon", place[2])
                        .put("display_name", place[4]).put("importance", Double.parseDouble(place[3]));
            }
        }
        if (found.isEmpty()) {
            return Http.Answer.json(404, "{\"error\":\"Unable to geocode\"}");
        }
        return Http.Answer.json(200, mapper.writeValueAsString(found));
    }

    /** The tab-separated rows of a resource, without its "#" comment lines. */
    static List<String[]> table(String resource) {
        List<String[]> rows = new ArrayList<>();
        try (InputStream in = GeocoderStandIn.class.getResourceAsStream(resource);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.startsWith("#") && !line.isBlank()) {
                    rows.add(line.split("\t"));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(resource + " unreadable", e);
        }
        return rows;
    }
}
