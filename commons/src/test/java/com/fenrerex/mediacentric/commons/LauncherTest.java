/*
 * Boots an anonymous AbstractLauncher on Spring config locations, using an external properties
 * file named by a system property. It then checks the found flag, the bean check of test(), and
 * the values that reach the ApplicationProperties singleton. The property and the launcher's
 * context outlive a test, so the cleanup clears the one and closes the other.
 */
package com.fenrerex.mediacentric.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

    private static final String PROPERTY = "osint.properties.path";

    @TempDir
    Path dir;

    private AbstractLauncher launcher;

    @AfterEach
    void close() {
        // Cleared so the next test sees no file path left by this one.
        System.clearProperty(PROPERTY);
        // Skips a context the test has already closed.
        if (launcher != null && launcher.getApplicationContext().isActive()) {
            launcher.getApplicationContext().close();
        }
    }

    private AbstractLauncher boot(String... configPath) throws Exception {
        // Stored in the field before boot, so the cleanup still sees it if boot throws.
        launcher = new AbstractLauncher() {
        };
        // The properties file is found through the named system property, so each test sets that
        // property before calling boot.
        launcher.setApplicationContext(configPath, launcher.getPropertiesApplicationContext(PROPERTY));
        launcher.boot();
        return launcher;
    }

    @Test
    void bootsOnTheExternalPropertiesAndChecksMandatoryBeans() throws Exception {
        Path file = dir.resolve("osint.properties");
        Files.writeString(file, "greeting.text=hello\nmodules.conf=/etc/mc/modules\n");
        System.setProperty(PROPERTY, file.toString());

        boot("classpath*:spring/commons-context.xml", "spring/launcher-test-context.xml");

        assertTrue(launcher.isIsExternalPropertiesFound());
        launcher.test(new String[] { "applicationProperties", "applicationPropertiesManager", "greeting" });
        assertEquals("hello", launcher.getApplicationContext().getBean("greeting"));
        assertEquals("/etc/mc/modules", ApplicationProperties.getInstance().MODULES_CONF);
        // test() throws BootException, with the absent bean's name in its message.
        AbstractLauncher.BootException missing = assertThrows(AbstractLauncher.BootException.class,
                () -> launcher.test(new String[] { "applicationProperties", "feedRestarter" }));
        assertTrue(missing.getMessage().contains("feedRestarter"));
        launcher.memoryUsage();
    }

    @Test
    void bootGoesOnWithoutPropertiesFileAndFailsOnBrokenContext() throws Exception {
        System.setProperty(PROPERTY, dir.resolve("absent.properties").toString());
        boot("classpath*:spring/commons-context.xml");
        assertFalse(launcher.isIsExternalPropertiesFound());
        assertNull(ApplicationProperties.getInstance().getProperty("greeting.text"));
        launcher.getApplicationContext().close();

        // The same two locations booted in the other test with the file present; here, without the
        // file, boot fails with BootException.
        assertThrows(AbstractLauncher.BootException.class,
                () -> boot("classpath*:spring/commons-context.xml", "spring/launcher-test-context.xml"));
    }
}
