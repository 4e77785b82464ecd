package com.mivorio.dev605364.app826250;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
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

    Reply(int status, String type, byte[] body)
    {
      this.status = status;
      this.type = type;
      this.body = body;
    }
  }

  private final HttpServer server;
  private final Map<String, Reply> replies = new ConcurrentHashMap<>();

  LocalServer() throws IOException
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      Reply reply = replies.get(exchange.getRequestURI().getPath());
      if (reply == null) {
        reply = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
      }
      exchange.getResponseHeaders().set("Content-Type", reply.type);
      exchange.sendResponseHeaders(reply.status, reply.body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(reply.body);
      }
      catch (IOException e) {
        // the client stopped reading
      }
    });
    server.start();
  }

  LocalServer put(String path, int status, String type, byte[] body)
  {
    replies.put(path, new Reply(status, type, body));
    return this;
  }

  LocalServer put(String path, String type, String body)
  {
    return put(path, 200, type, body.getBytes(StandardCharsets.UTF_8));
  }

  String url(String path)
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  @Override
  public void close()
  {
    server.stop(0);
  }
}
