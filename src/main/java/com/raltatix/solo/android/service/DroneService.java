/*
 * A bound service that owns the Drone and its ShotManager for its whole life. onCreate builds both
 * objects, routes each incoming TLV message from the Drone to the ShotManager, restarts the
 * ShotManager on every local STATE_CONNECTED broadcast and then opens the connection. onDestroy
 * undoes these steps. Clients reach both objects through DroneBinder. A system connectivity
 * receiver works out again whether the phone is on the controller's Wi-Fi and sends a local
 * broadcast only when that answer changes.
 */
package com.raltatix.solo.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;

import com.raltatix.android.client.Drone;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.TLVPacket;
import com.raltatix.solo.android.appstate.SoloApp;
import com.raltatix.solo.android.service.sololink.shot.ShotManager;

import timber.log.Timber;

/**
 * Creates the Drone, keeps its link open while any screen is bound, hands the vehicle's messages to
 * the shot manager, and reports the controller's Wi-Fi as ARTOO_WIFI_CONNECTED / DISCONNECTED.
 */
public class DroneService extends Service {

    private static final String ACTION_ARTOO_WIFI_CONNECTED = "com.raltatix.solo.android.action.ARTOO_WIFI_CONNECTED";
    private static final String ACTION_ARTOO_WIFI_DISCONNECTED = "com.raltatix.solo.android.action.ARTOO_WIFI_DISCONNECTED";

    /**
     * This action is matched against broadcasts sent through lbm, not against system broadcasts.
     */
    private static final String STATE_CONNECTED = "com.raltatix.services.android.lib.attribute.event.STATE_CONNECTED";

    public class DroneBinder extends Binder {
        public Drone getDrone() {
            return drone;
        }

        public ShotManager getShotManager() {
            return shotManager;
        }
    }

    private final DroneBinder binder = new DroneBinder();

    private Drone drone;
    private ShotManager shotManager;
    private LocalBroadcastManager lbm;
    /**
     * The last controller Wi-Fi state that was reported. wifiReceiver compares against it, so
     * connectivity broadcasts that bring no change send nothing.
     */
    private boolean artooWifiConnected;

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean connected = isArtooWifiConnected(context);
            if (connected != artooWifiConnected) {
                artooWifiConnected = connected;
                Timber.i("Controller wifi %s", connected ? "connected" : "disconnected");
                lbm.sendBroadcast(new Intent(connected ? ACTION_ARTOO_WIFI_CONNECTED : ACTION_ARTOO_WIFI_DISCONNECTED));
            }
        }
    };

    private final BroadcastReceiver linkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new link gets the saved return home preferences.
            shotManager.start();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        final Context context = getApplicationContext();
        lbm = LocalBroadcastManager.getInstance(context);

        // The ShotManager takes the Drone, so it is built second. The message listener is attached
        // before connect() is called at the end, so no incoming message is missed.
        drone = new Drone(context);
        shotManager = new ShotManager(context, drone);
        drone.setMessageListener(new Drone.MessageListener() {
            @Override
            public void onMessageReceived(TLVPacket message) {
                shotManager.onMessageReceived(message);
            }
        });
        lbm.registerReceiver(linkReceiver, new IntentFilter(STATE_CONNECTED));

        // Setting this before the receiver is registered means the first connectivity broadcast
        // only reports a real change from the starting state.
        artooWifiConnected = isArtooWifiConnected(context);
        registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        drone.connect();
    }

    @Override
    public void onDestroy() {
        // Each registration made in onCreate is undone here with the same manager it used:
        // wifiReceiver through the context and linkReceiver through lbm.
        super.onDestroy();
        unregisterReceiver(wifiReceiver);
        lbm.unregisterReceiver(linkReceiver);
        drone.disconnect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder, so all clients share one Drone and one ShotManager.
        return binder;
    }

    /**
     * True while the phone is on a Wi-Fi network whose gateway is the controller.
     */
    @SuppressWarnings("deprecation")
    public static boolean isArtooWifiConnected(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only an active, connected Wi-Fi network can lead to the controller, so mobile data or
        // having no network gives false.
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_WIFI)
            return false;

        final WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The DHCP gateway is formatted as a dotted IPv4 string and compared with
        // SoloApp.ARTOO_IP. Missing DHCP info gives false.
        return wm != null && wm.getDhcpInfo() != null
                && SoloApp.ARTOO_IP.equals(Formatter.formatIpAddress(wm.getDhcpInfo().gateway));
    }
}
