// Stand-in for the OSINT video sensor API 011 calls for YouTube and Dailymotion (and so for those
// platforms' video, user, playlist and comment metadata): config profiles, info look-ups, and
// searches whose results are published to the RabbitMQ queue of the caller's response profile.
package com.fenrerex.mediacentric.stubs.webcrawler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * Calls (header X-Auth-Token required):
 * <ul>
 * <li>POST /admin/config_profiles.json, body {"config_profile": {"name", "type", "params"}} (or
 * the same fields at top level; params an object or its JSON text): 422 when the name is taken;
 * GET lists the profiles; DELETE /admin/config_profiles/{id}.json.</li>
 * <li>GET /api/{v}/sensors/{platform}/videos/{id}/info, users/{id}/info, playlist/{id}/info and
 * videos/{id}/exists, with query parameter config_profile_names[source]: the stored item or 404.</li>
 * <li>POST /api/{v}/sensors/{platform}/videos/search?query=, users/{q}/videos, playlists/{q}/videos,
 * channel/{q}/videos (max_results, created_after), body {"response_uuid", "config_profile_names":
 * {"response", "source"}}: each matching video is published, with header query_uuid = response_uuid,
 * to the "uri" of the response profile; videos/{id}/comments (order_by_time, max_results,
 * created_after) publishes the video's comments as one JSON array.</li>
 * </ul>
 * A source profile without its key (youtube api_key, dailymotion client_id) answers 403.
 * Data: stores osint_videos {platform, id, url, title, description, keywords, published_at, user_id,
 * user_account, channel_id, playlists[]...}, osint_users {platform, id, ...}, osint_playlists
 * {platform, id, ...}, osint_comments {broadcaster, video_id, cid, content, published_at...}.
 */
final class OsintStandIn {

    private final Store store;
    private final List<ObjectNode> profiles = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();

    OsintStandIn(Store store) {
        this.store = store;
    }

    void admin(Call call) throws IOException {
        if (isBlank(call.header("X-Auth-Token"))) {
            call.json(401, Call.error("missing X-Auth-Token"));
        } else if ("POST".equals(call.method) && call.path.equals("/admin/config_profiles.json")) {
            JsonNode body = call.json();
            JsonNode profile = body == null ? null : body.has("config_profile") ? body.get("config_profile") : body;
            if (profile == null || isBlank(profile.path("name").asText()) || isBlank(profile.path("type").asText())) {
                call.json(400, Call.error("a profile needs a name and a type"));
                return;
            }
            String name = profile.path("name").asText();
            if (named(name) != null) {
                call.json(422, Call.error("name has already been taken"));
                return;
            }
            JsonNode params = profile.path("params");
            if (params.isTextual()) {
                params = Call.JSON.readTree(params.asText());
            }
            ObjectNode stored = Call.JSON.createObjectNode().put("id", ids.incrementAndGet()).put("name", name)
                    .put("type", profile.path("type").asText());
            stored.set("params", params.isObject() ? params : Call.JSON.createObjectNode());
            profiles.add(stored);
            call.json(201, stored);
        } else if ("GET".equals(call.method) && call.path.equals("/admin/config_profiles.json")) {
            call.json(200, profiles);
        } else if ("DELETE".equals(call.method) && call.path.matches("/admin/config_profiles/\\d+\\.json")) {
            String id = call.path.replaceAll("\\D", "");
            boolean removed = profiles.removeIf(p -> p.path("id").asText().equals(id));
            call.json(removed ? 200 : 404, removed ? "{}" : Call.JSON.writeValueAsString(Call.error("no profile " + id)));
        } else {
            call.json(404, Call.error("unknown admin call"));
        }
    }

    void api(Call call) throws IOException {
        // /api/{v}/sensors/{platform}/{kind}/{id}/{action}, or .../videos/search
        String[] s = call.segments("/api/");
        if (isBlank(call.header("X-Auth-Token"))) {
            call.json(401, Call.error("missing X-Auth-Token"));
            return;
        }
        if (s.length < 5 || !"sensors".equals(s[1])) {
            call.json(404, Call.error("unknown sensor call"));
            return;
        }
        String platform = s[2];
        JsonNode body = call.json();
        JsonNode names = body == null ? Call.JSON.createObjectNode() : body.path("config_profile_names");
        String sourceName = "GET".equals(call.method) ? call.params.get("config_profile_names[source]")
                : names.path("source").asText(null);
        String refused = checkSource(platform, sourceName);
        if (refused != null) {
            call.json(refused.startsWith("unknown") ? 422 : 403, Call.error(refused));
            return;
        }
        String kind = s[3];
        String key = s.length > 4 ? s[4].replace('+', ' ') : "";
        String action = s.length > 5 ? s[5] : "";
        if ("GET".equals(call.method)) {
            String storeName = "videos".equals(kind) ? "osint_videos" : "users".equals(kind) ? "osint_users" : "osint_playlists";
            List<ObjectNode> found = store.where(storeName, item -> platform.equalsIgnoreCase(item.path("platform").asText())
                    && key.equals(item.path("id").asText()));
            if (found.isEmpty()) {
                call.json(404, Call.error("not found: " + kind + " " + key));
            } else {
                call.json(200, "exists".equals(action) ? "{\"exists\":true}" : Call.JSON.writeValueAsString(found.get(0)));
            }
            return;
        }
        Predicate<ObjectNode> match;
        if ("videos".equals(kind) && "search".equals(key)) {
            Query query = new Query(call.param("query", ""), "title", "description", "keywords", "tags");
            match = query::matches;
        } else if ("videos".equals(kind) && "comments".equals(action)) {
            publishComments(call, platform, key, body, names);
            return;
        } else if ("users".equals(kind)) {
            match = v -> key.equals(v.path("user_id").asText()) || key.equals(v.path("user_account").asText());
        } else if ("channel".equals(kind)) {
            match = v -> key.equals(v.path("channel_id").asText());
        } else if ("playlists".equals(kind)) {
            match = v -> {
                for (JsonNode playlist : v.path("playlists")) {
                    if (key.equals(playlist.asText())) {
                        return true;
                    }
                }
                return false;
            };
        } else {
            call.json(404, Call.error("unknown sensor call"));
            return;
        }
        String after = call.params.get("created_after");
        List<ObjectNode> videos = store.where("osint_videos", v -> platform.equalsIgnoreCase(v.path("platform").asText())
                && match.test(v) && after(v, after));
        videos.sort(Comparator.comparing((ObjectNode v) -> v.path("published_at").asText("")).reversed());
        videos = videos.subList(0, Math.min(videos.size(), call.intParam("max_results", 100)));
        List<String> messages = new ArrayList<>();
        videos.forEach(video -> messages.add(video.toString()));
        publish(call, body, names, messages, videos.size());
    }

    /** Publishes the messages to the uri of the response profile named in the request body. */
    private void publish(Call call, JsonNode body, JsonNode names, List<String> messages, int count) throws IOException {
        String uri = responseUri(names.path("response").asText(null));
        if (uri == null) {
            call.json(422, Call.error("unknown response profile"));
            return;
        }
        for (String message : messages) {
            Rabbit.publish(uri, Map.of("query_uuid", body.path("response_uuid").asInt()), message);
        }
        call.json(200, Call.JSON.createObjectNode().put("status", "done").put("count", count));
    }

    private void publishComments(Call call, String platform, String videoId, JsonNode body, JsonNode names)
            throws IOException {
        String after = call.params.get("created_after");
        List<ObjectNode> comments = new ArrayList<>(store.where("osint_comments",
                c -> platform.equalsIgnoreCase(c.path("broadcaster").asText()) && videoId.equals(c.path("video_id").asText())
                        && after(c, after)));
        if ("true".equals(call.params.get("order_by_time"))) {
            comments.sort(Comparator.comparing((ObjectNode c) -> c.path("published_at").asText("")).reversed());
        }
        comments = comments.subList(0, Math.min(comments.size(), call.intParam("max_results", 1000)));
        publish(call, body, names, comments.isEmpty() ? List.of() : List.of(Call.JSON.writeValueAsString(comments)),
                comments.size());
    }

    private String checkSource(String platform, String sourceName) {
        ObjectNode source = sourceName == null ? null : named(sourceName);
        if (source == null) {
            return "unknown source profile " + sourceName;
        }
        String key = "dailymotion".equalsIgnoreCase(platform) ? "client_id" : "api_key";
        return isBlank(source.path("params").path(key).asText()) ? "invalid credentials: no " + key : null;
    }

    private String responseUri(String name) {
        ObjectNode response = name == null ? null : named(name);
        return response == null ? null : response.path("params").path("uri").asText(null);
    }

    private ObjectNode named(String name) {
        for (ObjectNode profile : profiles) {
            if (name.equals(profile.path("name").asText())) {
                return profile;
            }
        }
        return null;
    }

    /** Published at or after the instant (an item without a date, or no limit, passes). */
    static boolean after(JsonNode item, String limit) {
        String date = item.path("published_at").asText("");
        if (isBlank(limit) || date.isEmpty()) {
            return true;
        }
        try {
            return !Instant.parse(date).isBefore(Instant.parse(limit));
        } catch (DateTimeParseException e) {
            return date.compareTo(limit) >= 0;
        }
    }

    static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
