/*
 * Drives a real ShotManager over a Drone linked to the StandInVehicle and checks the spline maths,
 * shot switching, and the orbit, follow and cable states. setUp sends the vehicle's messages into
 * the manager and records every local broadcast of the listed actions. Those broadcasts reach the
 * receiver only when the main looper runs, so tests call idle() before counting them. What the
 * manager sends to the vehicle is read back from the vehicle's received messages with lastSent.
 */
package com.raltatix.solo.android.service.sololink.shot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.raltatix.android.client.Drone;
import com.raltatix.android.client.StandInVehicle;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloMessageShot;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloShotOptions;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.TLVPacket;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplineDurations;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplinePoint;
import com.raltatix.solo.android.util.catmullRomSpline.CatmullRom;
import com.raltatix.solo.android.util.catmullRomSpline.Vector3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the shots rest on: spline maths, shot state changes and what reaches the vehicle.
 */
@RunWith(RobolectricTestRunner.class)
public class ShotRulesTest {

    /**
     * Every intent the receiver gets, in delivery order; count and lastBroadcast search it, and
     * JUnit gives each test method a fresh instance, so it starts empty each time.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private StandInVehicle vehicle;
    private ShotManager shotManager;

    @Before
    public void setUp() {
        final Context context = RuntimeEnvironment.getApplication();
        final Drone drone = new Drone(context);
        drone.connect();
        vehicle = StandInVehicle.get();
        vehicle.connect();
        shotManager = new ShotManager(context, drone);
        // Making the manager the Drone's message listener is what lets messages sent by the
        // vehicle reach it, such as the SoloMessageShot in the shot-change test.
        drone.setMessageListener(shotManager);

        final IntentFilter filter = new IntentFilter();
        // Only these actions are recorded; a broadcast with any other action never lands in
        // broadcasts, so counting it would give zero.
        for (String action : new String[]{ShotManager.ACTION_SHOT_TYPE_UPDATE, OrbitState.ACTION_ORBIT_ROI_SET,
                OrbitState.ACTION_ORBIT_ROI_FIRST_SET, OrbitState.ACTION_ORBIT_ENDED, OrbitState.ACTION_ORBIT_STARTED,
                FollowShotState.ACTION_FOLLOW_LOOK_AT, FollowShotState.ACTION_FREE_LOOK_TOGGLED,
                CableCamState.ACTION_CABLE_CAM_SPLINE_DURATIONS_RECEIVED})
            filter.addAction(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Runs everything queued on the main looper, which delivers pending local broadcasts and
     * posted work; counts taken before this can miss them.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                count++;
        return count;
    }

    /**
     * Walks the vehicle's received messages from newest to oldest and returns the latest of the
     * given type, or null when none was sent; after two SoloShotOptions it returns the second.
     */
    private <T extends TLVPacket> T lastSent(Class<T> type) {
        final List<TLVPacket> messages = vehicle.getReceivedMessages();
        for (int i = messages.size() - 1; i >= 0; i--)
            if (type.isInstance(messages.get(i)))
                return type.cast(messages.get(i));
        return null;
    }

    @Test
    public void catmullRomSegmentRunsBetweenItsMiddlePoints() {
        // With four control points a Catmull-Rom curve has one span, running from the second point
        // at t=0 to the third at t=1; the outer points only shape its ends.
        final Vector3 p1 = new Vector3(1, 2, 3);
        final Vector3 p2 = new Vector3(4, 0, 5);
        final CatmullRom spline = new CatmullRom(Arrays.asList(new Vector3(0, 0, 0), p1, p2, new Vector3(6, 6, 6)));

        assertEquals(1, spline.getSpanCount());
        assertVector(p1, spline.getPosition(0, 0f));
        assertVector(p2, spline.getPosition(0, 1f));
        // Operations leave their operands as they were.
        assertVector(new Vector3(2, 4, 6), p1.multiply(2));
        // p1 still reads (1, 2, 3) after multiply, so multiply returned a new vector; subtract is
        // then p1 - p2 = (1-4, 2-0, 3-5).
        assertVector(new Vector3(1, 2, 3), p1);
        assertVector(new Vector3(-3, 2, -2), p1.subtract(p2));
    }

    @Test
    public void cableSplinePassesThroughEveryWaypoint() {
        final List<CableCamState.SeekWp> waypoints = Arrays.asList(new CableCamState.SeekWp(37.0, -122.0, 10, 0f),
                new CableCamState.SeekWp(37.001, -122.0, 20, 0.5f), new CableCamState.SeekWp(37.001, -122.002, 10, 1f));
        // Three waypoints with uPos 0, 0.5 and 1.
        final List<LatLongAlt> spline = CableCamState.reloadSpline(waypoints);

        // Forty-one points means twenty per span plus the closing point, so waypoint i sits at
        // index i*20: 0, 20 and 40.
        assertEquals(41, spline.size());
        for (int i = 0; i < waypoints.size(); i++) {
            final LatLongAlt point = spline.get(i * 20);
            assertEquals(waypoints.get(i).getLatitude(), point.getLatitude(), 1e-9);
            assertEquals(waypoints.get(i).getLongitude(), point.getLongitude(), 1e-9);
            assertEquals(waypoints.get(i).getAltitude(), point.getAltitude(), 1e-6);
        }

        // Two points make a straight cable.
        final List<LatLongAlt> line = CableCamState.reloadSpline(waypoints.subList(0, 2));
        // With two waypoints index 10 is halfway along the single span: latitude (37.0 + 37.001) /
        // 2 = 37.0005 and altitude (10 + 20) / 2 = 15.
        assertEquals(37.0005, line.get(10).getLatitude(), 1e-9);
        assertEquals(15, line.get(10).getAltitude(), 1e-6);
        // A single waypoint gives a spline of just that one point.
        assertEquals(1, CableCamState.reloadSpline(waypoints.subList(0, 1)).size());
    }

    @Test
    public void shotChangesEndTheOldShotAndIgnoreTheEcho() {
        // Shot type 1 builds an OrbitState, and the start and the type update are each broadcast
        // once.
        shotManager.setCurrentShot(1);
        idle();
        assertEquals(1, shotManager.getCurrentShot());
        assertTrue(shotManager.getCurrentShotState() instanceof OrbitState);
        assertEquals(1, count(OrbitState.ACTION_ORBIT_STARTED));
        assertEquals(1, count(ShotManager.ACTION_SHOT_TYPE_UPDATE));

        // A shot type without a shot ends the current one.
        shotManager.setCurrentShot(2);
        idle();
        // After type 2 the current shot reads -1 with no state, and the orbit's end is broadcast
        // once. The latest type update carries -1, not the 0 default passed to getIntExtra.
        assertEquals(-1, shotManager.getCurrentShot());
        assertNull(shotManager.getCurrentShotState());
        assertEquals(1, count(OrbitState.ACTION_ORBIT_ENDED));
        assertEquals(-1, lastBroadcast(ShotManager.ACTION_SHOT_TYPE_UPDATE).getIntExtra(ShotManager.EXTRA_SHOT_TYPE, 0));

        // The controller starts a shot on its own.
        vehicle.sendMessage(new SoloMessageShot(5));
        idle();
        // The SoloMessageShot(5) from the vehicle reaches the manager through the listener set in
        // setUp and makes it build a FollowShotState.
        assertTrue(shotManager.getCurrentShotState() instanceof FollowShotState);
        // The check accepts either outcome: the vehicle reports following, or the state is active.
        assertTrue(vehicle.isFollowing() || shotManager.getCurrentShotState().isActive());
    }

    /**
     * Unlike count, returns the latest recorded intent with the action, or null if there is none.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                last = intent;
        return last;
    }

    @Test
    public void orbitRoiStartsTheOrbitOnceAndSpeedFollowsTheDirection() {
        shotManager.setCurrentShot(1);
        final OrbitState orbit = (OrbitState) shotManager.getCurrentShotState();
        // Right after type 1 the orbit is started but not active; it still waits for a recorded
        // location.
        assertTrue(orbit.isStarted());
        assertFalse(orbit.isActive());

        orbit.recordLocation(new LatLongAlt(37.0, -122.0, 0));
        orbit.recordLocation(new LatLongAlt(37.1, -122.0, 0));
        idle();
        // Two recorded locations still give one first-set broadcast. The stored waypoint is the
        // later one, at latitude 37.1, and the state moves to 2.
        assertEquals(1, count(OrbitState.ACTION_ORBIT_ROI_FIRST_SET));
        assertEquals(37.1, orbit.getWaypoints()[0].getLatitude(), 1e-9);
        assertEquals(2, orbit.getState());

        orbit.setActiveState(4);
        assertEquals(4, orbit.getState());
        // In state 4 a cruise speed of 6 reaches the vehicle as -6, and setting the speed leaves
        // the state at 4.
        orbit.setCruiseSpeed(6);
        assertEquals(-6f, lastSent(SoloShotOptions.class).getCruiseSpeed(), 0f);
        assertEquals(4, orbit.getState());
        orbit.setActiveState(2);
        // Going back to state 2 sends options again, now with a cruise speed of 0.
        assertEquals(0f, lastSent(SoloShotOptions.class).getCruiseSpeed(), 0f);
    }

    @Test
    public void followLookAtKeepsThePreference() {
        shotManager.setCurrentShot(5);
        final FollowShotState follow = (FollowShotState) shotManager.getCurrentShotState();
        // The second call passes -1 for the preference and true for look-at. The preference stays
        // 2 while look-at turns on, and both broadcasts carry those resulting values.
        follow.setOptions(2, false);
        follow.setOptions(-1, true);
        idle();

        assertEquals(2, follow.getFollowPreference());
        assertTrue(follow.isLookAtEnabled());
        assertTrue(lastBroadcast(FollowShotState.ACTION_FOLLOW_LOOK_AT).getBooleanExtra(FollowShotState.EXTRA_LOOK_AT_ENABLED, false));
        assertEquals(2, lastBroadcast(FollowShotState.ACTION_FREE_LOOK_TOGGLED).getIntExtra(FollowShotState.EXTRA_FREE_LOOK_ENABLED, -1));
    }

    @Test
    public void cablePlaysOnlyWithTwoPointsAndKeepsItsTimeInRange() {
        shotManager.setCurrentShot(6);
        final CableCamState cable = (CableCamState) shotManager.getCurrentShotState();
        // With only one recorded point, enterPlayMode leaves the shot inactive.
        cable.recordLocation(new SoloSplinePoint(0, 0, 0, new LatLongAlt(37.0, -122.0, 10), 0f, 0f, 0f, 0));
        cable.enterPlayMode(false);
        assertFalse(cable.isActive());

        // Two more points, 0.001 degrees of latitude apart, make three; now play mode activates.
        for (int i = 1; i < 3; i++)
            cable.recordLocation(new SoloSplinePoint(0, 0, i, new LatLongAlt(37.0 + i * 0.001, -122.0, 10), 0f, 0f, 0f, 0));
        cable.enterPlayMode(false);
        idle();
        assertTrue(cable.isActive());
        // With three evenly spaced points the middle waypoint gets uPos 0.5 and the last gets 1.
        assertEquals(0.5f, cable.getWaypoints()[1].getUPos(), 0f);
        assertEquals(1f, cable.getWaypoints()[2].getUPos(), 0f);

        // A desired time of 500 is asked for before the vehicle reports durations.
        cable.updateDesiredTime(500f);
        idle();
        // Once durations of 20 and 420 arrive, the desired time reads 20 rather than 500, and the
        // lower maximum cable time reads 24.
        cable.onDurationsReceived(new SoloSplineDurations(20f, 420f));
        assertEquals(20f, cable.getDesiredTime(), 0f);
        assertEquals(24f, cable.getLowerMaxCableTimeDuration(), 1e-4f);
        idle();
        // The received durations are broadcast with 20 as the initial time once the main looper
        // runs.
        assertEquals(20f, lastBroadcast(CableCamState.ACTION_CABLE_CAM_SPLINE_DURATIONS_RECEIVED)
                .getFloatExtra(CableCamState.EXTRA_INITIAL_TIME, 0), 0f);
    }

    /**
     * Compares component by component within 1e-6, since the vectors hold floating-point results.
     */
    private static void assertVector(Vector3 expected, Vector3 actual) {
        assertEquals(expected.x, actual.x, 1e-6);
        assertEquals(expected.y, actual.y, 1e-6);
        assertEquals(expected.z, actual.z, 1e-6);
    }
}
