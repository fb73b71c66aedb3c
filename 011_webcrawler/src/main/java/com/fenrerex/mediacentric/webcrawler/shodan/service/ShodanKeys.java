/*
 * Holds the Shodan API key taken from key-store properties and names the one property the key
 * store must contain. Base Credentials keeps the full property set, and this class caches the API
 * key value.
 */
package com.fenrerex.mediacentric.webcrawler.shodan.service;

import com.fenrerex.mediacentric.commons.file.KeyStoreUtils;
import com.fenrerex.mediacentric.coredb.auth.Credentials;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

import java.util.List;
import java.util.Properties;

public class ShodanKeys extends Credentials implements KeyStoreUtils.Injectable, KeyStoreUtils.Initializor {

	private static final String SHODAN_API_KEY = "shodan.api.key";

	private String apiKey;

	public ShodanKeys(DataManager dataManager) {
		super(dataManager);
	}

	/**
	 * Stores the whole property set in the base class, then caches shodan.api.key. getApiKey
	 * returns null before this runs or when the property is absent.
	 */
	@Override
	public void inject(Properties properties) {
		setProperties(properties);
		apiKey = getProperty(SHODAN_API_KEY);
	}

	public String getApiKey() {
		return apiKey;
	}

	/**
	 * Adds shodan.api.key to the key store's list of expected property names.
	 */
	@Override
	public void defaultContent(final List<String> properties) {
		properties.add(SHODAN_API_KEY);
	}

}
