/*
 * Boots the media-processing application. It first builds a context from external properties
 * located through the "osint.properties.path" key, then layers the listed Spring XML files on top
 * of it and boots. Once booted, it passes each group of mandatory bean names to the inherited test
 * check and ends by reporting memory usage.
 */
package com.fenrerex.mediacentric.mediaprocessing;

import com.fenrerex.mediacentric.commons.AbstractLauncher;

import org.springframework.context.support.GenericApplicationContext;

/**
 * Main launcher class of the media processing.
 */
public class Launcher extends AbstractLauncher {

	/**
	 * The first two entries use the "classpath*:" prefix, so Spring gathers every matching
	 * resource on the classpath for them, not just the first one.
	 */
	private static final String[] CONFIG_PATH = new String[]{
		"classpath*:spring/commons-context.xml",
		"classpath*:spring/coredb-context.xml",
		"spring/audioprocessing-context.xml",
		"spring/imageprocessing-context.xml",
		"spring/mediaview-context.xml",
		"spring/textprocessing-context.xml",
		"spring/videoprocessing-context.xml"
	};

	private static final String[] MANDATORY_AUDIO_BEANS = new String[] {
		"wavAudioExtractor",
		"mp3AudioExtractor",
		"mp3AudioExtractor",
		"mplayerInspectAudio"
	};

	private static final String[] MANDATORY_IMAGE_BEANS = new String[] {
		"imagePeopleID",
		"videoOverview"
	};

	private static final String[] MANDATORY_MEDIAVIEW_BEANS = new String[] {
		"videoMediaView"
	};

	private static final String[] MANDATORY_TEXT_BEANS = new String[] {
		"translator"
	};

	private static final String[] MANDATORY_VIDEO_BEANS = new String[] {
		"videoOverview",
		"peopleID",
		"mplayerInspect",
		"ffmpegVideoConverter",
		"youtubeCCExtrator"
	};

	public static void main(String[] args) throws BootException {
		Launcher launcher = new Launcher();
		GenericApplicationContext cmdArgCxt = launcher.getPropertiesApplicationContext("osint.properties.path");
		// A missing properties file only prints an error; startup goes on without the external
		// properties.
		if(!launcher.isIsExternalPropertiesFound()) {
			System.out.println("ERROR Loading properties : file not found !!");
		}
		// The context must be set before boot() and before the bean checks, which rely on the
		// booted context.
		launcher.setApplicationContext(CONFIG_PATH, cmdArgCxt);
		launcher.boot();
		launcher.test(MANDATORY_AUDIO_BEANS);
		launcher.test(MANDATORY_IMAGE_BEANS);
		launcher.test(MANDATORY_MEDIAVIEW_BEANS);
		launcher.test(MANDATORY_TEXT_BEANS);
		launcher.test(MANDATORY_VIDEO_BEANS);
		launcher.memoryUsage();
	}
}
