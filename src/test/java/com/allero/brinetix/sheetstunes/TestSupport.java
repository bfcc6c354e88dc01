package com.allero.brinetix.sheetstunes;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: waiting on background work, and a local file server. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper, letting background threads work, until the condition holds (30 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The 30 s deadline is only checked after the condition fails, so one slow check can run
        // past it.
        long end = System.currentTimeMillis() + 30000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The sleep gives worker threads time to run. idle() then runs whatever they posted to
            // the main thread.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Serves each path's bytes on 127.0.0.1 (any free port); other paths answer 404. */
    public static HttpServer serve(Map<String, byte[]> files) throws IOException {
        // Port 0 takes any free port. Backlog 0 leaves the queue length to the system.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body for a 404. A 200 sends a fixed Content-Length of the
            // byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing ends the exchange even for a 404, whose body stream was never opened.
            exchange.close();
        });
        server.start();
        return server;
    }

    /** A handler that sends part of a body, then drops the connection. */
    public static void dropMidway(HttpExchange exchange) throws IOException {
        // Length 0 means a chunked body of unknown size. Throwing after 3000 bytes drops the
        // connection before the final chunk.
        exchange.sendResponseHeaders(200, 0);
        exchange.getResponseBody().write(new byte[3000]);
        exchange.getResponseBody().flush();
        throw new IOException("dropped");
    }

    /** The base URL of a server started by {@link #serve}. */
    public static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
