package com.ixneren.testing;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * A local HTTP server whose answers the test gives by path: a path's reply gets the request's
 * query (of a POST, its body) and returns the body to send; no reply, or null, is "not found".
 */
public final class TestServer {
  private final HttpServer server;
  private final Map<String, Function<String, byte[]>> replies = new ConcurrentHashMap<>();

  public TestServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      String input = exchange.getRequestURI().getRawQuery();
      if ("POST".equals(exchange.getRequestMethod())) {
        input = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      }
      Function<String, byte[]> reply = replies.get(exchange.getRequestURI().getPath());
      byte[] body = reply == null ? null : reply.apply(input);
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        if (body != null) {
          out.write(body);
        }
      }
    });
    server.start();
  }

  public void serve(String path, Function<String, byte[]> reply) {
    replies.put(path, reply);
  }

  /** "http://localhost:<port>", without a slash at the end. */
  public String getBaseUrl() {
    return "http://localhost:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }
}
