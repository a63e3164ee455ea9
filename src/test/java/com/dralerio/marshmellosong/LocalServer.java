/*
 * Serves fixed responses on localhost port 18611 with the JDK's HttpServer. Tests register paths
 * with serve, or call createContext on server directly for streamed answers, then close it so the
 * next instance can bind the port.
 */
package com.dralerio.marshmellosong;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The server behind the shipped remote tracks (http://localhost:18611/), run by the tests.
 */
final class LocalServer implements AutoCloseable {
    final HttpServer server;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 18611), 0);
        server.start();
    }

    /** Answers GET path with the given type and body. */
    LocalServer serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A fixed Content-Length from body.length, so the client knows the full size up front.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
