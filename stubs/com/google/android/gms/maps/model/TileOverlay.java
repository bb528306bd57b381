/*
 * Stand-in for the Google Maps API (Play services is absent here), written from the app's calls:
 * a tile layer on the map. Each tile is asked of its provider once, when the map first draws it.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TileOverlay {
    private final List<TileOverlay> owner;
    private final TileProvider provider;
    private final Map<String, Bitmap> tiles = new HashMap<>();

    public TileOverlay(List<TileOverlay> owner, TileOverlayOptions options) {
        this.owner = owner;
        this.provider = options.getTileProvider();
    }

    public void remove() { owner.remove(this); }

    /** The tile's image, or null where the provider has none (stand-in only: the map view draws it). */
    public Bitmap getTileBitmap(int x, int y, int zoom) {
        final String key = zoom + "/" + x + "/" + y;
        if (!tiles.containsKey(key)) {
            final Tile tile = provider.getTile(x, y, zoom);
            tiles.put(key, tile == null || tile.data == null ? null : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length));
        }
        return tiles.get(key);
    }
}
