package com.raltatix.solo.android.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.raltatix.android.client.Drone;
import com.raltatix.services.android.lib.drone.companion.solo.SoloState;
import com.raltatix.solo.android.appstate.SoloApp;
import com.raltatix.solo.android.service.DroneService;
import com.raltatix.solo.android.service.sololink.shot.ShotManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: binds the DroneService while started and hands its Drone and shot
 * manager to the screen and to the fragments that registered with addDroneListener.
 */
public class BaseActivity extends AppCompatActivity implements ServiceConnection {

    /**
     * Told when the Drone becomes available to this screen and when it goes away.
     */
    public interface DroneListener {
        void onDroneAvailable(Drone drone);

        void onDroneUnavailable();
    }

    protected LocalBroadcastManager lbm;
    protected SoloApp soloApp;

    private DroneService.DroneBinder droneBinder;
    private final List<DroneListener> droneListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getApplicationContext();
        soloApp = (SoloApp) getApplication();
        lbm = LocalBroadcastManager.getInstance(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started as well as bound, so the link and the Wi-Fi watch outlive screens that stop, such
        // as while the system Wi-Fi settings are open.
        final Intent serviceIntent = new Intent(getApplicationContext(), DroneService.class);
        startService(serviceIntent);
        bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(this);
        onServiceDisconnected(null);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        if (!(iBinder instanceof DroneService.DroneBinder))
            return;

        droneBinder = (DroneService.DroneBinder) iBinder;
        final Drone drone = droneBinder.getDrone();
        for (DroneListener listener : new ArrayList<>(droneListeners))
            listener.onDroneAvailable(drone);
        // A screen that gets an already linked vehicle hears its Wi-Fi settings, as on a new link.
        if (drone.isConnected())
            lbm.sendBroadcast(new Intent("com.raltatix.services.android.lib.drone.companion.solo.event.SOLO_WIFI_SETTINGS_UPDATED"));
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        if (droneBinder == null)
            return;

        droneBinder = null;
        for (DroneListener listener : new ArrayList<>(droneListeners))
            listener.onDroneUnavailable();
    }

    public void addDroneListener(DroneListener listener) {
        droneListeners.add(listener);
    }

    public void removeDroneListener(DroneListener listener) {
        droneListeners.remove(listener);
    }

    /**
     * Null until the DroneService is bound, and again once this screen has stopped.
     */
    public Drone getDrone() {
        return droneBinder == null ? null : droneBinder.getDrone();
    }

    public ShotManager getShotManager() {
        return droneBinder == null ? null : droneBinder.getShotManager();
    }

    /**
     * The companion link's state, or null without a connected vehicle.
     */
    public SoloState getSoloState() {
        final Drone drone = getDrone();
        return drone == null ? null
                : drone.getAttribute("com.raltatix.services.android.lib.drone.companion.solo.attribute.SOLO_STATE");
    }

    public boolean isLinkConnected() {
        final Drone drone = getDrone();
        return drone != null && drone.isConnected();
    }

    public boolean isArtooWifiConnected() {
        return DroneService.isArtooWifiConnected(getApplicationContext());
    }

    /**
     * The screen to resume once the controller's Wi-Fi is connected.
     */
    public void setStartingIntent(Intent intent) {
        soloApp.setLastStartedActivity(intent);
    }

    protected boolean shouldShowCompatibilityError() {
        return false;
    }
}
