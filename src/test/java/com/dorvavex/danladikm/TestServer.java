/*
 * Runs a JDK HttpServer on a free loopback port, started by the constructor. serve adds a handler
 * that answers every request under a path with status 200, a fixed Content-Type and the given
 * bytes, after an optional sleep. url builds addresses from the port actually bound, and stop
 * closes the server without waiting.
 */
package com.dorvavex.danladikm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** A small HTTP server on 127.0.0.1 for the tests: serves given bytes with a content type. */
final class TestServer {
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port; the second 0 takes the default backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** Serves body at path; delayMillis holds the answer back. */
    TestServer serve(String path, final String contentType, final byte[] body, final long delayMillis) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // The sleep delays this handler's answer; an interrupt ends the wait early but
                    // keeps the interrupt flag set.
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // The body length is sent with the headers so the client knows where the body
                // ends.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }
}
