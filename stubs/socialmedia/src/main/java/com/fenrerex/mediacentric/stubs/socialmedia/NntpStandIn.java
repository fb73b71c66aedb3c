package com.fenrerex.mediacentric.stubs.socialmedia;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for an NNTP news server (RFC 3977), for 010's NNTPServer (commons-net NNTPClient):
 * greeting, MODE READER, AUTHINFO USER/PASS, LIST [ACTIVE], GROUP, HEAD, BODY, ARTICLE, POST, QUIT.
 * Groups hold numbered articles (headers + body). They are loaded from a JSON document (system
 * property nntp.data, or {@link #load}): {"users":{"login":"password"} (none: no sign-in asked),
 * "groups":{"comp.test":[{"headers":{"From":..,"Subject":..}, "body":".."}]}}, and articles POSTed
 * over NNTP are filed in the groups of their Newsgroups header (a group is made on its first
 * article). Message-ID and Date are added when missing.
 */
public final class NntpStandIn {

    private final Map<String, List<String>> groups = new LinkedHashMap<>();
    private final Map<String, String> users = new HashMap<>();
    private final ServerSocket socket;

    public NntpStandIn(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public NntpStandIn start() {
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client), "nntp-client").start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "nntp-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public void stop() throws IOException {
        socket.close();
    }

    public synchronized void load(JsonNode doc) {
        doc.path("users").fields().forEachRemaining(e -> users.put(e.getKey(), e.getValue().asText()));
        doc.path("groups").fields().forEachRemaining(e -> {
            groups.computeIfAbsent(e.getKey(), g -> new ArrayList<>());
            for (JsonNode article : e.getValue()) {
                StringBuilder sb = new StringBuilder();
                article.path("headers").fields().forEachRemaining(h -> sb.append(h.getKey()).append(": ")
                        .append(h.getValue().asText()).append("\r\n"));
                if (!article.path("headers").has("Newsgroups")) {
                    sb.append("Newsgroups: ").append(e.getKey()).append("\r\n");
                }
                file(sb.append("\r\n").append(article.path("body").asText()).toString(), List.of(e.getKey()));
            }
        });
    }

    /** Files an article (headers, blank line, body) in each group; adds Message-ID and Date if missing. */
    private synchronized void file(String text, List<String> into) {
        String article = text.replaceFirst("(\r?\n)+$", "");
        String head = article.split("\r?\n\r?\n", 2)[0];
        String extra = "";
        if (!head.matches("(?is)(.*\n)?Message-ID:.*")) {
            extra += "Message-ID: <" + UUID.randomUUID() + "@localhost>\r\n";
        }
        if (!head.matches("(?is)(.*\n)?Date:.*")) {
            extra += "Date: " + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date()) + "\r\n";
        }
        for (String group : into) {
            groups.computeIfAbsent(group, g -> new ArrayList<>()).add(extra + article);
        }
    }

    private void serve(Socket client) {
        try (client;
             BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8))) {
            boolean signedIn = users.isEmpty();
            String login = null;
            String group = null;
            send(out, "200 localhost NNTP stand-in ready, posting allowed");
            String line;
            while ((line = in.readLine()) != null) {
                String[] cmd = line.trim().split("\\s+", 3);
                String verb = cmd[0].toUpperCase(Locale.ROOT);
                if ("QUIT".equals(verb)) {
                    send(out, "205 closing connection");
                    return;
                } else if ("AUTHINFO".equals(verb) && cmd.length == 3 && "USER".equalsIgnoreCase(cmd[1])) {
                    login = cmd[2];
                    send(out, "381 password required");
                } else if ("AUTHINFO".equals(verb) && cmd.length == 3 && "PASS".equalsIgnoreCase(cmd[1])) {
                    signedIn = login != null && cmd[2].equals(users.get(login));
                    send(out, signedIn ? "281 authentication accepted" : "481 authentication failed");
                } else if ("MODE".equals(verb)) {
                    send(out, "200 posting allowed");
                } else if (!signedIn) {
                    send(out, "480 authentication required");
                } else if ("LIST".equals(verb) && (cmd.length == 1 || "ACTIVE".equalsIgnoreCase(cmd[1]))) {
                    send(out, "215 list of newsgroups follows");
                    synchronized (this) {
                        groups.forEach((name, articles) -> send(out, name + " " + articles.size() + " "
                                + (articles.isEmpty() ? 0 : 1) + " y"));
                    }
                    send(out, ".");
                } else if ("GROUP".equals(verb) && cmd.length > 1) {
                    List<String> articles = articles(cmd[1]);
                    if (articles == null) {
                        send(out, "411 no such newsgroup");
                    } else {
                        group = cmd[1];
                        send(out, "211 " + articles.size() + " " + (articles.isEmpty() ? 0 : 1) + " " + articles.size() + " " + group);
                    }
                } else if ("HEAD".equals(verb) || "BODY".equals(verb) || "ARTICLE".equals(verb)) {
                    retrieve(out, verb, group, cmd.length > 1 ? cmd[1] : "");
                } else if ("POST".equals(verb)) {
                    send(out, "340 send article to be posted, end with <CR-LF>.<CR-LF>");
                    post(in, out);
                } else {
                    send(out, "500 unknown command");
                }
            }
        } catch (IOException e) {
            // client gone
        }
    }

    private synchronized List<String> articles(String group) {
        List<String> articles = groups.get(group);
        return articles == null ? null : new ArrayList<>(articles);
    }

    private void retrieve(PrintWriter out, String verb, String group, String number) {
        List<String> articles = group == null ? null : articles(group);
        long n = Http.asLong(number, -1);
        if (articles == null) {
            send(out, "412 no newsgroup selected");
        } else if (n < 1 || n > articles.size()) {
            send(out, "423 no article with that number");
        } else {
            String[] parts = articles.get((int) n - 1).split("\r?\n\r?\n", 2);
            Matcher id = Pattern.compile("(?im)^Message-ID:\\s*(\\S+)").matcher(parts[0]);
            String messageId = id.find() ? id.group(1) : "<0>";
            int code = "HEAD".equals(verb) ? 221 : "BODY".equals(verb) ? 222 : 220;
            send(out, code + " " + n + " " + messageId);
            String text = "HEAD".equals(verb) ? parts[0] : "BODY".equals(verb) ? (parts.length > 1 ? parts[1] : "")
                    : parts[0] + "\r\n\r\n" + (parts.length > 1 ? parts[1] : "");
            for (String l : text.split("\r?\n", -1)) {
                send(out, l.startsWith(".") ? "." + l : l);
            }
            send(out, ".");
        }
    }

    private void post(BufferedReader in, PrintWriter out) throws IOException {
        StringBuilder article = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null && !".".equals(line)) {
            article.append(line.startsWith("..") ? line.substring(1) : line).append("\r\n");
        }
        Matcher m = Pattern.compile("(?im)^Newsgroups:\\s*(.+)$").matcher(article.toString().split("\r\n\r\n", 2)[0]);
        if (!m.find()) {
            send(out, "441 posting failed: no Newsgroups header");
            return;
        }
        List<String> into = new ArrayList<>();
        for (String g : m.group(1).split(",")) {
            into.add(g.trim());
        }
        file(article.toString(), into);
        send(out, "240 article posted");
    }

    private static void send(PrintWriter out, String line) {
        out.print(line + "\r\n");
        out.flush();
    }
}
