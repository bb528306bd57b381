/*
 * MapView that reports every touch event to an optional listener before normal dispatch, letting
 * callers react to map touches without consuming them.
 */
package com.raltatix.solo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

public class TouchMapView extends MapView {

    private MapTouchListener mapTouchListener;

    /**
     * Notifies a listener that the map was touched
     */
    public interface MapTouchListener {
        public void onMapTouched(MotionEvent event);
    }

    public TouchMapView(Context context) {
        super(context);
    }

    public TouchMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TouchMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing null stops notifications; only one listener is held at a time.
     */
    public void setMapTouchListener(MapTouchListener touchListener) {
        mapTouchListener = touchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener sees each event first but cannot cancel it; the returned value always comes
        // from the normal MapView dispatch.
        if (mapTouchListener != null) {
            mapTouchListener.onMapTouched(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
