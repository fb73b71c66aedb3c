package com.fenrerex.mediacentric.commons.proxy;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.http.HttpProxy;

/**
 * Proxies to use, from the settings: the default one ({@code proxy.host}, {@code proxy.port},
 * {@code proxy.user}, {@code proxy.password}, {@code proxy.nonProxyHosts}) and, for a module,
 * the same keys under {@code proxy.<module constant in lower case>.} where set. No host means
 * a direct connection.
 */
public final class ProxyProvider {

    private static final ProxyProvider INSTANCE = new ProxyProvider();

    private ProxyProvider() {
    }

    public static ProxyProvider getInstance() {
        return INSTANCE;
    }

    public HttpProxy getDefaultProxy() {
        return proxy("proxy.");
    }

    public HttpProxy getProxyForTypeModule(MediacentricModule module) {
        String prefix = "proxy." + module.name().toLowerCase() + ".";
        return ApplicationProperties.getInstance().getProperty(prefix + "host") != null ? proxy(prefix) : getDefaultProxy();
    }

    private static HttpProxy proxy(String prefix) {
        ApplicationProperties props = ApplicationProperties.getInstance();
        return new HttpProxy(props.getProperty(prefix + "host"), props.getProperty(prefix + "port"),
                props.getProperty(prefix + "user"), props.getProperty(prefix + "password"),
                props.getProperty(prefix + "nonProxyHosts"));
    }
}
