/*
 * Part of the stand-ins for the outside services of 005_mediaprocessing (not a real service): what
 * every HTTP stand-in has, its server on localhost and the handler of its requests.
 */
package com.fenrerex.mediacentric.stubs.mediaprocessing;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

public abstract class HttpStandIn {

    private HttpServer server;

    /** Starts serving on port (0: a free one); called last by the constructors. */
    protected final void serve(int port) throws IOException {
        server = Http.serve(port, this::handle);
    }

    abstract Http.Answer handle(Http.Request request) throws Exception;

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
