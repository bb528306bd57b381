/*
 * Stand-in for Mapbox's raster tile server (v4), written from the app's calls: on the shared
 * LocalServer, /v4/{map id}/{z}/{x}/{y}.png answers a plain 256 px PNG computed from z/x/y (one
 * colour, see color(), with a dark edge so the tile grid shows). Not part of the app.
 */
package mapboxserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import localserver.LocalServer;

public class MapboxServer {

    private volatile boolean online = true;

    /** Serves the tiles from the local server (replacing an earlier handler) and returns the stand-in. */
    public static MapboxServer install() throws IOException {
        final MapboxServer server = new MapboxServer();
        LocalServer.get().register("/v4/", server::tile);
        return server;
    }

    /** Offline, every call fails with 503. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    /** The tile's colour (RGB): its hue from x and y, its lightness from z. */
    public static int color(int z, int x, int y) {
        return Color.HSBtoRGB(((x * 7 + y * 13) % 24) / 24f, 0.5f, 0.55f + (z % 4) * 0.1f) & 0xffffff;
    }

    private void tile(HttpExchange exchange) throws IOException {
        final String[] parts = exchange.getRequestURI().getPath().replace(".png", "").split("/");
        if (!online || parts.length != 6) {
            exchange.sendResponseHeaders(online ? 404 : 503, -1);
            exchange.close();
            return;
        }
        final int z = Integer.parseInt(parts[3]), x = Integer.parseInt(parts[4]), y = Integer.parseInt(parts[5]);
        final BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(new Color(color(z, x, y)));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, 255, 255);
        g.dispose();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }
}
