/*
 * Builds HomeActivity under Robolectric and checks its widgets and the screens they open:
 * connection status, the Wi-Fi connect flow, weather in the planning widget, the default-password
 * alert, flight school and the first-run intro. setUp grants fine location and registers a real
 * DroneService binder for bindService, so the activity reaches the service without a device. The
 * link is driven through StandInVehicle.get(), and the weather through AirMapServer or the cached
 * weather preference. startHome keeps the built activity in the home field, which view and text
 * read, and idle runs the main looper's queue so callbacks and broadcasts land before each assert.
 */
package com.raltatix.solo.android.activity;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.raltatix.android.client.StandInVehicle;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.appstate.SoloApp;
import com.raltatix.solo.android.service.DroneService;
import com.raltatix.solo.android.support.LogTicketActivity;
import com.raltatix.solo.android.util.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import airmapserver.AirMapServer;
import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's widgets and buttons: connection status, the Wi-Fi connect flow, the planning
 * widget's weather from the AirMap stand-in, the default-password alert, the flight school and the
 * intro pages of a first run.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetsTest {

    /**
     * Application under test; its shadow grants permissions and routes bindService.
     */
    private Application app;
    /**
     * Set only by startHome; view and text read from it, so tests must call startHome before using
     * them.
     */
    private HomeActivity home;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the class, before any test, so the local server is up before setUp and the
        // tests run.
        LocalServer.get();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppPreferences prefs = AppPreferences.getInstance(app);
        prefs.setPrefFirstRun(true);
        prefs.setPrefLoginScreen(true);
        // Granted up front so the screen can read the simulated location the weather test
        // supplies.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DroneService service = Robolectric.setupService(DroneService.class);
        // Any bindService for DroneService receives this service's binder, so every screen talks
        // to the same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DroneService.class), service.onBind(null));
    }

    @Test
    public void connectionStatusFollowsTheLink() {
        startHome();
        assertEquals(app.getString(R.string.label_not_connected), text(R.id.connection_status_indicator));
        // With no link, the connect button is shown; once connected it is hidden.
        assertEquals(View.VISIBLE, view(R.id.connect_to_solo_button).getVisibility());

        StandInVehicle.get().connect();
        idle();
        assertEquals(app.getString(R.string.label_connected_vehicle), text(R.id.connection_status_indicator));
        // The Wi-Fi name shown is the one the vehicle reports, "SoloLink".
        assertEquals("SoloLink", text(R.id.sololink_wifi_name));
        assertEquals(View.GONE, view(R.id.connect_to_solo_button).getVisibility());
        assertTrue(view(R.id.fragment_connection_status_solo).isActivated());
        assertTrue(view(R.id.fly_button).isActivated());

        StandInVehicle.get().disconnect();
        idle();
        assertEquals(app.getString(R.string.label_not_connected), text(R.id.connection_status_indicator));
        assertFalse(view(R.id.fragment_connection_status_solo).isActivated());
        assertFalse(view(R.id.fly_button).isActivated());
    }

    @Test
    public void connectOpensWifiSettingsAndConfirmsTheControllerLink() {
        startHome();
        Intent asking = new Intent(app, LogTicketActivity.class);
        ((SoloApp) app).setLastStartedActivity(asking);
        view(R.id.connect_to_solo_button).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WifiSettingsAccess.class.getName(), next.getComponent().getClassName());

        ActivityController<WifiSettingsAccess> access = Robolectric.buildActivity(WifiSettingsAccess.class, next).setup();
        // WifiSettingsAccess immediately opens the system Wi-Fi settings, then is paused and
        // stopped as the user leaves for them.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(access.get()).getNextStartedActivity().getAction());
        access.pause().stop();

        // Sent locally, standing for the app noticing the controller's Wi-Fi while the user is in
        // settings.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.raltatix.solo.android.action.ARTOO_WIFI_CONNECTED"));
        idle();
        Intent dialogIntent = shadowOf(access.get()).getNextStartedActivity();
        assertEquals(ConnectionCompleteDialog.class.getName(), dialogIntent.getComponent().getClassName());
        ConnectionCompleteDialog dialog = Robolectric.buildActivity(ConnectionCompleteDialog.class, dialogIntent).setup().get();
        // Continue resumes the screen that asked for the connection.
        dialog.findViewById(R.id.continue_button).performClick();
        assertEquals(asking, shadowOf(dialog).getNextStartedActivity());
        // A later join of the controller's Wi-Fi opens no second dialog from this screen.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.raltatix.solo.android.action.ARTOO_WIFI_CONNECTED"));
        idle();
        // The second join found no new activity started: the dialog is opened at most once per
        // visit to settings.
        assertEquals(null, shadowOf(access.get()).getNextStartedActivity());

        // Coming back to the app closes both.
        access.restart();
        idle();
        assertTrue(dialog.isFinishing());
        assertTrue(access.get().isFinishing());
    }

    @Test
    public void planningWidgetShowsWeatherAtTheUserLocation() throws Exception {
        // The AirMap server returns these values; temperature and wind speed come back unchanged
        // in the metric strings below.
        AirMapServer.install(new JSONArray()).setWeather(new JSONObject()
                .put("temperature", "21").put("precipitation", "0.5")
                .put("wind", new JSONObject().put("speed", "12").put("heading", "270")));
        Location me = new Location(LocationManager.GPS_PROVIDER);
        me.setLatitude(37.8600);
        me.setLongitude(-122.2600);
        // Stamped with the current time so the location counts as recent.
        me.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(me);

        startHome();
        // The weather arrives from another thread, so the loop sleeps 50 ms and idles up to 100
        // times (about 5 seconds), stopping as soon as the widget is visible.
        for (int i = 0; i < 100 && view(R.id.weather_info).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(View.VISIBLE, view(R.id.weather_info).getVisibility());
        assertEquals(app.getString(R.string.weather_temperature_metric, "21"), text(R.id.weather_temperature));
        assertEquals(app.getString(R.string.weather_wind_velocity_metric, "12", "270"), text(R.id.weather_wind_speed));

        view(R.id.planning_widget).performClick();
        assertEquals("com.raltatix.solo.android.planning.PlanningMapActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freshCachedWeatherIsShownInImperialUnits() throws Exception {
        AirMapServer.install(new JSONArray()).setWeather(new JSONObject().put("temperature", "5"));
        AppPreferences prefs = AppPreferences.getInstance(app);
        // With unit system 2 set, the asserts below expect the imperial strings.
        prefs.setUnitSystemType(2);
        // Cached weather stamped with the current time is shown instead of the server's
        // temperature of 5: 21 °C becomes 21 × 9 / 5 + 32 = 69.8 °F, and a wind of 16.09 becomes
        // 10 at heading 90.
        prefs.setPrefWeatherInfo(new JSONObject().put("temperature", "21").put("precipitation", "5.08")
                .put("wind", new JSONObject().put("speed", "16.09").put("heading", "90"))
                .put("weather_location_name", "Berkeley, California")
                .put("weather_last_update", String.valueOf(System.currentTimeMillis())).toString());

        startHome();
        assertEquals(app.getString(R.string.weather_temperature_imperial, String.format("%.1f", 69.8f)), text(R.id.weather_temperature));
        assertEquals(app.getString(R.string.weather_wind_velocity_imperial, "10", "90"), text(R.id.weather_wind_speed));
        assertEquals(app.getString(R.string.weather_rain_imperial, String.format("%.1f", 2.0f)), text(R.id.weather_precipitation));
        // The location name comes from the cached entry, not from a lookup.
        assertEquals("Berkeley, California", text(R.id.weather_location));
    }

    @Test
    public void windWithoutSpeedIsShownInImperialUnits() throws Exception {
        AppPreferences prefs = AppPreferences.getInstance(app);
        prefs.setUnitSystemType(2);
        prefs.setPrefWeatherInfo(new JSONObject().put("wind", new JSONObject().put("heading", "90"))
                .put("weather_last_update", String.valueOf(System.currentTimeMillis())).toString());

        startHome();
        // A wind with a heading but no speed fills the speed slot with an empty string and leaves
        // the heading.
        assertEquals(app.getString(R.string.weather_wind_velocity_imperial, "", "90"), text(R.id.weather_wind_speed));
    }

    @Test
    public void controllerWithoutVehicleShowsWaiting() {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        // The Wi-Fi points at the controller, but the vehicle never connects, giving the
        // controller-only state checked below.
        dhcp.gateway = 0x0100007f; // 127.0.0.1, where the host setting points the controller
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        startHome();
        assertEquals(app.getString(R.string.label_vehicle_not_detected), text(R.id.connection_status_indicator));
        assertEquals(View.VISIBLE, view(R.id.waiting_for_solo).getVisibility());
        assertEquals(View.GONE, view(R.id.connect_to_solo_button).getVisibility());
        // The controller half of the status widget is activated while the vehicle half is not.
        assertTrue(view(R.id.fragment_connection_status_artoo).isActivated());
        assertFalse(view(R.id.fragment_connection_status_solo).isActivated());
    }

    @Test
    public void defaultPasswordAlertOpensSoloWifiSettings() {
        startHome();
        StandInVehicle.get().connect();
        idle();
        assertEquals(app.getString(R.string.coach_mark_wifi), text(R.id.alert_tooltip_container));

        view(R.id.alert_tooltip_container).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // Opens settings on the solo pane; the 0 default would fail the assert if the extra were
        // missing.
        assertEquals(R.id.settings_solo_pane, next.getIntExtra("extra_settings_selected_pane_id", 0));

        // A new password replaces the default one, and the alert hides once this reaches the
        // screen.
        StandInVehicle.get().setWifiSettings("SoloLink", "n3w-pass");
        idle();
        assertEquals(View.GONE, view(R.id.alert_tooltip_container).getVisibility());
    }

    @Test
    public void flightSchoolPlaysTheVideosInTurn() {
        startHome();
        view(R.id.activity_home_flight_school_button).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FlightSchoolActivity.class.getName(), next.getComponent().getClassName());

        FlightSchoolActivity school = Robolectric.buildActivity(FlightSchoolActivity.class, next).setup().get();
        TextView title = (TextView) school.findViewById(R.id.toolbar_title);
        String first = title.getText().toString();
        school.findViewById(R.id.skip).performClick();
        // The first skip moves to another video with a different title, and the second finishes
        // the activity.
        assertFalse(first.equals(title.getText().toString()));
        school.findViewById(R.id.skip).performClick();
        assertTrue(school.isFinishing());
    }

    @Test
    public void firstRunGoesThroughTheIntroPagesToHome() {
        // A false first-run flag makes HomeActivity start IntroductionActivity instead of staying.
        AppPreferences.getInstance(app).setPrefFirstRun(false);
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());

        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class, next).setup().get();
        intro.findViewById(R.id.get_started_button).performClick();
        // After get started, the button is gone from the view tree and the location page takes its
        // place.
        assertEquals(null, intro.findViewById(R.id.get_started_button));
        intro.findViewById(R.id.allow_location_button).performClick();

        // Finishing the intro sets the first-run flag to true, starts HomeActivity and finishes
        // the intro.
        assertTrue(AppPreferences.getInstance(app).getPrefFirstRun());
        assertEquals(HomeActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    /**
     * Builds the activity through create, start and resume, then idles so the binding and first
     * updates have landed.
     */
    private void startHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
    }

    private View view(int id) {
        return home.findViewById(id);
    }

    private String text(int id) {
        // Throws ClassCastException if the view is not a TextView, and a NullPointerException if
        // the id is not in the layout.
        return ((TextView) view(id)).getText().toString();
    }

    private static void idle() {
        // Same effect as ShadowLooper.idleMainLooper in HomeActivityLinkTest: it runs every task
        // queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
