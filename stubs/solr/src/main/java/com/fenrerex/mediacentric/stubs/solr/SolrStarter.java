/*
 * Starter of a served host: runs Solr 8.11.2 in this JVM (JettySolrRunner from solr-core) on
 * http://localhost:<solr.port>/solr, with the Solr home that 004_indexer ships in its resources
 * (solr/: the cores mediacentric and clusterings on the configset _default) and 004's Solr plug-ins
 * (indexer.solr) on the server's classpath.
 */
package com.fenrerex.mediacentric.stubs.solr;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;

/**
 * Settings (system properties): solr.port (default 8983), solr.home.dir (the server folder the
 * shipped Solr home is copied into, its index data kept between runs; default target/solr-home).
 * Runs until the process is stopped.
 */
public final class SolrStarter {

    private SolrStarter() {
    }

    public static void main(String[] args) throws Exception {
        Path home = Paths.get(System.getProperty("solr.home.dir", "target/solr-home")).toAbsolutePath();
        copySolrHome(home);
        if (System.getProperty("solr.log.dir") == null)
            System.setProperty("solr.log.dir", home.resolve("logs").toString());
        int port = Integer.parseInt(System.getProperty("solr.port", "8983"));
        JettySolrRunner solr = new JettySolrRunner(home.toString(),
                JettyConfig.builder().setPort(port).setContext("/solr").stopAtShutdown(true).build());
        solr.start();
        System.out.println("Solr 8.11.2 ready: http://localhost:" + port + "/solr (cores "
                + solr.getCoreContainer().getAllCoreNames() + ")");
        new CountDownLatch(1).await();
    }

    /** Copies the classpath folder solr/ (from 004's jar or classes folder) over the server folder. */
    private static void copySolrHome(Path home) throws IOException, URISyntaxException {
        URI uri = SolrStarter.class.getClassLoader().getResource("solr/solr.xml").toURI();
        try (FileSystem jar = "jar".equals(uri.getScheme())
                ? FileSystems.newFileSystem(uri, Collections.emptyMap()) : null;
             Stream<Path> files = Files.walk(Paths.get(uri).getParent())) {
            Path source = Paths.get(uri).getParent();
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = home.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
