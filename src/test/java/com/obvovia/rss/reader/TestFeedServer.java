/*
 * Runs a small JDK HTTP server on the loopback address at a port the system picks, and serves text
 * stored through put from a concurrent map keyed by path. Each request looks up its URI path: a
 * hit returns 200 with the UTF-8 bytes, and a miss returns 404 with no body. Every response is
 * labelled as UTF-8 XML. Files can be added or replaced while the server runs, and close stops it
 * without waiting.
 */
package com.obvovia.rss.reader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves feed files (path to text) on 127.0.0.1 for tests: a feed's URL is data. */
public final class TestFeedServer implements AutoCloseable {
    private final Map<String, String> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestFeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = files.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            // A length of -1 sends the 404 with no body, and 0 bytes are written.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** Puts a file at a path and returns its URL. */
    public String put(String path, String content) {
        files.put(path, content);
        // The URL uses the port that was actually bound, since the server asked for port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
