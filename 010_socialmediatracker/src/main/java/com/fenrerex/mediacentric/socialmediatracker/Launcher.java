/*
 * Boots the tracker from the command line. It sets two JVM system properties, including the REST
 * port 9081, and loads external properties from the location named by "osint.properties.path". It
 * then builds the Spring application from the four configuration paths on top of that properties
 * context, boots it, passes the three mandatory bean names to test and reports memory use.
 */
package com.fenrerex.mediacentric.socialmediatracker;

import com.fenrerex.mediacentric.commons.AbstractLauncher;

import org.springframework.context.support.GenericApplicationContext;

public class Launcher extends AbstractLauncher {

    private static final String [] MANDATORY_BEANS = { "nntpManager" ,"twitterFeedCreator" ,"twitterStreamingCrawler"
    };


    private static final String[] CONFIG_PATH = new String[]{
        "classpath*:spring/commons-context.xml","classpath*:spring/coredb-context.xml","classpath*:spring/apicheck-context.xml","spring/socialmediatracker-context.xml"};

    public static void main(String[] args) throws BootException {

        System.getProperties().setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        System.getProperties().setProperty("apicheck.rest.port","9081");

        Launcher launcher = new Launcher();

        final GenericApplicationContext cmdArgCxt = launcher.getPropertiesApplicationContext("osint.properties.path");
        // A missing properties file only prints an error, and the boot still goes on.
        if (!launcher.isIsExternalPropertiesFound()) {
            System.out.println("ERROR Loading properties : file not found !!");
        }
        launcher.setApplicationContext(CONFIG_PATH, cmdArgCxt);

        launcher.boot();
        launcher.test(MANDATORY_BEANS);
        launcher.memoryUsage();

    }
}
