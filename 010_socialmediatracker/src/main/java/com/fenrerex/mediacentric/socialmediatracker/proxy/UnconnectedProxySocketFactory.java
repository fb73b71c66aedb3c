/*
 * Reaches targets through an HTTP proxy by way of UnconnectedProxySocket, whose connect overrides
 * dial the configured proxy and then send CONNECT for the requested endpoint. The addressed
 * createSocket overloads all go through createProxySocket and return a socket that is already
 * tunnelled. The no-argument createSocket returns a socket that is not yet connected. A caller can
 * set options on it first and can pass a timeout when it later calls connect.
 */
package com.fenrerex.mediacentric.socialmediatracker.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class UnconnectedProxySocketFactory extends SocketFactory {

    private final String  mProxyHost;
    private final Integer mProxyPort;

    public UnconnectedProxySocketFactory( String aProxyHost, Integer aProxyPort ) {
        super();

        mProxyHost = aProxyHost;
        mProxyPort = aProxyPort;
    }

    @Override
    public Socket createSocket( String aHost, int aPort ) throws IOException, UnknownHostException {

        return createProxySocket( new InetSocketAddress( aHost, aPort ) );
    }

    @Override
    public Socket createSocket( String aHost, int aPort, InetAddress aLocalHost, int LocalPort ) throws IOException, UnknownHostException {

        // The local address and port are not applied; this behaves like the two-argument form.
        return createProxySocket( new InetSocketAddress( aHost, aPort ) );
    }

    @Override
    public Socket createSocket( InetAddress aAddress, int aPort ) throws IOException {

        return createProxySocket( new InetSocketAddress( aAddress, aPort ) );
    }

    @Override
    public Socket createSocket( InetAddress aAddress, int aPort, InetAddress aLocalAddress, int aLocalPort ) throws IOException {

        return createProxySocket( new InetSocketAddress( aAddress, aPort ) );
    }

    @Override
    public Socket createSocket() throws IOException {

        // Nothing is dialled yet. The endpoint later passed to connect must be an
        // InetSocketAddress, because connectToProxy casts it.
        return new UnconnectedProxySocket( mProxyHost, mProxyPort );
    }

    public UnconnectedProxySocket createProxySocket( SocketAddress sa ) throws IOException {

        final UnconnectedProxySocket socket = new UnconnectedProxySocket( mProxyHost, mProxyPort );
        // This is the overridden connect, so it dials the proxy and tunnels to sa. On failure the
        // socket is closed here and the IOException propagates.
        try {
            // This is the untimed overload, so the CONNECT reply is read with whatever read
            // timeout the socket has by default.
            socket.connect( sa );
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
