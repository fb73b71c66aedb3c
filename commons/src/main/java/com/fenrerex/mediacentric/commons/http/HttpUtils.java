package com.fenrerex.mediacentric.commons.http;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP GETs through a proxy.
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    /** Body of the page, read with the charset its Content-Type gives (UTF-8 otherwise). */
    public static String getHttpResponseAsString(String url, HttpProxy proxy) throws IOException {
        return getHttpResponseAsString(url, null, proxy);
    }

    /**
     * Body of the page read with the given charset (null: the one its Content-Type gives, else
     * UTF-8). An HTTP status of 400 or more is an IOException.
     */
    public static String getHttpResponseAsString(String url, String charset, HttpProxy proxy) throws IOException {
        try (CloseableHttpClient client = HttpClientFactory.create(proxy, url);
                CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            int status = response.getStatusLine().getStatusCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            Charset cs = charset != null ? Charset.forName(charset) : null;
            if (cs == null && response.getEntity() != null) {
                ContentType type = ContentType.get(response.getEntity());
                cs = type == null ? null : type.getCharset();
            }
            return response.getEntity() == null ? ""
                    : EntityUtils.toString(response.getEntity(), cs == null ? StandardCharsets.UTF_8 : cs);
        }
    }

    /**
     * URL reached from the given one once the redirects are followed; null when the server
     * answers with an error status (400 or more) or cannot be reached.
     */
    public static String getRedirection(String url, HttpProxy proxy) {
        HttpClientContext context = HttpClientContext.create();
        try (CloseableHttpClient client = HttpClientFactory.create(proxy, url);
                CloseableHttpResponse response = client.execute(new HttpGet(url), context)) {
            if (response.getStatusLine().getStatusCode() >= 400) {
                return null;
            }
            List<URI> redirects = context.getRedirectLocations();
            return redirects == null || redirects.isEmpty() ? url : redirects.get(redirects.size() - 1).toString();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
