package com.fenrerex.mediacentric.stubs.socialmedia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data of the Twitter stand-ins (REST, streaming and history scraper): users and tweets in the
 * Twitter API v1.1 JSON shape, who follows whom, the access tokens the API accepts (none listed:
 * any) and per-endpoint rate limits. Loaded from a JSON document
 * {"users":[user...], "tweets":[tweet...], "friends":{"userId":[followed ids...]},
 *  "tokens":["access token"...], "limits":{"/friends/ids":15...}}; loading again adds and replaces.
 * A tweet's "user" may be a whole user (also stored as a user) or just {"id":..} / {"screen_name":..};
 * answers embed the stored user. A tweet without id or created_at gets the next id and the current
 * time. Queries filter what is held: search terms, timelines by user and id bounds, relations.
 */
public final class TwitterStore {

    private static final String DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";
    private static final Pattern TERM = Pattern.compile("(-?)(\"[^\"]*\"|\\S+)");

    private final Map<Long, ObjectNode> users = new HashMap<>();
    private final TreeMap<Long, ObjectNode> tweets = new TreeMap<>();
    private final Map<Long, Set<Long>> friends = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Integer> limits = new HashMap<>();

    /** Adds the document's content; returns the tweets it held, as stored (for the streams). */
    public synchronized List<ObjectNode> load(JsonNode data) {
        for (JsonNode user : data.path("users")) {
            putUser((ObjectNode) user.deepCopy());
        }
        data.path("friends").fields().forEachRemaining(e -> {
            Set<Long> set = friends.computeIfAbsent(Long.parseLong(e.getKey()), k -> new LinkedHashSet<>());
            e.getValue().forEach(id -> set.add(id.asLong()));
        });
        data.path("tokens").forEach(t -> tokens.add(t.asText()));
        data.path("limits").fields().forEachRemaining(e -> limits.put(e.getKey(), e.getValue().asInt()));
        List<ObjectNode> added = new ArrayList<>();
        for (JsonNode t : data.path("tweets")) {
            ObjectNode tweet = t.deepCopy();
            JsonNode user = tweet.path("user");
            ObjectNode stored = user.has("name") ? putUser((ObjectNode) user.deepCopy())
                    : user.has("id") ? users.get(user.get("id").asLong()) : userByScreenName(user.path("screen_name").asText());
            if (stored == null) {
                throw new IllegalArgumentException("tweet of an unknown user: " + tweet);
            }
            tweet.set("user", stored.deepCopy().retain("id", "id_str"));
            long id = tweet.has("id") ? tweet.get("id").asLong() : (tweets.isEmpty() ? 1000 : tweets.lastKey() + 1);
            tweet.put("id", id).put("id_str", Long.toString(id));
            if (!tweet.has("created_at")) {
                tweet.put("created_at", format(new Date()));
            }
            tweets.put(id, tweet);
            added.add(tweet);
        }
        return added;
    }

    private ObjectNode putUser(ObjectNode user) {
        long id = user.get("id").asLong();
        ObjectNode stored = users.computeIfAbsent(id, k -> user.objectNode());
        stored.setAll(user);
        stored.put("id_str", Long.toString(id));
        return stored;
    }

    public synchronized ObjectNode removeTweet(long id) {
        return tweets.remove(id);
    }

    public synchronized boolean acceptsToken(String token) {
        return tokens.isEmpty() || tokens.contains(token);
    }

    public synchronized int limit(String endpoint, int byDefault) {
        return limits.getOrDefault(endpoint, byDefault);
    }

    public synchronized ObjectNode user(long id) {
        ObjectNode u = users.get(id);
        return u == null ? null : u.deepCopy();
    }

    public synchronized ObjectNode userByScreenName(String screenName) {
        for (ObjectNode u : users.values()) {
            if (u.path("screen_name").asText().equalsIgnoreCase(screenName)) {
                return u.deepCopy();
            }
        }
        return null;
    }

    /** A tweet as answered: the stored JSON with its user (and retweeted/quoted tweets') embedded. */
    public synchronized ObjectNode render(ObjectNode stored) {
        ObjectNode tweet = stored.deepCopy();
        ObjectNode user = users.get(stored.path("user").path("id").asLong());
        if (user != null) {
            tweet.set("user", user.deepCopy());
        }
        for (String inner : new String[]{"retweeted_status", "quoted_status"}) {
            if (tweet.get(inner) instanceof ObjectNode) {
                tweet.set(inner, render((ObjectNode) tweet.get(inner)));
            }
        }
        return tweet;
    }

    public synchronized ObjectNode tweet(long id) {
        ObjectNode t = tweets.get(id);
        return t == null ? null : render(t);
    }

    /** Newest first, the tweets passing the filter with sinceId < id <= maxId (0: no bound), at most count. */
    public synchronized List<ObjectNode> select(Predicate<ObjectNode> filter, long sinceId, long maxId, int count) {
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode t : tweets.descendingMap().values()) {
            long id = t.get("id").asLong();
            if ((maxId <= 0 || id <= maxId) && id > sinceId && filter.test(t) && out.size() < count) {
                out.add(render(t));
            }
        }
        return out;
    }

    public static Predicate<ObjectNode> byUser(long userId) {
        return t -> t.path("user").path("id").asLong() == userId;
    }

    /** Ids the user follows (friends) or ids following the user (followers). */
    public synchronized List<Long> relations(long userId, boolean followers) {
        if (!followers) {
            return new ArrayList<>(friends.getOrDefault(userId, Set.of()));
        }
        List<Long> out = new ArrayList<>();
        friends.forEach((who, followed) -> {
            if (followed.contains(userId)) {
                out.add(who);
            }
        });
        return out;
    }

    /**
     * Twitter search syntax over the text of the tweets: terms are ANDed, "OR" separates
     * alternatives, "quoted phrases", -exclusions, from:/to: screen names, lang:xx; terms match
     * whole words (#tags and @mentions included), without regard to case. Parentheses are ignored.
     */
    public Predicate<ObjectNode> searchFilter(String query) {
        List<List<String>> alternatives = new ArrayList<>();
        alternatives.add(new ArrayList<>());
        Matcher m = TERM.matcher(query == null ? "" : query.replaceAll("[()]", " "));
        while (m.find()) {
            if ("OR".equals(m.group(2))) {
                alternatives.add(new ArrayList<>());
            } else {
                alternatives.get(alternatives.size() - 1).add(m.group(1) + m.group(2).replace("\"", ""));
            }
        }
        return t -> alternatives.stream().anyMatch(terms -> terms.stream().allMatch(term -> term.startsWith("-")
                ? !termMatches(t, term.substring(1)) : termMatches(t, term)));
    }

    private boolean termMatches(ObjectNode tweet, String term) {
        String lower = term.toLowerCase(Locale.ROOT);
        if (lower.startsWith("from:")) {
            ObjectNode user = users.get(tweet.path("user").path("id").asLong());
            return user != null && user.path("screen_name").asText().equalsIgnoreCase(term.substring(5));
        }
        if (lower.startsWith("to:")) {
            return tweet.path("in_reply_to_screen_name").asText().equalsIgnoreCase(term.substring(3));
        }
        if (lower.startsWith("lang:")) {
            return tweet.path("lang").asText().equalsIgnoreCase(term.substring(5));
        }
        return containsWords(text(tweet), lower);
    }

    static boolean containsWords(String text, String words) {
        return words.isEmpty() || Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(words) + "(?![\\p{L}\\p{N}_])")
                .matcher(text.toLowerCase(Locale.ROOT)).find();
    }

    /** The full text of a tweet (extended form first). */
    static String text(JsonNode tweet) {
        if (tweet.has("extended_tweet")) {
            return tweet.get("extended_tweet").path("full_text").asText();
        }
        return tweet.has("full_text") ? tweet.get("full_text").asText() : tweet.path("text").asText();
    }

    /** [latitude, longitude] of a tweet: its exact point, else the centre of its place, else null. */
    static double[] position(JsonNode tweet) {
        JsonNode point = tweet.path("coordinates").path("coordinates");
        if (point.size() == 2) {
            return new double[]{point.get(1).asDouble(), point.get(0).asDouble()};
        }
        JsonNode box = tweet.path("place").path("bounding_box").path("coordinates").path(0);
        if (box.size() == 0) {
            return null;
        }
        double lat = 0;
        double lon = 0;
        for (JsonNode corner : box) {
            lon += corner.get(0).asDouble() / box.size();
            lat += corner.get(1).asDouble() / box.size();
        }
        return new double[]{lat, lon};
    }

    static String format(Date date) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    static Date createdAt(JsonNode tweet) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(tweet.path("created_at").asText());
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    /** Distance in km between two points given in degrees. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The stored users named by ids (or screen names), each once, unknown ones left out. */
    public synchronized List<ObjectNode> users(Collection<String> idsOrNames, boolean byName) {
        List<ObjectNode> out = new ArrayList<>();
        for (String name : idsOrNames) {
            String key = name.trim();
            ObjectNode u = byName ? userByScreenName(key) : user(Http.asLong(key, -1));
            if (u != null && !out.contains(u)) {
                out.add(u);
            }
        }
        return out;
    }
}
