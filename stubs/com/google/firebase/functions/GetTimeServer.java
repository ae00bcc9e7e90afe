// Stands in for the app's getTime HTTP function: a small HTTP server on 127.0.0.1 (a free port)
// that answers the current time in ms in quotes, e.g. "1765000000000".
package com.google.firebase.functions;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class GetTimeServer {

    private static String url;

    /** Starts the server once per process and returns its full URL, http://127.0.0.1:port/getTime. */
    public static synchronized String start() {
        if (url != null) return url;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/getTime", exchange -> {
                byte[] body = ("\"" + System.currentTimeMillis() + "\"").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            // Started from a daemon thread: the server's dispatcher thread inherits that, so it
            // never keeps the process alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/getTime";
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
