package com.fenrerex.mediacentric.commons.proxy.request;

import com.fenrerex.mediacentric.commons.MediacentricModule;

/**
 * What a proxy is asked for (ProxyProvider.getProxyByQuery): the module collecting and the URL
 * to reach, either may be unknown.
 */
public interface ProxyRequest {

    /** Module whose proxy settings apply, or null. */
    MediacentricModule getModule();

    /** URL to reach, or null. */
    String getUrl();

    /** Whether the default proxy applies when no module or hidden-service proxy does (otherwise direct). */
    boolean isDefaultAllowed();
}
