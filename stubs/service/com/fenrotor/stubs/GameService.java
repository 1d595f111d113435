package com.fenrotor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's web service (update endpoint, place launcher, join script), a game's
 * server that can't be had here. One HTTPS server on 127.0.0.1:443 that answers from what it is
 * asked and from the tickets and version settings it was started with. The hosts file beside it
 * points the app's host names here; its key pair is the build's, which is also the trust store.
 */
public final class GameService implements AutoCloseable {
  private final HttpsServer server;
  private final Set<String> tickets;
  private final String version;
  private final String minimumVersion;
  private final String url;
  private final Map<String, Integer> polls = new ConcurrentHashMap<>();

  /**
   * Offers build and version (at least minimumBuild) through url at the version endpoint; the
   * place launcher requires an update for an app older than minimumVersion (null: never).
   */
  public GameService(int build, int minimumBuild, String version, String minimumVersion,
      String url, String... tickets) throws Exception {
    this.tickets = Set.of(tickets);
    this.version = version;
    this.minimumVersion = minimumVersion;
    this.url = url;
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    // The default provider's algorithms, as Robolectric puts Conscrypt first.
    KeyManagerFactory keyManagers =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/clients/android/version", exchange -> send(exchange, 200,
        "{\"platform\":\"android\",\"build\":" + build + ",\"minimum_build\":" + minimumBuild
            + ",\"version\":" + quote(version) + ",\"url\":" + quote(url) + "}"));
    server.createContext("/Game/PlaceLauncher.ashx", this::placeLauncher);
    server.createContext("/Game/Join.ashx", exchange -> {
      Map<String, String> query = query(exchange);
      send(exchange, 200, "{\"PlaceId\":" + query.get("placeId")
          + ",\"SessionTicket\":" + quote(query.get("ticket")) + "}");
    });
    server.start();
  }

  private void placeLauncher(HttpExchange exchange) throws IOException {
    Map<String, String> query = query(exchange);
    String ticket = query.get("authTicket");
    String agent = exchange.getRequestHeaders().getFirst("User-Agent");
    if (ticket == null || !tickets.contains(ticket)) {
      send(exchange, 403, "");
    } else if (minimumVersion != null && older(agent.substring(agent.lastIndexOf(' ') + 1))) {
      send(exchange, 426, "{\"url\":" + quote(url) + ",\"version\":" + quote(version) + "}");
    } else if (polls.merge(ticket, 1, Integer::sum) == 1) {
      send(exchange, 200, "{\"status\":1}");
    } else {
      send(exchange, 200, "{\"status\":2,\"joinScriptUrl\":"
          + "\"https://assetgame.revival.example/Game/Join.ashx?placeId=" + query.get("placeId")
          + "&ticket=" + ticket + "\"}");
    }
  }

  private boolean older(String appVersion) {
    String[] app = appVersion.split("\\.");
    String[] minimum = minimumVersion.split("\\.");
    for (int i = 0; i < Math.max(app.length, minimum.length); i++) {
      int difference = (i < app.length ? Integer.parseInt(app[i]) : 0)
          - (i < minimum.length ? Integer.parseInt(minimum[i]) : 0);
      if (difference != 0) return difference < 0;
    }
    return false;
  }

  private static Map<String, String> query(HttpExchange exchange) {
    Map<String, String> values = new HashMap<>();
    String query = exchange.getRequestURI().getRawQuery();
    for (String parameter : query == null ? new String[0] : query.split("&")) {
      String[] parts = parameter.split("=", 2);
      if (parts.length == 2) values.put(parts[0], parts[1]);
    }
    return values;
  }

  private static String quote(String value) {
    return value == null ? "null" : "\"" + value + "\"";
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
