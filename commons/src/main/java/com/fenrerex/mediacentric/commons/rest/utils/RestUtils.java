package com.fenrerex.mediacentric.commons.rest.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;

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
        File storeFile = new File(ApplicationProperties.getInstance().PATH_KEYSTORE_SSL + "app.keystore");
        try {
            KeyStore store = KeyStore.getInstance("JKS");
            if (storeFile.exists()) {
                try (InputStream in = new FileInputStream(storeFile)) {
                    store.load(in, KEYSTORE_PASSWORD.toCharArray());
                }
            } else {
                store.load(null, null);
            }
            Certificate[] chain = serverCertificates(host, port, proxySpec);
            for (int i = 0; i < chain.length; i++) {
                store.setCertificateEntry(host + ":" + port + "-" + i, chain[i]);
            }
            storeFile.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(storeFile)) {
                store.store(out, KEYSTORE_PASSWORD.toCharArray());
            }
        } catch (GeneralSecurityException e) {
            throw new MediaCentricException("Cannot store the certificates of " + host + ":" + port, e);
        }
    }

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
        plain.connect(new InetSocketAddress(host, port), 10000);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, host, port, true)) {
            socket.setSoTimeout(10000);
            socket.startHandshake();
            return socket.getSession().getPeerCertificates();
        }
    }
}
