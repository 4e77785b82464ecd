/*
 * Each request looks up a Reply by URI path in a map the test can change between requests, and
 * falls back to a 404. A gated reply writes its first bytes, flushes, and blocks on a
 * CountDownLatch until the test opens it, so a client can be held mid-download. put returns the
 * server so calls can be chained, and url builds addresses on the bound port.
 */
package com.mivorio.dev605364.app826250;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on 127.0.0.1 with a free port, serving what a test puts at a path.
 */
final class LocalServer implements AutoCloseable
{
  private static final class Reply
  {
    final int status;
    final String type;
    final byte[] body;
    /**
     * Number of bytes sent before waiting on the gate. It is ignored when gate is null.
     */
    final int gateAt;
    final CountDownLatch gate;

    Reply(int status, String type, byte[] body, int gateAt, CountDownLatch gate)
    {
      this.status = status;
      this.type = type;
      this.body = body;
      this.gateAt = gateAt;
      this.gate = gate;
    }
  }

  private final HttpServer server;
  /**
   * Handlers read the map on the server's thread while the test writes it on its own, hence the
   * concurrent map. A second put on the same path replaces the first.
   */
  private final Map<String, Reply> replies = new ConcurrentHashMap<>();

  LocalServer() throws IOException
  {
    this(0);
  }

  LocalServer(int port) throws IOException
  {
    // Port 0 asks the system for a free port, and backlog 0 means the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      // Only the path is matched, so a query string is ignored.
      Reply reply = replies.get(exchange.getRequestURI().getPath());
      if (reply == null) {
        reply = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), 0, null);
      }
      exchange.getResponseHeaders().set("Content-Type", reply.type);
      // The full length is announced up front, even for gated replies. In HttpServer a length of 0
      // means chunked transfer, so an empty body goes out chunked with no bytes.
      exchange.sendResponseHeaders(reply.status, reply.body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        int first = reply.gate != null ? reply.gateAt : reply.body.length;
        out.write(reply.body, 0, first);
        out.flush();
        if (reply.gate != null) {
          // No executor is set, so handlers run on the server's own thread and other requests wait
          // while a gate is closed.
          reply.gate.await();
        }
        out.write(reply.body, first, reply.body.length - first);
      }
      catch (IOException | InterruptedException e) {
        // the client stopped reading
      }
    });
    server.start();
  }

  LocalServer put(String path, int status, String type, byte[] body)
  {
    replies.put(path, new Reply(status, type, body, 0, null));
    return this;
  }

  /**
   * Serves the body's first gateAt bytes, then the rest once the gate opens.
   */
  LocalServer putGated(String path, byte[] body, int gateAt, CountDownLatch gate)
  {
    replies.put(path, new Reply(200, "audio/mpeg", body, gateAt, gate));
    return this;
  }

  LocalServer put(String path, String type, String body)
  {
    return put(path, 200, type, body.getBytes(StandardCharsets.UTF_8));
  }

  String url(String path)
  {
    // The port is read back from the bound address, so this gives the real port when the server
    // was built with 0.
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  @Override
  public void close()
  {
    // A delay of 0 means exchanges in progress are not waited for.
    server.stop(0);
  }
}
