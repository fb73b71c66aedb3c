package com.fenrerex.mediacentric.stubs.webcrawler;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.Executors;

/**
 * Starts the stand-ins of 011's outside web sites and services on this machine, all on one HTTP
 * server at 127.0.0.1:{webcrawler.stubs.port} (8098 unless set):
 * /site/ (static site over the folder webcrawler.stubs.site, default {java.io.tmpdir}/webcrawler-site),
 * /data/{store} (the stand-ins' data; a JSON file named by webcrawler.stubs.data is loaded first),
 * OSINT (/admin/config_profiles*, /api/), Shodan (/shodan/), /archive.org/, /archive.is/, /pastebin/,
 * /zone-h/, /darksearch/, /tumblr/, /hornet/, /sourcebox/, /centralproxy/, /cryptome/, /metasearch/.
 * Hornet and the Cryptome sensor publish to the Camel RabbitMQ endpoints of system properties
 * hornet.queue.uri and cryptome.queue.uri.
 */
public final class WebCrawlerStandIns {

    private WebCrawlerStandIns() {
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("webcrawler.stubs.port", 8098);
        start(port);
        System.out.println("011 web stand-ins listening on http://127.0.0.1:" + port + "/");
    }

    public static HttpServer start(int port) throws IOException {
        Store store = new Store();
        String data = System.getProperty("webcrawler.stubs.data");
        if (data != null && !data.isEmpty()) {
            store.load(new File(data));
        }
        SiteStandIn site = new SiteStandIn(Path.of(System.getProperty("webcrawler.stubs.site",
                System.getProperty("java.io.tmpdir") + "/webcrawler-site")));
        OsintStandIn osint = new OsintStandIn(store);
        ShodanStandIn shodan = new ShodanStandIn(store);
        ArchiveStandIns archives = new ArchiveStandIns(store, site);
        PastebinStandIn pastebin = new PastebinStandIn(store);
        ClientApiStandIns apis = new ClientApiStandIns(store);
        ServiceStandIns services = new ServiceStandIns(store, site);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(SiteStandIn.PREFIX, Call.of(site::handle));
        server.createContext("/data/", Call.of(store::handle));
        server.createContext("/admin/config_profiles", Call.of(osint::admin));
        server.createContext("/api/", Call.of(osint::api));
        server.createContext("/shodan/", Call.of(shodan::handle));
        server.createContext("/archive.org/", Call.of(archives::archiveOrg));
        server.createContext("/archive.is/", Call.of(archives::archiveIs));
        server.createContext("/pastebin/", Call.of(pastebin::handle));
        server.createContext("/zone-h/", Call.of(apis::zoneh));
        server.createContext("/darksearch/", Call.of(apis::darksearch));
        server.createContext("/tumblr/", Call.of(apis::tumblr));
        server.createContext("/hornet/", Call.of(services::hornet));
        server.createContext("/sourcebox/", Call.of(services::sourcebox));
        server.createContext("/centralproxy/", Call.of(services::centralProxy));
        server.createContext("/cryptome/", Call.of(services::cryptome));
        server.createContext("/metasearch/", Call.of(services::metasearch));
        server.start();
        return server;
    }
}
