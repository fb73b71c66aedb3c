package com.fenrerex.mediacentric.commons.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP proxy (host, port, credentials) and the hosts reached without it. An empty host
 * means a direct connection.
 */
public class HttpProxy {

    /** Direct connection. */
    public static final HttpProxy NO_PROXY = new HttpProxy(null, null, null, null, null);

    private final String host;
    private final String port;
    private final String user;
    private final String password;
    private final String[] nonProxyHosts;

    public HttpProxy(String host, String port, String user, String password, String nonProxyHosts) {
        this.host = host == null ? "" : host;
        this.port = port == null ? "" : port;
        this.user = user == null ? "" : user;
        this.password = password == null ? "" : password;
        this.nonProxyHosts = nonProxyHosts == null || nonProxyHosts.isBlank() ? new String[0] : nonProxyHosts.split("[,|]");
    }

    public String getProxy_host() {
        return host;
    }

    public String getProxy_port() {
        return port;
    }

    public String getProxy_user() {
        return user;
    }

    public String getProxy_pass() {
        return password;
    }

    /**
     * Whether a host or URL goes through this proxy: not for a direct connection, nor for a
     * host of the non-proxy list ("*.example.org" form allowed).
     */
    public boolean shouldBeProxied(String hostOrUrl) {
        if (host.isEmpty()) {
            return false;
        }
        String target = hostOrUrl.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "").replaceFirst("^[^@/]*@", "")
                .replaceFirst("[:/].*$", "").toLowerCase();
        for (String pattern : nonProxyHosts) {
            String p = pattern.trim().toLowerCase();
            if (p.startsWith("*") ? target.endsWith(p.substring(1)) : target.equals(p)) {
                return false;
            }
        }
        return true;
    }

    /** Whether connections go through a proxy (false for a direct connection). */
    public boolean isProxied() {
        return !host.isEmpty();
    }

    /** "host:port" of the proxy for command-line tools, "" for a direct connection. */
    public String getProxyChain() {
        return host.isEmpty() ? "" : host + ":" + port;
    }

    /** "http://[user:password@]host:port" of the proxy, "" for a direct connection. */
    public String getProxyChainPrefixed() {
        if (host.isEmpty()) {
            return "";
        }
        return "http://" + (user.isEmpty() ? "" : encodeUserInfo(user) + ":" + encodeUserInfo(password) + "@") + host + ":" + port;
    }

    private static String encodeUserInfo(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Printable description (no password): "host:port" or "direct". */
    public String getHostChain() {
        return host.isEmpty() ? "direct" : host + ":" + port;
    }

    @Override
    public String toString() {
        return getHostChain();
    }
}
