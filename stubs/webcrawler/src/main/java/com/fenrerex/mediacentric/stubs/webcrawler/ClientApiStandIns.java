// Stand-ins for three JSON APIs 011's collectors poll: the Zone-H defacement API, the dark-web
// search API (its documents and screenshots are served by the site, under the folder given as
// docsUrlsPrefix) and the Tumblr v2 blog API (posts by id).
package com.fenrerex.mediacentric.stubs.webcrawler;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * <ul>
 * <li>Zone-H (store zoneh_attacks: objects of the API's form: id, notifier_name, targeted_url,
 * mirror_url, created_at, saved_at, is_detailed, section, snapshot_raster_url, ...): GET
 * /zone-h/api?since=&max_results=[&sections=a,b][&client_id=] (header X-Access-Token) answers
 * {"attacks": [...]} created at or after since, oldest first.</li>
 * <li>Dark-web search (store darksearch_docs: {uid, link, domain_name, title[], content[],
 * timestamp, file_path, screenshot_path, content_type, hash_md5, tags[]...}): GET
 * /darksearch/api?q=&fq=&sort=&fl=&rows=&start= (header Authorization) answers a Solr-style page.</li>
 * <li>Tumblr (store tumblr_posts: {blog (host name), id, type, date, photos[], url, body...}; store
 * tumblr_blogs: {name, title, description}): GET /tumblr/v2/blog/{blog}/posts?id=&api_key= answers
 * {"meta", "response": {"blog", "posts"}}; a blank api_key answers 401.</li>
 * </ul>
 */
final class ClientApiStandIns {

    private final Store store;

    ClientApiStandIns(Store store) {
        this.store = store;
    }

    void zoneh(Call call) throws IOException {
        if (OsintStandIn.isBlank(call.header("X-Access-Token"))) {
            call.json(401, Call.error("missing X-Access-Token"));
            return;
        }
        String since = call.param("since", "");
        List<String> sections = call.params.containsKey("sections")
                ? Arrays.asList(call.params.get("sections").split(",")) : null;
        List<ObjectNode> found = store.where("zoneh_attacks", a -> a.path("created_at").asText().compareTo(since) >= 0
                && (sections == null || sections.contains(a.path("section").asText("archive"))));
        found.sort(Comparator.comparing(a -> a.path("created_at").asText()));
        ObjectNode answer = Call.JSON.createObjectNode();
        ArrayNode attacks = answer.putArray("attacks");
        found.subList(0, Math.min(found.size(), call.intParam("max_results", 100))).forEach(attacks::add);
        call.json(200, answer);
    }

    void darksearch(Call call) throws IOException {
        if (OsintStandIn.isBlank(call.header("Authorization"))) {
            call.json(401, Call.error("missing Authorization"));
            return;
        }
        List<ObjectNode> found = new Query(call.param("q", ""), "title", "content", "link", "tags")
                .add(call.params.get("fq")).select(store.list("darksearch_docs"));
        Query.sort(found, call.params.get("sort"));
        call.json(200, Query.solrAnswer(found, call));
    }

    void tumblr(Call call) throws IOException {
        String[] s = call.segments("/tumblr/v2/blog/");
        if (s.length != 2 || !"posts".equals(s[1])) {
            call.json(404, status(404, "Not Found"));
            return;
        }
        if (OsintStandIn.isBlank(call.params.get("api_key"))) {
            call.json(401, status(401, "Unauthorized"));
            return;
        }
        String blog = s[0];
        ObjectNode about = store.find("tumblr_blogs", "name", blog);
        String id = call.params.get("id");
        List<ObjectNode> posts = store.where("tumblr_posts", p -> blog.equals(p.path("blog").asText())
                && (id == null || id.equals(p.path("id").asText())));
        if (about == null) {
            call.json(404, status(404, "Not Found"));
            return;
        }
        posts.sort(Comparator.comparing((ObjectNode p) -> p.path("date").asText()).reversed());
        ObjectNode answer = status(200, "OK");
        ObjectNode response = answer.putObject("response");
        response.set("blog", about);
        response.putArray("posts").addAll(posts);
        response.put("total_posts", posts.size());
        call.json(200, answer);
    }

    private static ObjectNode status(int status, String message) {
        ObjectNode answer = Call.JSON.createObjectNode();
        answer.putObject("meta").put("status", status).put("msg", message);
        return answer;
    }
}
