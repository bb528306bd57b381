package com.raltatix.solo.android.service.sololink.shot;

import com.github.zafarkhaja.semver.Version;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.solo.android.util.AppPreferences;

/**
 * State of the current smart shot on the app side. States shared by the shots: 0 idle, 1 set up
 * (started, not yet running), 2 paused, 3 moving forward, 4 moving backward.
 *
 * @param <T> Type of the shot options exchanged with the copter.
 */
public abstract class ShotState<T> {

    protected final AppPreferences appPrefs;

    protected T shotOptions;

    public ShotState(AppPreferences appPrefs) {
        this.appPrefs = appPrefs;
    }

    public abstract int getState();

    public abstract void setActiveState(int activeState);

    public abstract void reset();

    public abstract void start();

    public abstract void onOptionsUpdated(T options);

    public abstract void setOptions(T options);

    public abstract LatLongAlt[] getWaypoints();

    public abstract Version getMinSupportedVersion();

    /**
     * True once the shot runs: paused, moving forward or moving backward.
     */
    public boolean isActive() {
        return getState() > 1;
    }

    /**
     * True from the shot's start on, set-up included.
     */
    public boolean isStarted() {
        return getState() > 0;
    }
}
