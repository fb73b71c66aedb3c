package com.fenrerex.mediacentric.commons.proxy;

import java.util.Locale;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.proxy.request.ProxyRequest;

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
        String prefix = "proxy." + module.name().toLowerCase(Locale.ROOT) + ".";
        return ApplicationProperties.getInstance().getProperty(prefix + "host") != null ? proxy(prefix) : getDefaultProxy();
    }

    private static HttpProxy proxy(String prefix) {
        ApplicationProperties props = ApplicationProperties.getInstance();
        return new HttpProxy(props.getProperty(prefix + "host"), props.getProperty(prefix + "port"),
                props.getProperty(prefix + "user"), props.getProperty(prefix + "password"),
                props.getProperty(prefix + "nonProxyHosts"));
    }

    /**
     * Proxy for a URL: the Tor proxy for a .onion host, the I2P one ({@code proxy.i2p.*}) for a
     * .i2p host, else the default proxy unless the host is in its non-proxy list.
     */
    public HttpProxy getProxyForUrl(String url) {
        HttpProxy hidden = hiddenServiceProxy(url);
        if (hidden != null) {
            return hidden;
        }
        HttpProxy proxy = getDefaultProxy();
        return url != null && proxy.shouldBeProxied(url) ? proxy : HttpProxy.NO_PROXY;
    }

    /**
     * Proxy for a request: the hidden-service proxy for a .onion/.i2p URL, else the proxy of
     * the module, else the default proxy when the request allows it, else none.
     */
    public HttpProxy getProxyByQuery(ProxyRequest request) {
        HttpProxy hidden = hiddenServiceProxy(request.getUrl());
        if (hidden != null) {
            return hidden;
        }
        if (request.getModule() != null) {
            return getProxyForTypeModule(request.getModule());
        }
        return request.isDefaultAllowed() ? getDefaultProxy() : HttpProxy.NO_PROXY;
    }

    private HttpProxy hiddenServiceProxy(String url) {
        String host = url == null ? "" : url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "").replaceFirst("[:/?#].*$", "")
                .toLowerCase();
        if (host.endsWith(".onion")) {
            return getProxyForTypeModule(MediacentricModule.TOR);
        }
        if (host.endsWith(".i2p")) {
            return proxy("proxy.i2p.");
        }
        return null;
    }
}
