package com.fenrerex.mediacentric.commons.http;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Apache HTTP clients going through an HttpProxy (when it applies to the target URL), with the
 * platform's time-outs ({@code http.connect.timeout.ms}, {@code http.read.timeout.ms}, 30 s
 * each unless set) and user agent ({@code user.agent}).
 */
public final class HttpClientFactory {

    private HttpClientFactory() {
    }

    public static CloseableHttpClient create(HttpProxy proxy, String targetUrl) {
        return builder(proxy, targetUrl, null, -1).build();
    }

    /**
     * Builder of a client for the target URL.
     *
     * @param cookies      cookie store to use, or null
     * @param maxRedirects redirects followed at most (-1: the client default, 0: none)
     */
    public static HttpClientBuilder builder(HttpProxy proxy, String targetUrl, CookieStore cookies, int maxRedirects) {
        com.fenrerex.mediacentric.commons.ApplicationProperties props =
                com.fenrerex.mediacentric.commons.ApplicationProperties.getInstance();
        int connect = Integer.parseInt(props.getProperty("http.connect.timeout.ms", "30000"));
        int read = Integer.parseInt(props.getProperty("http.read.timeout.ms", "30000"));
        RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(connect).setSocketTimeout(read)
                .setConnectionRequestTimeout(connect);
        if (maxRedirects == 0) {
            config.setRedirectsEnabled(false);
        } else if (maxRedirects > 0) {
            config.setMaxRedirects(maxRedirects);
        }
        HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
        String agent = props.getProperty("user.agent");
        if (agent != null && !agent.isEmpty()) {
            builder.setUserAgent(agent);
        }
        if (cookies != null) {
            builder.setDefaultCookieStore(cookies);
        }
        if (proxy != null && targetUrl != null && proxy.shouldBeProxied(targetUrl)) {
            HttpHost proxyHost = new HttpHost(proxy.getProxy_host(), Integer.parseInt(proxy.getProxy_port()));
            config.setProxy(proxyHost);
            if (!proxy.getProxy_user().isEmpty()) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(new AuthScope(proxyHost),
                        new UsernamePasswordCredentials(proxy.getProxy_user(), proxy.getProxy_pass()));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        return builder.setDefaultRequestConfig(config.build());
    }
}
