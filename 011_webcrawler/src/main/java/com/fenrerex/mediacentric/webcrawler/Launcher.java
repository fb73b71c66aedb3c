/*
 * Starts the web crawler process: it sets two JVM system properties, loads external properties
 * from the path named by the osint.properties.path key, and builds a Spring context from the four
 * configuration files on top of that properties context. It then boots the context, checks the two
 * mandatory beans and reports memory use.
 */
package com.fenrerex.mediacentric.webcrawler;

import com.fenrerex.mediacentric.commons.AbstractLauncher;

import org.springframework.context.support.GenericApplicationContext;

public class Launcher extends AbstractLauncher {

    private static final String[] MANDATORY_BEANS = {"languageIdentificationProcessor", "authenticationKeysHolder"};

    private static final String[] CONFIG_PATH = new String[] {"classpath*:spring/commons-context.xml",
                                                              "classpath*:spring/coredb-context.xml",
                                                              "classpath*:spring/apicheck-context.xml",
                                                              "spring/webcrawler-context.xml"};

    public static void main(final String[] args) throws BootException {

        // An empty list lifts the JDK's default block on Basic authentication when tunnelling
        // HTTPS through a proxy, so proxies that need a password can be used.
        System.getProperties().setProperty("jdk.http.auth.tunneling.disabledSchemes", "");

        System.getProperties().setProperty("apicheck.rest.port", "9082");

        final Launcher launcher = new Launcher();
        final GenericApplicationContext cmdArgCxt = launcher.getPropertiesApplicationContext("osint.properties.path");
        // A missing external properties file is only reported; startup continues with the
        // remaining configuration.
        if (!launcher.isIsExternalPropertiesFound()) {
            System.out.println("ERROR Loading properties : file not found !!");
        }

        launcher.setApplicationContext(Launcher.CONFIG_PATH, cmdArgCxt);
        launcher.boot();
        launcher.test(MANDATORY_BEANS);
        launcher.memoryUsage();
    }
}
