// Stand-ins for archive.org (advanced search and item details; the files themselves are served by
// the site, under site/archive.org/download/{id}/{file}) and archive.is (search result page and
// archived pages), as 011's archive crawlers call them.
package com.fenrerex.mediacentric.stubs.webcrawler;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

/**
 * archive.org (store archiveorg_items: {identifier, publicdate, title, description, subject, dir,
 * metadata{...}, files{name: {source, format, size...}}}):
 * GET /archive.org/advancedsearch.php?q=&rows=&fl[]=&callback= answers the items matching q (words
 * in title, description, subject; publicdate:[a TO b]) as {"response": {"numFound", "docs"}},
 * wrapped in callback(...) when a callback is named; GET /archive.org/details/{id} answers the item.
 * archive.is (store archiveis_snapshots: {id, url, date, title, html or file (a site path)}):
 * GET /archive.is/search/?q= answers a result page (div.gs-title > a.gs-title links to the
 * snapshots whose url or title hold the words); GET /archive.is/{id} answers that snapshot;
 * GET /archive.is/[yyyyMMddHHmmss/]{url or domain} answers the newest snapshot of that address taken
 * at or before the date.
 */
final class ArchiveStandIns {

    private final Store store;
    private final SiteStandIn site;

    ArchiveStandIns(Store store, SiteStandIn site) {
        this.store = store;
        this.site = site;
    }

    void archiveOrg(Call call) throws IOException {
        String[] s = call.segments("/archive.org/");
        if (s.length == 1 && s[0].equals("advancedsearch.php")) {
            List<ObjectNode> found = new Query(call.param("q", ""), "title", "description", "subject", "identifier")
                    .select(store.list("archiveorg_items"));
            Query.sort(found, call.param("sort[]", call.param("sort", "publicdate desc")));
            String fields = call.param("fl[]", call.param("fl", "identifier"));
            call.params.put("fl", fields);
            String json = Call.JSON.writeValueAsString(Query.solrAnswer(found, call));
            String callback = call.params.get("callback");
            call.send(200, "application/javascript; charset=utf-8",
                    (callback == null ? json : callback + "(" + json + ")").getBytes(StandardCharsets.UTF_8));
        } else if (s.length == 2 && (s[0].equals("details") || s[0].equals("metadata"))) {
            ObjectNode item = store.find("archiveorg_items", "identifier", s[1]);
            if (item == null) {
                call.json(404, Call.error("Item not found: " + s[1]));
            } else {
                call.json(200, item);
            }
        } else {
            call.json(404, Call.error("unknown archive.org call"));
        }
    }

    void archiveIs(Call call) throws IOException {
        String base = call.base("/archive.is/");
        String rest = call.path.length() > "/archive.is/".length() ? call.path.substring("/archive.is/".length()) : "";
        List<ObjectNode> snapshots = store.list("archiveis_snapshots");
        if (rest.equals("search") || rest.equals("search/")) {
            List<ObjectNode> found = new Query(call.param("q", ""), "url", "title").select(snapshots);
            StringBuilder page = new StringBuilder("<html><head><title>archive.is search</title></head><body>");
            for (ObjectNode snapshot : found) {
                page.append("<div class=\"gsc-webResult\"><div class=\"gs-title\"><a class=\"gs-title\" href=\"")
                        .append(base).append(snapshot.path("id").asText()).append("\">")
                        .append(escape(snapshot.path("title").asText(snapshot.path("url").asText()))).append("</a></div></div>\n");
            }
            page.append("<div class=\"gsc-cursor\"><div class=\"gsc-cursor-page\">1</div></div></body></html>");
            call.html(200, page.toString());
            return;
        }
        ObjectNode snapshot = store.find("archiveis_snapshots", "id", rest);
        if (snapshot == null) {
            String date = rest.matches("\\d{14}/.*") ? rest.substring(0, 14) : null;
            String address = date == null ? rest : rest.substring(15);
            List<ObjectNode> found = store.where("archiveis_snapshots", x -> x.path("url").asText().contains(address)
                    && (date == null || compact(x.path("date").asText()).compareTo(date) <= 0));
            found.sort(Comparator.comparing((ObjectNode x) -> x.path("date").asText()).reversed());
            snapshot = found.isEmpty() ? null : found.get(0);
        }
        if (snapshot == null) {
            call.html(404, "<html><body>No results</body></html>");
        } else if (snapshot.has("file")) {
            Path file = site.file(snapshot.path("file").asText());
            if (file == null || !Files.isRegularFile(file)) {
                call.html(404, "<html><body>Missing snapshot file</body></html>");
            } else {
                call.send(200, SiteStandIn.type(file.toString()), Files.readAllBytes(file));
            }
        } else {
            call.html(200, snapshot.path("html").asText(""));
        }
    }

    /** 2024-01-31T10:20:30Z as 20240131102030. */
    private static String compact(String isoDate) {
        String digits = isoDate.replaceAll("\\D", "");
        return (digits + "00000000000000").substring(0, 14);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
