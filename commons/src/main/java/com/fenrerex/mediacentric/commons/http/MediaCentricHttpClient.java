/*
 * Wraps two Apache clients built by HttpClientFactory, one direct and one configured with the
 * proxy, and picks one of them for each request from the target host and the proxy's non-proxy
 * list. Closing closes both. Parameters and the connection manager come from the direct client.
 */
package com.fenrerex.mediacentric.commons.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP client whose requests go through the given proxy (for the hosts it covers).
 */
@SuppressWarnings("deprecation")
public class MediaCentricHttpClient extends CloseableHttpClient {

    private final CloseableHttpClient direct;
    private final CloseableHttpClient proxied;
    private final HttpProxy proxy;

    public MediaCentricHttpClient(HttpProxy proxy) {
        this.proxy = proxy;
        this.direct = HttpClientFactory.create(null, null);
        this.proxied = proxy == null ? direct : HttpClientFactory.builder(proxy, "http://proxied", null, -1).build();
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException {
        // A null target host sends the request through the direct client.
        boolean viaProxy = proxy != null && target != null && proxy.shouldBeProxied(target.getHostName());
        return (viaProxy ? proxied : direct).execute(target, request, context);
    }

    @Override
    public void close() throws IOException {
        direct.close();
        proxied.close();
    }

    @Override
    public HttpParams getParams() {
        return direct.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return direct.getConnectionManager();
    }
}
