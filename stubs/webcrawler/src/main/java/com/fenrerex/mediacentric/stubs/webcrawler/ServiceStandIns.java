// Stand-ins for the platform's outside collecting services 011 drives: the Hornet web crawler
// (projects crawled from their entry points, pages published to RabbitMQ), SourceBox (sources
// collected into documents), the central proxy pool, and the back ends of the Cryptome sensor and
// meta-search commands (bin/rake, bin/metasearch), which publish to RabbitMQ.
package com.fenrerex.mediacentric.stubs.webcrawler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * <ul>
 * <li>Hornet, /hornet: POST /projects {name, whitelist, depth, same_domain, enabled} answers {"id"};
 * PUT /projects/{id}; POST /projects/{id}/entrypoints {"url"}; POST /projects/{id}/activate
 * {"enabled"}: an enabled project is crawled (links followed down to its depth, within the entry
 * point's host when same_domain) and each page read is published, headers project_id, title,
 * normalized_url, to the endpoint of system property hornet.queue.uri (default: 011's queue
 * web_hornet_input).</li>
 * <li>SourceBox, /sourcebox (header X-Api-Key): POST /sources answers {"sourcekey"}; PUT /sources
 * updates the source named by its sourcekey; GET /sources/{key}/documents answers {"results"}: for
 * an active "link" source, the items of each of its URLs (RSS/Atom entries, or the page itself) as
 * {source, docid, creationDate, title, description, xurl, content}, plus the documents of store
 * sourcebox_documents whose source is the key (telegram, instagram sources).</li>
 * <li>Central proxy pool, /centralproxy: GET /proxies/random[?country=] answers one proxy of store
 * proxies {host, port, user, password, country} or this server itself, an HTTP proxy of any country
 * (see Call), {host, port} of the address it listens on.</li>
 * <li>Cryptome sensor, POST /cryptome/fetch: publishes each entry of store cryptome_entries {link,
 * text} not yet published, as headers mc_doc_link and text, to system property cryptome.queue.uri
 * (default: 011's queue web_cryptome_input).</li>
 * <li>Meta-search engine, GET /metasearch/run?feed_id=&max=&uri=&query=: the site's HTML pages and
 * the items of store metasearch_index {url, title, text} holding every word of the query, published
 * to uri as {feed_id, url, title, engine}.</li>
 * </ul>
 */
final class ServiceStandIns {

    private static final Pattern LINK = Pattern.compile("href\\s*=\\s*[\"']([^\"'#]+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ITEM = Pattern.compile("<(item|entry)[\\s>].*?</\\1>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int MAX_PAGES = 200;

    private final Store store;
    private final SiteStandIn site;
    private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10)).build();
    private final Map<Integer, ObjectNode> projects = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> sources = new ConcurrentHashMap<>();
    private final Set<String> cryptomeSent = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger sourceKeys = new AtomicInteger();
    private final Random random = new Random();
    private final InetSocketAddress address;

    ServiceStandIns(Store store, SiteStandIn site, InetSocketAddress address) {
        this.store = store;
        this.site = site;
        this.address = address;
    }

    void hornet(Call call) throws IOException {
        String[] s = call.segments("/hornet/");
        JsonNode body = call.json();
        ObjectNode project = s.length >= 2 ? projects.get(Integer.valueOf(s[1].replaceAll("\\D", "0"))) : null;
        if (s.length == 1 && "projects".equals(s[0]) && "POST".equals(call.method) && body != null) {
            ObjectNode created = ((ObjectNode) body).put("id", ids.incrementAndGet());
            created.putArray("entrypoints");
            projects.put(created.get("id").asInt(), created);
            call.json(201, Call.JSON.createObjectNode().put("id", created.get("id").asInt()));
        } else if (s.length == 1 && "projects".equals(s[0])) {
            call.json(200, projects.values());
        } else if (project == null) {
            call.json(404, Call.error("no such project"));
        } else if (s.length == 2 && "PUT".equals(call.method) && body != null) {
            body.fields().forEachRemaining(f -> project.set(f.getKey(), f.getValue()));
            call.json(200, project);
        } else if (s.length == 3 && "entrypoints".equals(s[2]) && body != null && body.hasNonNull("url")) {
            ((ArrayNode) project.get("entrypoints")).add(body.get("url").asText());
            call.json(201, project);
        } else if (s.length == 3 && "activate".equals(s[2]) && body != null) {
            boolean enabled = body.path("enabled").asBoolean(false) && project.path("enabled").asBoolean(true);
            String queue = queue("hornet.queue.uri", "web_hornet_input");
            if (enabled) {
                new Thread(() -> crawl(project, queue), "hornet-" + project.get("id")).start();
            }
            call.json(200, Call.JSON.createObjectNode().put("crawling", enabled));
        } else {
            call.json(400, Call.error("unknown Hornet call"));
        }
    }

    private void crawl(ObjectNode project, String queue) {
        int depth = project.path("depth").asInt(1);
        boolean sameDomain = project.path("same_domain").asBoolean(true);
        Set<String> seen = new LinkedHashSet<>();
        Deque<Object[]> todo = new ArrayDeque<>();
        project.get("entrypoints").forEach(url -> todo.add(new Object[] {url.asText(), 0, URI.create(url.asText()).getHost()}));
        while (!todo.isEmpty() && seen.size() < MAX_PAGES) {
            Object[] next = todo.poll();
            String url = (String) next[0];
            if (!seen.add(url)) {
                continue;
            }
            try {
                HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(url)).build(),
                        HttpResponse.BodyHandlers.ofString());
                if (page.statusCode() != 200) {
                    continue;
                }
                Map<String, Object> headers = new HashMap<>();
                headers.put("project_id", project.get("id").asText());
                headers.put("title", title(page.body()));
                headers.put("normalized_url", url);
                Rabbit.publish(queue, headers, "");
                if ((int) next[1] < depth) {
                    for (String link : links(url, page.body())) {
                        if (!sameDomain || next[2].equals(URI.create(link).getHost())) {
                            todo.add(new Object[] {link, (int) next[1] + 1, next[2]});
                        }
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                System.err.println("Hornet stand-in: " + url + ": " + e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static List<String> links(String base, String html) {
        List<String> links = new ArrayList<>();
        Matcher m = LINK.matcher(html);
        while (m.find()) {
            try {
                URI link = URI.create(base).resolve(m.group(1).trim());
                if (link.getScheme() != null && link.getScheme().startsWith("http")) {
                    links.add(link.toString());
                }
            } catch (IllegalArgumentException e) {
                // not a link that can be followed
            }
        }
        return links;
    }

    private static String title(String html) {
        Matcher m = TITLE.matcher(html);
        return m.find() ? m.group(1).trim() : "";
    }

    void sourcebox(Call call) throws IOException, InterruptedException {
        // Only the presence of X-Api-Key is checked, so any non-blank key is accepted, whereas a
        // service that issues keys would reject one it does not know.
        if (OsintStandIn.isBlank(call.header("X-Api-Key"))) {
            call.json(401, Call.error("missing X-Api-Key"));
            return;
        }
        String[] s = call.segments("/sourcebox/");
        JsonNode body = call.json();
        if (s.length == 1 && "sources".equals(s[0]) && "POST".equals(call.method) && body != null) {
            String key = "src" + sourceKeys.incrementAndGet();
            sources.put(key, ((ObjectNode) body).put("sourcekey", key));
            call.json(200, Call.JSON.createObjectNode().put("sourcekey", key));
        } else if (s.length == 1 && "sources".equals(s[0]) && "PUT".equals(call.method) && body != null) {
            ObjectNode source = sources.get(body.path("sourcekey").asText(""));
            if (source == null) {
                call.json(body.hasNonNull("sourcekey") ? 404 : 400, Call.error("a known sourcekey is required"));
                return;
            }
            body.fields().forEachRemaining(f -> source.set(f.getKey(), f.getValue()));
            call.json(200, source);
        } else if (s.length == 3 && "sources".equals(s[0]) && "documents".equals(s[2])) {
            ObjectNode source = sources.get(s[1]);
            if (source == null) {
                call.json(404, Call.error("unknown source " + s[1]));
                return;
            }
            ObjectNode answer = Call.JSON.createObjectNode();
            ArrayNode results = answer.putArray("results");
            if (source.path("active").asBoolean(true)) {
                if ("link".equals(source.path("mode").asText())) {
                    for (JsonNode url : source.path("urls")) {
                        collect(s[1], url.asText(), results);
                    }
                }
                results.addAll(store.where("sourcebox_documents", d -> s[1].equals(d.path("source").asText())));
            }
            call.json(200, answer);
        } else {
            call.json(400, Call.error("unknown SourceBox call"));
        }
    }

    /** The entries of a feed, or the page itself, as SourceBox documents. */
    private void collect(String key, String url, ArrayNode results) throws IOException, InterruptedException {
        HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        if (page.statusCode() != 200) {
            return;
        }
        Matcher items = ITEM.matcher(page.body());
        boolean feed = false;
        while (items.find()) {
            feed = true;
            String item = items.group();
            String link = tag(item, "link");
            if (link.isEmpty()) {
                Matcher href = LINK.matcher(item);
                link = href.find() ? href.group(1) : url;
            }
            String date = tag(item, "pubDate");
            results.addObject().put("source", key).put("docid", md5(link)).put("xurl", link)
                    .put("title", tag(item, "title")).put("description", text(tag(item, "description") + tag(item, "summary")))
                    .put("content", text(tag(item, "content") + tag(item, "description") + tag(item, "summary")))
                    .put("creationDate", date.isEmpty() ? tag(item, "updated") : date);
        }
        if (!feed) {
            results.addObject().put("source", key).put("docid", md5(url)).put("xurl", url).put("title", title(page.body()))
                    .put("description", "").put("content", text(page.body())).put("creationDate", Instant.now().toString());
        }
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(2).replaceAll("^<!\\[CDATA\\[|]]>$", "").trim() : "";
    }

    private static String text(String html) {
        return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]+>", " ")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    void centralProxy(Call call) throws IOException {
        String country = call.param("country", "");
        List<ObjectNode> proxies = store.where("proxies", p -> country.isEmpty() || country.equalsIgnoreCase(p.path("country").asText()));
        proxies.add(Call.JSON.createObjectNode().put("host", address.getHostString()).put("port", address.getPort()));
        if (!"/centralproxy/proxies/random".equals(call.path)) {
            call.json(404, Call.error("unknown proxy pool call"));
        } else {
            call.json(200, proxies.get(random.nextInt(proxies.size())));
        }
    }

    /** The endpoint of the system property, by default the RabbitMQ queue of that name as 011 declares it. */
    private static String queue(String property, String name) {
        return System.getProperty(property, "rabbitmq:" + name + "?autoDelete=false&routingKey=" + name + "_key&queue=" + name + "_queue");
    }

    void cryptome(Call call) throws IOException {
        String queue = queue("cryptome.queue.uri", "web_cryptome_input");
        if (!"POST".equals(call.method)) {
            call.json(405, Call.error("POST"));
            return;
        }
        int sent = 0;
        for (ObjectNode entry : store.list("cryptome_entries")) {
            String link = entry.path("link").asText();
            if (cryptomeSent.add(link)) {
                Map<String, Object> headers = new HashMap<>();
                headers.put("mc_doc_link", link);
                headers.put("text", entry.path("text").asText());
                Rabbit.publish(queue, headers, "");
                sent++;
            }
        }
        call.json(200, Call.JSON.createObjectNode().put("published", sent));
    }

    void metasearch(Call call) throws IOException {
        String uri = call.params.get("uri");
        String feedId = call.params.get("feed_id");
        if (uri == null || feedId == null) {
            call.json(400, Call.error("feed_id and uri are required"));
            return;
        }
        Query query = new Query(call.param("query", ""), "title", "text");
        List<ObjectNode> candidates = new ArrayList<>(store.list("metasearch_index"));
        String base = call.base(SiteStandIn.PREFIX);
        try (Stream<Path> files = Files.walk(site.folder())) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().matches("(?i).*\\.html?$"))::iterator) {
                String html = Files.readString(file);
                candidates.add(Call.JSON.createObjectNode().put("url", base + site.folder().relativize(file).toString().replace('\\', '/'))
                        .put("title", title(html)).put("text", text(html)));
            }
        }
        for (ObjectNode candidate : candidates) {
            if (!candidate.has("site")) {
                candidate.put("site", String.valueOf(URI.create(candidate.path("url").asText()).getHost()));
            }
        }
        List<ObjectNode> found = query.select(candidates);
        int published = 0;
        for (ObjectNode result : found.subList(0, Math.min(found.size(), call.intParam("max", 50)))) {
            ObjectNode message = Call.JSON.createObjectNode().put("feed_id", Integer.parseInt(feedId))
                    .put("url", result.path("url").asText()).put("title", result.path("title").asText()).put("engine", "stand-in");
            Rabbit.publish(uri, new HashMap<>(), message.toString());
            published++;
        }
        call.json(200, Call.JSON.createObjectNode().put("published", published));
    }
}
