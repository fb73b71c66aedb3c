/*
 * Prepares the settings that every coredb test reads, once per test JVM. The static initialiser
 * starts an in-memory MongoDB server and creates a temporary repository directory. It then writes
 * a properties file pointing at the MariaDB test database, that MongoDB and that repository, and
 * installs the file both as a system property and as the ApplicationProperties manager. Because
 * this runs when the class is loaded, any call on the class does it first, even the empty load().
 * dataManager() then builds the Spring beans on those settings and gives every caller the same
 * DataManager.
 */
package com.fenrerex.mediacentric.coredb;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.PropertiesManager;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

import org.springframework.context.support.GenericXmlApplicationContext;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Settings of the tests: the local MariaDB test database (mediacentric_test, created by .ci/run), an
 * in-JVM MongoDB (mongo-java-server) and a temporary local repository.
 */
public final class TestSettings {

    /**
     * Set once in the static block; tests resolve expected feed root directories under it.
     */
    public static final Path REPOSITORY;

    /**
     * Null until the first dataManager() call; the method's lock guards the check and the
     * assignment.
     */
    private static DataManager dataManager;

    static {
        try {
            MongoServer mongo = new MongoServer(new MemoryBackend());
            // The port this bind answers with is written into mongodb.uri, so the settings point
            // at the server that is running.
            InetSocketAddress address = mongo.bind();
            REPOSITORY = Files.createTempDirectory("coredb-repo");
            Path settings = Files.createTempFile("coredb", ".properties");
            Files.writeString(settings, String.join("\n",
                    "coredb.jdbc.url=jdbc:mariadb://localhost:3306/mediacentric_test",
                    "coredb.jdbc.user=mediacentric",
                    "coredb.jdbc.password=mediacentric",
                    "mongodb.uri=mongodb://localhost:" + address.getPort(),
                    "mongodb.database=coredbtest",
                    "local.path.repository=" + REPOSITORY));
            System.setProperty("osint.properties.path", settings.toString());
            ApplicationProperties.getInstance().setPropertiesManager(new PropertiesManager(List.of(settings.toString())));
        } catch (IOException ex) {
            // Either failure stops the class from initialising, so every later use of TestSettings
            // fails as well.
            throw new UncheckedIOException(ex);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private TestSettings() {
    }

    /** The "dataManager" bean of spring/commons-context.xml + spring/coredb-context.xml on the test settings. */
    public static synchronized DataManager dataManager() {
        // The contexts are built only on the first call; every later call returns the same bean,
        // so all test classes share it.
        if (dataManager == null) {
            GenericXmlApplicationContext context = new GenericXmlApplicationContext(
                    "classpath*:spring/commons-context.xml", "classpath*:spring/coredb-context.xml");
            dataManager = context.getBean("dataManager", DataManager.class);
        }
        return dataManager;
    }

    /** Loads the settings (and the in-JVM MongoDB) without the database. */
    public static void load() {
        // the static initialiser does the work
    }
}
