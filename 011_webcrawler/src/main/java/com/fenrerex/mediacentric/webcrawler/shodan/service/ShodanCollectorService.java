/*
 * Runs Shodan host searches and single-IP lookups through the restshodan client. It uses an API
 * key from the shodan-access key store and an optional HTTP proxy configured for the SHODAN
 * module. The constructor fills ShodanKeys once. Each query builds a new ApiShodanService with the
 * current key and resolves the proxy at call time, so a changed proxy setting takes effect on the
 * next call.
 */
package com.fenrerex.mediacentric.webcrawler.shodan.service;

import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.file.KeyStoreUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.restshodan.ApiShodanService;
import com.restshodan.client.Connection;
import com.restshodan.client.type.api.host.ip.HostIpResponse;
import com.restshodan.client.type.api.host.search.HostSearchResponse;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

public class ShodanCollectorService {

	private static final String KEY_STORE_FILE = "shodan-access";

	private final ShodanKeys shodanKeys;

	/**
	 * shodanKeys is passed both as the key store's initializer (defaultContent lists the property
	 * names) and as its injection target. Its API key stays null until inject has run.
	 */
	public ShodanCollectorService(final DataManager dataManager) throws MediaCentricException {
		shodanKeys = new ShodanKeys(dataManager);
		final KeyStoreUtils keyStore = KeyStoreUtils.getInstance(KEY_STORE_FILE, shodanKeys);
		keyStore.inject(shodanKeys);
	}

	public Connection<HostSearchResponse> hostSearch(final String query) {
		final ApiShodanService apiShodanService = new ApiShodanService(shodanKeys.getApiKey());
		return apiShodanService.hostSearchByConnection(query, getProxy());
	}

	public HostIpResponse ipSearch(final String ip) {
		final ApiShodanService apiShodanService = new ApiShodanService(shodanKeys.getApiKey());
		return apiShodanService.hostIp(getProxy(), ip);
	}

	/**
	 * Returns null, meaning a direct connection, when no proxy is configured or its host or port
	 * is blank. A non-numeric port makes Integer.valueOf throw NumberFormatException out of
	 * hostSearch or ipSearch.
	 */
	private Proxy getProxy() {
		final HttpProxy httpProxy = ProxyProvider.getInstance().getProxyForTypeModule(MediacentricModule.SHODAN);
		if (httpProxy != null && StringUtils.isNotBlank(httpProxy.getProxy_host())
				&& StringUtils.isNotBlank(httpProxy.getProxy_port())) {
			final Proxy proxy = new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(httpProxy.getProxy_host(), Integer.valueOf(httpProxy.getProxy_port())));
			if (StringUtils.isNotBlank(httpProxy.getProxy_user())) {
				// Authenticator.setDefault replaces the default for the whole JVM, and the
				// anonymous class captures this call's settings. A blank user leaves any
				// authenticator set by an earlier call in place.
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						// Answers only proxy challenges; returning null declines server
						// authentication requests.
						if (getRequestorType() != Authenticator.RequestorType.PROXY) {
							return null;
						}
						return new PasswordAuthentication(httpProxy.getProxy_user(),
								httpProxy.getProxy_pass().toCharArray());
					}
				});
			}
			return proxy;
		}
		return null;
	}

	public ShodanKeys getShodanKeys() {
		return shodanKeys;
	}
}
