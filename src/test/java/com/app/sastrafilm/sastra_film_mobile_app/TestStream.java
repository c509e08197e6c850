package com.app.sastrafilm.sastra_film_mobile_app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

/** Serves the small HLS test stream (src/test/resources/stream) on 127.0.0.1 from a port of its own. */
final class TestStream implements AutoCloseable {
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    TestStream() throws IOException {
        server.createContext("/", exchange -> {
            try (InputStream in = TestStream.class.getResourceAsStream("/stream" + exchange.getRequestURI().getPath())) {
                if (in == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = in.readAllBytes();
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/master.m3u8";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
