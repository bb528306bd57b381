/*
 * Stand-in for the Google Maps API (Play services is absent here), written from the app's and
 * android-maps-utils' calls: it keeps what is added to the map; nothing is fetched.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one GoogleMap from onCreate on and hands it to each getMapAsync caller. It draws what the
 * map keeps (tile layers, then shapes and markers, over a plain ground) and turns a tap into a map click.
 */
public class MapView extends FrameLayout {
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GoogleMap map;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public MapView(Context context, GoogleMapOptions options) {
        this(context);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(this);
            for (OnMapReadyCallback callback : new ArrayList<>(pending))
                callback.onMapReady(map);
            pending.clear();
        }
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null)
            pending.add(callback);
        else
            callback.onMapReady(map);
    }

    /**
     * These lifecycle calls do nothing here, so the camera is not saved in onSaveInstanceState and
     * drawing never pauses, unlike the real view, which needs them forwarded to keep and restore
     * its state.
     */
    public void onStart() { }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { }
    public void onDestroy() { }
    public void onLowMemory() { }
    public void onSaveInstanceState(Bundle outState) { }

    /**
     * Gestures never pan, zoom or rotate the camera here as on the real map; every lifted finger,
     * even after a drag, counts as a map click, and taps on markers and shapes are not told apart.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map != null && event.getAction() == MotionEvent.ACTION_UP && map.mapClickListener != null) {
            map.mapClickListener.onMapClick(map.getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY())));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xff3c4a3a);
        if (map == null)
            return;
        for (TileOverlay overlay : map.tileOverlays)
            drawTiles(canvas, overlay);
        final Projection projection = map.getProjection();
        paint.setStyle(Paint.Style.FILL);
        for (Polygon polygon : map.polygons) {
            paint.setColor(polygon.getFillColor());
            drawPath(canvas, projection, polygon.getPoints(), true);
        }
        paint.setStyle(Paint.Style.STROKE);
        // Circles come out as white outlines whatever their stroke and fill colours, unlike the
        // real map.
        for (Circle circle : map.circles) {
            final Point c = projection.toScreenLocation(circle.getCenter());
            final Point edge = projection.toScreenLocation(new LatLng(circle.getCenter().latitude
                    + circle.getRadius() / 111320.0, circle.getCenter().longitude));
            paint.setColor(0xffffffff);
            canvas.drawCircle(c.x, c.y, Math.abs(c.y - edge.y), paint);
        }
        for (Polyline line : map.polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            drawPath(canvas, projection, line.getPoints(), false);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers) {
            if (!marker.isVisible() || marker.getPosition() == null)
                continue;
            final Point p = projection.toScreenLocation(marker.getPosition());
            final Bitmap icon = marker.getIcon() == null ? null : iconOf(marker);
            // The icon is centred on the position, where the real default anchor puts its bottom
            // centre there; with no icon, a red dot stands in for the default pin.
            if (icon != null) {
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight() / 2f, null);
            } else {
                paint.setColor(0xffe53935);
                canvas.drawCircle(p.x, p.y, 12, paint);
            }
        }
    }

    /** The layer's tiles at the camera's whole zoom that the view shows, scaled to the camera's zoom. */
    private void drawTiles(Canvas canvas, TileOverlay overlay) {
        final CameraPosition camera = map.getCameraPosition();
        final int zoom = Math.max(0, (int) camera.zoom);
        final int count = 1 << zoom;
        final double scale = Math.pow(2, camera.zoom);
        final double size = 256.0 / count;
        final double left = Projection.worldX(camera.target.longitude) - getWidth() / 2.0 / scale;
        final double top = Projection.worldY(camera.target.latitude) - getHeight() / 2.0 / scale;
        for (int x = (int) Math.floor(left / size); x * size < left + getWidth() / scale; x++) {
            for (int y = Math.max(0, (int) Math.floor(top / size)); y < count && y * size < top + getHeight() / scale; y++) {
                final Bitmap tile = overlay.getTileBitmap(((x % count) + count) % count, y, zoom);
                if (tile != null)
                    canvas.drawBitmap(tile, null, new RectF((float) ((x * size - left) * scale), (float) ((y * size - top) * scale),
                            (float) (((x + 1) * size - left) * scale), (float) (((y + 1) * size - top) * scale)), null);
            }
        }
    }

    private Bitmap iconOf(Marker marker) {
        final com.google.android.gms.maps.model.BitmapDescriptor icon = marker.getIcon();
        if (icon.getBitmap() != null)
            return icon.getBitmap();
        return icon.getResourceId() == 0 ? null : BitmapFactory.decodeResource(getResources(), icon.getResourceId());
    }

    private void drawPath(Canvas canvas, Projection projection, List<LatLng> points, boolean close) {
        if (points.size() < 2)
            return;
        final android.graphics.Path path = new android.graphics.Path();
        for (int i = 0; i < points.size(); i++) {
            final Point p = projection.toScreenLocation(points.get(i));
            if (i == 0)
                path.moveTo(p.x, p.y);
            else
                path.lineTo(p.x, p.y);
        }
        if (close)
            path.close();
        canvas.drawPath(path, paint);
    }
}
