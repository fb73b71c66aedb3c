/*
 * Starts the external tracker process. It loads properties from the location named by
 * osint.properties.path, builds the Spring context from the listed XML files on top of them, boots
 * it, and passes the listed bean names to test.
 */
package com.fenrerex.mediacentric.externaltracker;

import com.fenrerex.mediacentric.commons.AbstractLauncher;

import org.springframework.context.support.GenericApplicationContext;

public class Launcher extends AbstractLauncher {

	/**
	 * Names handed to test once the context has booted.
	 */
	private static final String[] MANDATORY_BEANS = { "feedRestarter", "mailBoxFeedCreator", "mailBoxModuleStart",
			"mailBoxProcessing", "otaSatTrackerInput", "otaSatTrackerDeleter" };
	/**
	 * The classpath*: prefix makes Spring load every matching file across the classpath, not only
	 * the first one found.
	 */
	private static final String[] CONFIG_PATH = { "classpath*:spring/commons-context.xml",
			"classpath*:spring/coredb-context.xml", "spring/externalTracker-context.xml",
			"spring/otasattracker-context.xml" };

	public static void main(String[] args) throws BootException {
		Launcher launcher = new Launcher();
		GenericApplicationContext cmdArgCxt = launcher.getPropertiesApplicationContext("osint.properties.path");
		// A missing properties file is only reported on standard output, and startup carries on
		// with the rest of the configuration.
		if (!launcher.isIsExternalPropertiesFound()) {
			System.out.println("ERROR Loading properties : file not found !!");
		}
		launcher.setApplicationContext(CONFIG_PATH, cmdArgCxt);
		launcher.boot();
		launcher.test(MANDATORY_BEANS);
		launcher.memoryUsage();
	}
}
