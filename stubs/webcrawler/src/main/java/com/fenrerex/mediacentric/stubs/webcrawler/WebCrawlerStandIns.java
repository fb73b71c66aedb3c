package com.fenrerex.mediacentric.stubs.webcrawler;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Starts the stand-ins of 011's outside web sites and services on this machine, all on one HTTP
 * server at 127.0.0.1:{webcrawler.stubs.port} (8098 unless set):
 * /site/ (static site over the folder webcrawler.stubs.site, default {java.io.tmpdir}/webcrawler-site),
 * /data/{store} (the stand-ins' data; a JSON file named by webcrawler.stubs.data is loaded first),
 * OSINT (/admin/config_profiles*, /api/), Shodan (/shodan/), /archive.org/, /archive.is/, /pastebin/,
 * /zone-h/, /darksearch/, /tumblr/, /hornet/, /sourcebox/, /centralproxy/, /cryptome/, /metasearch/.
 * stubs/webcrawler/data holds a small data set for manual runs: sample.json (webcrawler.stubs.data)
 * and the pages of site/ (webcrawler.stubs.site).
 * Hornet and the Cryptome sensor publish to the Camel RabbitMQ endpoints of system properties
 * hornet.queue.uri and cryptome.queue.uri. With webcrawler.stubs.https.port set, the same paths are
 * also served over TLS there (self-signed certificate for 127.0.0.1), as the dark-web search API
 * and document server are.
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
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Map<String, Call.Handler> contexts = contexts(store, site, server.getAddress());
        serve(server, contexts);
        Integer httpsPort = Integer.getInteger("webcrawler.stubs.https.port");
        if (httpsPort != null) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
            serve(https, contexts);
            System.out.println("011 web stand-ins also on https://127.0.0.1:" + httpsPort + "/");
        }
        return server;
    }

    private static Map<String, Call.Handler> contexts(Store store, SiteStandIn site, InetSocketAddress address) {
        OsintStandIn osint = new OsintStandIn(store);
        ShodanStandIn shodan = new ShodanStandIn(store);
        ArchiveStandIns archives = new ArchiveStandIns(store, site);
        PastebinStandIn pastebin = new PastebinStandIn(store);
        ClientApiStandIns apis = new ClientApiStandIns(store);
        ServiceStandIns services = new ServiceStandIns(store, site, address);
        Map<String, Call.Handler> contexts = new LinkedHashMap<>();
        contexts.put(SiteStandIn.PREFIX, site::handle);
        contexts.put("/data/", store::handle);
        contexts.put("/admin/config_profiles", osint::admin);
        contexts.put("/api/", osint::api);
        contexts.put("/shodan/", shodan::handle);
        contexts.put("/archive.org/", archives::archiveOrg);
        contexts.put("/archive.is/", archives::archiveIs);
        contexts.put("/pastebin/", pastebin::handle);
        contexts.put("/zone-h/", apis::zoneh);
        contexts.put("/darksearch/", apis::darksearch);
        contexts.put("/tumblr/", apis::tumblr);
        contexts.put("/hornet/", services::hornet);
        contexts.put("/sourcebox/", services::sourcebox);
        contexts.put("/centralproxy/", services::centralProxy);
        contexts.put("/cryptome/", services::cryptome);
        contexts.put("/metasearch/", services::metasearch);
        return contexts;
    }

    private static void serve(HttpServer server, Map<String, Call.Handler> contexts) {
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", Call.dispatcher(contexts));
        server.start();
    }

    /** A TLS context with a certificate for 127.0.0.1/localhost made by the JDK's keytool. */
    private static SSLContext selfSigned() throws IOException {
        Path store = Files.createTempDirectory("webcrawler-stubs").resolve("server.p12");
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", new String(password)).inheritIO().start();
        try {
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the certificate");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS set-up failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }
}
