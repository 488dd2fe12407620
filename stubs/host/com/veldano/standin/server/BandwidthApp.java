/*
 * STAND-IN for the server's bandwidth detection web app: HTTP on port 5080 (the port
 * R5BandwidthDetection fixes), path /bandwidthdetection/detect. GET answers 200 with a body of
 * PAYLOAD_BYTES characters; POST reads the whole body and answers 200. It counts what it moved.
 */
package com.veldano.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class BandwidthApp implements Closeable {

    public static final int PORT = 5080;
    public static final String PATH = "/bandwidthdetection/detect";
    public static final int PAYLOAD_BYTES = 256 * 1024;

    public final AtomicLong bytesServed = new AtomicLong();
    public final AtomicLong bytesReceived = new AtomicLong();
    private final HttpServer server;
    private final byte[] payload = new byte[PAYLOAD_BYTES];

    public BandwidthApp() throws IOException {
        Arrays.fill(payload, (byte) 'x');
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 16);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in bandwidth app");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext(PATH, this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] buffer = new byte[8192];
                InputStream body = exchange.getRequestBody();
                for (int read = body.read(buffer); read >= 0; read = body.read(buffer)) {
                    bytesReceived.addAndGet(read);
                }
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, payload.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(payload);
                }
                bytesServed.addAndGet(payload.length);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
