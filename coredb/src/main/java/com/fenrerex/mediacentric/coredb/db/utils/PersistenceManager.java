/*
 * Builds the JPA factory of the "coredb" unit from the given connection settings, then runs the
 * bundled SQL scripts over the session's raw JDBC connection before the constructor returns.
 * Callers take short-lived EntityManagers from that one shared factory and end with close(). If
 * applying the scripts throws a runtime exception, the factory is closed and the exception
 * propagates, so no half-built manager reaches the caller.
 */
package com.fenrerex.mediacentric.coredb.db.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the JPA EntityManagerFactory of the "coredb" persistence unit on MariaDB. At start it applies
 * the schema and the reference rows (sql/schema.sql, sql/data.sql: idempotent statements), so a new
 * empty database is ready for the programs.
 */
public class PersistenceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(PersistenceManager.class);

    /**
     * Order matters: the schema script runs before the data script so the reference rows find
     * their tables.
     */
    static final String[] SCRIPTS = { "sql/schema.sql", "sql/data.sql" };

    private final EntityManagerFactory factory;

    public PersistenceManager(String url, String user, String password) {
        Map<String, String> props = new HashMap<>();
        props.put("javax.persistence.jdbc.url", url);
        props.put("javax.persistence.jdbc.user", user);
        props.put("javax.persistence.jdbc.password", password);
        // Map entries passed here take precedence over the same JDBC keys in the unit's
        // persistence.xml.
        factory = Persistence.createEntityManagerFactory("coredb", props);
        try {
            applyScripts();
        } catch (RuntimeException ex) {
            // The caller never gets a reference on failure, so the factory must be closed here or
            // its connections stay open.
            factory.close();
            throw ex;
        }
    }

    /** A new EntityManager; the caller closes it. */
    public EntityManager getNewEntityManager() {
        return factory.createEntityManager();
    }

    EntityManagerFactory getFactory() {
        return factory;
    }

    public void close() {
        factory.close();
    }

    private void applyScripts() {
        EntityManager em = getNewEntityManager();
        try {
            // doWork hands over the JDBC Connection behind the session, so the scripts run as
            // plain statements outside any entity mapping.
            em.unwrap(Session.class).doWork(this::runScripts);
        } finally {
            em.close();
        }
    }

    private void runScripts(Connection connection) throws SQLException {
        for (String script : SCRIPTS) {
            try (InputStream in = PersistenceManager.class.getClassLoader().getResourceAsStream(script);
                    Statement statement = connection.createStatement()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Statements end with a semicolon, optional spaces and a newline: "CREATE TABLE a
                // (...);\nINSERT ...;\n" yields two statements and an empty tail, while a
                // semicolon not followed by a line break stays inside its statement.
                for (String sql : text.split(";\\s*\\n")) {
                    // Multiline mode blanks every line starting with "--", so a piece made only of
                    // comments becomes empty and is skipped.
                    String trimmed = sql.replaceAll("(?m)^--.*$", "").trim();
                    if (!trimmed.isEmpty()) {
                        statement.execute(trimmed);
                    }
                }
                // JDBC commit throws when auto-commit is on, hence the check.
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
                LOGGER.info("coredb: applied {}", script);
            } catch (IOException ex) {
                // Rewrapped because the doWork callback may only throw SQLException.
                throw new SQLException("Cannot read " + script, ex);
            }
        }
    }
}
