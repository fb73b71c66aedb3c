/*
 * Starts the folder tracker as a standalone program. It builds a properties context from the
 * location named by the osint.properties.path key and loads three Spring XML configurations on top
 * of it. It then boots, checks the four bean names in MANDATORY_BEANS and reports memory usage.
 */
package com.fenrerex.mediacentric.foldertracker;

import com.fenrerex.mediacentric.commons.AbstractLauncher;

import org.springframework.context.support.GenericApplicationContext;

public class Launcher extends AbstractLauncher {

    private static final String[] MANDATORY_BEANS = {
            "importFolderFeedCreator",
            "importFolderModuleStart",
            "importFolderFeedDeleter",
            "importFolderCopyProcessor"
    };

    private static final String[] CONFIG_PATH =
            {"classpath*:spring/commons-context.xml",
                    "classpath*:spring/coredb-context.xml",
                    "spring/folderTracker-context.xml"};

    public static void main(String[] args) throws BootException {
		Launcher launcher = new Launcher();
        GenericApplicationContext cmdArgCxt = launcher.getPropertiesApplicationContext("osint.properties.path");
		// A missing properties file is only reported on standard output, and startup goes on
		// regardless.
		if (!launcher.isIsExternalPropertiesFound()) {
			System.out.println("ERROR Loading properties : file not found !!");
		}    	
        launcher.setApplicationContext(CONFIG_PATH,cmdArgCxt);
        launcher.boot();
        launcher.test(MANDATORY_BEANS);
        launcher.memoryUsage();
	}	
}
