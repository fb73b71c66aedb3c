/*
 * Serves an HTTP imitation of the Twitter API v1.1 over a TwitterStore. A REST call under /1.1/
 * passes a token check and a per-token, per-endpoint call count before one handler answers it. A
 * statuses/filter connection stays open and writes whatever deliver and the admin delete handler
 * put on its client's queue.
 */
package com.fenrerex.mediacentric.stubs.socialmedia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the Twitter API v1.1 as twitter4j 4.0.7 calls it, over a {@link TwitterStore}:
 * - REST, base /1.1/ (twitter4j restBaseURL http://127.0.0.1:PORT/1.1/): users/show, users/lookup,
 *   statuses/user_timeline, statuses/show/:id, search/tweets, friends/ids, followers/ids,
 *   application/rate_limit_status. Requests must carry OAuth (or Bearer) authorization; the token
 *   must be one of the store's tokens when it lists any. Each token has, per endpoint, the calls
 *   Twitter allows in a window of twitter.rate.window seconds (900; limits in the data override
 *   them), told in the x-rate-limit-* headers and answered 429 once used up.
 * - Streaming, base /stream/1.1/ (twitter4j streamBaseURL): POST statuses/filter.json with follow,
 *   track and locations; the connection stays open and receives, one JSON per line, each tweet
 *   added afterwards that matches, then a delete notice if that tweet is deleted; blank lines keep
 *   it alive.
 * - Admin: POST /admin/data (a store document: adds users, tweets... and streams the new tweets),
 *   POST /admin/delete {"id":tweetId} (removes the tweet, notifies the streams that got it).
 * Errors have Twitter's {"errors":[{"code":..,"message":..}]} form and status codes.
 */
public final class TwitterStandIn {

    private static final Map<String, Integer> DEFAULT_LIMITS = Map.of("/users/show/:id", 900, "/users/lookup", 900,
            "/statuses/user_timeline", 900, "/statuses/show/:id", 900, "/search/tweets", 180, "/friends/ids", 15,
            "/followers/ids", 15, "/application/rate_limit_status", 180);
    private static final long KEEP_ALIVE_SECONDS = 20;

    private final TwitterStore store;
    private final HttpServer server;
    private final long window = Long.getLong("twitter.rate.window", 900);
    /** token + endpoint -> {window start (s), calls used}. */
    private final Map<String, long[]> usage = new ConcurrentHashMap<>();
    private final List<StreamClient> clients = new CopyOnWriteArrayList<>();

    public TwitterStandIn(TwitterStore store, int port) throws IOException {
        this.store = store;
        server = Http.server(port);
        server.createContext("/1.1/", this::rest);
        server.createContext("/stream/1.1/statuses/filter.json", this::filter);
        server.createContext("/admin/", this::admin);
    }

    public TwitterStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void rest(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/1.1/".length()).replaceAll("\\.json$", "");
        Map<String, String> p = Http.params(ex);
        String endpoint = path.startsWith("statuses/show") ? "/statuses/show/:id"
                : "users/show".equals(path) ? "/users/show/:id" : "/" + path;
        String token = token(ex);
        if (token == null) {
            error(ex, 400, 215, "Bad Authentication data.");
            return;
        }
        if (!store.acceptsToken(token)) {
            error(ex, 401, 89, "Invalid or expired token.");
            return;
        }
        if (!DEFAULT_LIMITS.containsKey(endpoint)) {
            error(ex, 404, 34, "Sorry, that page does not exist.");
            return;
        }
        long[] use = count(token, endpoint);
        int limit = store.limit(endpoint, DEFAULT_LIMITS.get(endpoint));
        ex.getResponseHeaders().set("x-rate-limit-limit", Integer.toString(limit));
        ex.getResponseHeaders().set("x-rate-limit-remaining", Long.toString(Math.max(0, limit - use[1])));
        ex.getResponseHeaders().set("x-rate-limit-reset", Long.toString(use[0] + window));
        if (use[1] > limit) {
            error(ex, 429, 88, "Rate limit exceeded");
            return;
        }
        switch (endpoint) {
            case "/users/show/:id":
                showUser(ex, p);
                break;
            case "/users/lookup":
                lookup(ex, p);
                break;
            case "/statuses/user_timeline":
                timeline(ex, p);
                break;
            case "/statuses/show/:id":
                ObjectNode tweet = store.tweet(Http.asLong(p.getOrDefault("id", path.replace("statuses/show/", "")), -1));
                answer(ex, tweet, 144, "No status found with that ID.");
                break;
            case "/search/tweets":
                search(ex, p);
                break;
            case "/friends/ids":
            case "/followers/ids":
                ids(ex, p, endpoint.startsWith("/followers"));
                break;
            default:
                rateLimitStatus(ex, token);
        }
    }

    /** The access token of the request's OAuth (or Bearer) Authorization header, null without one. */
    private static String token(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            return null;
        }
        if (auth.startsWith("Bearer ")) {
            return auth.substring(7).trim();
        }
        // Only the oauth_token value is read from an OAuth header. The signature, nonce and
        // timestamp are never checked, whereas Twitter rejects a request whose OAuth signature
        // does not verify.
        Matcher m = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(auth);
        return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : auth.startsWith("OAuth") ? "" : null;
    }

    private long[] count(String token, String endpoint) {
        long now = System.currentTimeMillis() / 1000;
        long[] use = usage.compute(token + " " + endpoint, (k, u) -> u == null || now >= u[0] + window ? new long[]{now, 0} : u);
        synchronized (use) {
            use[1]++;
            return use.clone();
        }
    }

    private void showUser(HttpExchange ex, Map<String, String> p) throws IOException {
        ObjectNode user = p.containsKey("screen_name") ? store.userByScreenName(p.get("screen_name"))
                : store.user(Http.asLong(p.get("user_id"), -1));
        if (user != null) {
            List<ObjectNode> last = store.select(TwitterStore.byUser(user.get("id").asLong()), 0, 0, 1);
            if (!last.isEmpty()) {
                last.get(0).remove("user");
                user.set("status", last.get(0));
            }
        }
        answer(ex, user, 50, "User not found.");
    }

    private void lookup(HttpExchange ex, Map<String, String> p) throws IOException {
        boolean byName = p.containsKey("screen_name");
        String list = byName ? p.get("screen_name") : p.getOrDefault("user_id", "");
        List<ObjectNode> users = store.users(Arrays.asList(list.split(",")), byName);
        if (users.isEmpty()) {
            error(ex, 404, 17, "No user matches for specified terms.");
        } else {
            Http.reply(ex, 200, users);
        }
    }

    private void timeline(HttpExchange ex, Map<String, String> p) throws IOException {
        ObjectNode user = p.containsKey("screen_name") ? store.userByScreenName(p.get("screen_name"))
                : store.user(Http.asLong(p.get("user_id"), -1));
        if (user == null) {
            error(ex, 404, 34, "Sorry, that page does not exist.");
            return;
        }
        boolean rts = !"false".equals(p.get("include_rts")) && !"0".equals(p.get("include_rts"));
        boolean replies = !"true".equals(p.get("exclude_replies")) && !"1".equals(p.get("exclude_replies"));
        Predicate<ObjectNode> filter = TwitterStore.byUser(user.get("id").asLong())
                .and(t -> rts || !t.has("retweeted_status"))
                .and(t -> replies || t.path("in_reply_to_status_id").isNull() || t.path("in_reply_to_status_id").isMissingNode());
        int count = (int) Math.min(200, Http.asLong(p.get("count"), 20));
        // Here count caps the tweets left after the retweet and reply filters. Twitter applies
        // count first and then drops retweets and replies, so it can return fewer tweets than
        // asked.
        Http.reply(ex, 200, store.select(filter, Http.asLong(p.get("since_id"), 0), Http.asLong(p.get("max_id"), 0), count));
    }

    private void search(HttpExchange ex, Map<String, String> p) throws IOException {
        String q = p.getOrDefault("q", "");
        String geocode = p.get("geocode");
        if (q.isBlank() && geocode == null) {
            error(ex, 400, 25, "Query parameters are missing.");
            return;
        }
        Predicate<ObjectNode> filter = store.searchFilter(q);
        if (geocode != null) {
            String[] g = geocode.split(",");
            double radius = Double.parseDouble(g[2].replaceAll("[a-z]+$", "")) * (g[2].endsWith("mi") ? 1.609344 : 1);
            double lat = Double.parseDouble(g[0]);
            double lon = Double.parseDouble(g[1]);
            filter = filter.and(t -> {
                double[] at = TwitterStore.position(t);
                return at != null && TwitterStore.distanceKm(lat, lon, at[0], at[1]) <= radius;
            });
        }
        if (p.containsKey("lang")) {
            filter = filter.and(t -> p.get("lang").equals(t.path("lang").asText()));
        }
        if (p.containsKey("until")) {
            Date until = day(p.get("until"));
            filter = filter.and(t -> TwitterStore.createdAt(t).before(until));
        }
        int count = (int) Math.min(100, Http.asLong(p.get("count"), 15));
        long sinceId = Http.asLong(p.get("since_id"), 0);
        List<ObjectNode> found = store.select(filter, sinceId, Http.asLong(p.get("max_id"), 0), count + 1);
        ObjectNode meta = Http.JSON.createObjectNode();
        if (found.size() > count) {
            found = found.subList(0, count);
            Map<String, String> next = new LinkedHashMap<>(p);
            next.put("max_id", Long.toString(found.get(count - 1).get("id").asLong() - 1));
            next.put("count", Integer.toString(count));
            meta.put("next_results", "?" + encode(next));
        }
        long maxId = found.isEmpty() ? 0 : found.get(0).get("id").asLong();
        // completed_in is always the fixed 0.001 here, while Twitter reports the time the search
        // actually took.
        meta.put("completed_in", 0.001).put("max_id", maxId).put("max_id_str", Long.toString(maxId))
                .put("query", URLEncoder.encode(q, StandardCharsets.UTF_8)).put("count", count)
                .put("since_id", sinceId).put("since_id_str", Long.toString(sinceId))
                .put("refresh_url", "?since_id=" + maxId + "&q=" + URLEncoder.encode(q, StandardCharsets.UTF_8) + "&include_entities=1");
        ObjectNode result = Http.JSON.createObjectNode();
        result.set("statuses", Http.JSON.valueToTree(found));
        result.set("search_metadata", meta);
        Http.reply(ex, 200, result);
    }

    private static Date day(String yyyyMmDd) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(yyyyMmDd);
        } catch (ParseException e) {
            return new Date(Long.MAX_VALUE);
        }
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        params.forEach((k, v) -> sb.append(sb.length() > 0 ? "&" : "").append(k).append('=')
                .append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return sb.toString();
    }

    private void ids(HttpExchange ex, Map<String, String> p, boolean followers) throws IOException {
        ObjectNode user = p.containsKey("screen_name") ? store.userByScreenName(p.get("screen_name"))
                : store.user(Http.asLong(p.get("user_id"), -1));
        if (user == null) {
            error(ex, 404, 34, "Sorry, that page does not exist.");
            return;
        }
        List<Long> all = store.relations(user.get("id").asLong(), followers);
        // The cursor is the plain index into the id list, and the opening -1 becomes 0. Twitter's
        // cursors are opaque values instead; a next_cursor of 0 still marks the last page, as on
        // Twitter.
        int from = (int) Math.max(0, Http.asLong(p.get("cursor"), -1));
        int count = (int) Math.min(5000, Http.asLong(p.get("count"), 5000));
        int to = Math.min(all.size(), from + count);
        ObjectNode page = Http.JSON.createObjectNode();
        page.set("ids", Http.JSON.valueToTree(all.subList(Math.min(from, to), to)));
        long next = to < all.size() ? to : 0;
        long previous = from > 0 ? -Math.max(0, from - count) - 1 : 0;
        page.put("next_cursor", next).put("next_cursor_str", Long.toString(next))
                .put("previous_cursor", previous).put("previous_cursor_str", Long.toString(previous));
        Http.reply(ex, 200, page);
    }

    private void rateLimitStatus(HttpExchange ex, String token) throws IOException {
        ObjectNode result = Http.JSON.createObjectNode();
        result.putObject("rate_limit_context").put("access_token", token);
        ObjectNode resources = result.putObject("resources");
        long now = System.currentTimeMillis() / 1000;
        // Every answer lists all eight endpoints of DEFAULT_LIMITS and ignores the resources
        // parameter, with which Twitter narrows the answer to the named families.
        for (String endpoint : DEFAULT_LIMITS.keySet()) {
            long[] use = usage.getOrDefault(token + " " + endpoint, new long[]{now, 0});
            boolean current = now < use[0] + window;
            int limit = store.limit(endpoint, DEFAULT_LIMITS.get(endpoint));
            String family = endpoint.substring(1, endpoint.indexOf('/', 1));
            ObjectNode group = resources.has(family) ? (ObjectNode) resources.get(family) : resources.putObject(family);
            ObjectNode status = group.putObject(endpoint);
            status.put("limit", limit).put("remaining", current ? Math.max(0, limit - use[1]) : limit)
                    .put("reset", current ? use[0] + window : now + window);
        }
        Http.reply(ex, 200, result);
    }

    private static void answer(HttpExchange ex, JsonNode found, int code, String message) throws IOException {
        if (found == null) {
            error(ex, 404, code, message);
        } else {
            Http.reply(ex, 200, found);
        }
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        ObjectNode body = Http.JSON.createObjectNode();
        body.putArray("errors").addObject().put("code", code).put("message", message);
        Http.reply(ex, status, body);
    }

    // ---------------------------------------------------------------- streaming

    /** One open statuses/filter connection and what it asked for. */
    private static final class StreamClient {
        private final Set<Long> follow = new HashSet<>();
        private final List<String> track = new ArrayList<>();
        private final List<double[]> boxes = new ArrayList<>();
        private final Set<Long> delivered = ConcurrentHashMap.newKeySet();
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        boolean matches(ObjectNode tweet) {
            long author = tweet.path("user").path("id").asLong();
            if (follow.contains(author) || follow.contains(tweet.path("in_reply_to_user_id").asLong(-1))
                    || follow.contains(tweet.path("retweeted_status").path("user").path("id").asLong(-1))) {
                return true;
            }
            String text = TwitterStore.text(tweet);
            for (String phrase : track) {
                if (Arrays.stream(phrase.toLowerCase(Locale.ROOT).split("\\s+")).allMatch(w -> TwitterStore.containsWords(text, w))) {
                    return true;
                }
            }
            double[] at = TwitterStore.position(tweet);
            return at != null && boxes.stream().anyMatch(b -> at[1] >= b[0] && at[0] >= b[1] && at[1] <= b[2] && at[0] <= b[3]);
        }
    }

    private void filter(HttpExchange ex) throws IOException {
        Map<String, String> p = Http.params(ex);
        String token = token(ex);
        if (token == null || !store.acceptsToken(token)) {
            Http.reply(ex, 401, "");
            return;
        }
        StreamClient client = new StreamClient();
        for (String id : p.getOrDefault("follow", "").split(",")) {
            if (!id.isBlank()) {
                client.follow.add(Long.parseLong(id.trim()));
            }
        }
        for (String phrase : p.getOrDefault("track", "").split(",")) {
            if (!phrase.isBlank()) {
                client.track.add(phrase.trim());
            }
        }
        String[] loc = p.getOrDefault("locations", "").split(",");
        for (int i = 0; i + 3 < loc.length; i += 4) {
            client.boxes.add(new double[]{Double.parseDouble(loc[i]), Double.parseDouble(loc[i + 1]),
                    Double.parseDouble(loc[i + 2]), Double.parseDouble(loc[i + 3])});
        }
        if (client.follow.isEmpty() && client.track.isEmpty() && client.boxes.isEmpty()) {
            Http.reply(ex, 406, "Parameter track, follow or locations required");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, 0);
        clients.add(client);
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                String line = client.lines.poll(KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
                out.write(((line == null ? "" : line) + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException closed) {
            // the client went away
        } finally {
            clients.remove(client);
            ex.close();
        }
    }

    /** Sends each tweet to the open streams it matches. */
    void deliver(List<ObjectNode> added) throws IOException {
        for (ObjectNode stored : added) {
            ObjectNode tweet = store.render(stored);
            if (!tweet.has("text")) {
                tweet.put("text", TwitterStore.text(tweet));
            }
            if (tweet.has("full_text") && !tweet.has("extended_tweet")) {
                String full = tweet.get("full_text").asText();
                tweet.putObject("extended_tweet").put("full_text", full)
                        .putArray("display_text_range").add(0).add(full.codePointCount(0, full.length()));
            }
            String line = Http.JSON.writeValueAsString(tweet);
            for (StreamClient client : clients) {
                if (client.matches(tweet)) {
                    client.delivered.add(tweet.get("id").asLong());
                    client.lines.add(line);
                }
            }
        }
    }

    private void admin(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonNode body = Http.JSON.readTree(Http.body(ex));
        if ("/admin/data".equals(path)) {
            List<ObjectNode> added = store.load(body);
            deliver(added);
            Http.reply(ex, 200, "{\"tweets\":" + added.size() + "}");
        } else if ("/admin/delete".equals(path)) {
            long id = body.path("id").asLong();
            ObjectNode removed = store.removeTweet(id);
            if (removed == null) {
                Http.reply(ex, 404, "");
                return;
            }
            ObjectNode notice = Http.JSON.createObjectNode();
            long userId = removed.path("user").path("id").asLong();
            notice.putObject("delete").putObject("status").put("id", id).put("id_str", Long.toString(id))
                    .put("user_id", userId).put("user_id_str", Long.toString(userId));
            String line = Http.JSON.writeValueAsString(notice);
            clients.stream().filter(c -> c.delivered.contains(id)).forEach(c -> c.lines.add(line));
            Http.reply(ex, 200, "");
        } else {
            Http.reply(ex, 404, "");
        }
    }
}
