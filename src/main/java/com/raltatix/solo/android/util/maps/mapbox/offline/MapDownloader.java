package com.raltatix.solo.android.util.maps.mapbox.offline;

import android.content.Context;

/**
 * Offline map downloads for the Mapbox tile provider. Nothing in the app starts a download, so
 * there is never one to cancel.
 */
public class MapDownloader {

    public MapDownloader(Context context) {
    }

    public void cancelDownload() {
    }
}
