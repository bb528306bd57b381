package com.raltatix.solo.android.util.maps.mapbox.offline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLngBounds;
import com.raltatix.solo.android.util.maps.mapbox.MapboxTileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Offline maps for the Mapbox tile provider: downloads the tiles of an area into the offline
 * database of its map, a database named by the map id, and reads them back. One download runs at
 * a time, off the main thread.
 */
public class MapDownloader {

    /**
     * Told on the main thread.
     */
    public interface DownloadListener {
        void onDownloadProgress(int downloadedTiles, int totalTiles);

        /**
         * Called once the download has ended, done or cancelled.
         */
        void onDownloadCompleted();
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Thread downloadThread;
    private volatile boolean cancelled;

    public MapDownloader(Context context) {
        this.context = context;
    }

    public synchronized boolean isDownloading() {
        return downloadThread != null && downloadThread.isAlive();
    }

    /**
     * Downloads the map's tiles that cover the bounds at zoom levels minZoom to maxZoom. Returns
     * false, and starts nothing, while another download runs.
     */
    public synchronized boolean startDownload(final String mapId, LatLngBounds bounds, int minZoom, int maxZoom,
                                              final DownloadListener listener) {
        if (isDownloading())
            return false;

        final List<int[]> tiles = new ArrayList<>();
        for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
            for (int x = tileX(bounds.southwest.longitude, zoom); x <= tileX(bounds.northeast.longitude, zoom); x++) {
                for (int y = tileY(bounds.northeast.latitude, zoom); y <= tileY(bounds.southwest.latitude, zoom); y++)
                    tiles.add(new int[]{x, y, zoom});
            }
        }

        cancelled = false;
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = context.openOrCreateDatabase(mapId, Context.MODE_PRIVATE, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS tiles (zoom INTEGER, x INTEGER, y INTEGER, data BLOB, PRIMARY KEY (zoom, x, y))");
                for (int i = 0; i < tiles.size() && !cancelled; i++) {
                    final int[] tile = tiles.get(i);
                    final byte[] data = MapboxTileProvider.fetchTile(mapId, tile[0], tile[1], tile[2]);
                    if (data != null) {
                        db.execSQL("INSERT OR REPLACE INTO tiles (zoom, x, y, data) VALUES (?, ?, ?, ?)",
                                new Object[]{tile[2], tile[0], tile[1], data});
                    }

                    final int downloadedTiles = i + 1;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadProgress(downloadedTiles, tiles.size());
                        }
                    });
                }
                db.close();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadCompleted();
                    }
                });
            }
        });
        downloadThread.start();
        return true;
    }

    /**
     * Stops a running download and waits until its database is closed.
     */
    public void cancelDownload() {
        final Thread thread;
        synchronized (this) {
            thread = downloadThread;
        }
        if (thread == null)
            return;

        cancelled = true;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The tile's PNG from the map's offline database, or null when it holds none.
     */
    public static byte[] readTile(Context context, String mapId, int x, int y, int zoom) {
        final File dbFile = context.getDatabasePath(mapId);
        if (!dbFile.exists())
            return null;

        final SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            final Cursor cursor = db.rawQuery("SELECT data FROM tiles WHERE zoom = ? AND x = ? AND y = ?",
                    new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf(y)});
            try {
                return cursor.moveToFirst() ? cursor.getBlob(0) : null;
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * The Web Mercator tile column holding the longitude.
     */
    private static int tileX(double longitude, int zoom) {
        final int count = 1 << zoom;
        return Math.max(0, Math.min(count - 1, (int) Math.floor((longitude + 180.0) / 360.0 * count)));
    }

    /**
     * The Web Mercator tile row holding the latitude, row 0 at the north.
     */
    private static int tileY(double latitude, int zoom) {
        final int count = 1 << zoom;
        final double sin = Math.sin(Math.toRadians(latitude));
        final double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return Math.max(0, Math.min(count - 1, (int) Math.floor(y * count)));
    }
}
