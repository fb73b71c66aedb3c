// Stand-in for Pastebin as 011 reads it: the archive page and the paste pages (scraped), the
// "since" scraping API and the paste archive search service, all over one store of pastes.
package com.fenrerex.mediacentric.stubs.webcrawler;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Store "pastes": {key, title, user, date (ISO instant), syntax, views, expire, content}. Paste
 * addresses are {base}/pastebin/{key}.
 * <ul>
 * <li>GET /pastebin/archive: the newest pastes as archive-page rows (link, title, age, syntax).</li>
 * <li>GET /pastebin/{key}: the paste page (div.paste_box_line1 title; div.paste_box_line2 author
 * link /u/{user}, span[title] date "EEEE d'th' 'of' MMMM yyyy hh:mm:ss a 'UTC'", views, expiry;
 * div#code_buttons syntax; textarea#paste_code content); GET /pastebin/raw/{key}: the text.</li>
 * <li>GET /pastebin/api/since?since=&max_results=[&ignore_code=true] (header X-Access-Token): the
 * pastes created at or after since, oldest first, as {"entries": [{uid, url, title, syntax_name,
 * created_at, posted_date_str, raw_content}]}; ignore_code=true leaves raw_content out.</li>
 * <li>GET /pastebin/search?q=&fq=&sort=&fl=&rows=&start=&broadcaster= (header X-Access-Token): a
 * Solr-style answer over the pastes as index documents (publication_id, publication_unique_id,
 * link, publication_date, collected_date, meta_syntax, title, content, broadcaster
 * "Pastebin.com").</li>
 * </ul>
 */
final class PastebinStandIn {

    private static final DateTimeFormatter PAGE_DATE = DateTimeFormatter.ofPattern("EEEE d", Locale.ENGLISH);
    private static final DateTimeFormatter PAGE_DATE_END = DateTimeFormatter.ofPattern("'of' MMMM yyyy hh:mm:ss a 'UTC'",
            Locale.ENGLISH);

    private final Store store;

    PastebinStandIn(Store store) {
        this.store = store;
    }

    void handle(Call call) throws IOException {
        String base = call.base("/pastebin/");
        String[] s = call.segments("/pastebin/");
        if (s.length == 1 && s[0].equals("archive")) {
            call.html(200, archivePage());
        } else if (s.length == 2 && s[0].equals("api") && s[1].equals("since")) {
            // Any non-blank X-Access-Token is accepted, both here and for the search below,
            // because the stub never checks the token's value, unlike a service that validates the
            // tokens it issues.
            if (OsintStandIn.isBlank(call.header("X-Access-Token"))) {
                call.json(401, Call.error("missing X-Access-Token"));
                return;
            }
            since(call, base);
        } else if (s.length == 1 && s[0].equals("search")) {
            if (OsintStandIn.isBlank(call.header("X-Access-Token"))) {
                call.json(401, Call.error("missing X-Access-Token"));
                return;
            }
            List<ObjectNode> docs = new ArrayList<>();
            for (ObjectNode paste : store.list("pastes")) {
                docs.add(Call.JSON.createObjectNode().put("publication_id", paste.path("key").asText())
                        .put("publication_unique_id", "pastebin_" + paste.path("key").asText())
                        .put("link", base + paste.path("key").asText())
                        .put("publication_date", paste.path("date").asText())
                        .put("collected_date", paste.path("date").asText())
                        .put("meta_syntax", paste.path("syntax").asText("None"))
                        .put("title", paste.path("title").asText())
                        .put("content", paste.path("content").asText())
                        .put("broadcaster", "Pastebin.com"));
            }
            Query query = new Query(call.param("q", ""), "title", "content").add(call.params.get("fq"));
            if (call.params.containsKey("broadcaster")) {
                query.add("broadcaster:\"" + call.params.get("broadcaster") + "\"");
            }
            List<ObjectNode> found = query.select(docs);
            Query.sort(found, call.params.get("sort"));
            call.json(200, Query.solrAnswer(found, call));
        } else if (s.length == 2 && s[0].equals("raw")) {
            ObjectNode paste = store.find("pastes", "key", s[1]);
            if (paste == null) {
                call.html(404, "Not Found");
            } else {
                call.send(200, "text/plain; charset=utf-8", paste.path("content").asText().getBytes(StandardCharsets.UTF_8));
            }
        } else if (s.length == 1) {
            ObjectNode paste = store.find("pastes", "key", s[0]);
            if (paste == null) {
                call.html(404, "<html><body><div class=\"content_title\">This page is no longer available.</div></body></html>");
            } else {
                call.html(200, pastePage(paste));
            }
        } else {
            call.html(404, "Not Found");
        }
    }

    private void since(Call call, String base) throws IOException {
        String since = call.param("since", "1970-01-01T00:00:00Z");
        List<ObjectNode> found = store.where("pastes", p -> !Instant.parse(p.path("date").asText()).isBefore(Instant.parse(since)));
        found.sort(Comparator.comparing(p -> Instant.parse(p.path("date").asText())));
        found = found.subList(0, Math.min(found.size(), call.intParam("max_results", 100)));
        boolean ignoreCode = "true".equals(call.params.get("ignore_code"));
        ObjectNode answer = Call.JSON.createObjectNode();
        ArrayNode entries = answer.putArray("entries");
        for (ObjectNode paste : found) {
            ObjectNode entry = entries.addObject().put("uid", paste.path("key").asText())
                    .put("url", base + paste.path("key").asText()).put("title", paste.path("title").asText())
                    .put("syntax_name", paste.path("syntax").asText("None")).put("created_at", paste.path("date").asText())
                    .put("posted_date_str", pageDate(paste.path("date").asText()));
            if (!ignoreCode) {
                entry.put("raw_content", paste.path("content").asText());
            }
        }
        call.json(200, answer);
    }

    private String archivePage() {
        List<ObjectNode> pastes = new ArrayList<>(store.list("pastes"));
        pastes.sort(Comparator.comparing((ObjectNode p) -> p.path("date").asText()).reversed());
        StringBuilder page = new StringBuilder("<html><body><table class=\"maintable\">\n<tr><th>Name / Title</th>"
                + "<th>Posted</th><th>Syntax</th></tr>\n");
        for (ObjectNode paste : pastes.subList(0, Math.min(50, pastes.size()))) {
            String syntax = paste.path("syntax").asText("None");
            page.append("<tr>\n<td><img src=\"/i/t.gif\"  class=\"i_p0\" alt=\"\" border=\"0\" /><a href=\"/")
                    .append(paste.path("key").asText()).append("\">").append(ArchiveStandIns.escape(paste.path("title").asText()))
                    .append("</a></td>\n<td>").append(age(paste.path("date").asText())).append(" ago</td>\n")
                    .append("<td align=\"right\"><a href=\"/archive/").append(syntax.toLowerCase(Locale.ROOT)).append("\">")
                    .append(ArchiveStandIns.escape(syntax)).append("</a></td>\n</tr>\n");
        }
        return page.append("</table></body></html>").toString();
    }

    private static String age(String date) {
        long seconds = Math.max(0, Duration.between(Instant.parse(date), Instant.now()).getSeconds());
        if (seconds < 60) {
            return seconds + " sec";
        } else if (seconds < 3600) {
            return seconds / 60 + " min";
        } else if (seconds < 86400) {
            return seconds / 3600 + (seconds < 7200 ? " hour" : " hours");
        }
        return seconds / 86400 + (seconds < 172800 ? " day" : " days");
    }

    /** "Monday 1st of January 2024 10:00:00 AM UTC", as Pastebin titles its dates. */
    static String pageDate(String isoDate) {
        ZonedDateTime date = Instant.parse(isoDate).atZone(ZoneOffset.UTC);
        int day = date.getDayOfMonth();
        String suffix = day % 10 == 1 && day != 11 ? "st" : day % 10 == 2 && day != 12 ? "nd" : day % 10 == 3 && day != 13 ? "rd" : "th";
        return PAGE_DATE.format(date) + suffix + " " + PAGE_DATE_END.format(date);
    }

    private static String pastePage(ObjectNode paste) {
        String user = paste.path("user").asText("");
        String syntax = paste.path("syntax").asText("None");
        return "<html><head><title>" + ArchiveStandIns.escape(paste.path("title").asText()) + " - Pastebin.com</title></head><body>\n"
                + "<div class=\"paste_box_info\"><div class=\"paste_box_line1\"><h1>"
                + ArchiveStandIns.escape(paste.path("title").asText()) + "</h1></div>\n"
                + "<div class=\"paste_box_line2\">By: <a href=\"/u/" + user + "\">" + (user.isEmpty() ? "a guest" : user)
                + "</a> on <span title=\"" + pageDate(paste.path("date").asText()) + "\">"
                + paste.path("date").asText().substring(0, 10) + "</span> | Syntax: <a href=\"/archive/"
                + syntax.toLowerCase(Locale.ROOT) + "\">" + syntax + "</a> | Size: "
                + paste.path("content").asText().length() + " B | Views: <img class=\"i_v\" src=\"/i/t.gif\" />"
                + paste.path("views").asInt() + "<img class=\"i_e\" src=\"/i/t.gif\" /> | Expires: <img class=\"i_x\" "
                + "src=\"/i/t.gif\" />" + paste.path("expire").asText("Never") + "</div></div>\n"
                + "<div id=\"code_buttons\"><span><a class=\"buttonsm\" href=\"/raw/" + paste.path("key").asText()
                + "\">raw</a></span><span><a class=\"buttonsm\" href=\"/archive/" + syntax.toLowerCase(Locale.ROOT) + "\">"
                + syntax + "</a></span></div>\n<textarea id=\"paste_code\" name=\"paste_code\">"
                + ArchiveStandIns.escape(paste.path("content").asText()) + "</textarea>\n</body></html>";
    }
}
