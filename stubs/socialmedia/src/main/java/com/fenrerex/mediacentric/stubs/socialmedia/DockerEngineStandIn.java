package com.fenrerex.mediacentric.stubs.socialmedia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the Docker Engine API that 010's IRC bot routing drives through commons
 * DockerService (docker-java, daemon URI tcp://127.0.0.1:PORT): list, create, start, stop,
 * inspect and remove containers, create and start exec instances. Containers are kept in memory
 * with their image, name, running state and the commands run in them (an exec records its command
 * and ends at once, with no output); no process is run. Paths may carry an API version prefix
 * (/v1.xx/...).
 */
public final class DockerEngineStandIn {

    /** A container: name, image, running state, commands run in it. */
    public static final class Container {
        public final String id;
        public final String name;
        public final String image;
        public volatile boolean running;
        public final List<List<String>> commands = new ArrayList<>();

        Container(String id, String name, String image) {
            this.id = id;
            this.name = name;
            this.image = image;
        }
    }

    private final Map<String, Container> containers = new ConcurrentHashMap<>();
    private final Map<String, String> execs = new ConcurrentHashMap<>();
    private final Map<String, JsonNode> execCommands = new ConcurrentHashMap<>();
    private final HttpServer server;

    public DockerEngineStandIn(int port) throws IOException {
        server = Http.server(port);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The container of that name or id prefix, or null. */
    public Container container(String nameOrId) {
        for (Container c : containers.values()) {
            if (c.name.equals(nameOrId) || c.id.startsWith(nameOrId)) {
                return c;
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/", "/");
        String[] parts = path.substring(1).split("/");
        String method = ex.getRequestMethod();
        if (path.equals("/containers/json")) {
            ArrayNode list = Http.JSON.createArrayNode();
            boolean all = "1".equals(Http.params(ex).get("all")) || "true".equals(Http.params(ex).get("all"));
            for (Container c : containers.values()) {
                if (all || c.running) {
                    ObjectNode node = list.addObject().put("Id", c.id).put("Image", c.image)
                            .put("Status", c.running ? "Up" : "Exited (0)");
                    node.putArray("Names").add("/" + c.name);
                }
            }
            Http.reply(ex, 200, list);
        } else if (path.equals("/containers/create") && "POST".equals(method)) {
            JsonNode body = Http.JSON.readTree(Http.body(ex));
            String name = Http.params(ex).getOrDefault("name", UUID.randomUUID().toString().substring(0, 8));
            if (container(name) != null) {
                Http.reply(ex, 409, "{\"message\":\"Conflict. The container name /" + name + " is already in use\"}");
                return;
            }
            Container c = new Container(UUID.randomUUID().toString().replace("-", "") + "0000000000000000000000000000000", name,
                    body.path("Image").asText());
            containers.put(c.id, c);
            Http.reply(ex, 201, "{\"Id\":\"" + c.id + "\",\"Warnings\":null}");
        } else if (parts.length >= 2 && parts[0].equals("containers")) {
            Container c = container(parts[1]);
            if (c == null) {
                Http.reply(ex, 404, "{\"message\":\"No such container: " + parts[1] + "\"}");
                return;
            }
            String action = parts.length > 2 ? parts[2] : "";
            if ("DELETE".equals(method)) {
                containers.remove(c.id);
                Http.reply(ex, 204, "");
            } else if (action.equals("json")) {
                ObjectNode node = Http.JSON.createObjectNode().put("Id", c.id).put("Name", "/" + c.name).put("Image", c.image);
                node.putObject("State").put("Running", c.running).put("Paused", false).put("Pid", c.running ? 1 : 0)
                        .put("ExitCode", 0).put("StartedAt", "0001-01-01T00:00:00Z").put("FinishedAt", "0001-01-01T00:00:00Z");
                node.putObject("Config").put("Image", c.image);
                Http.reply(ex, 200, node);
            } else if (action.equals("start") || action.equals("stop")) {
                boolean unchanged = c.running == action.equals("start");
                c.running = action.equals("start");
                Http.reply(ex, unchanged ? 304 : 204, "");
            } else if (action.equals("exec")) {
                String execId = UUID.randomUUID().toString().replace("-", "");
                execs.put(execId, c.id);
                execCommands.put(execId, Http.JSON.readTree(Http.body(ex)).path("Cmd"));
                Http.reply(ex, 201, "{\"Id\":\"" + execId + "\"}");
            } else {
                Http.reply(ex, 404, "{\"message\":\"page not found\"}");
            }
        } else if (parts.length == 3 && parts[0].equals("exec") && parts[2].equals("start") && execs.containsKey(parts[1])) {
            Container c = containers.get(execs.get(parts[1]));
            List<String> command = new ArrayList<>();
            execCommands.get(parts[1]).forEach(arg -> command.add(arg.asText()));
            if (c != null) {
                synchronized (c.commands) {
                    c.commands.add(command);
                }
            }
            ex.getResponseHeaders().set("Content-Type", "application/vnd.docker.raw-stream");
            ex.sendResponseHeaders(200, -1);
            ex.close();
        } else {
            Http.reply(ex, 404, "{\"message\":\"page not found\"}");
        }
    }
}
