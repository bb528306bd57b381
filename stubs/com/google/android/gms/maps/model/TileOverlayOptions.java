/*
 * Stand-in for the Google Maps API (Play services is absent here), written from the app's calls:
 * the options of a tile layer.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) { this.tileProvider = tileProvider; return this; }

    public TileProvider getTileProvider() { return tileProvider; }
}
