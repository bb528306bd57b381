/*
 * Stand-in for the Google Maps API (Play services is absent here), written from the app's calls:
 * the source of a tile layer's images, asked for each tile the map draws.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
