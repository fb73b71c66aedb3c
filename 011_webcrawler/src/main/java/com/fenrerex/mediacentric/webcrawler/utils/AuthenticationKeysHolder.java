package com.fenrerex.mediacentric.webcrawler.utils;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.file.KeyStoreUtils;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle reading svc properties files containing needed keys for some crawlers : YouTube API key, Dailymotion API access key
 *
 *
 */
public class AuthenticationKeysHolder {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationKeysHolder.class);

	/**
	 * File path in application property file
	 */
	private static final String DAILYMOTION_ACCESS_FILE = "dailymotion.api.access.file";

	/**
	 * File path in application property file
	 */
	private static final String YOUTUBE_API_ACCESS_FILE = "youtube.api.access.file";

	/**
	 * Dailymotion API access
	 */
	private final DailymotionKeys dailymotionKeys;

	/**
	 * Youtube access key
	 */
	private final YoutubeKeys youtubeKeys;

	/**
	 * Constructor
	 *
	 * @throws MediaCentricException If keys files cannot be loaded
     * @param manager
     */
	public AuthenticationKeysHolder(DataManager manager) throws MediaCentricException{

		// Both properties hold file paths. The keys themselves are read from those files.
		String dailymotionKeyFile = ApplicationProperties.getInstance().getProperty(DAILYMOTION_ACCESS_FILE);
        String youtubeKeyFile = ApplicationProperties.getInstance().getProperty(YOUTUBE_API_ACCESS_FILE);

		// The same keys object is passed to getInstance and then to inject. DailymotionKeys fields
		// stay null until inject runs.
		dailymotionKeys = new DailymotionKeys(manager);
		KeyStoreUtils dailymotionKeyStore = KeyStoreUtils.getInstance(dailymotionKeyFile, dailymotionKeys);
		dailymotionKeyStore.inject(dailymotionKeys);

		youtubeKeys = new YoutubeKeys(manager);
		KeyStoreUtils youtubeKeyStore = KeyStoreUtils.getInstance(youtubeKeyFile, youtubeKeys);
		youtubeKeyStore.inject(youtubeKeys);
	}

	/**
	 * Retrieve Youtube keys
	 * @return keys
	 */
	public YoutubeKeys getYoutubeProperties(){
		// Always the same instance, filled once in the constructor.
		return youtubeKeys;
	}

	/**
	 * Retrieve Dailymotion keys
	 * @return keys
	 */
	public DailymotionKeys getDailymotionProperties() {
		return dailymotionKeys;
	}

}
