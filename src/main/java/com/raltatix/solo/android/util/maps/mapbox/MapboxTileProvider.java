package com.raltatix.solo.android.util.maps.mapbox;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.raltatix.solo.android.util.NetworkUtils;
import com.raltatix.solo.android.util.maps.mapbox.offline.MapDownloader;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;

import timber.log.Timber;

/**
 * The raster tiles of one Mapbox map, for a tile layer on the map: from Mapbox's tile server, or,
 * offline, from the map's offline database (MapDownloader).
 */
public class MapboxTileProvider implements TileProvider {

    private static final String TILE_URL = "https://api.mapbox.com/v4/%s/%d/%d/%d.png";
    private static final int TILE_SIZE = 256;

    private final Context context;
    private final String mapId;
    private final boolean offline;

    public MapboxTileProvider(Context context, String mapId, boolean offline) {
        this.context = context.getApplicationContext();
        this.mapId = mapId;
        this.offline = offline;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        final byte[] data = offline
                ? MapDownloader.readTile(context, mapId, x, y, zoom)
                : fetchTile(mapId, x, y, zoom);
        return data == null ? NO_TILE : new Tile(TILE_SIZE, TILE_SIZE, data);
    }

    /**
     * The tile's PNG from Mapbox's tile server, or null when it can't be had. Blocks: call it off
     * the main thread.
     */
    public static byte[] fetchTile(String mapId, int x, int y, int zoom) {
        final String tileUrl = String.format(Locale.US, TILE_URL, mapId, zoom, x, y);
        try {
            final Response response = NetworkUtils.getHttpClient()
                    .newCall(new Request.Builder().url(NetworkUtils.url(tileUrl)).build())
                    .execute();
            if (response.isSuccessful())
                return response.body().bytes();

            Timber.w("Tile %s answered %d", tileUrl, response.code());
            response.body().close();
        } catch (IOException e) {
            Timber.w(e, "Unable to fetch tile %s", tileUrl);
        }
        return null;
    }
}
