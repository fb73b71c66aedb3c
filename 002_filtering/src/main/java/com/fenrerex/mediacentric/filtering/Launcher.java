/*
 * Starts the filtering application. It first loads an external properties context through the key
 * below. It then builds the Spring application context from the common, core-database and
 * filtering definitions, with the properties context passed in, boots it, checks that the required
 * beans exist and finally reports memory usage.
 */
package com.fenrerex.mediacentric.filtering;

import com.fenrerex.mediacentric.commons.AbstractLauncher;

import org.springframework.context.support.GenericApplicationContext;

public class Launcher extends AbstractLauncher {
	/******************************************************************************************
	 ********************************* Private Static Final Members ***************************
	 ******************************************************************************************/
	
	// Context file paths
	// --------------------------
	private static final String PROP_KEY="osint.properties.path";
	/**
	 * Bean names passed to test once the context has booted.
	 */
	private static final String[] MANDATORY_BEANS = {
                "applicationPropertiesManager"
				,"applicationProperties"
	};
	/**
	 * The first two entries use the Spring classpath*: prefix, so every matching resource on the
	 * classpath is loaded; the last one is a plain relative path resolved once.
	 */
	private static final String[] CONFIG_PATH = {
		 "classpath*:spring/commons-context.xml"
		,"classpath*:spring/coredb-context.xml"
		,"spring/" + "filtering-context.xml",
	};
	
	/******************************************************************************************
	 ******************************** Main *************************************************
	 ******************************************************************************************/

    public static void main(String[] args) throws BootException  {

        // This is to enable HTTPS proxy auth
        java.lang.System.getProperties().setProperty("jdk.http.auth.tunneling.disabledSchemes","");
		
		Launcher launcher = new Launcher();

		// Set properties context and retrieve it for further usage
		// --------------------------------------------------------------------
		GenericApplicationContext cmdArgCxt = launcher.getPropertiesApplicationContext(PROP_KEY);
		// A missing properties file only prints a message here; startup goes on with the steps
		// below.
		if(! launcher.isIsExternalPropertiesFound()){
			System.out.println("ERROR Loading properties : file not found !!");
		}

		// Set the application context
		// --------------------------------------------------------------------
		launcher.setApplicationContext(CONFIG_PATH, cmdArgCxt);

		// Boot
		// --------------------------------------------------------------------
		launcher.boot();

		//Test mandatory beans
		// --------------------------------------------------------------------
		launcher.test(MANDATORY_BEANS);

		launcher.memoryUsage();
	}

}
