/*
 * Drives HomeActivity under Robolectric against the vehicle returned by
 * DroneServiceBinding.bind(). The tests switch that vehicle's link or the Wi-Fi state, then check
 * the fly button, the tooltip, the shot manager and the app's local broadcasts. Link callbacks and
 * broadcast deliveries are queued on the main looper, so every change is followed by an idle of
 * that looper, and asserts made before it would still see the old state. The joinWifi helper fakes
 * a connected Wi-Fi network with a chosen DHCP gateway and announces it with the system
 * connectivity broadcast.
 */
package com.raltatix.solo.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.raltatix.android.client.StandInVehicle;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloMessageShot;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloRewindOptions;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.TLVPacket;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.service.DroneServiceBinding;
import com.raltatix.solo.android.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drone link: from the home screen, the stand-in vehicle's connect and disconnect reach the fly
 * button and the tooltip; then the rules the link rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityLinkTest {

    /**
     * Application context, used for preferences, system services and the LocalBroadcastManager
     * receivers.
     */
    private Context app;
    /**
     * Handle on the link's far end: connect, disconnect and sendMessage change what the home
     * screen sees, and getReceivedMessages lists what the app sent to it.
     */
    private StandInVehicle vehicle;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        final AppPreferences prefs = AppPreferences.getInstance(app);
        // A false first-run flag makes HomeActivity start IntroductionActivity instead (see
        // HomeWidgetsTest), so it is set true here to keep each test on the home layout.
        prefs.setPrefFirstRun(true);
        prefs.setPrefLoginScreen(true);
        // Bound before any HomeActivity is built, so the activity finds this vehicle when it
        // starts.
        vehicle = DroneServiceBinding.bind();
    }

    @Test
    public void flyButtonAndTooltipFollowTheVehicleLink() {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs the startup work that setup() queued on the main looper before the views are read.
        ShadowLooper.idleMainLooper();
        final View flyButton = home.findViewById(R.id.fly_button);
        final TextView tooltip = home.findViewById(R.id.alert_tooltip_container);
        // The drone object exists even with no link, while the fly button stays inactive and the
        // tooltip hidden until connect.
        assertNotNull(home.getDrone());
        assertFalse(flyButton.isActivated());
        assertEquals(View.GONE, tooltip.getVisibility());

        // The vehicle keeps the controller's default Wi-Fi password: the tooltip asks to change it.
        vehicle.connect();
        ShadowLooper.idleMainLooper();
        assertTrue(flyButton.isActivated());
        assertEquals(View.VISIBLE, tooltip.getVisibility());
        assertEquals(home.getString(R.string.coach_mark_wifi), tooltip.getText().toString());
        // Besides the tooltip, the connect adds a fragment tagged "Security Warning".
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("Security Warning"));

        vehicle.disconnect();
        ShadowLooper.idleMainLooper();
        assertFalse(flyButton.isActivated());
        assertEquals(View.GONE, tooltip.getVisibility());
    }

    @Test
    public void aHomeOpenedWhileLinkedShowsTheDefaultPasswordAlertAtOnce() {
        // Linking before the activity exists checks that the alert comes from the state read at
        // start, not only from a connect event seen while open.
        vehicle.connect();
        ShadowLooper.idleMainLooper();
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, home.findViewById(R.id.alert_tooltip_container).getVisibility());
    }

    @Test
    public void aStoppedScreenLetsGoOfTheDroneAndGetsItBackOnStart() {
        final ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowLooper.idleMainLooper();
        vehicle.connect();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isLinkConnected());
        assertNotNull(controller.get().getSoloState());

        // Checked without idling, so the drone is released inside the pause and stop callbacks
        // themselves.
        controller.pause().stop();
        assertNull(controller.get().getDrone());
        assertFalse(controller.get().isLinkConnected());

        // Unlike the stop, getting the link back needs an idle before isLinkConnected reports
        // true.
        controller.start().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isLinkConnected());
    }

    @Test
    public void theServiceHandsTheVehicleMessagesToTheShotManager() {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        final List<Integer> shotUpdates = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -2 marks a broadcast that came without the shot-type extra.
                shotUpdates.add(intent.getIntExtra("extra_shot_type", -2));
            }
        }, new IntentFilter("com.raltatix.solo.android.action.SHOT_TYPE_UPDATE"));

        // A new link gets the saved return home options.
        vehicle.connect();
        ShadowLooper.idleMainLooper();
        // Set once any message the vehicle received is a SoloRewindOptions; the |= keeps it true
        // for the rest of the loop.
        boolean rewindSent = false;
        for (TLVPacket message : vehicle.getReceivedMessages())
            rewindSent |= message instanceof SoloRewindOptions;
        assertTrue(rewindSent);

        // The vehicle starts a shot on its own (a controller button).
        vehicle.sendMessage(new SoloMessageShot(1));
        ShadowLooper.idleMainLooper();
        assertEquals(1, home.getShotManager().getCurrentShot());
        // Only the last broadcast is checked, so updates sent earlier, such as on connect, do not
        // affect the result.
        assertEquals(1, (int) shotUpdates.get(shotUpdates.size() - 1));

        // Without a link nothing reaches the app.
        vehicle.disconnect();
        // Sent after disconnect: the current shot staying at 1 shows the message never reached the
        // shot manager.
        vehicle.sendMessage(new SoloMessageShot(-1));
        ShadowLooper.idleMainLooper();
        assertEquals(1, home.getShotManager().getCurrentShot());
    }

    @Test
    public void controllerWifiIsTheWifiWhoseGatewayIsTheController() {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        final List<String> events = new ArrayList<>();
        final IntentFilter filter = new IntentFilter("com.raltatix.solo.android.action.ARTOO_WIFI_CONNECTED");
        filter.addAction("com.raltatix.solo.android.action.ARTOO_WIFI_DISCONNECTED");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, e.g.
                // "com.raltatix.solo.android.action.ARTOO_WIFI_CONNECTED" becomes
                // "ARTOO_WIFI_CONNECTED".
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        // The controller answers at 127.0.0.1 here (the solo.host setting).
        joinWifi(0x0100007f);
        assertTrue(home.isArtooWifiConnected());

        // Another Wi-Fi network is not the controller's.
        joinWifi(0x0101a8c0);
        assertFalse(home.isArtooWifiConnected());

        // Exactly one event per join, in order, shows each network change produced a single
        // broadcast.
        assertEquals("[ARTOO_WIFI_CONNECTED, ARTOO_WIFI_DISCONNECTED]", events.toString());
    }

    /**
     * Fakes joining a Wi-Fi network whose DHCP gateway is the given int, then delivers the
     * resulting connectivity broadcast.
     */
    private void joinWifi(int gateway) {
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final DhcpInfo dhcpInfo = new DhcpInfo();
        // DhcpInfo keeps the address's first octet in the lowest byte, so 0x0100007f reads as
        // 127.0.0.1.
        dhcpInfo.gateway = gateway;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcpInfo);
        // Sent through the context as a system broadcast, not through LocalBroadcastManager; the
        // idle then delivers it before the caller asserts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }
}
