/*
 * Stand-in for the AirMap data service (status and geometry, v1), written from the app's calls.
 * It answers from the areas it is given (AirMap geometry records: id, name, type, phone,
 * date_effective, date_expire, geometry and bounds as GeoJSON polygons), on the shared LocalServer:
 *   /data/v1/geometry?latitude&longitude&radius  the areas whose bounds come within radius metres
 *   /data/v1/geometry/{id}                         the area with that id
 *   /data/v1/status?latitude&longitude&radius     {"nearest_advisories": those areas, nearest first},
 *                                                  with "weather" (the given report) when weather=true
 * Not part of the app.
 */
package airmapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AirMapServer implements HttpHandler {

    private static final double EARTH_RADIUS_M = 6371009;

    private final List<JSONObject> areas = new ArrayList<>();
    private JSONObject weather;

    /** Serves the given areas from the local server (replacing earlier ones) and returns the stand-in. */
    public static AirMapServer install(JSONArray areas) throws IOException, JSONException {
        AirMapServer server = new AirMapServer();
        for (int i = 0; i < areas.length(); i++) {
            server.areas.add(areas.getJSONObject(i));
        }
        LocalServer.get().register("/data/v1/", server);
        return server;
    }

    /** The weather report the status answers with: temperature, precipitation, wind {speed, heading}. */
    public AirMapServer setWeather(JSONObject weather) {
        this.weather = weather;
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        try {
            if (path.startsWith("/data/v1/geometry/")) {
                String id = path.substring("/data/v1/geometry/".length());
                JSONArray found = new JSONArray();
                for (JSONObject area : areas) {
                    if (id.equals(area.optString("id"))) {
                        found.put(area);
                    }
                }
                LocalServer.reply(exchange, found.length() == 0 ? 404 : 200, "application/json", found.toString());
                return;
            }
            double latitude = Double.parseDouble(query.get("latitude"));
            double longitude = Double.parseDouble(query.get("longitude"));
            double radius = Double.parseDouble(query.get("radius"));
            List<JSONObject> near = new ArrayList<>();
            final Map<JSONObject, Double> distances = new HashMap<>();
            for (JSONObject area : areas) {
                double distance = distanceToBounds(area, latitude, longitude);
                if (distance <= radius) {
                    near.add(area);
                    distances.put(area, distance);
                }
            }
            if (path.equals("/data/v1/geometry")) {
                LocalServer.reply(exchange, 200, "application/json", new JSONArray(near).toString());
            } else if (path.equals("/data/v1/status")) {
                Collections.sort(near, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return Double.compare(distances.get(a), distances.get(b));
                    }
                });
                JSONArray advisories = new JSONArray();
                for (JSONObject area : near) {
                    advisories.put(new JSONObject()
                            .put("id", area.optString("id"))
                            .put("name", area.optString("name"))
                            .put("type", area.optString("type"))
                            .put("distance", Math.round(distances.get(area)))
                            .put("date_effective", area.optString("date_effective"))
                            .put("date_expire", area.optString("date_expire")));
                }
                JSONObject status = new JSONObject().put("nearest_advisories", advisories);
                if ("true".equals(query.get("weather")) && weather != null) {
                    status.put("weather", weather);
                }
                LocalServer.reply(exchange, 200, "application/json", status.toString());
            } else {
                LocalServer.reply(exchange, 404, "application/json", "{}");
            }
        } catch (JSONException | RuntimeException e) {
            LocalServer.reply(exchange, 400, "application/json", new JSONObject().toString());
        }
    }

    /** Metres from the point to the nearest point of the area's bounding box (0 inside it). */
    private static double distanceToBounds(JSONObject area, double latitude, double longitude) throws JSONException {
        JSONArray ring = area.getJSONObject("bounds").getJSONArray("coordinates").getJSONArray(0);
        double south = 90, north = -90, west = 180, east = -180;
        for (int i = 0; i < ring.length(); i++) {
            JSONArray position = ring.getJSONArray(i);
            west = Math.min(west, position.getDouble(0));
            east = Math.max(east, position.getDouble(0));
            south = Math.min(south, position.getDouble(1));
            north = Math.max(north, position.getDouble(1));
        }
        double lat = Math.max(south, Math.min(north, latitude));
        double lng = Math.max(west, Math.min(east, longitude));
        double dLat = Math.toRadians(lat - latitude);
        double dLng = Math.toRadians(lng - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
    }
}
