package com.fenrerex.mediacentric.stubs.servicesagent;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * STAND-IN for a Facebook scraper process, as started by scrap_engine.sh : it serves
 * /scraper/status and /scraper/statistics on the given host and port. It holds no avatar and runs
 * no query, so it reports itself running and idle (status 0, process state 1) with its uptime.
 * Arguments : port, host (default localhost).
 */
public final class ScraperStandIn {

    private ScraperStandIn() {
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String host = args.length > 1 ? args[1] : "localhost";
        long started = System.currentTimeMillis();
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/scraper/status", ex -> StandInServer.reply(ex, 200, "application/json",
                "{\"status\":0,\"process_state\":1}"));
        server.createContext("/scraper/statistics", ex -> StandInServer.reply(ex, 200, "application/json",
                "{\"port\":" + port + ",\"host\":" + StandInServer.quote(host) + ",\"status\":0,\"uptime\":"
                        + (System.currentTimeMillis() - started) / 1000 + ",\"avatar_id\":null,\"process_state\":1}"));
        server.start();
    }
}
