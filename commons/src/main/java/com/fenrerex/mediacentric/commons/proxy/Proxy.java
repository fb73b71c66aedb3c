/*
 * Mutable holder of a proxy's host, port, user and password, filled either all at once by the
 * four-argument constructor or field by field through the setters.
 */
package com.fenrerex.mediacentric.commons.proxy;

/**
 * A proxy server handed out by the central proxy service.
 */
public class Proxy {

    private String host;
    /**
     * Stored as given; no range check is made on the port.
     */
    private int port;
    private String user;
    private String password;

    /**
     * Leaves host, user and password null and port 0 until the setters run.
     */
    public Proxy() {
    }

    public Proxy(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
