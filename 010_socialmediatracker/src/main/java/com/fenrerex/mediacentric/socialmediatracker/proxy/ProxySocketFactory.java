/*
 * Hands out sockets that are already tunnelled through one HTTP proxy, whose host and port are
 * fixed at construction and shared by every socket made. Each addressed createSocket overload
 * turns its target into an InetSocketAddress and passes it to createProxySocket. That method
 * connects a ProxySocket to the proxy, then has it send CONNECT for the target. The caller gets
 * either a socket ready for traffic to the target or an IOException, with the socket already
 * closed.
 */
package com.fenrerex.mediacentric.socialmediatracker.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class ProxySocketFactory extends SocketFactory {

    private final String  mProxyHost;
    private final Integer mProxyPort;

    public ProxySocketFactory( String aProxyHost, Integer aProxyPort ) {
        super();

        mProxyHost = aProxyHost;
        mProxyPort = aProxyPort;
    }

    @Override
    public Socket createSocket( String aHost, int aPort ) throws IOException, UnknownHostException {

        // The host string given here is what goes into the CONNECT line, so
        // createSocket("example.org", 443) sends "CONNECT example.org:443 HTTP/1.0" first.
        return createProxySocket( new InetSocketAddress( aHost, aPort ) );
    }

    @Override
    public Socket createSocket( String aHost, int aPort, InetAddress aLocalHost, int LocalPort ) throws IOException, UnknownHostException {

        // The local address and port are not applied; this behaves like the two-argument form.
        return createProxySocket( new InetSocketAddress( aHost, aPort ) );
    }

    @Override
    public Socket createSocket( InetAddress aAddress, int aPort ) throws IOException {

        // The CONNECT line uses getHostString, which gives the literal IP when the InetAddress
        // carries no host name.
        return createProxySocket( new InetSocketAddress( aAddress, aPort ) );
    }

    @Override
    public Socket createSocket( InetAddress aAddress, int aPort, InetAddress aLocalAddress, int aLocalPort ) throws IOException {

        return createProxySocket( new InetSocketAddress( aAddress, aPort ) );
    }

    public ProxySocket createProxySocket( SocketAddress sa ) throws IOException {

        final ProxySocket socket = new ProxySocket( mProxyHost, mProxyPort );
        // The TCP connection always goes to the proxy. sa is used only in the CONNECT request. On
        // failure the socket is closed and the IOException propagates.
        try {
            socket.connect( new InetSocketAddress( mProxyHost, mProxyPort ) );
            // This must follow the TCP connect, because it writes the request on the socket's
            // output stream.
            socket.connectToProxy( sa );
        } catch ( IOException e ) {
            try {
                socket.close();
            } catch ( IOException ignored ) {
            }
            throw e;
        }

        return socket;
    }
}
