/*
 * Drives FlightActivity against a StandInVehicle and checks each smart shot's screen. setUp binds
 * the vehicle before the activity is built, then connects it, puts it in flight at a fixed
 * position and drains the main looper. Each test has the vehicle announce a shot with
 * SoloMessageShot and works the shot's views through click, drag and openSettings. It then reads
 * back, through sent and last, the TLV packets the vehicle received from the app; messages the
 * vehicle itself sends never appear in that list. Every helper that acts on the UI idles the main
 * looper afterwards, so posted work and vehicle messages are handled before the next assertion.
 */
package com.raltatix.solo.android.fragment.shots;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Checkable;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.Polyline;
import com.raltatix.android.client.StandInVehicle;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloFollowOptionsV2;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloMessageLocation;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloMessageShot;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloPanoOptions;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloShotOptions;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloZiplineOptions;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.TLVPacket;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplinePathSettings;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplinePoint;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplineSeek;
import com.raltatix.services.android.lib.util.MathUtils;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.activity.FlightActivity;
import com.raltatix.solo.android.fragment.FlightMapFragment;
import com.raltatix.solo.android.fragment.shots.settings.CableCamSettings;
import com.raltatix.solo.android.fragment.shots.settings.OrbitSettings;
import com.raltatix.solo.android.fragment.shots.settings.PanoShotSettings;
import com.raltatix.solo.android.fragment.shots.settings.SelfieSettings;
import com.raltatix.solo.android.fragment.shots.settings.ZiplineShotSettings;
import com.raltatix.solo.android.fragment.shots.shotControl.CableCamFragment;
import com.raltatix.solo.android.fragment.shots.shotControl.FollowFragment;
import com.raltatix.solo.android.fragment.shots.shotControl.OrbitFragment;
import com.raltatix.solo.android.fragment.shots.shotControl.PanoShotFragment;
import com.raltatix.solo.android.fragment.shots.shotControl.SelfieFragment;
import com.raltatix.solo.android.fragment.shots.shotControl.ZiplineShotFragment;
import com.raltatix.solo.android.service.DroneServiceBinding;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.mpcc.MPCCBrowserDataUtils;
import com.raltatix.solo.android.util.mpcc.model.MPCCShot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The six smart shots on the fly screen, each started from the controller of the stand-in vehicle:
 * the shot's status shows, a setting reaches the vehicle, and the exit button ends the shot.
 */
@RunWith(RobolectricTestRunner.class)
public class ShotsTest {

    private Application app;
    private StandInVehicle vehicle;
    /**
     * Kept so tests can pause, stop, restart and resume the same FlightActivity instance.
     */
    private ActivityController<FlightActivity> controller;
    private FlightActivity flight;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        final AppPreferences prefs = AppPreferences.getInstance(app);
        // The preferences and the location permission are put in place before the activity is
        // built, so FlightActivity starts with them already set.
        prefs.setPrefFirstRun(true);
        prefs.setPrefLoginScreen(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The vehicle is bound before setup so the activity connects to it, and the tests later
        // inspect the messages the app sent to it.
        vehicle = DroneServiceBinding.bind();
        controller = Robolectric.buildActivity(FlightActivity.class).setup();
        flight = controller.get();
        // Vehicle state is set only after the activity exists. The idle() at the end lets the
        // activity take in the connection, flight state, gimbal pitch and position before any test
        // starts.
        vehicle.connect();
        vehicle.setFlying(true);
        vehicle.setGimbalPitch(-30);
        vehicle.moveTo(37.8700, -122.2700, 20);
        idle();
    }

    @Test
    public void selfie() {
        assertTrue(startShot(0) instanceof SelfieFragment);
        assertEquals(View.VISIBLE, view(R.id.control_layout).getVisibility());
        assertTrue(view(R.id.shot_vehicle_pause).isActivated());

        assertTrue(openSettings() instanceof SelfieSettings);
        // The seek bar's progress is offset by DISTANCE_OUT_MIN, so a progress of 40 minus that
        // minimum must store a distance of 40.
        drag(R.id.selfie_distance_out_seekbar, 40 - SelfieSettings.DISTANCE_OUT_MIN);
        assertEquals(40, AppPreferences.getInstance(app).getSelfieDistanceOut());

        // Starting the shot sends three location messages. The first two must be 40 m apart on the
        // ground, within 0.5 m, and the second must be at 35 m altitude.
        click(R.id.shot_vehicle_progress_forward);
        final List<SoloMessageLocation> waypoints = sent(SoloMessageLocation.class);
        assertEquals(3, waypoints.size());
        final LatLongAlt start = waypoints.get(0).getCoordinate();
        final LatLongAlt end = waypoints.get(1).getCoordinate();
        assertEquals(40, MathUtils.getDistance2D(start, end), 0.5);
        assertEquals(35, end.getAltitude(), 1e-6);
        assertTrue(last(SoloShotOptions.class).getCruiseSpeed() > 0);
        assertTrue(view(R.id.shot_vehicle_progress_forward).isActivated());

        // With the vehicle at the midpoint of the first two waypoints, the progress bar must read
        // 50, within 1.
        vehicle.moveTo((start.getLatitude() + end.getLatitude()) / 2, (start.getLongitude() + end.getLongitude()) / 2, 27.5);
        idle();
        assertEquals(50, ((SeekBar) view(R.id.shot_vehicle_progress)).getProgress(), 1);

        // Back on the fly screen, the cable is drawn again over its three waypoints, not added to.
        controller.pause().stop();
        // Each lifecycle step is followed by idle() so the work that step posts runs before the
        // next one.
        idle();
        controller.restart().resume();
        idle();
        assertEquals(3, shotLine().getPoints().size());

        exitShot();
    }

    @Test
    public void orbit() {
        assertTrue(startShot(1) instanceof OrbitFragment);
        assertEquals(app.getString(R.string.orbit_setup_instructions), text(R.id.instruction_text));

        // idleFor moves the looper clock forward two seconds, so delayed work posted by the tap
        // has run before the location messages are checked.
        click(R.id.select_instruction_view);
        idleFor(2);
        assertFalse(sent(SoloMessageLocation.class).isEmpty());
        assertEquals(View.VISIBLE, view(R.id.control_layout).getVisibility());
        assertTrue(view(R.id.shot_vehicle_pause).isActivated());

        click(R.id.shot_vehicle_progress_forward);
        assertTrue(view(R.id.shot_vehicle_progress_forward).isActivated());
        assertTrue(openSettings() instanceof OrbitSettings);
        drag(R.id.cruise_speed_progress, 5);
        // A cruise-speed progress of 5 is expected to send a speed of 6, one above the progress;
        // the zipline test sees 6 become 7 the same way.
        assertEquals(6f, last(SoloShotOptions.class).getCruiseSpeed(), 0f);

        exitShot();
    }

    @Test
    public void zipline() {
        assertTrue(startShot(3) instanceof ZiplineShotFragment);
        assertEquals(app.getString(R.string.zipline_setup_instructions), text(R.id.instruction_text));

        click(R.id.select_instruction_view);
        assertEquals(View.VISIBLE, view(R.id.control_layout).getVisibility());
        assertTrue(view(R.id.shot_vehicle_pause).isActivated());

        assertTrue(openSettings() instanceof ZiplineShotSettings);
        assertTrue("fixed altitude: the shot is not 3D", ((Checkable) view(R.id.fixed_altitude_switch)).isChecked());
        drag(R.id.cruise_speed_progress, 6);
        // Spot lock and the speed are both set before the forward button is pressed, and the last
        // SoloZiplineOptions must carry both of them.
        click(R.id.zipline_spotlock_toggle);
        assertTrue(view(R.id.zipline_spotlock_toggle).isActivated());
        click(R.id.shot_vehicle_progress_forward);
        assertEquals(7f, last(SoloZiplineOptions.class).getCruiseSpeed(), 0f);
        assertTrue(last(SoloZiplineOptions.class).isCameraLock());
        assertTrue(view(R.id.shot_vehicle_progress_forward).isActivated());

        exitShot();
    }

    @Test
    public void follow() {
        assertTrue(startShot(5) instanceof FollowFragment);
        assertTrue(vehicle.isFollowing());
        // Follow starts on the vehicle side with the Orbit preference, and the shot control
        // buttons are showing.
        assertEquals("Follow: Orbit", text(R.id.follow_preference_button));
        assertEquals(View.VISIBLE, view(R.id.control_button_view).getVisibility());

        click(R.id.follow_preference_button);
        // The preference dialog is a child of the shot fragment and is found by its tag. Picking
        // leash must send preference 2 and hide the control buttons.
        final DialogFragment prefDialog = (DialogFragment) shotFragment().getChildFragmentManager().findFragmentByTag("Follow Preference");
        prefDialog.getView().findViewById(R.id.leash_pref).performClick();
        idle();
        assertEquals(2, last(SoloFollowOptionsV2.class).getFollowPreference());
        assertEquals("Follow: Leash", text(R.id.follow_preference_button));
        assertEquals(View.GONE, view(R.id.control_button_view).getVisibility());

        assertTrue(openSettings() instanceof OrbitSettings);
        // In follow, the settings drawer is expected to hold OrbitSettings, titled with the orbit
        // cruise-speed label.
        assertEquals(app.getString(R.string.label_orbit_cruise_speed), text(R.id.cruise_speed_title));

        // The vehicle reporting follow state 3 is expected to show the alert bar with the
        // inaccurate-GPS text.
        vehicle.setFollowState(3);
        idle();
        assertEquals(View.VISIBLE, view(R.id.alert_bar).getVisibility());
        assertEquals(app.getString(R.string.alert_follow_inaccurate_gps_location), text(R.id.alert_text_message));

        exitShot();
        // Leaving the shot must also stop following on the vehicle.
        assertFalse(vehicle.isFollowing());
    }

    @Test
    public void cableCam() {
        assertTrue(startShot(6) instanceof CableCamFragment);
        assertEquals(app.getString(R.string.mpcc_start_text), text(R.id.point_a_text));
        // The preferences button stays hidden until both points are set.
        assertEquals(View.GONE, view(R.id.shot_control_preferences).getVisibility());

        // The label goes through three texts: before the tap, right after it, and after two
        // seconds of looper time, when it asks for the next point.
        click(R.id.point_a_view);
        assertEquals(app.getString(R.string.start_point_set_text), text(R.id.point_a_text));
        idleFor(2);
        assertEquals(app.getString(R.string.mpcc_add_point_text), text(R.id.point_a_text));
        // The vehicle moves north and up before point B so the two spline points differ.
        vehicle.moveTo(37.8720, -122.2700, 30);
        click(R.id.point_b_view);
        assertEquals(2, sent(SoloSplinePoint.class).size());
        assertEquals(View.VISIBLE, view(R.id.control_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.shot_control_preferences).getVisibility());

        // Both points must also be stored in Realm on the first MPCCShot found, and the Realm
        // instance is closed after the read.
        final Realm realm = MPCCBrowserDataUtils.getInstance(app).getRealmInstance();
        assertEquals(2, realm.where(MPCCShot.class).findAll().get(0).getWayPoints().size());
        realm.close();

        assertTrue(openSettings() instanceof CableCamSettings);
        final SeekBar time = (SeekBar) view(R.id.time_progress);
        // Dragging to the bar's maximum must send a desired time above 1, and the label must show
        // it as CableCamSettings.getTimeFormat formats it.
        drag(R.id.time_progress, time.getMax());
        final float desired = last(SoloSplinePathSettings.class).getDesiredTime();
        assertTrue(desired > 1);
        assertEquals(CableCamSettings.getTimeFormat(desired), text(R.id.time_text));

        click(R.id.shot_vehicle_progress_forward);
        // Forward is expected to send a seek with cruise state 1 and mark the button active.
        assertEquals(1, last(SoloSplineSeek.class).getCruiseState());
        assertTrue(view(R.id.shot_vehicle_progress_forward).isActivated());

        exitShot();
    }

    @Test
    public void pano() {
        assertTrue(startShot(7) instanceof PanoShotFragment);
        assertEquals(app.getString(R.string.pano_mode_cylindrical), text(R.id.pano_preference_button));

        click(R.id.shot_pano_play);
        assertTrue(last(SoloPanoOptions.class).isRunning());
        assertTrue(view(R.id.shot_pano_play).isActivated());

        click(R.id.pano_preference_button);
        final DialogFragment prefDialog = (DialogFragment) shotFragment().getChildFragmentManager().findFragmentByTag("Pano");
        // Picking video in the Pano dialog must send preference 2, relabel the button and show the
        // video controls.
        prefDialog.getView().findViewById(R.id.pano_pref_video).performClick();
        idle();
        assertEquals(2, last(SoloPanoOptions.class).getPanoPreference());
        assertEquals(app.getString(R.string.pano_mode_video), text(R.id.pano_preference_button));
        assertEquals(View.VISIBLE, view(R.id.pano_video_control_button_view).getVisibility());

        click(R.id.shot_pano_right);
        assertTrue(view(R.id.shot_pano_right).isActivated());
        assertTrue(openSettings() instanceof PanoShotSettings);
        // A pan-angle progress of 90 is expected to send 180, twice the progress.
        drag(R.id.pan_angle_seekbar, 90);
        assertEquals(180, last(SoloPanoOptions.class).getPanAngle());

        exitShot();
    }

    @Test
    public void shotGoesOnWhileTheScreenIsAway() {
        startShot(7);
        controller.pause().stop();
        idle();
        controller.restart().resume();
        idle();
        // The message in startShot came from the vehicle, so an empty list means the app sent no
        // shot message of its own across the stop and restart, and the pano fragment must still be
        // in place.
        assertTrue(sent(SoloMessageShot.class).isEmpty());
        assertTrue(shotFragment() instanceof PanoShotFragment);
        exitShot();
    }

    @Test
    public void panoPrefDialogWhenTheShotChangedWhileAway() {
        startShot(7);
        // The pano preference dialog is left open while the screen is stopped and the vehicle
        // switches to shot 5. On resume, the follow fragment must have replaced the pano one.
        click(R.id.pano_preference_button);
        controller.pause().stop();
        idle();
        vehicle.sendMessage(new SoloMessageShot(5));
        idle();
        controller.restart().resume();
        idle();
        assertTrue(shotFragment() instanceof FollowFragment);
        exitShot();
    }

    @Test
    public void panoSettingsSendTheSavedAngleAtTheBarsStart() {
        // With 90 already saved, opening the settings must send that angle before any drag.
        AppPreferences.getInstance(app).setPanoPanAngle(90);
        startShot(7);
        assertTrue(openSettings() instanceof PanoShotSettings);
        assertEquals(90, last(SoloPanoOptions.class).getPanAngle());
        exitShot();
    }

    /** The controller's shot button: the vehicle reports the new shot. */
    private Fragment startShot(int shotType) {
        // sendMessage goes from the vehicle to the app, so the shot arrives the way a press of the
        // controller's shot button would bring it. The shot fragment is read only after the setup
        // view has shown.
        vehicle.sendMessage(new SoloMessageShot(shotType));
        idle();
        assertEquals(View.VISIBLE, view(R.id.shot_setup_view).getVisibility());
        return shotFragment();
    }

    private void exitShot() {
        // Exiting must send shot type -1, hide the setup view and leave no shot fragment behind.
        click(R.id.shot_exit_button);
        assertEquals(-1, last(SoloMessageShot.class).getShotType());
        assertEquals(View.INVISIBLE, view(R.id.shot_setup_view).getVisibility());
        assertEquals(null, shotFragment());
    }

    private Polyline shotLine() {
        // The loop only sees polylines if getMapAsync's callback has already run when the call
        // returns; otherwise the list is empty and the AssertionError is thrown. The shot line is
        // picked out from the other polylines only by its light_green colour.
        final List<Polyline> lines = new ArrayList<>();
        ((FlightMapFragment) flight.getSupportFragmentManager().findFragmentById(R.id.flight_map_container))
                .getMapAsync(map -> lines.addAll(map.getPolylines()));
        for (Polyline line : lines)
            if (line.getColor() == app.getResources().getColor(R.color.light_green))
                return line;
        throw new AssertionError("no shot line");
    }

    private Fragment shotFragment() {
        // The shot fragment sits two managers deep, in the child manager of the fragment held in
        // shot_control_container.
        return flight.getSupportFragmentManager().findFragmentById(R.id.shot_control_container)
                .getChildFragmentManager().findFragmentById(R.id.shot_fragment_container);
    }

    private Fragment openSettings() {
        // The settings drawer must be showing, and its content fragment is nested in the same way
        // as the shot fragment.
        click(R.id.shot_control_preferences);
        final View drawer = view(R.id.shot_settings_container);
        assertTrue(drawer.isShown());
        return flight.getSupportFragmentManager().findFragmentById(R.id.shot_settings_container)
                .getChildFragmentManager().findFragmentById(R.id.shot_settings_content);
    }

    /** A user's drag of the seek bar to the given progress. */
    private void drag(int seekBarId, int progress) {
        final SeekBar bar = (SeekBar) view(seekBarId);
        // setProgress alone reports the change as not coming from the user, so the registered
        // listener is called again with fromUser set to true, to look like a real drag.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        idle();
    }

    private void click(int id) {
        // performClick returns true only when a click listener is set, so a view with no handler
        // fails here.
        assertTrue(view(id).performClick());
        idle();
    }

    private View view(int id) {
        return flight.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Keeps the order in which the vehicle received the packets, so the last element is the newest
     * packet of that type.
     */
    private <T extends TLVPacket> List<T> sent(Class<T> type) {
        final List<T> messages = new ArrayList<>();
        for (TLVPacket message : vehicle.getReceivedMessages())
            if (type.isInstance(message))
                messages.add(type.cast(message));
        return messages;
    }

    private <T extends TLVPacket> T last(Class<T> type) {
        final List<T> messages = sent(type);
        // Throws if no packet of the type was received.
        return messages.get(messages.size() - 1);
    }

    private static void idle() {
        // Runs what is queued on the main looper without moving its clock, so delayed tasks stay
        // pending; idleFor moves the clock forward to reach them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
