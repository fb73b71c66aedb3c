package com.fenrerex.mediacentric.socialmediatracker.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike ProxySocket, this socket can be created unconnected and does the tunnelling inside
 * connect. Code that creates a socket and then calls connect itself therefore still gets a
 * tunnelled socket.
 */
public class UnconnectedProxySocket extends Socket {

    private final String        mProxyHost;
    private final Integer       mProxyPort;

    private static final Logger LOGGER = LoggerFactory.getLogger( UnconnectedProxySocket.class );

    public UnconnectedProxySocket( String aProxyHost, Integer aProxyPort ) throws UnknownHostException, IOException {
        super();

        // Stores the proxy address
        mProxyHost = aProxyHost;
        mProxyPort = aProxyPort;
    }

    @Override
    public void connect( SocketAddress aEndPoint ) throws IOException {
        // The given end point is never dialled directly. The TCP connection goes to the stored
        // proxy address, and the CONNECT request then names the end point.
        super.connect( new InetSocketAddress( mProxyHost, mProxyPort ) );
        connectToProxy( aEndPoint );
    }

    @Override
    public void connect( SocketAddress aEndPoint, int aTimeout ) throws IOException {
        // The timeout bounds the TCP connect to the proxy and each read of the CONNECT exchange
        // that follows. The previous read timeout is restored afterwards.
        super.connect( new InetSocketAddress( mProxyHost, mProxyPort ), aTimeout );
        final int previousSoTimeout = getSoTimeout();
        setSoTimeout( aTimeout );
        try {
            connectToProxy( aEndPoint );
        } finally {
            setSoTimeout( previousSoTimeout );
        }
    }

    /**
     * Sends an HTTP CONNECT request to the proxy server so that the socket is tunnelled to the given end point.
     * The request is first sent with " HTTP/1.0", then, if the proxy does not answer with a 200 status code,
     * without any protocol version.
     * Once the proxy answered 200, the socket is ready for transmission of data between the client and the server.
     * 
     * @param aEndPoint
     * @throws IOException if the proxy refused both requests
     */
    public void connectToProxy( SocketAddress aEndPoint ) throws IOException {

        // The HTTP/1.0 form is tried first. The bare form is sent only if the first attempt
        // returns false.
        boolean proxyConnectionSuccess = connectToProxy( aEndPoint, 1 );

        if ( !proxyConnectionSuccess ) {
            proxyConnectionSuccess = connectToProxy( aEndPoint, 2 );
        }

        if ( !proxyConnectionSuccess ) {
            // Reached only after both forms fail. The socket is still connected to the proxy and
            // is not closed here.
            throw new IOException( "Unable to connect to proxy : " + mProxyHost + ":" + mProxyPort );
        }
    }

    private boolean connectToProxy( SocketAddress aEndPoint, int aMethodVersion ) {
        // The end point must be an InetSocketAddress. Any other type throws ClassCastException,
        // which escapes from connect.
        final InetSocketAddress isa = (InetSocketAddress) aEndPoint;
        boolean connectionResponse = false;
        String connectMsg;

        // Any version other than 2 falls through to the HTTP/1.0 form.
        switch ( aMethodVersion ) {
        case 2:
            connectMsg = "CONNECT " + isa.getHostString() + ":" + isa.getPort() + "\n" + "\n";
            break;
        case 1:
        default:
            connectMsg = "CONNECT " + isa.getHostString() + ":" + isa.getPort() + " HTTP/1.0" + "\n" + "\n";
            break;
        }

        try {
            // send connect message
            getOutputStream().write( connectMsg.getBytes() );
            LOGGER.info( "CONNECT message (for proxy) : {}", connectMsg );

            // wait for response

            byte[] httpBuffer = new byte[512];
            final InputStream socketInput = this.getInputStream();
            // The reply headers are read up to the blank line that ends them; at most the first
            // 512 bytes are kept for inspection.
            final int len = ProxySocket.readProxyReply( socketInput, httpBuffer );
            if ( len <= 0 ) {
                connectionResponse = false;
                LOGGER.warn( "no response could be read from proxy (or empty)" );
            }
            else {
                String proxyResponse = new String( httpBuffer, 0, len, "UTF-8" );
                // A status line with the code 200 counts as success.
                if ( proxyResponse.matches( "(?s)HTTP/\\S+ +200(\\D.*)?" ) ) {
                    connectionResponse = true;
                    // Bytes already buffered after the reply are discarded so they are not read
                    // later as end-point data.
                    if ( socketInput.available() > 0 ) {
                        final int available = socketInput.available();
                        final long skipped = socketInput.skip( available );
                        if ( skipped < available ) {
                            LOGGER.warn( "socketInput.skip : failed to skip {} bytes", available - skipped );
                        }
                    }
                    LOGGER.info( "connection to proxy successful (code 200)" );
                }
                else {
                    if ( socketInput.available() > 0 ) {
                        final int available = socketInput.available();
                        final long skipped = socketInput.skip( available );
                        if ( skipped < available ) {
                            LOGGER.warn( "socketInput.skip : failed to skip {} bytes", available - skipped );
                        }
                    }

                    connectionResponse = false;
                    LOGGER.warn( "unable to create proxy socket, proxy answer = \n" + proxyResponse );

                }
            }

        } catch ( IOException ex ) {
            // I/O errors become false, so the caller moves on to the second form or throws its own
            // IOException.
            LOGGER.warn( "exception caught while connecting to proxy : ", ex );
            connectionResponse = false;
        }

        return connectionResponse;
    }

}
