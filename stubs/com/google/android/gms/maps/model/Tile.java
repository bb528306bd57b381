/*
 * Stand-in for the Google Maps API (Play services is absent here), written from the app's calls:
 * one tile image (encoded, e.g. PNG) of a tile layer.
 */
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
