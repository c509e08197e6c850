/*
 * Runs an HTTP server on a free local port. Every request is answered with the classpath resource
 * under /stream that has the same file name, whatever folder the request names. close stops the
 * server.
 */
package com.app.sastrafilm.sastra_film_mobile_app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

/**
 * Serves the small HLS test stream (src/test/resources/stream) on 127.0.0.1 from a port of its own,
 * under any folder, so that each episode has URLs of its own.
 */
final class TestStream implements AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which url reads back later.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    TestStream() throws IOException {
        this(0);
    }

    /** Each segment is answered after delayMs, so that a download can be caught while it runs. */
    TestStream(long delayMs) throws IOException {
        server.createContext("/", exchange -> {
            // Only .ts segments are delayed; playlists are answered at once.
            if (exchange.getRequestURI().getPath().endsWith(".ts")) {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the reply goes out without the rest of
                    // the delay.
                    Thread.currentThread().interrupt();
                }
            }
            String path = exchange.getRequestURI().getPath();
            // Only the last path segment is used: /3/master.m3u8 is served from
            // /stream/master.m3u8.
            try (InputStream in = TestStream.class.getResourceAsStream("/stream" + path.substring(path.lastIndexOf('/')))) {
                if (in == null) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = in.readAllBytes();
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
            }
            exchange.close();
        });
        // A cached pool lets a delayed segment leave other requests unblocked.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    String url() {
        return url(1);
    }

    String url(int episode) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + episode + "/master.m3u8";
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still open.
        server.stop(0);
    }
}
