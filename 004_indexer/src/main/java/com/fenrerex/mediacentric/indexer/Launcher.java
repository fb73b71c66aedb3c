/*
 * Starts the indexer process. It gets a properties context using the key osint.properties.path,
 * then builds the Spring context from the commons, coredb and indexer configuration files and
 * boots it. Finally it passes the documentIndexer and documentUpdater bean names to test and calls
 * memoryUsage.
 */
package com.fenrerex.mediacentric.indexer;

import com.fenrerex.mediacentric.commons.AbstractLauncher;

import org.springframework.context.support.GenericApplicationContext;

public class Launcher extends AbstractLauncher{
	
	private static final String[] MANDATORY_BEANS = new String[]{
	"documentIndexer",
	"documentUpdater"
	};
	

	private static final String[] CONFIG_PATH = new String[]{	"classpath*:spring/commons-context.xml"
		,"classpath*:spring/coredb-context.xml","spring/indexer-context.xml"};
	
	
	public static void main(String[] args) throws BootException {
		Launcher launcher = new Launcher();
		GenericApplicationContext cmdArgCxt = launcher.getPropertiesApplicationContext("osint.properties.path");
		// A missing properties file is only printed, and startup continues.
		if (!launcher.isIsExternalPropertiesFound())
			System.out.println("ERROR Loading properties : file not found !!");
		launcher.setApplicationContext(CONFIG_PATH, cmdArgCxt);
		launcher.boot();
		launcher.test(MANDATORY_BEANS);
		launcher.memoryUsage();
	}


}
