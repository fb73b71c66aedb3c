/*
 * Answers VK-style API calls from memory. The HTTP server sends /method/<name> to method, which
 * checks access_token and then lets answer choose a branch by method name. answer builds its
 * results from the lists, friends and members that load has collected. load and the answering of a
 * request both lock the instance, so data posted to /admin/data while requests run is never read
 * half-added. Loaded data only grows: a repeated id is stored twice and found returns the first
 * one. start must be called after construction before any request is served.
 */
package com.fenrerex.mediacentric.stubs.socialmedia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * STAND-IN for the VK API methods 010 calls, at base /method/ (vk.api.root
 * http://127.0.0.1:PORT/method/): users.get, groups.getById, users.search, groups.search,
 * utils.resolveScreenName, wall.get, wall.search, newsfeed.get, newsfeed.search, friends.get,
 * groups.getMembers, wall.getComments, board.getTopics, board.getComments, database.getCitiesById.
 * Answers {"response":...} or VK's {"error":{"error_code","error_msg","request_params"}}: 5 without
 * (or with an unknown) access_token, 3 for another method, 113/100 for unknown users/groups/posts,
 * 15 for the wall of a closed profile ("is_closed":true), 212 for the comments of a post whose
 * "comments" has "can_view":0.
 * It filters the data it holds, loaded from a JSON document (system property vk.data, or
 * POST /admin/data, adding to what is there): {"users":[user...], "groups":[group...],
 * "posts":[wall post with id, owner_id (negative for a group wall), from_id, date (unix s), text...],
 * "comments":[with owner_id, post_id, id, from_id, date, text], "topics":[with group_id, id, title],
 * "board_comments":[with group_id, topic_id, id, from_id, date, text], "friends":{"userId":[ids]},
 * "members":{"groupId":[user ids]}, "cities":[{"id","title"}], "tokens":[accepted tokens; none: any]}.
 */
public final class VkStandIn {

    private static final String[] LISTS = {"users", "groups", "posts", "comments", "topics", "board_comments", "cities"};

    private final Map<String, List<ObjectNode>> data = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> friends = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> members = new LinkedHashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final HttpServer server;

    public VkStandIn(int port) throws IOException {
        for (String list : LISTS) {
            data.put(list, new ArrayList<>());
        }
        server = Http.server(port);
        server.createContext("/method/", this::method);
        server.createContext("/admin/data", ex -> {
            load(Http.JSON.readTree(Http.body(ex)));
            Http.reply(ex, 200, "");
        });
    }

    public VkStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void load(JsonNode doc) {
        for (String list : LISTS) {
            doc.path(list).forEach(item -> data.get(list).add(item.deepCopy()));
        }
        doc.path("friends").fields().forEachRemaining(e -> relate(friends, e.getKey(), e.getValue()));
        doc.path("members").fields().forEachRemaining(e -> relate(members, e.getKey(), e.getValue()));
        doc.path("tokens").forEach(t -> tokens.add(t.asText()));
    }

    private static void relate(Map<Long, Set<Long>> relation, String key, JsonNode ids) {
        Set<Long> set = relation.computeIfAbsent(Long.parseLong(key), k -> new LinkedHashSet<>());
        ids.forEach(id -> set.add(id.asLong()));
    }

    /** An error raised while answering: VK's code and message. */
    private static final class VkError extends Exception {
        private final int code;

        VkError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void method(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/method/".length());
        Map<String, String> p = Http.params(ex);
        ObjectNode reply = Http.JSON.createObjectNode();
        try {
            String token = p.get("access_token");
            if (token == null || token.isBlank()) {
                throw new VkError(5, "User authorization failed: no access_token passed.");
            }
            synchronized (this) {
                // When no tokens were loaded, any nonblank token is accepted here, unlike VK,
                // which rejects tokens it did not issue.
                if (!tokens.isEmpty() && !tokens.contains(token)) {
                    throw new VkError(5, "User authorization failed: invalid access_token (4).");
                }
                reply.set("response", answer(name, p));
            }
        } catch (VkError e) {
            ObjectNode error = reply.putObject("error").put("error_code", e.code).put("error_msg", e.getMessage());
            ArrayNode params = error.putArray("request_params");
            params.addObject().put("key", "method").put("value", name);
            p.forEach((k, v) -> {
                if (!"access_token".equals(k)) {
                    params.addObject().put("key", k).put("value", v);
                }
            });
        }
        Http.reply(ex, 200, reply);
    }

    private JsonNode answer(String method, Map<String, String> p) throws VkError {
        int count = (int) Http.asLong(p.get("count"), 20);
        int offset = (int) Http.asLong(p.get("offset"), 0);
        switch (method) {
            case "users.get": // a profile holds its id, names and state, and the fields asked for only
                List<String> asked = Arrays.asList(("id,first_name,last_name,is_closed,deactivated," + p.getOrDefault("fields", "")).split(","));
                // A missing or empty user_ids ends in error 113 here, unlike VK, which returns the
                // profile of the token's owner.
                return array(found(p.getOrDefault("user_ids", ""), "users", "id", 113, "Invalid user id").stream()
                        .map(u -> u.deepCopy().retain(asked)).collect(Collectors.toList()));
            case "groups.getById":
                return array(found(p.getOrDefault("group_ids", p.getOrDefault("group_id", "")), "groups", "club|public|event", 100,
                        "One of the parameters specified was missing or invalid: group_ids is undefined"));
            case "users.search":
                return page(select("users", words(p.get("q"), "first_name", "last_name", "screen_name", "nickname")), offset, count);
            case "groups.search":
                if (p.getOrDefault("q", "").isBlank()) {
                    throw new VkError(100, "One of the parameters specified was missing or invalid: q is undefined");
                }
                return page(select("groups", words(p.get("q"), "name", "screen_name")), offset, count);
            case "utils.resolveScreenName":
                return resolve(p.getOrDefault("screen_name", ""));
            case "wall.get":
            case "wall.search":
                long owner = wallOwner(p);
                Predicate<ObjectNode> onWall = item -> item.path("owner_id").asLong() == owner;
                if ("wall.search".equals(method)) {
                    onWall = onWall.and(words(p.get("query"), "text"));
                }
                return page(newest(select("posts", onWall)), offset, Math.min(count, 100));
            case "newsfeed.get":
                return newsfeed(sources(p.getOrDefault("source_ids", "")), p, Math.min(count, 100));
            case "newsfeed.search":
                return newsfeed(words(p.get("q"), "text"), p, Math.min(count, 200));
            case "friends.get":
                // Without user_id this looks up -1 and returns an empty list, unlike VK, which
                // lists the friends of the token's owner.
                return people(friends.getOrDefault(Http.asLong(p.get("user_id"), -1), Set.of()), p, offset, count);
            case "groups.getMembers":
                List<ObjectNode> group = found(p.getOrDefault("group_id", ""), "groups", "club|public|event", 100,
                        "One of the parameters specified was missing or invalid: group_id is undefined");
                return people(members.getOrDefault(group.get(0).get("id").asLong(), Set.of()), p, offset, Math.min(count, 1000));
            case "wall.getComments":
                return comments(p, Math.min(count, 100), offset);
            case "board.getTopics":
                long gid = Math.abs(Http.asLong(p.get("group_id"), 0));
                return page(select("topics", t -> t.path("group_id").asLong() == gid), offset, Math.min(count, 100));
            case "board.getComments":
                long boardGroup = Math.abs(Http.asLong(p.get("group_id"), 0));
                long topic = Http.asLong(p.get("topic_id"), -1);
                return page(select("board_comments", c -> c.path("group_id").asLong() == boardGroup
                        && c.path("topic_id").asLong() == topic), offset, Math.min(count, 100));
            case "database.getCitiesById":
                return array(found(p.getOrDefault("city_ids", ""), "cities", "", 100,
                        "One of the parameters specified was missing or invalid: city_ids is undefined"));
            default:
                throw new VkError(3, "Unknown method passed");
        }
    }

    /** The items of a list named by ids (prefix allowed) or screen names, in the order asked. */
    private List<ObjectNode> found(String ids, String list, String prefix, int code, String message) throws VkError {
        List<ObjectNode> out = new ArrayList<>();
        for (String key : ids.split(",")) {
            String id = key.trim().replaceFirst("^(" + prefix + ")(?=\\d+$)", "").replaceFirst("^-(?=\\d+$)", "");
            data.get(list).stream().filter(item -> item.path("id").asText().equals(id)
                    || item.path("screen_name").asText().equalsIgnoreCase(id)).findFirst().ifPresent(out::add);
        }
        if (out.isEmpty()) {
            throw new VkError(code, message);
        }
        return out;
    }

    private List<ObjectNode> select(String list, Predicate<ObjectNode> filter) {
        return data.get(list).stream().filter(filter).collect(Collectors.toList());
    }

    /** Every word of the query (case ignored) is found in one of the fields; a blank query keeps all. */
    private static Predicate<ObjectNode> words(String query, String... fields) {
        List<String> words = Arrays.stream((query == null ? "" : query).toLowerCase(Locale.ROOT).split("\\s+"))
                .filter(w -> !w.isEmpty()).collect(Collectors.toList());
        return item -> {
            String text = Arrays.stream(fields).map(f -> item.path(f).asText()).collect(Collectors.joining(" "));
            return words.stream().allMatch(w -> TwitterStore.containsWords(text, w));
        };
    }

    private static List<ObjectNode> newest(List<ObjectNode> items) {
        items.sort(Comparator.comparingLong((ObjectNode i) -> i.path("date").asLong()).reversed());
        return items;
    }

    private static ArrayNode array(List<ObjectNode> items) {
        ArrayNode array = Http.JSON.createArrayNode();
        items.forEach(array::add);
        return array;
    }

    private static ObjectNode page(List<ObjectNode> items, int offset, int count) {
        ObjectNode page = Http.JSON.createObjectNode().put("count", items.size());
        page.set("items", array(items.subList(Math.min(offset, items.size()), Math.min(items.size(), offset + count))));
        return page;
    }

    private JsonNode resolve(String screenName) {
        for (String list : new String[]{"users", "groups"}) {
            for (ObjectNode item : data.get(list)) {
                if (item.path("screen_name").asText().equalsIgnoreCase(screenName)) {
                    return Http.JSON.createObjectNode().put("type", "users".equals(list) ? "user" : "group")
                            .put("object_id", item.get("id").asLong());
                }
            }
        }
        return Http.JSON.createArrayNode();
    }

    /** The wall asked for by owner_id (or domain); a closed profile's wall is refused. */
    private long wallOwner(Map<String, String> p) throws VkError {
        if (!p.containsKey("owner_id") && p.containsKey("domain")) {
            JsonNode resolved = resolve(p.get("domain"));
            long id = resolved.path("object_id").asLong();
            return "group".equals(resolved.path("type").asText()) ? -id : id;
        }
        long owner = Http.asLong(p.get("owner_id"), 0);
        for (ObjectNode user : data.get("users")) {
            if (owner > 0 && user.path("id").asLong() == owner && user.path("is_closed").asBoolean()) {
                throw new VkError(15, "Access denied: this profile is private");
            }
        }
        return owner;
    }

    /** Owner ids of the walls named in source_ids: 123 / u123 for a user, -45 / g45 for a group. */
    private static Predicate<ObjectNode> sources(String sourceIds) {
        Set<Long> owners = new HashSet<>();
        for (String s : sourceIds.split(",")) {
            String id = s.trim();
            if (id.matches("[ug]\\d+")) {
                owners.add(Long.parseLong(id.substring(1)) * (id.startsWith("g") ? -1 : 1));
            } else if (id.matches("-?\\d+")) {
                owners.add(Long.parseLong(id));
            }
        }
        return post -> owners.contains(post.path("owner_id").asLong());
    }

    /** Posts passing the filter within start_time..end_time, newest first, as newsfeed items. */
    private ObjectNode newsfeed(Predicate<ObjectNode> filter, Map<String, String> p, int count) {
        // start_from is never read, so every call returns the newest posts again, unlike VK, which
        // continues from the next_from it handed out.
        long start = Http.asLong(p.get("start_time"), 0);
        long end = Http.asLong(p.get("end_time"), Long.MAX_VALUE);
        List<ObjectNode> posts = newest(select("posts", filter.and(post -> post.path("date").asLong() >= start
                && post.path("date").asLong() <= end)));
        ObjectNode result = Http.JSON.createObjectNode();
        ArrayNode items = result.putArray("items");
        Set<Long> authors = new HashSet<>();
        for (ObjectNode post : posts.subList(0, Math.min(count, posts.size()))) {
            items.add(post.deepCopy().put("type", "post").put("source_id", post.path("owner_id").asLong())
                    .put("post_id", post.path("id").asLong()));
            authors.add(post.path("owner_id").asLong());
            authors.add(post.path("from_id").asLong());
        }
        result.set("profiles", array(select("users", u -> authors.contains(u.path("id").asLong()))));
        result.set("groups", array(select("groups", g -> authors.contains(-g.path("id").asLong()))));
        result.put("count", posts.size()).put("total_count", posts.size());
        result.put("next_from", posts.size() > count ? Integer.toString(count) : "");
        return result;
    }

    /** Users by id: whole profiles when fields are asked for, else the ids alone. */
    private ObjectNode people(Set<Long> ids, Map<String, String> p, int offset, int count) {
        if (p.containsKey("fields")) {
            return page(select("users", u -> ids.contains(u.path("id").asLong())), offset, count);
        }
        List<ObjectNode> list = ids.stream().map(id -> Http.JSON.createObjectNode().put("id", id)).collect(Collectors.toList());
        ObjectNode page = page(list, offset, count);
        ArrayNode plain = Http.JSON.createArrayNode();
        page.get("items").forEach(i -> plain.add(i.get("id").asLong()));
        page.set("items", plain);
        return page;
    }

    private ObjectNode comments(Map<String, String> p, int count, int offset) throws VkError {
        long owner = Http.asLong(p.get("owner_id"), 0);
        long postId = Http.asLong(p.get("post_id"), -1);
        ObjectNode post = select("posts", i -> i.path("owner_id").asLong() == owner && i.path("id").asLong() == postId)
                .stream().findFirst().orElseThrow(() -> new VkError(100, "One of the parameters specified was missing or invalid: post_id is undefined"));
        if (post.path("comments").path("can_view").asInt(1) == 0) {
            throw new VkError(212, "Access to post comments denied");
        }
        return page(select("comments", c -> c.path("owner_id").asLong() == owner && c.path("post_id").asLong() == postId),
                offset, count);
    }
}
