/*
 * Wraps the JDK's HttpServer bound to loopback on a port the system chooses, started at once so
 * handlers can be added while it runs. handle, serve and stalling each register a context and
 * return the server for chaining, and url builds a full URL from the port actually bound. Tests
 * create one per test and close it when done.
 */
package com.drasaren.Media.zaman.jamil2020;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An HTTP server on 127.0.0.1 for the tests. */
final class TestHttpServer implements AutoCloseable {
    private final HttpServer server;

    TestHttpServer() throws IOException {
        // Port 0 asks the system for a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    TestHttpServer handle(String path, HttpHandler handler) {
        // Contexts match by path prefix, so "/" receives every request; registering the same path
        // twice throws.
        server.createContext(path, handler);
        return this;
    }

    TestHttpServer serve(String path, String contentType, byte[] body) {
        return handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A body of length 0 is sent as chunked with no bytes, since HttpServer reads 0 that
            // way.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** An audio file that stops after 1 MiB until the latch opens, then sends 4 MiB more. */
    TestHttpServer stalling(String path, CountDownLatch resume) {
        return handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 selects chunked encoding, so the client cannot know the total size in
            // advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 1 << 20 is 1,048,576 zero bytes; flush pushes them out before the wait.
                out.write(new byte[1 << 20]);
                out.flush();
                // Returns after five seconds even if the latch stays closed, and the 4 MiB
                // (4,194,304 bytes) follow either way.
                resume.await(5, TimeUnit.SECONDS);
                out.write(new byte[4 << 20]);
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
        });
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
