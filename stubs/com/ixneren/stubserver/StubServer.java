// Stand-in for the app's content servers (the house-ads config ads_v8.cfg and its images, the
// content-pack downloads <id>.czip and <id>_preview.jpg, and the other data files the app fetches
// by URL): a JDK HttpServer on this machine that serves the files of a folder it is given, by
// path, as they are. The app is pointed at getBaseUrl() through its settings (remote config keys
// such as "ixnerenAds_urlBase" and "contentPacksUrl"). Run: StubServer <folder> [port], port 8089 by default.
package com.ixneren.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class StubServer {
    /** The port that the app's settings point at by default (http://localhost:8089/). */
    public static final int DEFAULT_PORT = 8089;

    private final HttpServer server;
    private final File root;

    private StubServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Serves folder on port (0: any free port) until stop. */
    public static StubServer start(File folder, int port) throws IOException {
        return new StubServer(folder, port);
    }

    /** "http://localhost:<port>/"; a file's URL is this plus its path in the folder. */
    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path).getCanonicalFile();
            boolean inside = file.getPath().startsWith(root.getPath() + File.separator);
            if (!inside || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.getResponseHeaders().set("Last-Modified",
                    java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                            java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(file.lastModified()),
                                    java.time.ZoneOffset.UTC)));
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".json") || lower.endsWith(".cfg")) {
            return "application/json";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".gif")) {
            return "image/gif";
        } else if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StubServer <folder> [port]");
            System.exit(2);
        }
        StubServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        System.out.println("Serving " + s.root + " at " + s.getBaseUrl());
    }
}
