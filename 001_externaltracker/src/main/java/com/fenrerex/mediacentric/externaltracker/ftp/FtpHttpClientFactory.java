/*
 * Builds Commons Net FTP clients: an FTPHTTPClient that tunnels through the configured HTTP proxy
 * when the host is not blank and the port is all digits, otherwise a direct FTPClient. Each call
 * returns a new client.
 */
package com.fenrerex.mediacentric.externaltracker.ftp;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpHttpClientFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(FtpHttpClientFactory.class);

    private String mProxyHost = "";
    private String mProxyPort = "";

    public FtpHttpClientFactory(final String proxyHost, final String proxyPort) {
        mProxyHost = proxyHost;
        mProxyPort = proxyPort;
    }

    public FTPClient createFtpClient() {

        FTPClient ftpClient;
        // Both conditions must hold. Host "proxy" with port "8080" gives a proxied client, while
        // port "" or "80a" falls back to a direct client even when a host is set.
        if ((!StringUtils.isBlank(mProxyHost)) && (NumberUtils.isDigits(mProxyPort))) {
            LOGGER.debug("Ftp client with proxy with host:{} port:{}", mProxyHost, mProxyPort);
            ftpClient = new FTPHTTPClient(mProxyHost, NumberUtils.createInteger(mProxyPort));
        } else {
            LOGGER.debug("Ftp client without proxy because host:{} port:{}", mProxyHost, mProxyPort);
            ftpClient = new FTPClient();
        }

        return ftpClient;
    }
}
