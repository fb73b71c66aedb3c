/*
 * Groups HTTP helpers that throw or flag errors instead of returning statuses, together with a
 * shared JKS trust store of recorded server certificates. updateKeystore connects to a TLS server,
 * reads the chain it presents and adds it to PATH_KEYSTORE_SSL + "app.keystore". sslContext later
 * reads that same file, so rPostSSL and rGetSSL trust those servers as well as the JVM's default
 * authorities. Every request helper goes through execute. execute builds a client per call, reads
 * the whole body into memory and turns a status of 400 or more into an IOException. Each public
 * wrapper either passes that exception on or maps it to null or REQUEST_FAILED.
 */
package com.fenrerex.mediacentric.commons.rest.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.http.HttpClientFactory;
import com.fenrerex.mediacentric.commons.http.HttpProxy;

/**
 * HTTP/TLS helpers.
 */
public final class RestUtils {

    /** Password of the trust store {@code PATH_KEYSTORE_SSL/app.keystore} the mail routes read. */
    public static final String KEYSTORE_PASSWORD = "<keystore-password>";

    private RestUtils() {
    }

    /**
     * Adds the certificates a TLS server presents to the trust store
     * {@code PATH_KEYSTORE_SSL + "app.keystore"} (created when missing), so that routes using
     * that store accept the server.
     *
     * @param proxySpec "host:port" of an HTTP proxy to tunnel through, or null
     */
    public static void updateKeystore(String host, int port, String proxySpec) throws IOException, MediaCentricException {
        // The path is a plain concatenation, so PATH_KEYSTORE_SSL must end with a separator for
        // the file to land inside that directory.
        File storeFile = new File(ApplicationProperties.getInstance().PATH_KEYSTORE_SSL + "app.keystore");
        try {
            KeyStore store = KeyStore.getInstance("JKS");
            if (storeFile.exists()) {
                try (InputStream in = new FileInputStream(storeFile)) {
                    store.load(in, KEYSTORE_PASSWORD.toCharArray());
                }
            } else {
                // load(null, null) initialises an empty store, and a KeyStore must be loaded
                // before entries can be set.
                store.load(null, null);
            }
            Certificate[] chain = serverCertificates(host, port, proxySpec);
            for (int i = 0; i < chain.length; i++) {
                // Aliases take the form host:port-index, so recording the same server again
                // overwrites its entries position by position. For example, example.org at port
                // 443 with a two-certificate chain gives example.org:443-0 for the server's own
                // certificate and example.org:443-1 for its issuer.
                store.setCertificateEntry(host + ":" + port + "-" + i, chain[i]);
            }
            // getAbsoluteFile comes first because a relative name with no directory part has a
            // null parent.
            storeFile.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(storeFile)) {
                // The whole store is rewritten under KEYSTORE_PASSWORD, the same password
                // sslContext uses to read it back.
                store.store(out, KEYSTORE_PASSWORD.toCharArray());
            }
        } catch (GeneralSecurityException e) {
            // Errors raised by KeyStore and SSLContext become MediaCentricException. Connection
            // and handshake errors are IOExceptions and propagate as they are.
            throw new MediaCentricException("Cannot store the certificates of " + host + ":" + port, e);
        }
    }

    /**
     * Opens the TCP connection itself, either directly or through the HTTP proxy. It then layers
     * TLS over that socket with host as the server name and returns the chain the server sent
     * during the handshake, the server's own certificate first.
     */
    private static Certificate[] serverCertificates(String host, int port, String proxySpec)
            throws IOException, GeneralSecurityException {
        // Every certificate is accepted here: the point is to record what the server shows.
        TrustManager acceptAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { acceptAll }, new SecureRandom());
        Socket plain;
        if (proxySpec == null || proxySpec.isEmpty()) {
            plain = new Socket();
        } else {
            String[] hostPort = proxySpec.replaceFirst("^[a-z]+://", "").split(":");
            plain = new Socket(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1]))));
        }
        // The connect timeout here and the read timeout set below are both 10000 ms, that is, 10
        // seconds.
        plain.connect(new InetSocketAddress(host, port), 10000);
        // autoClose set to true makes closing the TLS socket close the underlying plain socket as
        // well.
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, host, port, true)) {
            socket.setSoTimeout(10000);
            socket.startHandshake();
            return socket.getSession().getPeerCertificates();
        }
    }

    /** What {@link #rPost(String, String, HttpProxy)} returns when the server cannot be reached. */
    public static final String REQUEST_FAILED = "__REQUEST_FAILED__";

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(RestUtils.class);

    /** POSTs the JSON body; returns the answer body, or REQUEST_FAILED when nothing answered. */
    public static String rPost(String url, String json, HttpProxy proxy) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json == null ? "" : json, ContentType.APPLICATION_JSON));
        try {
            // Every IOException, including one execute raises for a status of 400 or more, is
            // mapped to REQUEST_FAILED. A null json is sent as an empty body.
            return new String(execute(post, null, null, proxy, null), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return REQUEST_FAILED;
        }
    }

    /**
     * POSTs the form fields (URL-encoded) with the extra headers and the session cookies; returns
     * the answer body, or null when the request failed (failure logged).
     */
    public static InputStream rPost(String url, Map<?, ?> headers, Map<String, Object> fields, CookieStore cookies,
            HttpProxy proxy) {
        HttpPost post = new HttpPost(url);
        // fields must not be null, because pairs iterates it directly. A null field value is sent
        // as an empty value.
        post.setEntity(new UrlEncodedFormEntity(RestEngine.pairs(fields), StandardCharsets.UTF_8));
        try {
            // The returned stream reads from a byte array filled before the client closed, so it
            // stays readable after this method returns.
            return new ByteArrayInputStream(execute(post, headers, cookies, proxy, null));
        } catch (IOException e) {
            LOGGER.error("POST {} failed: {}", url, e.getMessage());
            return null;
        }
    }

    /** POSTs the JSON body over TLS with the client certificate (PKCS#12 file and password, none when null). */
    public static InputStream rPostSSL(String url, Map<?, ?> headers, String json, File clientCertificate, String password,
            HttpProxy proxy) throws IOException, MediaCentricException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json == null ? "" : json, ContentType.APPLICATION_JSON));
        // sslContext is built before anything is sent, so an unreadable certificate file or a
        // wrong password fails with MediaCentricException before any request goes out.
        return new ByteArrayInputStream(execute(post, headers, null, proxy, sslContext(clientCertificate, password)));
    }

    /** GETs over TLS with the client certificate (PKCS#12 file and password, none when null). */
    public static InputStream rGetSSL(String url, Map<?, ?> headers, File clientCertificate, String password,
            HttpProxy proxy) throws IOException, MediaCentricException {
        return new ByteArrayInputStream(execute(new HttpGet(url), headers, null, proxy, sslContext(clientCertificate, password)));
    }

    /** GETs with the extra headers; returns the answer body. */
    public static String rGet(String url, Map<?, ?> headers, HttpProxy proxy) throws IOException {
        // The body is decoded as UTF-8 whatever charset the server declares.
        return new String(execute(new HttpGet(url), headers, null, proxy, null), StandardCharsets.UTF_8);
    }

    /** Runs the request; an HTTP status of 400 or more is an IOException. */
    private static byte[] execute(HttpRequestBase request, Map<?, ?> headers, CookieStore cookies, HttpProxy proxy,
            SSLContext ssl) throws IOException {
        if (headers != null) {
            // Keys and values go through String.valueOf, and addHeader adds a header rather than
            // replacing one of the same name.
            headers.forEach((k, v) -> request.addHeader(String.valueOf(k), String.valueOf(v)));
        }
        org.apache.http.impl.client.HttpClientBuilder builder = HttpClientFactory.builder(proxy, request.getURI().toString(),
                cookies, -1);
        if (ssl != null) {
            builder.setSSLContext(ssl);
        }
        try (CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(request)) {
            // A missing entity counts as an empty body, so this method never returns null.
            byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + request.getURI() + ": "
                        + new String(body, StandardCharsets.UTF_8));
            }
            return body;
        }
    }

    /**
     * TLS context presenting the client certificate and trusting the JVM's authorities and the
     * servers recorded by {@link #updateKeystore} in PATH_KEYSTORE_SSL/app.keystore.
     */
    private static SSLContext sslContext(File clientCertificate, String password) throws MediaCentricException {
        try {
            SSLContextBuilder builder = SSLContexts.custom();
            if (clientCertificate != null) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(clientCertificate)) {
                    // The PKCS#12 file is opened with the same password later used for its private
                    // key. A null password becomes an empty one in both places.
                    keys.load(in, password == null ? new char[0] : password.toCharArray());
                }
                builder.loadKeyMaterial(keys, password == null ? new char[0] : password.toCharArray());
            }
            File trusted = new File(ApplicationProperties.getInstance().PATH_KEYSTORE_SSL + "app.keystore");
            KeyStore recorded = null;
            // Until updateKeystore has written the file, servers stays null and only the JVM's
            // default authorities are trusted.
            if (trusted.isFile()) {
                recorded = KeyStore.getInstance("JKS");
                try (InputStream in = new FileInputStream(trusted)) {
                    recorded.load(in, KEYSTORE_PASSWORD.toCharArray());
                }
            }
            final KeyStore servers = recorded;
            // A null KeyStore makes the builder fall back to the JVM's default trust store. The
            // strategy is consulted first: true accepts the chain outright, and false leaves the
            // decision to the default trust managers.
            builder.loadTrustMaterial((KeyStore) null, (chain, authType) -> {
                try {
                    for (X509Certificate certificate : chain) {
                        // getCertificateAlias looks for a stored entry equal to the certificate,
                        // so any certificate of the chain recorded earlier is enough, whether the
                        // server's own or an issuer's.
                        if (servers != null && servers.getCertificateAlias(certificate) != null) {
                            return true;
                        }
                    }
                    return false;
                } catch (java.security.KeyStoreException e) {
                    // The strategy may only throw CertificateException, so a KeyStoreException is
                    // wrapped in one.
                    throw new java.security.cert.CertificateException(e);
                }
            });
            return builder.build();
        } catch (IOException | GeneralSecurityException e) {
            // Failures to read either keystore, including a wrong password, reach this point as
            // MediaCentricException.
            throw new MediaCentricException("Cannot set up TLS with the client certificate " + clientCertificate, e);
        }
    }
}
