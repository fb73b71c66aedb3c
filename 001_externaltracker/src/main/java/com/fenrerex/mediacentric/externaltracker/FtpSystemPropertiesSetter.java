/*
 * Copies the proxy configured for the FTP module into JVM-wide system properties for both ftp and
 * ftps. When a proxy login is configured, it also installs a process-wide default Authenticator
 * built from that login. init reads the proxy once from ProxyProvider and logs what it set, with
 * the password masked.
 */
package com.fenrerex.mediacentric.externaltracker;

import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.MCProxyAuthenticator;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;

import java.net.Authenticator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FtpSystemPropertiesSetter sets the proxy system properties for the ftp and ftps protocols
 */
public class FtpSystemPropertiesSetter {

    private static final Logger LOGGER = LoggerFactory.getLogger(FtpSystemPropertiesSetter.class);

    public void init() {
        StringBuffer infos = new StringBuffer();
        HttpProxy proxy = ProxyProvider.getInstance().getProxyForTypeModule(MediacentricModule.FTP);

        String host = proxy.getProxy_host();
        String port = proxy.getProxy_port();

        // The port is applied only when a host is present. With an empty host no property is set,
        // but the credentials below are still handled on their own.
        if (StringUtils.isNoneEmpty(proxy.getProxy_host())) {
            System.setProperty("ftp.proxyHost", host);
            System.setProperty("ftps.proxyHost", host);
            infos.append("ftp.proxyHost=").append(host);
            infos.append(" ftps.proxyHost=").append(host);
            
            if (StringUtils.isNotEmpty(proxy.getProxy_port())) {
                System.setProperty("ftp.proxyPort", port);
                System.setProperty("ftps.proxyPort", port);
                infos.append(" ftp.proxyPort=").append(port);
                infos.append(" ftps.proxyPort=").append(port);
            }
        }


        
        // User/Password auth
        String login = proxy.getProxy_user();
        String password = proxy.getProxy_pass();
        // Both user and password must be non-empty. Authenticator.setDefault replaces any
        // authenticator installed earlier for the whole JVM, not only for FTP traffic.
        if (StringUtils.isNoneEmpty(login) && StringUtils.isNoneEmpty(password)) {
            infos.append(" user=").append(login).append(" password=XXXXXXXXXXXXXXXXXX");            
            Authenticator.setDefault(new MCProxyAuthenticator(login, password));
        }
        LOGGER.info("Set system properties for ftp proxy : {}", infos);
    }
}
