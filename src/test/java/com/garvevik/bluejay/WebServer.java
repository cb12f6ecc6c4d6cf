/*
 * Starts a local HTTP server that answers chosen paths with a fixed body and content type, and
 * builds URLs for them. It is closed by try-with-resources.
 */
package com.garvevik.bluejay;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A web server for tests on 127.0.0.1, on a port the system picks.
 */
final class WebServer implements AutoCloseable {
    final HttpServer server;

    WebServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /**
     * Answers GET path with the body and content type.
     */
    WebServer serve(String path, String contentType, byte[] body) {
        // Adding a path that already has a handler throws, so a caller must remove the old one
        // first.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // An empty body gives length 0, which HttpServer sends as chunked output of any
            // length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    WebServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }
}
