/*
 * Supplies one fixed login and password to java.net authentication, but only when a proxy asks for
 * them.
 */
package com.fenrerex.mediacentric.commons.http;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers proxy authentication requests with the given credentials.
 */
public class MCProxyAuthenticator extends Authenticator {

    private final String login;
    private final String password;

    public MCProxyAuthenticator(String login, String password) {
        this.login = login;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // A request from a target server gets null, so the proxy login is not offered to the sites
        // themselves.
        if (getRequestorType() == RequestorType.PROXY) {
            return new PasswordAuthentication(login, password.toCharArray());
        }
        return null;
    }
}
