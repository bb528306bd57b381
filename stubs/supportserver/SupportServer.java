/*
 * Stand-in for the support server (the takeoff hosts), written from the app's calls: it lists the
 * support contacts and the ticket categories it was given, and takes ticket uploads (multipart
 * forms with the logs zip), keeping what it received. Runs on LocalServer. Not part of the app.
 */
package supportserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import localserver.LocalServer;

public class SupportServer {

    /** One uploaded ticket: its form fields, and its files by field name. */
    public static class Ticket {
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
    }

    private static SupportServer instance;

    private final JSONArray contacts = new JSONArray();
    private final JSONArray categories = new JSONArray();
    private final List<Ticket> tickets = Collections.synchronizedList(new ArrayList<Ticket>());
    private volatile boolean online = true;
    private volatile String reply;
    private final AtomicInteger uploadAttempts = new AtomicInteger();

    /** Registers the support paths on the local server (once) and returns the stand-in. */
    public static synchronized SupportServer install() throws IOException {
        if (instance == null) {
            instance = new SupportServer();
            final LocalServer server = LocalServer.get();
            server.register("/support_contact/", exchange -> instance.list(exchange, instance.contacts, null));
            server.register("/support_category/", exchange -> instance.list(exchange, instance.categories, query(exchange, "locale")));
            server.register("/support/", instance::upload);
        }
        return instance;
    }

    public synchronized SupportServer addContact(String region, String hours, String number) throws JSONException {
        contacts.put(new JSONObject().put("region_name", region).put("hours", hours)
                .put("phone_number", new JSONArray().put(new JSONObject().put("number", number))));
        return this;
    }

    public synchronized SupportServer addCategory(int id, String name, String locale, String zendeskTag) throws JSONException {
        categories.put(new JSONObject().put("id", id).put("name", name).put("locale", locale).put("zendesk_tag", zendeskTag));
        return this;
    }

    /** While offline every request gets 503. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    /** While set (not null), the contact and category lists answer this text with 200. */
    public void setReply(String reply) {
        this.reply = reply;
    }

    public List<Ticket> tickets() {
        return tickets;
    }

    /** Ticket uploads asked for, refused ones included. */
    public int uploadAttempts() {
        return uploadAttempts.get();
    }

    private synchronized void list(HttpExchange exchange, JSONArray items, String locale) throws IOException {
        if (!online) {
            LocalServer.reply(exchange, 503, "text/plain", "offline");
            return;
        }
        if (reply != null) {
            LocalServer.reply(exchange, 200, "application/json", reply);
            return;
        }
        final JSONArray results = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.optJSONObject(i);
            if (locale == null || locale.equals(item.optString("locale"))) {
                results.put(item);
            }
        }
        try {
            LocalServer.reply(exchange, 200, "application/json", new JSONObject().put("results", results).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        final byte[] body = readAll(exchange.getRequestBody());
        uploadAttempts.incrementAndGet();
        if (!online) {
            LocalServer.reply(exchange, 503, "text/plain", "offline");
        } else if (!"POST".equals(exchange.getRequestMethod()) || contentType == null || !contentType.contains("boundary=")) {
            LocalServer.reply(exchange, 400, "text/plain", "multipart form expected");
        } else {
            final Ticket ticket = parseMultipart(body,
                    contentType.substring(contentType.indexOf("boundary=") + 9));
            tickets.add(ticket);
            LocalServer.reply(exchange, 201, "application/json", "{\"id\":" + tickets.size() + "}");
        }
    }

    /** Splits a multipart/form-data body into fields and files; bytes pass through ISO-8859-1 unchanged. */
    private static Ticket parseMultipart(byte[] body, String boundary) {
        final Ticket ticket = new Ticket();
        final String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            final int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            final String headers = part.substring(0, headerEnd);
            final String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            final String name = headerValue(headers, "name");
            if (name == null) {
                continue;
            }
            if (headerValue(headers, "filename") != null) {
                ticket.files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                ticket.fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return ticket;
    }

    private static String headerValue(String headers, String key) {
        final String marker = " " + key + "=\"";
        final int start = headers.indexOf(marker);
        return start < 0 ? null : headers.substring(start + marker.length(), headers.indexOf('"', start + marker.length()));
    }

    private static String query(HttpExchange exchange, String key) {
        final String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return pair.substring(key.length() + 1);
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
