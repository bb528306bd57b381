/*
 * Stand-in: one local HTTP server on 127.0.0.1 for the servers the app calls (Parse, AirMap, Mapbox tiles, the
 * support server). Each stand-in registers its paths here; the app reaches it through the host
 * setting (NetworkUtils.HOST_SETTING). Not part of the app.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LocalServer {

    private static LocalServer instance;

    private final HttpServer server;

    private LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /**
     * The running server, started on first use; points the app's host setting at it (each Robolectric
     * sandbox has its own server, the setting is the JVM's).
     */
    public static synchronized LocalServer get() throws IOException {
        if (instance == null)
            instance = new LocalServer();
        System.setProperty("solo.host", "127.0.0.1:" + instance.port());
        return instance;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Serves every path under the prefix with the handler, replacing an earlier one. */
    public synchronized void register(String pathPrefix, HttpHandler handler) {
        try {
            server.removeContext(pathPrefix);
        } catch (IllegalArgumentException ignored) {
        }
        server.createContext(pathPrefix, handler);
    }

    public static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    public static void reply(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
