/*
 * Holds the VK access token. inject stores the given properties and caches the value found under
 * ACCESS_TOKEN, and getAccessToken returns null until inject has run. defaultContent adds that
 * same key name to the list it receives.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk;

import com.fenrerex.mediacentric.commons.file.KeyStoreUtils;
import com.fenrerex.mediacentric.coredb.auth.Credentials;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;

import java.util.List;
import java.util.Properties;

public class VkKeys extends Credentials implements KeyStoreUtils.Injectable,
		KeyStoreUtils.Initializor {

	public static final String ACCESS_TOKEN = "vk.access.token";

	private String accessToken;

	public VkKeys(DataManager manager) {
		super(manager);
	}

	@Override
	public void inject(Properties properties) {
		setProperties(properties);
		accessToken = getProperty(ACCESS_TOKEN);
	}

	public String getAccessToken() {
		return accessToken;
	}

	@Override
	public void defaultContent(List<String> properties) {
		properties.add(ACCESS_TOKEN);
	}

}
