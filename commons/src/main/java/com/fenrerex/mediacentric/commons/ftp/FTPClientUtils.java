/*
 * Uploads a single local file to an FTP server in one sequence: connect, log in, set the transfer
 * mode, change directory, store, then log out. Failures come back as false and are logged instead
 * of being thrown. The client is either plain or tunnels through the HTTP proxy.
 */
package com.fenrerex.mediacentric.commons.ftp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fenrerex.mediacentric.commons.http.HttpProxy;

/**
 * FTP uploads (commons-net), through an HTTP proxy when one is given.
 */
public final class FTPClientUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FTPClientUtils.class);

    private FTPClientUtils() {
    }

    /**
     * Stores the file as remoteDir/remoteName on the server ("host", "host:port" or an ftp://
     * URL), in binary mode; returns whether the upload succeeded.
     */
    public static boolean store(File file, String remoteDir, String remoteName, String server, String user,
            String password, boolean passive, HttpProxy proxy) {
        URI uri = URI.create(server.contains("://") ? server : "ftp://" + server);
        // The proxy is used only when its host is non-empty; an empty user or password is passed
        // as null, and a non-numeric port throws NumberFormatException here, before the try.
        FTPClient client = proxy == null || proxy.getProxy_host().isEmpty() ? new FTPClient()
                : new FTPHTTPClient(proxy.getProxy_host(), Integer.parseInt(proxy.getProxy_port()),
                        proxy.getProxy_user().isEmpty() ? null : proxy.getProxy_user(),
                        proxy.getProxy_pass().isEmpty() ? null : proxy.getProxy_pass());
        try {
            // getPort is -1 when the server string has no port, so port 21 is used.
            client.connect(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : FTP.DEFAULT_PORT);
            if (!client.login(user, password)) {
                LOGGER.error("FTP login refused by {} for {}", server, user);
                return false;
            }
            if (passive) {
                client.enterLocalPassiveMode();
            }
            client.setFileType(FTP.BINARY_FILE_TYPE);
            String dir = remoteDir == null ? "" : remoteDir;
            // A missing directory is created, and success is judged only by the second change of
            // directory.
            if (!dir.isEmpty() && !client.changeWorkingDirectory(dir)) {
                client.makeDirectory(dir);
                if (!client.changeWorkingDirectory(dir)) {
                    LOGGER.error("FTP directory {} not available on {}", dir, server);
                    return false;
                }
            }
            try (InputStream in = Files.newInputStream(file.toPath())) {
                // The result of storeFile is the method's result; the input stream closes before
                // the finally block runs.
                return client.storeFile(remoteName, in);
            }
        } catch (IOException e) {
            LOGGER.error("FTP upload of {} to {} failed: {}", file, server, e.getMessage());
            return false;
        } finally {
            // Runs after every return, including the early false ones; disconnect happens even
            // when logout fails, and errors log at debug only because the result is already
            // decided.
            try {
                if (client.isConnected()) {
                    try {
                        client.logout();
                    } finally {
                        client.disconnect();
                    }
                }
            } catch (IOException e) {
                LOGGER.debug("FTP disconnect: {}", e.getMessage());
            }
        }
    }
}
