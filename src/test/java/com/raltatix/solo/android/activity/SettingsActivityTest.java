/*
 * Opens each settings page through SettingsActivity, or through HomeActivity where the app enters
 * from there, and checks each choice in AppPreferences or in what the StandInVehicle received.
 * setUp binds that vehicle through DroneServiceBinding and marks the user as past first run and
 * login. Tests connect the vehicle before opening pages that read from it. Every helper that acts
 * on a view idles the main looper afterwards, so fragment transactions, dialogs and vehicle
 * callbacks finish before the next assertion. Messages sent to the vehicle are kept in order, and
 * last() picks the newest one of a given type.
 */
package com.raltatix.solo.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltatix.android.client.StandInVehicle;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloButtonSetting;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloGoproStateV2;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloRewindOptions;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.TLVPacket;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.appstate.SoloApp;
import com.raltatix.solo.android.fragment.settings.general.UnitsFragment;
import com.raltatix.solo.android.fragment.settings.general.advanced.PowerCompliantFragment;
import com.raltatix.solo.android.fragment.settings.gopro.CameraModelFragment;
import com.raltatix.solo.android.fragment.settings.gopro.GoProCameraModeFragment;
import com.raltatix.solo.android.fragment.settings.gopro.GoProCameraSettingsFragment;
import com.raltatix.solo.android.fragment.settings.solo.SoloControllerStyleFragment;
import com.raltatix.solo.android.fragment.settings.solo.SoloSettingsFragment;
import com.raltatix.solo.android.service.DroneServiceBinding;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.gopro.constants.CameraModel;
import com.raltatix.solo.android.widget.spinnerWheel.EditWheelHorizontalView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each settings page opened the way the app opens it, a choice made, and the choice seen saved or
 * at the stand-in vehicle; then the rules the pages rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Shared per test: the application, its preferences singleton, and the vehicle bound in setUp.
     */
    private Context app;
    private AppPreferences prefs;
    private StandInVehicle vehicle;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance(app);
        prefs.setPrefFirstRun(true);
        // Marked past login, the same flag LoginActivityTest sets before entering Home as a
        // logged-in user.
        prefs.setPrefLoginScreen(true);
        // Bound unconnected. Each test calls connect() itself when its pages need a live link.
        vehicle = DroneServiceBinding.bind();
    }

    @Test
    public void unitsChoiceIsSavedAndSentToTheController() {
        vehicle.connect();
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.activity_home_settings_button).performClick();
        final SettingsActivity settings = start(shadowOf(home).getNextStartedActivity());
        assertEquals(settings.getString(R.string.label_settings), title(settings));

        click(settings, R.id.settings_units_pane);
        // Opening a pane hides the master list and swaps the detail fragment and title.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_master_pane).getVisibility());
        assertTrue(detail(settings) instanceof UnitsFragment);
        assertEquals(settings.getString(R.string.label_settings_units), title(settings));

        click(settings, R.id.imperial_unit_toggle);
        // The imperial toggle stores unit system 2 and also pushes "imperial" to the controller
        // over the live link.
        assertEquals(2, prefs.getUnitSystemType());
        assertEquals("imperial", vehicle.getControllerUnit());
    }

    @Test
    public void mapProviderIsSavedAndTheMapCacheWipedWithItsRunningDownload() throws Exception {
        final SettingsActivity settings = open(R.id.settings_map_provider_pane);

        click(settings, R.id.settings_map_box_provider_toggle);
        assertEquals(1, prefs.getMapProvider());

        // A download on the fly screen's map from a tile server slow enough for the wipe to find it running.
        LocalServer.get().register("/v4/", exchange -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        final FlightActivity flight = Robolectric.buildActivity(FlightActivity.class).setup().get();
        flight.findViewById(R.id.download_map_button).performClick();
        final ProgressBar bar = flight.findViewById(R.id.download_map_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());

        click(settings, R.id.settings_map_cache_wiper);
        // Confirm is pressed on the dialog tagged "Delete map cache", which the detail fragment
        // shows through its own child manager.
        pressPositive(detail(settings).getChildFragmentManager(), "Delete map cache");
        // Polls up to 200 × 10 ms (2 s) for the wipe's toast, idling the looper so its result is
        // posted.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(settings.getString(R.string.map_cache_deletion_success_message), ShadowToast.getTextOfLatestToast());
        assertFalse(app.getDatabasePath("mapuser.n56ffjoo").exists());
        ShadowLooper.idleMainLooper();
        // The bar is hidden without having reached its maximum, so the download stopped before
        // finishing.
        assertEquals("the download was cancelled", View.GONE, bar.getVisibility());
        assertTrue(bar.getProgress() < bar.getMax());
    }

    @Test
    public void advancedFlightModesFollowThePresetsAndTurningThemOffClearsThem() {
        vehicle.connect();
        // The button preset must be set before the page opens, because the page reads it on
        // opening.
        vehicle.setButtonSetting(4, -1, 13);
        final SettingsActivity settings = open(R.id.settings_advanced_pane);
        // A preset in an advanced mode turns the setting on.
        assertTrue(prefs.areAdvancedFlightModesEnabled());

        click(settings, R.id.settings_advance_flight_modes_pane);
        assertFalse(prefs.areAdvancedFlightModesEnabled());
        // Turning the modes off rewrites the preset: the newest SoloButtonSetting carries shot
        // type -1 and flight mode 5.
        final SoloButtonSetting sent = (SoloButtonSetting) last(SoloButtonSetting.class);
        assertEquals(-1, sent.getShotType());
        assertEquals(5, sent.getFlightMode());

        click(settings, R.id.settings_advance_flight_modes_pane);
        assertTrue(prefs.areAdvancedFlightModesEnabled());
        // Turning them back on shows a warning dialog. Its tag is the warning title, under the
        // master pane fragment's child manager.
        final Fragment master = detail(settings).getChildFragmentManager().findFragmentById(R.id.solo_settings_master_pane);
        assertNotNull(master.getChildFragmentManager().findFragmentByTag(settings.getString(R.string.settings_advanced_warning_title)));
    }

    @Test
    public void txPowerCountryIsConfirmedSavedAndSent() {
        vehicle.connect();
        final SettingsActivity settings = open(R.id.settings_advanced_pane);
        click(settings, R.id.settings_power_compliant_pane);
        final Fragment countries = detail(settings).getChildFragmentManager().findFragmentById(R.id.solo_settings_detail_pane);
        assertTrue(countries instanceof PowerCompliantFragment);

        final RecyclerView list = countries.getView().findViewById(R.id.power_countries_list);
        // RecyclerView makes view holders only after a measure and layout pass. Without these
        // lines findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Row 1 is the country the later assertions expect: code "CA", shown as "Canada". The
        // choice takes effect only after its confirm dialog.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        pressPositive(countries.getChildFragmentManager(), settings.getString(R.string.settings_eu_tx_compliant_warning_title));

        assertEquals("CA", prefs.getTxPowerCompliantCountry());
        assertEquals("CA", vehicle.getTxPowerCountry());
        assertEquals("Canada", ((TextView) settings.findViewById(R.id.tx_power_country)).getText().toString());

        // Losing the link closes the country list.
        vehicle.disconnect();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.solo_settings_master_pane).getVisibility());
        assertNull(detail(settings).getChildFragmentManager().findFragmentById(R.id.solo_settings_detail_pane));
    }

    @Test
    public void controllerStyleOpensFromTheHomeWifiAlertPathAndReachesTheController() {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        vehicle.connect();
        ShadowLooper.idleMainLooper();
        // The alert tooltip appears once the connected vehicle has been idled in. Its click opens
        // settings straight onto SoloSettingsFragment.
        home.findViewById(R.id.alert_tooltip_container).performClick();
        final SettingsActivity settings = start(shadowOf(home).getNextStartedActivity());
        assertTrue(detail(settings) instanceof SoloSettingsFragment);

        click(settings, R.id.solo_settings_controller_style_pane);
        final Fragment style = detail(settings).getChildFragmentManager().findFragmentById(R.id.solo_settings_detail_pane);
        assertTrue(style instanceof SoloControllerStyleFragment);
        final View modeTwo = settings.findViewById(R.id.mode_2_controller_style);
        // The style rows react to a touch-down event, so an ACTION_DOWN is sent instead of
        // performClick. The change then waits on the "Warning dialog" confirm.
        modeTwo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pressPositive(style.getChildFragmentManager(), "Warning dialog");
        assertEquals(2, vehicle.getControllerMode());
    }

    @Test
    public void controllerStyleTheVehicleDidNotTakeGoesBack() {
        vehicle.connect();
        final SettingsActivity settings = open(R.id.settings_solo_pane);
        click(settings, R.id.solo_settings_controller_style_pane);
        final Fragment style = detail(settings).getChildFragmentManager().findFragmentById(R.id.solo_settings_detail_pane);
        vehicle.disconnect();
        ShadowLooper.idleMainLooper();

        // The switch times out without a link: mode one, which the vehicle kept, is checked again.
        settings.findViewById(R.id.mode_2_controller_style).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pressPositive(style.getChildFragmentManager(), "Warning dialog");
        assertTrue(((RadioButton) settings.findViewById(R.id.mode_1_controller_style)).isChecked());
        assertFalse(((RadioButton) settings.findViewById(R.id.mode_2_controller_style)).isChecked());
    }

    @Test
    public void wifiPasswordChangedFromHomesWarningEndsTheAlert() {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        vehicle.connect();
        // Home's "Security Warning" dialog opens settings on the Wi-Fi page, prefilled with the
        // current name and password.
        pressPositive(home.getSupportFragmentManager(), "Security Warning");
        final SettingsActivity settings = start(shadowOf(home).getNextStartedActivity());
        assertEquals("SoloLink", text(settings, R.id.solo_wifi_name));
        assertEquals("sololink", text(settings, R.id.solo_wifi_password));

        final EditText password = settings.findViewById(R.id.solo_wifi_password);
        // A 5-character password is refused with a field error, and Home's alert stays visible.
        password.setText("n3w-p");
        click(settings, R.id.solo_wifi_save);
        assertNotNull(password.getError());
        assertEquals(View.VISIBLE, home.findViewById(R.id.alert_tooltip_container).getVisibility());

        password.setText("n3w-passw0rd");
        click(settings, R.id.solo_wifi_save);
        assertEquals("n3w-passw0rd", settings.getSoloState().getWifiPassword());
        // Both activities stay alive, so saving a valid password must clear the alert on the Home
        // instance built above.
        assertEquals(View.GONE, home.findViewById(R.id.alert_tooltip_container).getVisibility());
    }

    @Test
    public void returnHomeChoicesReachTheVehicle() {
        vehicle.connect();
        final SettingsActivity settings = open(R.id.settings_solo_pane);
        click(settings, R.id.solo_settings_return_home_pane);
        assertEquals("25 m", text(settings, R.id.solo_return_home_altitude_summary));

        // RTL altitude: three steps of 5 m up the wheel from the vehicle's 25 m.
        click(settings, R.id.solo_return_home_altitude_pane);
        drag(settings, R.id.solo_return_home_altitude_picker, 3);
        // 25 m + 3 steps × 5 m = 40 m, stored in RTL_ALT as 4000, the value in centimetres.
        assertEquals(4000, vehicle.getParameterValue("RTL_ALT"), 0);
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("40 m", text(settings, R.id.solo_return_home_altitude_summary));

        click(settings, R.id.solo_return_home_behavior_pane);
        click(settings, R.id.return_and_hover_toggle);
        // Choosing return-and-hover sends SoloRewindOptions with return preference 1.
        // Return-to-me, by contrast, is only saved in the preferences.
        assertEquals(1, ((SoloRewindOptions) last(SoloRewindOptions.class)).getReturnPreference());
        settings.onBackPressed();
        click(settings, R.id.solo_return_home_location_pane);
        click(settings, R.id.return_to_me_toggle);
        assertEquals(1, prefs.getReturnLocation());
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(settings.getString(R.string.label_return_and_hover), text(settings, R.id.solo_return_home_behavior_summary));
        assertEquals(settings.getString(R.string.label_return_to_me), text(settings, R.id.solo_return_home_location_summary));

        // The rewind pane toggles from whatever state it had, so the test compares against the
        // inverse instead of a fixed value.
        final boolean rewind = prefs.getRewindEnabled();
        click(settings, R.id.solo_rewind_enabled_pane);
        assertEquals(!rewind, prefs.getRewindEnabled());
        assertEquals(!rewind, ((SoloRewindOptions) last(SoloRewindOptions.class)).isRewindEnabled());
        click(settings, R.id.solo_rewind_distance_pane);
        drag(settings, R.id.solo_rewind_distance_picker, -1);
        // One step down the rewind wheel lands on 15 m.
        assertEquals(15f, prefs.getRewindDistance(), 0);
        // A distance the vehicle reports moves the wheel.
        vehicle.sendMessage(new SoloRewindOptions(true, 0, 40f));
        ShadowLooper.idleMainLooper();
        assertEquals("40 m", ((EditWheelHorizontalView<?>) settings.findViewById(R.id.solo_rewind_distance_picker))
                .getCurrentValue().toString());
    }

    @Test
    public void goproModelThenSettingsAndModeReachTheCamera() {
        vehicle.connect();
        // Puts the vehicle's camera in a known video state before the GoPro pages read it. The
        // page below must show it as 1080p.
        vehicle.setCameraValues(new int[]{SoloGoproStateV2.VIDEO_RESOLUTION, SoloGoproStateV2.FPS},
                (byte) 3, (byte) 7);
        final SettingsActivity settings = open(R.id.settings_gopro_pane);
        assertTrue(detail(settings) instanceof CameraModelFragment);

        final ListView models = settings.findViewById(R.id.camera_model_list);
        // The adapter builds row 1 directly, which is the HERO4 Black row. Its click saves the
        // model and moves to the camera settings page.
        models.getAdapter().getView(1, null, models).findViewById(R.id.camera_model_view).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(CameraModel.GOPRO_HERO4_BLACK, prefs.getGoproCameraModel());
        assertTrue(detail(settings) instanceof GoProCameraSettingsFragment);
        assertFalse(((SoloApp) app).getGoproCache().getResolutionSettings(CameraModel.GOPRO_HERO4_BLACK).isEmpty());
        // Lets one second of delayed tasks run so the settings page has pulled the camera state
        // before its spinners are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The mirrored camera: 1080p 60 fps; picking 720p resends the whole video setting.
        final Spinner resolutions = settings.findViewById(R.id.video_resolution_spinner);
        assertEquals("1080p", resolutions.getSelectedItem().toString());
        select(resolutions, "720p");
        // Choosing 720p sends the whole video setting again: resolution becomes 1 and fps 12, not
        // only the resolution.
        assertEquals(1, camera(settings).getVideoResolution());
        assertEquals(12, camera(settings).getFps());
        select((Spinner) settings.findViewById(R.id.camera_resolution_spinner), "7MP wide");
        assertEquals(2, camera(settings).getPhotoResolution());

        click(settings, R.id.mode_button);
        assertTrue(detail(settings) instanceof GoProCameraModeFragment);
        click(settings, R.id.camera_mode_toggle);
        assertEquals(1, camera(settings).getCaptureMode());
    }

    @Test
    public void clearingTheCameraModelUnchecksItsRowAndStaysOnTheModelPage() {
        final SettingsActivity settings = open(R.id.settings_gopro_pane);
        final ListView models = settings.findViewById(R.id.camera_model_list);
        models.getChildAt(1).findViewById(R.id.camera_model_view).performClick();
        // Cleared before the choice's page switch arrives: the list redraws with no row checked.
        prefs.setGoproCameraModel(null);
        ShadowLooper.idleMainLooper();

        assertNull(prefs.getGoproCameraModel());
        assertTrue(detail(settings) instanceof CameraModelFragment);
        assertFalse(((RadioButton) models.getChildAt(1).findViewById(R.id.camera_model_view)).isChecked());
    }

    // ---- Rules ----

    @Test
    public void imperialWheelStepsFifteenFeetAndAnOutOfRangeAltitudeIsClampedOnTheVehicle() {
        prefs.setUnitSystemType(2);
        vehicle.connect();
        // 15000 is above what the vehicle accepts. The assertion below sees it clamped to 12000.
        vehicle.writeParameter(new com.raltatix.services.android.lib.drone.property.Parameter("RTL_ALT", 15000, 9));
        // These extras open settings straight onto the Solo pane with its detail page showing.
        final Intent intent = new Intent(app, SettingsActivity.class)
                .putExtra("extra_settings_selected_pane_id", R.id.settings_solo_pane)
                .putExtra("extra_settings_open_detail_pane", true);
        final SettingsActivity settings = start(intent);
        click(settings, R.id.solo_settings_return_home_pane);
        click(settings, R.id.solo_return_home_altitude_pane);

        final EditWheelHorizontalView<?> wheel = settings.findViewById(R.id.solo_return_home_altitude_picker);
        assertEquals(12000, vehicle.getParameterValue("RTL_ALT"), 0);
        // 12000 cm is about 393.7 ft, shown on the 15 ft wheel as 390 ft. Two steps down give 360
        // ft, sent back as 360 × 30.48 = 10972.8 cm.
        assertEquals("390 ft", wheel.getCurrentValue().toString());
        drag(settings, R.id.solo_return_home_altitude_picker, -2);
        assertEquals("360 ft", wheel.getCurrentValue().toString());
        assertEquals(360 * 30.48, vehicle.getParameterValue("RTL_ALT"), 0.01);
        // Dragging far past the bottom stops the wheel at 0 ft.
        drag(settings, R.id.solo_return_home_altitude_picker, -100);
        assertEquals("0 ft", wheel.getCurrentValue().toString());
    }

    @Test
    public void whileArmedOnlyTheCurrentControllerStyleShows() {
        vehicle.connect();
        vehicle.setArmed(true);
        final SettingsActivity settings = open(R.id.settings_solo_pane);
        click(settings, R.id.solo_settings_controller_style_pane);

        assertEquals(View.VISIBLE, settings.findViewById(R.id.mode_1_controller_style).getVisibility());
        // With the vehicle armed, mode 2 is hidden rather than removed (INVISIBLE), and the change
        // warning shows.
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.mode_2_controller_style).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.controller_style_change_warning).getVisibility());
    }

    @Test
    public void backClosesTheOpenPageFirstThenLeavesSettings() {
        final SettingsActivity settings = open(R.id.settings_solo_pane);
        click(settings, R.id.solo_settings_return_home_pane);
        click(settings, R.id.solo_rewind_distance_pane);
        assertNotNull(settings.findViewById(R.id.solo_rewind_distance_picker));

        // Each back closes the innermost page first: the distance picker, then the return-home
        // page, then the Solo page. Only the last back, with the master list showing, finishes the
        // activity.
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.solo_rewind_distance_pane).getVisibility());
        settings.onBackPressed();
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_master_pane).getVisibility());
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    // ---- Helpers ----

    private SettingsActivity start(Intent intent) {
        // Fails when the app routed somewhere other than settings. Idling after setup lets the
        // initial fragment transactions commit.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    private SettingsActivity open(int paneId) {
        final SettingsActivity settings = start(new Intent(app, SettingsActivity.class));
        click(settings, paneId);
        return settings;
    }

    private static void click(SettingsActivity settings, int viewId) {
        // Unlike LoginActivityTest's click, this does not assert that a listener handled the
        // click.
        settings.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(SettingsActivity settings, int viewId) {
        return ((TextView) settings.findViewById(viewId)).getText().toString();
    }

    private static String title(SettingsActivity settings) {
        return text(settings, R.id.settings_title);
    }

    private static Fragment detail(SettingsActivity settings) {
        return settings.getSupportFragmentManager().findFragmentById(R.id.settings_detail_pane);
    }

    private static void pressPositive(FragmentManager fm, String tag) {
        // Idling first commits the dialog fragment's show, so the tag lookup finds it. The
        // following idle runs whatever the positive button posted.
        ShadowLooper.idleMainLooper();
        final DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Drags the wheel by the given number of items (positive: towards larger values). */
    private static void drag(SettingsActivity settings, int wheelId, int items) {
        final View wheel = settings.findViewById(wheelId);
        // One wheel item is 24 dp in pixels. At density 1 and items = 3, x = 200 − 72 − 12 = 116,
        // a drag of 84 px. The extra half step makes the wheel settle past the boundary on the
        // intended item. Moving left raises the value.
        final float step = 24 * settings.getResources().getDisplayMetrics().density;
        final float x = 200 - items * step - Math.signum(items) * step / 2;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, 10, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, 10, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The user's pick in a spinner: its selection, then its listener. */
    private static void select(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
                // The listener is called directly, with a null view and the position as id, so the
                // choice is handled at once.
                spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Thrown when no item's label matches, so a missing option fails the test by name.
        throw new AssertionError(label + " not offered");
    }

    private static SoloGoproStateV2 camera(SettingsActivity settings) {
        // Reads the camera state the activity's drone holds, which is what the spinners and mode
        // toggle must have changed.
        return settings.getDrone().getAttribute(StandInVehicle.SOLO_GOPRO_STATE_V2);
    }

    private TLVPacket last(Class<? extends TLVPacket> type) {
        TLVPacket found = null;
        // Scans every message the vehicle received and keeps the last match, so the newest message
        // of that type is checked. Fails when none was sent.
        for (TLVPacket message : vehicle.getReceivedMessages()) {
            if (type.isInstance(message))
                found = message;
        }
        assertNotNull(type.getSimpleName() + " sent", found);
        return found;
    }
}
